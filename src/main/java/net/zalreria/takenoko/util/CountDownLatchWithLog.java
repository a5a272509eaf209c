package net.zalreria.takenoko.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CountDownLatchWithLog extends CountDownLatch {
    private static final String TAG = "net.zalreria.takenoko.util";
    private static final String CLASS_NAME = "CountDownLatchWithLog";

    public CountDownLatchWithLog(int count) {
        super(count);
    }

    /**
     * Waits at most second_timeout seconds. Returns false on timeout or interrupt, and an
     * interrupt is logged and set again on the thread, so the caller can still see it.
     */
    public boolean await(String package_name, String className, String method, int second_timeout) {
        String path = Logcat.createLogPath(package_name, className, method, null);

        Logcat.log(TAG,CLASS_NAME,"await","---from " + path + " Loading...");
        boolean ret = false;
        try {
            ret = super.await(second_timeout, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Logcat.stackTrace(TAG, CLASS_NAME, "await", "", e);
            Thread.currentThread().interrupt();
        }

        Logcat.log(TAG,CLASS_NAME,"await","---from " + path + " signal:"+ret);

        return ret;
    }
}
