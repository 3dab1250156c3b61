/*
 * Builds and sends one multipart/form-data POST over HttpURLConnection and returns the response
 * body as a string. Callers set options through the setters and queue headers, text fields and
 * files in insertion-ordered maps, then call send. send writes all fields first, then the files,
 * then the closing delimiter. The volatile onSend flag is shared between send and interrupt, so
 * another thread can stop file streaming between chunks. send never empties the maps, so a reused
 * instance posts the same data again unless clearFile is called for files.
 */
package com.lannotor.utils;

import com.lannotor.Common;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class PostDataUtil{
    private static final String TAG = "PostDataUtil";
    private static final String TWO_HYPHENS = "--";
    private static final String LINE_END = "\r\n";
    private static final String ENCODING_UTF8 = "UTF-8";
    /**
     * Used by the constructor, and again whenever setBoundary receives null or an empty string.
     */
    private static final String DEFAULT_BOUNDARY = "*****";

    private String requestUrl;
    private String charset;
    private String boundary;
    /**
     * The setters restore these defaults when given a value of zero or less, rather than rejecting
     * it.
     */
    private int connectTimeoutMillis = 3000; // timeout in millisecond
    private int readTimeoutMillis = 1000; // timeout in millisecond
    private int bufferSize = 1024;
    /**
     * Volatile so that a call to interrupt on another thread is seen by the loops inside send.
     */
    private volatile boolean onSend = false;

    // 連接物件
    private HttpURLConnection conn;

    // 要送出的HTTP Header欄位資料
    private final Map<String, String> params_headerField = new LinkedHashMap<>();

    // 要送出的Form欄位資料
    private final Map<String, String> params_field = new LinkedHashMap<>();

    // 要上傳的檔案
    private final Map<String, File> params_file = new LinkedHashMap<>();

    /**
     * The charset is stored as given here, whereas setCharset replaces null or empty with UTF-8.
     */
    public PostDataUtil(String requestUrl, String charset){
        this.requestUrl = requestUrl;
        this.charset = charset;
        this.boundary = DEFAULT_BOUNDARY;
    }

    public void setConnectTimeout(int connectTimeout_millisecond){
        this.connectTimeoutMillis = (connectTimeout_millisecond > 0) ? connectTimeout_millisecond : 3000;
    }

    public void setReadTimeout(int readTimeout_millisecond){
        this.readTimeoutMillis = (readTimeout_millisecond > 0) ? readTimeout_millisecond : 1000;
    }

    public void setBufferSize(int bufferSize){
        this.bufferSize = (bufferSize > 0) ? bufferSize : 1024;
    }

    /**
     * On null or empty input, the previous URL is kept and false tells the caller nothing changed.
     */
    public boolean setRequestUrl(String url){
        if(url != null && url.length()>0){
            this.requestUrl = url;
            return true;
        }

        return false;
    }

    public void setCharset(String charset){
        if(charset != null && charset.length() > 0){
            this.charset = charset;
        }
        else{
            this.charset = ENCODING_UTF8;
        }
    }

    public void setBoundary(String boundary){
        if(boundary != null && boundary.length() > 0){
            this.boundary = boundary;
        }
        else{
            this.boundary = DEFAULT_BOUNDARY;
        }
    }

    /**
     * A repeated name replaces the earlier value but keeps its original position, as LinkedHashMap
     * keeps insertion order on re-put.
     */
    public void setHeaderField(String name, String value){
        this.params_headerField.put(name, value);
    }

    public void addField(String name, String value){
        this.params_field.put(name, value);
    }

    public void addFile(String name, File file){
        this.params_file.put(name, file);
    }

    public void clearFile(){
        this.params_file.clear();
    }

    public boolean isWorking(){
        return onSend;
    }

    /**
     * Only clears the flag. send checks it before each file and each buffer chunk, but text fields
     * are still written and the response is still read.
     */
    public void interrupt(){
        onSend = false;
    }

    /**
     * Returns the response body, or null if any IOException occurs while connecting, writing or
     * reading.
     */
    public String send(){
        try{
            onSend = true;

            URL url = new URL(requestUrl);
            conn = (HttpURLConnection)url.openConnection();

            // Set request method etc.
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(connectTimeoutMillis);
            conn.setReadTimeout(readTimeoutMillis);
            conn.setUseCaches(false);

            // Set POST header
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", charset);
            // The boundary named here must match the delimiter lines written below, so setBoundary
            // must be called before send.
            conn.setRequestProperty("Content-Type", String.format("multipart/form-data; boundary=%s", boundary));

            // Custom set POST header
            for(Map.Entry<String, String> entry : params_headerField.entrySet()){
                // These run after the defaults above, so a custom header with the same name, such
                // as Content-Type, replaces the default value.
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // data output
            DataOutputStream ds = new DataOutputStream(conn.getOutputStream());

            // Write field data
            for(Map.Entry<String, String> entry : params_field.entrySet()){
                //多筆Key,Value
                ds.writeBytes(String.format("%s%s%s", TWO_HYPHENS, boundary, LINE_END));
                // writeBytes keeps only the low byte of each char, so names and values are
                // URL-encoded first to stay ASCII. For example, the value "a b" is sent as "a+b".
                ds.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\"" + LINE_END, URLEncoder.encode(entry.getKey(), charset)));
                ds.writeBytes(String.format("Content-Type: text/plain; charset=%s" + LINE_END, charset));
                ds.writeBytes(LINE_END);

                //送多筆key，value值出去
                ds.writeBytes(String.format("%s" + LINE_END, URLEncoder.encode(entry.getValue(), charset)));
                ds.flush();
            }

            // Write file
            boolean onChecked = false;
            FileInputStream fis;
            for(Map.Entry<String, File> entry : params_file.entrySet()){
                if(!onSend)
                    break;

                String path = entry.getValue().getAbsolutePath();
                // Takes the text after the last '/', so "/data/r/a.pdf" becomes "a.pdf".
                String filename = path.substring(path.lastIndexOf("/") + 1);

                ds.writeBytes(String.format("%s%s%s", TWO_HYPHENS, boundary, LINE_END));
                // Encoded with getBytes(charset) rather than writeBytes, so non-ASCII field names
                // and filenames keep their full multi-byte form.
                ds.write(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"" + LINE_END, entry.getKey(), filename).getBytes(charset));
                ds.writeBytes(LINE_END);

                fis = new FileInputStream(path);
                byte buf[] = new byte[bufferSize];
                int len;
                while((len = fis.read(buf)) != -1){
                    if(onSend){
                        ds.write(buf, 0, len);
                    }
                    else
                        break;
                }
                // The CRLF ends this part's data before the next delimiter line.
                ds.writeBytes(LINE_END);
                ds.flush();
                fis.close();

                // Records that at least one file part was written, which decides below whether the
                // closing delimiter is needed.
                onChecked = true;
            }

            // The closing "--boundary--" line is written after the last field or file part.
            if(onChecked || !params_field.isEmpty()){
                // Reached only when there is at least one field or written file. Otherwise the
                // body is sent empty, with no delimiter at all.
                ds.writeBytes(String.format("%s%s%s%s", TWO_HYPHENS, boundary, TWO_HYPHENS, LINE_END));
                ds.flush();
            }

            // Get response content
            int rCode = conn.getResponseCode();
            // A status of 400 or more is read from the error stream, and that body is still
            // returned as if it were a normal response.
            BufferedReader br = new BufferedReader(new InputStreamReader((rCode < HttpURLConnection.HTTP_BAD_REQUEST) ? conn.getInputStream() : conn.getErrorStream()));
            // readLine drops line breaks, so a body of "a\nb" comes back as "ab".
            StringBuilder builder = new StringBuilder();
            String line;

            while((line = br.readLine()) != null){
                builder.append(line);
            }
            String responseContent = builder.toString();
            Common.DebugLog(TAG, String.format("[responseCode] %d [echo] %s", rCode, responseContent));

            // disconnect
            conn.disconnect();
            // Reset so that isWorking reports false once the response has been read.
            onSend = false;
            return responseContent;
        }
        catch(IOException e){
            // conn is still null when the URL itself could not be parsed
            if(conn != null){
                conn.disconnect();
            }
            onSend = false;
            return null;
        }
    }

    /**
     * Disconnects the last connection opened by send. The queued headers, fields and files are
     * left in place.
     */
    public void destroy(){
        if(conn != null){
            conn.disconnect();
        }
    }
}
