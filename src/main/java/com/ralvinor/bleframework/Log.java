/*
 * Routes each logging call to one static listener when one is set, or otherwise to
 * android.util.Log with the same tag, message and exception. The listener is a single static field
 * shared by the whole process: setOnLogListener replaces it, and passing null restores the
 * platform path. Every level method reads the field at call time, so a listener set later affects
 * only later calls.
 */
package com.ralvinor.bleframework;

public class Log {

    /**
     * Implementers receive all six calls in place of the platform log, so one listener must handle
     * every level.
     */
    public interface onLogListener{
        void d(String tag, String msg);
        void e(String tag, String msg);
        void e(String tag, String msg, Exception e);
        void w(String tag, String msg);
        void i(String tag, String msg);
        void v(String tag, String msg);
    }

    private static onLogListener onLogListener = null;

    public static void setOnLogListener(Log.onLogListener l){
        onLogListener = l;
    }

    public static void d(String TAG, String msg){
        if(onLogListener != null){
            onLogListener.d(TAG, msg);
        } else {
            android.util.Log.d(TAG, msg);
        }
    }

    public static void e(String TAG, String msg, Exception ex){
        if(onLogListener != null){
            onLogListener.e(TAG, msg, ex);
        } else {
            android.util.Log.e(TAG, msg, ex);
        }
    }

    public static void e(String TAG, String msg){
        if(onLogListener != null){
            onLogListener.e(TAG, msg);
        } else {
            android.util.Log.e(TAG, msg);
        }
    }

    public static void w(String TAG, String msg){
        if(onLogListener != null){
            onLogListener.w(TAG, msg);
        } else {
            android.util.Log.w(TAG, msg);
        }
    }

    public static void i(String TAG, String msg){
        if(onLogListener != null){
            onLogListener.i(TAG, msg);
        } else {
            android.util.Log.i(TAG, msg);
        }
    }

    public static void v(String TAG, String msg){
        if(onLogListener != null){
            onLogListener.v(TAG, msg);
        } else {
            android.util.Log.v(TAG, msg);
        }
    }
}
