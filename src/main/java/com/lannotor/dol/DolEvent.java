/*
 * Message codes for DolEventHandler; SHOW_DIALOG makes it show an alert.
 */
package com.lannotor.dol;

public class DolEvent {
    public static final int SHOW_DIALOG = 100;
}
