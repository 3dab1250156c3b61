/*
 * Static bridge through which native code reaches the UI: it holds a Handler for dialogs and a map
 * of language strings, and forwards JSON messages to JavaScript through Common.sendJavascript.
 * init must run first; until then dialogs are dropped and getResourceMessage returns the empty
 * string.
 */
package com.lannotor.dol;

import android.content.res.XmlResourceParser;
import android.os.Handler;

import com.lannotor.Common;
import com.lannotor.EventMessageCmd;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class JniMessageHelper {
    /**
     * Both fields are static, so a later init replaces them for every caller.
     */
    private static Handler mHandler;
    private static HashMap<String, String> mLangDefineMap;

    /**
     * The handler is stored even when xrp is null or the first read fails; in those cases the map
     * is not built.
     */
    public static void init(Handler handler, XmlResourceParser xrp) {
        mHandler = handler;
        if (xrp == null) {
            return;
        }

        try {
            xrp.next();
        } catch (XmlPullParserException|IOException e) {
            return;
        }

        int event = -1;
        try {
            event = xrp.getEventType();
        } catch (XmlPullParserException e) {
            return;
        }
        // Collects the text of each <string id="..."> element keyed by its id. A repeated id
        // overwrites the earlier entry, and an element whose text cannot be read is skipped.
        mLangDefineMap = new HashMap<>();

        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    String tagName = xrp.getName();
                    if (tagName.equals("string")) {
                        String tagID = xrp.getAttributeValue(null, "id");
                        try {
                            String txt = xrp.nextText();
                            mLangDefineMap.put(tagID, txt);
                        } catch (XmlPullParserException | IOException e) {

                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                case XmlPullParser.TEXT:
                    break;
                default:
                    break;
            }
            try {
                // A read error ends parsing but keeps the entries already collected.
                event = xrp.next();
            } catch (XmlPullParserException | IOException e) {
                break;
            }
        }
    }

    /**
     * Posts SHOW_DIALOG with the packed DialogMessage to the handler's thread; nothing happens if
     * init has not set a handler.
     */
    public static void showMessageDialog(String msg, String title, int flag) {
        DialogMessage dm = new DialogMessage();
        dm.type = flag;
        dm.title = title;
        dm.msg = msg;
        if (mHandler != null) {
            mHandler.obtainMessage(DolEvent.SHOW_DIALOG, dm).sendToTarget();
        }
    }

    /**
     * iMsg is ignored and null is dropped; otherwise the JSON text goes to JavaScript unchanged.
     */
    public static void postVMJSONMessage(int iMsg, String ajson) {
        if (ajson != null) {
            Common.sendJavascript(ajson);
        }
    }

    /**
     * Same forwarding as postVMJSONMessage; returns 0 in every case, including null input.
     */
    public static int sendVMJSONMessage(int iMsg, String ajson) {
        if (ajson != null) {
            Common.sendJavascript(ajson);
        }
        return 0;
    }

    /**
     * Builds {cmd: iMsg, ...}. Download-window and download-position messages carry para1/para2, a
     * caption carries only para1, and any other command gets Code, Data and Message. E.g.
     * SET_DOWNLOAD_POS with iCode 2 and iData 40 sends para1 2, para2 40. A JSON error drops the
     * message.
     */
    public static void postNetMessage(int iMsg, int iCode, int iData, String strMsg) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("cmd", iMsg);

            switch (iMsg) {
                case EventMessageCmd.myDOLNET_SHOW_DOWNLOAD_WND:
                {
                    jobj.put("para1", iCode);
                    jobj.put("para2", strMsg);
                }
                break;

                case EventMessageCmd.myDOLNET_SET_DOWNLOAD_POS:
                {
                    jobj.put("para1", iCode);
                    jobj.put("para2", iData);
                }
                break;

                case EventMessageCmd.myDOLNET_SET_DOWNLOADPB_CAPTION:
                {
                    jobj.put("para1", strMsg);
                }
                break;

                default:
                {
                    jobj.put("Code", iCode);
                    jobj.put("Data", iData);
                    jobj.put("Message", strMsg);
                }
                break;
            }

            Common.sendJavascript(jobj);
        } catch (JSONException e) {

        }
    }

    /**
     * An unknown id or a map that was never built both give the empty string.
     */
    public static String getResourceMessage(String resID) {
        if (mLangDefineMap != null && mLangDefineMap.containsKey(resID)) {
            return mLangDefineMap.get(resID);
        }

        return "";
    }
}
