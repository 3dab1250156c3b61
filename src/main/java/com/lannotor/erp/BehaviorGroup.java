/*
 * Integer codes for BehaviorInfo.bgroup; NONE is the default group.
 */
package com.lannotor.erp;

public class BehaviorGroup {
	public static final int NONE = 0;
	public static final int DIAGNOSTIC_MAKE = 1;
}
