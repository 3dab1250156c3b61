/*
 * Handles engine messages on a background looper supplied by BaseVMBridge. For SHOW_DIALOG it
 * shows an alert with only an OK button, built from the DialogMessage in msg.obj; other codes fall
 * through to the default Handler.
 */
package com.lannotor.dol;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class DolEventHandler extends Handler {
    private final Activity activity;

    public DolEventHandler(Looper looper, Activity activity) {
        super(looper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case DolEvent.SHOW_DIALOG: {
                final DialogMessage dm = (DialogMessage) msg.obj;
                // The dialog is built on the activity's UI thread because this handler runs on a
                // background looper.
                activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                        .setTitle(dm.title)
                        .setMessage(dm.msg)
                        .setPositiveButton(android.R.string.ok, null)
                        .show());
                break;
            }
            default: {
                super.handleMessage(msg);
            }
        }
    }
}
