/*
 * Carries a dialog's title and text to DolEventHandler through Message.obj.
 */
package com.lannotor.dol;

public class DialogMessage {
    public int type;
    public String title;
    public String msg;
}
