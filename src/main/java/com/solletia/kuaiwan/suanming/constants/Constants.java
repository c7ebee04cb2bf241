/*
 * Holds one shared int code for notification list update messages.
 */
package com.solletia.kuaiwan.suanming.constants;

public class Constants {
	public static final int MSG_WHAT_NOTIFICATION_LIST_UPDATE = 1000;
}
