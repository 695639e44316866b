package com.yb.loc.session;

/**
 * Codes shared between activities. Both sides of an exchange read the same constant.
 */
public class AppConstants {
    /**
     * The request code AddRemindActivity opens SelectPointActivity with, and the result code that
     * returns the point.
     */
    public static final int requestCodeSelectPoint = 2;
}
