/*
 * Shows short toasts, either directly on the calling thread or posted through a Handler from other
 * threads, and builds error toasts from a code and an exception message.
 */
package com.pelnonix.utils;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ToastUtil {
    public static void show(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, String msg, int duration) {
        // Toast.makeText needs a thread with a Looper, so a worker thread should use the Handler
        // overload.
        Toast.makeText(context, msg, duration).show();
    }

    /** From a worker thread: the toast is shown on the handler's thread. */
    public static void show(final Context context, Handler handler, final String msg) {
        // post returns at once, and the toast appears when the handler's looper runs the task.
        handler.post(new Runnable() {
            @Override
            public void run() {
                show(context, msg);
            }
        });
    }

    public static void showException(Context context, int code, Exception e) {
        show(context, exceptionText(code, e));
    }

    public static void showException(Context context, Handler handler, int code, Exception e) {
        show(context, handler, exceptionText(code, e));
    }

    private static String exceptionText(int code, Exception e) {
        // Code 3 with the message timeout gives 异常(3): timeout, and a null message shows as the
        // text null.
        return "异常(" + code + "): " + e.getMessage();
    }
}
