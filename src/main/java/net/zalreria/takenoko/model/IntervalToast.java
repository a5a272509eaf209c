/*
 * Shows long toasts with a cool-down, so that a burst of identical errors yields one toast per
 * interval instead of a stack of them. Two separate ToastEx gates exist, one for the fixed
 * rate-limit message and one for add-note errors with a caller-chosen message, so one gate being
 * closed never holds back the other; both request methods are synchronized on this object.
 */
package net.zalreria.takenoko.model;

import android.content.Context;
import android.widget.Toast;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.Utility;

public class IntervalToast {
    private static final String TAG = "net.zalreria.takenoko.model";
    private static final String CLASS_NAME = "RateLimitReachedToast";
    private ToastEx rate_limit_error_toast = new ToastEx();
    private ToastEx addnote_error_toast = new ToastEx();
    private static final int msgID = R.string.msg_create_addnote_error_rate_limit_reached;

    public synchronized void requestDispRateLimitReachedToast(Context context, int interval){
        Logcat.logCheckNULL(TAG, CLASS_NAME, "requestDispRateLimitReachedToast", context, "context");
        Logcat.log(TAG, CLASS_NAME, "requestDispRateLimitReachedToast", "interval:"+interval);
        rate_limit_error_toast.show(context, msgID, interval);
    }
    public synchronized void requestDispAddNoteErrorToast(Context context, int msgID, int interval){
        Logcat.log(TAG, CLASS_NAME, "requestDispAddNoteErrorToast", "interval:"+interval);
        addnote_error_toast.show(context, msgID, interval);
    }
    static class ToastEx {
        boolean isShowing = false;
        private ToastEx(){}
        /**
         * While the gate is closed the call returns silently, so requests in the cool-down are
         * dropped, not queued; otherwise it shows the toast and reopens the gate when
         * Utility.sleepTimer reports the interval has passed.
         */
        public void show(Context context, int msgID, int interval){
            if(!isShowing){
                isShowing = true;
                Toast.makeText(context, msgID, Toast.LENGTH_LONG).show();
                Logcat.log(TAG, CLASS_NAME+"$ToastEx", "show");
                Utility.sleepTimer(interval, new Utility.SleepListener(){
                    @Override
                    public void onPostExecute() {
                        isShowing = false;
                        Logcat.log(TAG, CLASS_NAME + "$ToastEx", "onPostExecute",
                                "Toast復帰"
                        );
                    }
                });
            }
        }
    }
}
