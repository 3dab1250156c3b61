package com.lannotor.dol;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class DolEventHandler extends Handler {
    public DolEventHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case DolEvent.SHOW_DIALOG: {
                break;
            }
            default: {
                super.handleMessage(msg);
            }
        }
    }
}
