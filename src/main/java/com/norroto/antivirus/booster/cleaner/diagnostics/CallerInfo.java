/*
 * Builds a text label for one frame of the current call stack by reading the stack trace of a
 * freshly created exception; Logger uses it to prefix error messages.
 */
package com.norroto.antivirus.booster.cleaner.diagnostics;

public abstract class CallerInfo {

    /**
     * Index 0 is this method, 1 its caller, 2 the caller's caller. The result looks like
     * "[Foo.java | 42 | run] " with a trailing space. An index deeper than the stack throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getFileLineMethod(int stackIndex) {
        StackTraceElement traceElement = ((new Exception()).getStackTrace())[stackIndex];
        StringBuffer toreturn = new StringBuffer();
        String fileName = traceElement.getFileName();
        String lineNum = Integer.toString(traceElement.getLineNumber());
        String callMethod = traceElement.getMethodName();

        toreturn.append("[").
                append(fileName).append(" | ").
                append(lineNum).append(" | ").
                append(callMethod).append("]");

        return toreturn.toString() + " ";
    }

    /**
     * Index 1 is the method that called this one, so its name is returned.
     */
    public static String _FUNC_() {
        StackTraceElement traceElement = ((new Exception()).getStackTrace())[1];
        return traceElement.getMethodName();
    }


}
