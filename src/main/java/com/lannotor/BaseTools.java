/*
 * Static helpers for file writing, reading and deleting under external storage, filename and HTML
 * escaping, JSON merging, time stamps, file filters, Base64 image encoding and MD5 file hashes.
 * writeLog builds a line and hands it to writeFileToSD. readTxtFileFromSD resolves a folder under
 * external storage and then calls readTxtFile. Creating files and folders and deleting files
 * retries a failing call up to three times, then gives up silently; callers find out only through
 * a later IOException or an exists check.
 */
package com.lannotor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import mobi.dzs.android.util.CHexConver;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseTools {

    /**
     * replace "/ \ : * ? " < > | and ' char to [linString] to fix bad filename
     *
     * @param str origin filename
     * @param linString linkstring
     * @return
     */
    static public String replaceReservedCharsForFileName(String str, String linString){
        // The pattern is a character class, so each reserved character is replaced on its own:
        // "a/b:c" with "_" gives "a_b_c". linString is a regex replacement, so a '$' or '\' in it
        // is treated specially.
        return str.replaceAll("[\\\\/:*?\"<>|']", linString);
    }

    public static String getMtype(){
        // Device model from Build.MODEL, trimmed and upper-cased so that comparisons ignore case
        // and stray spaces.
        return (Build.MODEL.trim().toUpperCase());
    }

    public static void openPDFFromFile(File pdfFile ,CordovaActivity context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
        // setFlags replaces all intent flags with NO_HISTORY, so the viewer is not kept on the
        // back stack; startActivity throws ActivityNotFoundException when no app can view PDFs.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        context.startActivity(intent);
    }

    public static void viewFileFromUri(Uri uri ,CordovaActivity context){
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        context.startActivity(intent);
    }

    /**
     * 將 JSONObject 2 中 JSONObject 1 已有的欄位複製到 JSONObject 1
     *
     * @param json1 JSONObject 1
     * @param json2 JSONObject 2
     * @return 是否有異動
     */
    public static boolean copyJSONValue(JSONObject json1, JSONObject json2) throws JSONException {
        // Only keys already in json1 are taken from json2; the others are ignored. Changes are
        // judged on the toString forms, so json1 {"a":1} and json2 {"a":"1"} returns false yet
        // leaves the string "1" in json1. After the first difference no more comparisons are made,
        // but copying goes on.
        Iterator<String> iterator = json2.keys();
        boolean isModify = false;
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (json1.has(key)) {
                if (!isModify && !json1.get(key).toString().equals(json2.get(key).toString()))
                    isModify = true;
                json1.put(key, json2.get(key));
            }
        }
        return isModify;
    }

    public static String getNowTimeString(String pattern){
        SimpleDateFormat sdf = null;
        // A null pattern gives a timestamp to the millisecond; an invalid pattern makes
        // SimpleDateFormat throw IllegalArgumentException.
        if (pattern == null){
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        } else sdf = new SimpleDateFormat(pattern);
        return sdf.format(new Date());
    }

    public static boolean writeLog(String folderPath, String fileName, String message, boolean isShowTime){
        try {
            // Writes "[time] message\n", or just "message\n", in append mode with createNew true,
            // so the log file is also made readable and writable by all users. Only IOException is
            // caught and turned into false.
            writeFileToSD(folderPath, fileName, (((isShowTime)?"["+getNowTimeString(null)+"] " : "") + message + "\n").getBytes() ,true, true);
            return true;
        } catch (IOException e) {
            Common.DebugLog("BaseTools", "[writeLog] IOException: " + e.getMessage());
            return false;
        }
    }

    /**
     * 將檔案寫入指定的資料夾中
     *
     * @param sFolder 指定的資料夾(從sdcard開始)
     * @param sFile   要寫入的檔案名稱
     * @param buffer  檔案內容
     * @param append  以附加的方式寫入
     * @param createNew 是否開放檔案的讀寫執行權限
     */
    public static void writeFileToSD(String sFolder, String sFile, byte[] buffer, boolean append, boolean createNew) throws IOException {
        File pathRoot = Environment.getExternalStorageDirectory();
        // sFolder is relative to the external storage root and may span several levels, since
        // mkdirs creates any missing parents.
        File folder = new File(pathRoot, sFolder);
        if (!folder.exists()) { // 假如檔案路徑不存在(沒有資料夾)
            int count = 1;
            // count starts at 1 and the loop breaks once it passes 3, so mkdirs is tried at most
            // three times.
            while(!folder.mkdirs()){
                if(++count > 3)break;
            }
        }
        if(folder.exists()){
            // The false argument applies read, write and execute to all users, not just the owner.
            folder.setReadable(true, false);
            folder.setWritable(true, false);
            folder.setExecutable(true, false);
        }
        File file = new File(folder, sFile);
        if (!file.exists()){
            int count = 1;
            // Same three-try limit; if the file still does not exist, the FileOutputStream below
            // throws FileNotFoundException.
            while(!file.createNewFile()){
                if(++count > 3)break;
            }
        }
        // createNew only decides whether permissions are widened; a missing file is created either
        // way.
        if(file.exists() && createNew){
            file.setReadable(true, false);
            file.setWritable(true, false);
            file.setExecutable(true, false);
        }
        // append false truncates the file first; ConfigManager writes whole configs this way.
        try (FileOutputStream fos = new FileOutputStream(file, append)) { // true 表示會將講內容append在原本檔案原容
            fos.write(buffer);
        }
    }

    /**
     * 讀取sdcard上的檔案
     *
     * @param sFolder 資料夾(sdcard開始)
     * @param sFile   檔案名稱
     * @return 檔案內容
     */
    public static String readTxtFileFromSD(String sFolder, String sFile) throws IOException {
        File pathRoot = Environment.getExternalStorageDirectory();
        File folder = new File(pathRoot, sFolder); // 指定父目錄與子目錄名稱
        return BaseTools.readTxtFile(folder.getPath(), sFile);
    }

    /**
     * 讀取指定路徑上的檔案
     *
     * @param sFolder 資料夾
     * @param sFile   檔案名稱
     * @return 檔案內容
     * @throws IOException exception
     */
    public static String readTxtFile(String sFolder, String sFile) throws IOException {
        File folder = new File(sFolder); // 指定父目錄與子目錄名稱
        // Returns null, not an empty string, when the folder or the file is missing or the file is
        // empty.
        if (!folder.exists()) // 假如檔案路徑不存在(沒有資料夾)
            return null;
        File file = new File(folder, sFile);
        if (!file.exists()) // 假如檔案不存在
            return null;
        if(0 == file.length())  // 空檔案
            return null;
        InputStream instream = new FileInputStream(file); // 開啟檔案
        InputStreamReader inputreader = new InputStreamReader(instream);
        BufferedReader reader = new BufferedReader(inputreader); // 讀取檔案
        StringBuilder retObj = new StringBuilder();
        String line = "";
        // readLine drops line endings and nothing adds them back, so a file holding "a" and "b" on
        // two lines returns "ab".
        while ((line = reader.readLine()) != null) { // 逐行讀取
            retObj.append(line);
        }
        instream.close();
        return retObj.toString();
    }

    /**
     * 遞迴刪除檔案(資料夾本身保留)
     *
     * @param fileOrDirectory 檔案或者是資料夾
     */
    public static void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null)
            return;

        // Only files are deleted. Every directory, nested ones too, is left in place, and an empty
        // directory returns at once.
        if (fileOrDirectory.isDirectory()) { // 假如是資料夾的話會進行遞迴刪除
            File[] list = fileOrDirectory.listFiles();
            if (list == null || list.length <= 0) // 假如資料夾為空
                return;
            for (File child : list)
                BaseTools.DeleteRecursive(child);
        } else {
            int count = 1;
            // Up to three delete attempts per file; a file that still cannot be deleted is left
            // with no signal.
            while(!fileOrDirectory.delete()){
                if(++count > 3)break;
            }
        }
    }

    // add " start & end to string and if it is empty then
    // add empty " "
    public static String convertToQuotedString(String string) {
        if(string == null)string = "";
        return "\"" + string + "\"";
    }

    /**
     * 取得指定檔案類型的過濾器
     *
     * @param fileSuffixList 檔案類型的陣列
     * @return 指定檔案類型的過濾器
     */
    public static FilenameFilter getFileTypeFilter(final String[] fileSuffixList) {
        return (dir, name) -> {
            int suffixLength = fileSuffixList.length;
            for (int i = 0; i < suffixLength; i++) {
                // The name is lower-cased but the suffixes are not, so only lower-case suffixes
                // can match: {".pdf"} accepts "A.PDF", while {".PDF"} accepts nothing.
                if (name.toLowerCase().endsWith(fileSuffixList[i])) {
                    return true;
                }
            }
            return false;
        };
    }

    /**
     * 在指定路徑建立資料夾
     *
     * @param toParentFolder         指定路徑
     * @param newDirNameWithoutSlash 新增的資料夾名稱
     * @return
     */
    public static File createFreeDirectory(File toParentFolder, String newDirNameWithoutSlash) {
        File newDirectory = null;
        try {
            // Returns null when the parent is not a directory or the File cannot be built.
            // Otherwise the File is returned even when mkdirs failed, so callers should check
            // exists().
            if (!toParentFolder.isDirectory()) {
                return newDirectory;
            }
            newDirectory = new File(toParentFolder, newDirNameWithoutSlash);
        } catch (Exception e) {
            return newDirectory;
        }
        try {
            if (!newDirectory.exists()) {
                int count = 1;
                while(!newDirectory.mkdirs()){
                    if(++count > 3)break;
                }
            }
            if (newDirectory.exists()) {
                newDirectory.setExecutable(true, false);
                newDirectory.setWritable(true, false); // -rwxrwxrwx
                newDirectory.setReadable(true, false); // -rwxrwxrwx
            }
        } catch (Exception e) {
        }
        return newDirectory;
    }

    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality) {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        // NO_WRAP keeps the Base64 text on one line with no newline characters; quality is passed
        // to Bitmap.compress unchanged.
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.NO_WRAP);
    }

    public static String toHTMLFormat(String incoming)
    {
        // Order matters. '&' is escaped first and existing entities such as &amp; or &#39; are
        // left alone, so the escapes added by later steps are not escaped twice. Each double space
        // becomes " &nbsp;". Both "\n" written as text and real newlines become <br>. The last
        // step adds a space after a comma between two non-space characters, so "a,b" gives "a, b".
        return incoming.replaceAll("&(?!#|\\w{1,10};)", "&amp;")
                       .replaceAll("<", "&lt;")
                       .replaceAll(">", "&gt;")
                .replaceAll("  ", " &nbsp;")
                       .replaceAll("\"", "&quot;")
                       .replaceAll("\\n|\n", "<br>")
                       .replaceAll("\t", "&emsp;")
                       .replaceAll("([^ ]),([^ ])", "$1, $2");
    }

    public static String getMD5(String pathToFile) throws NoSuchAlgorithmException, IOException
    {

        MessageDigest algorithm = MessageDigest.getInstance("MD5");

        try (DigestInputStream dis = new DigestInputStream(new FileInputStream(pathToFile), algorithm))
        {

            byte[] buffer = new byte[8192];
            // The loop body is empty because DigestInputStream updates the digest as bytes are
            // read; reading to the end of the stream hashes the whole file.
            while (dis.read(buffer) != -1){}
        }

        byte[] digest = algorithm.digest();

        // The 16-byte MD5 digest is turned into text by CHexConver.bytesToHex.
        return CHexConver.bytesToHex(digest, digest.length);

    }

}
