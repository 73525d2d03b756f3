/*
 * Holds the shared string constant EXTRA_PATH for the app's code.
 */
package com.nortator.procalendar;

public class ConstantProcal {
    public static final String EXTRA_PATH = "extra.nortator.ProCalendar.PATH";
}
