package com.daldedor.lib;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's logging, written to the platform log. Exceptions are also recorded as an analytics
 * event unless the caller says they are expected.
 */
public class Log {

    public static void d(String strTag, String strMessage) {
        android.util.Log.d(strTag, strMessage);
    }

    public static void i(String strTag, String strMessage) {
        android.util.Log.i(strTag, strMessage);
    }

    public static void e(String strTag, String strMessage) {
        android.util.Log.e(strTag, strMessage);
    }

    public static void e(String strTag, String strMessage, Throwable objThrowable) {
        android.util.Log.e(strTag, strMessage, objThrowable);
    }

    public static void exception(Context objContext, String strTag, Exception e, String strMessage) {
        exception(objContext, strTag, e, strMessage, true);
    }

    /**
     * blnRecordEvent false logs the exception only, for failures that are expected, such as a
     * download while offline.
     */
    public static void exception(Context objContext, String strTag, Exception e, String strMessage, boolean blnRecordEvent) {
        android.util.Log.e(strTag, strMessage, e);

        if (blnRecordEvent) {
            Bundle objParams = new Bundle();
            objParams.putString("Category", strTag);
            objParams.putString("Action", strMessage);
            objParams.putString("Label", e.toString());
            FirebaseAnalytics.getInstance(objContext).logEvent("Exception", objParams);
        }
    }
}
