/*
 * Maps a company source to a stored integer; parse turns 0 and 1 back into their constants and any
 * other value into USER_DEFINE.
 */
package com.lannotor.erp;

public enum CompanySourceType {
	AUTOLAND_TW(0),
	AUTOLAND_USA(1),
	USER_DEFINE(100);
	
	private final int value;
	
	private CompanySourceType(int value) { this.value = value; }
	
	public int getValue() { return value; }
	
	public static CompanySourceType parse(int value) {
		switch (value) {
		case 0: return AUTOLAND_TW;
		case 1: return AUTOLAND_USA;
		default: return USER_DEFINE;
		}
	}
}
