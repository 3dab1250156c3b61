/*
 * Stand-in for the vendor's web services, which cannot be had here: one small server that does
 * their work from a data folder given to it.
 *   http  :80  /api/query.php        the licence (activation) server: always refuses ("error")
 *              /api/send_log.php     multipart log upload, stored as DATA/logs/U_NAME/FILE
 *   https :443 /update/NAME          files of DATA/update (version file and APK), 404 otherwise
 *              /api/send_report.php  report mail, stored as DATA/reports/FILENAME (+ .json meta)
 *              /vlv2/...             vehicle packages of DATA/vlv2/release and DATA/vlv2/testing,
 *                                    each VID_LANG_VER_TYPE.pkg with optional .des and .changes;
 *                                    a VID_LANG_VER_TYPE.processing marker: still being prepared;
 *                                    a FILE.whole marker: FILE is sent whole, its Range ignored
 * Host names reach it through -Djdk.net.hosts.file; HTTPS uses the keystore made at build time.
 */
package com.lannotor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorServer {
    private final File data;
    private HttpServer http;
    private HttpsServer https;

    public VendorServer(File data) {
        this.data = data;
    }

    /** Starts both listeners on 127.0.0.1; the keystore is the build's (-Djavax.net.ssl.trustStore). */
    public VendorServer start() throws Exception {
        InetSocketAddress local = new InetSocketAddress("127.0.0.1", 80);
        http = HttpServer.create(local, 0);
        http.createContext("/api/query.php", ex -> reply(ex, 200, "error"));
        http.createContext("/api/send_log.php", this::sendLog);
        http.start();

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/update/", ex -> send(ex, file(new File(data, "update"), ex.getRequestURI().getPath().substring(8))));
        https.createContext("/api/send_report.php", this::sendReport);
        https.createContext("/vlv2/", this::packages);
        https.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private static File file(File dir, String name) {
        File f = new File(dir, name);
        return name.isEmpty() || name.contains("..") || !f.isFile() ? null : f;
    }

    private void packages(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String page = ex.getRequestURI().getPath().substring(6);
        File release = new File(data, "vlv2/release");
        File testing = new File(data, "vlv2/testing");
        File pkg = q.containsKey("gdata") ? find(q.get("gdata"), release, testing) : null;
        switch (page) {
            case "dn1.php":
            case "dn1_test_version.php":
                if (q.getOrDefault("mcode", "").isEmpty()) {
                    reply(ex, 200, "fail: no mcode");
                } else {
                    reply(ex, 200, list(page.equals("dn1.php") ? release : testing));
                }
                break;
            case "dn2.php":
                if (new File(release, q.get("gdata") + ".processing").exists() || new File(testing, q.get("gdata") + ".processing").exists()) {
                    reply(ex, 200, "processing");
                } else {
                    reply(ex, pkg == null ? 404 : 200, pkg == null ? "fail: no package" : md5(pkg));
                }
                break;
            case "dn3.php":
                send(ex, pkg);
                break;
            case "changes.php":
                File notes = null;
                for (File dir : new File[]{release, testing}) {
                    File[] found = dir.listFiles((d, n) -> n.startsWith(q.get("vid") + "_" + q.get("lang") + "_" + q.get("ver") + "_")
                            && n.endsWith(".changes"));
                    if (notes == null && found != null && found.length > 0) {
                        notes = found[0];
                    }
                }
                reply(ex, 200, notes == null ? "fail" : new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8));
                break;
            default:
                reply(ex, 404, "fail");
        }
    }

    /** The package a gdata token (VID_LANG_VER_TYPE) names, in either directory. */
    private static File find(String gdata, File... dirs) {
        for (File dir : dirs) {
            File f = file(dir, gdata + ".pkg");
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** One <pkg vid ver lang type>description</pkg> record a package, as the engine reads them. */
    private static String list(File dir) throws IOException {
        StringBuilder sb = new StringBuilder();
        File[] files = dir.listFiles((d, n) -> n.endsWith(".pkg"));
        for (File f : files == null ? new File[0] : files) {
            String base = f.getName().substring(0, f.getName().length() - 4);
            String[] p = base.split("_");
            File des = new File(dir, base + ".des");
            sb.append(String.format("<pkg vid=\"%s\" ver=\"%s\" lang=\"%s\" type=\"%s\">%s</pkg>\n", p[0], p[2], p[1], p[3],
                    des.isFile() ? new String(Files.readAllBytes(des.toPath()), StandardCharsets.UTF_8).trim() : ""));
        }
        return sb.toString();
    }

    private static String md5(File f) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private void sendLog(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String user = null;
        String fileName = null;
        String content = null;
        if (type != null && type.contains("boundary=")) {
            for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
                int end = part.indexOf("\r\n\r\n");
                if (end < 0) {
                    continue;
                }
                String head = part.substring(0, end);
                String value = part.substring(end + 4, Math.max(end + 4, part.length() - 2));
                if (head.contains("filename=\"")) {
                    fileName = head.substring(head.indexOf("filename=\"") + 10, head.indexOf('"', head.indexOf("filename=\"") + 10));
                    content = value;
                } else if (head.contains("name=\"u_name\"")) {
                    user = URLDecoder.decode(value, "UTF-8");
                }
            }
        }
        if (user == null || fileName == null || fileName.contains("/") || user.contains("/")) {
            reply(ex, 400, "fail: no file");
            return;
        }
        File dir = new File(data, "logs/" + user);
        dir.mkdirs();
        Files.write(new File(dir, fileName).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        reply(ex, 200, "ok");
    }

    private void sendReport(HttpExchange ex) throws IOException {
        Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String name = f.getOrDefault("filename", "");
        if (f.getOrDefault("recipient", "").isEmpty() || name.isEmpty() || name.contains("/")) {
            reply(ex, 400, "fail: no recipient");
            return;
        }
        File dir = new File(data, "reports");
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), f.getOrDefault("content", "").getBytes(StandardCharsets.UTF_8));
        String meta = String.format("{\"sn\":\"%s\",\"sender\":\"%s\",\"recipient\":\"%s\",\"vmeta\":%s}",
                f.getOrDefault("sn", ""), f.getOrDefault("sender", ""), f.get("recipient"), f.getOrDefault("vmeta", "{}"));
        Files.write(new File(dir, name + ".json").toPath(), meta.getBytes(StandardCharsets.UTF_8));
        reply(ex, 200, "ok");
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    /** Sends a file, from "Range: bytes=N-" on when asked (206) and no FILE.whole stands; 404 when there is none. */
    private static void send(HttpExchange ex, File f) throws IOException {
        if (f == null) {
            reply(ex, 404, "fail: not found");
            return;
        }
        byte[] all = Files.readAllBytes(f.toPath());
        String range = new File(f + ".whole").exists() ? null : ex.getRequestHeaders().getFirst("Range");
        int from = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
        from = Math.min(from, all.length);
        ex.sendResponseHeaders(range != null ? 206 : 200, all.length - from);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(all, from, all.length - from);
        }
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
