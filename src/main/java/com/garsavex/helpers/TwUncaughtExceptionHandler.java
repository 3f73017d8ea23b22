package com.garsavex.helpers;

import java.lang.reflect.Method;

/**
 * Provides app-wide exception handling .
 */
public class TwUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String STACK_OVERFLOW_LINK_BASE = "http://stackoverflow.com/search?q=";

    private final Thread.UncaughtExceptionHandler mDefaultExceptionHandler;

    public TwUncaughtExceptionHandler() {
        // The handler that was installed when this instance was created is kept and called after
        // logging; if none was installed this field is null and uncaughtException would fail on
        // it.
        mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // log the just thrown exception (obviously!)
        TwLog.e(getClass(), "Unhandled exception!", ex);

        // handover exception processing to the app's "default" handler
        mDefaultExceptionHandler.uncaughtException(thread, ex);
    }

    public static String getStackOverflowHelpLink(Throwable throwable) {
        // A message logged without a throwable (a listener's error with no cause) gets no hint.
        if (throwable == null) return "";

        // hint: find the most basic / fundamental Throwable in Java
        throwable = getRootCauseThrowable(throwable);

        final StackTraceElement[] stackTrace = throwable.getStackTrace();

        // Each missing piece of information returns an empty string, so a caller appending the
        // result adds nothing.
        if (stackTrace == null || stackTrace.length == 0) return "";

        final StackTraceElement ste = stackTrace[0];
        if (ste == null) return "";

        final String throwableClassName = ste.getClassName();
        if (throwableClassName == null || throwableClassName.isEmpty()) return "";

        // get Class instance for Thread / exception
        Class<?> throwableClass;
        try {
            // The class must be loadable from this class loader; frames from classes it cannot
            // load yield no hint.
            throwableClass = Class.forName(throwableClassName);
        } catch (ClassNotFoundException e) {
            return "";
        }

        // obtain the method that threw / rethrew the exception
        final String methodName = ste.getMethodName();
        if (methodName == null || methodName.isEmpty()) return "";

        // find the most basic class in the hierarchy declaring the method
        throwableClass = getRootClassWithMethodName(throwableClass, methodName);

        final String throwablePackage = throwableClass.getName();

        // prepare SO query link
        final StringBuilder soLink = new StringBuilder(STACK_OVERFLOW_LINK_BASE);

        // classify (most generic) package
        if (throwablePackage.startsWith("android")) {
            soLink.append("android+");
        } else if (throwablePackage.startsWith("java")) {
            soLink.append("java+");
        }

        // http://stackoverflow.com/search?q=[language]+IllegalArgumentException+Thread.start
        soLink.append(throwable.getClass().getSimpleName())
              .append("+in+")
                .append(throwableClass.getSimpleName())
                .append('.')
                .append(methodName);

        return "\nPotential solutions: " + soLink.toString();
    }

    private static Class<?> getRootClassWithMethodName(Class<?> cls, String methodName) {
        Class<?> rootClass = cls;

        // walking up the class hierarchy, starting from the given class
        while (cls != null) {

            // obtain all methods in that class
            final Method[] methods = cls.getDeclaredMethods();

            // iterate over the class' methods
            for (Method method : methods) {
                // find the method by name
                if (method.getName().equals(methodName)) {
                    // remember the class declaring the method
                    rootClass = cls;
                    // The break leaves only the method scan; the walk continues upward so a higher
                    // declaring class replaces this one.
                    break;
                }
            }

            cls = cls.getSuperclass();
        }

        return rootClass;
    }

    private static Throwable getRootCauseThrowable(Throwable throwable) {

        Throwable tmp = throwable;
        Throwable rootCause;

        while (true) {
            rootCause = tmp.getCause();
            // Stops at the last cause, and also where a Throwable reports itself as its cause; a
            // longer loop in the chain would not end.
            if (rootCause == null || tmp == rootCause) {
                break;
            }
            tmp = rootCause;
        }

        return tmp;

    }
}
