package com.yb.loc.session;

public class AppConstants {
    /**
     * The result code SelectPointActivity returns its point with.
     */
    public static final int requestCodeSecond = 2;
}
