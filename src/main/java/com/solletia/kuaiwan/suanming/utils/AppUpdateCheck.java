/*
 * Declares a public class that has no fields or methods.
 */
package com.solletia.kuaiwan.suanming.utils;

public class AppUpdateCheck {
}
