/*
 * Static helpers that start or finish activities in this app with at most one Serializable extra,
 * read the screen width, and pin the screen orientation, with branches by API level. The shorter
 * overloads pass null as the name, which adds no extra. lockScreenOrientation with true fixes the
 * current rotation, and calling it with false releases it.
 */
package net.zalreria.takenoko.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.Serializable;

public class ActivityUtility {

	private static final String TAG = "net.zalreria.takenoko.util";
	private static final String CLASS_NAME = "ActivityUtility";

	static public void startLocalActivity(Activity act, Class<?> cls,
			String name, Serializable value) {
		Intent intent = new Intent(act, cls);

		// The extra is added only when name is non-null; a null value under a non-null name is
		// still put.
		if (name != null) {
			intent.putExtra(name, value);
		}
		act.startActivity(intent);
	}

	static public void startLocalActivity(Activity act, Class<?> cls) {
		startLocalActivity(act, cls, null, null);
	}

	static public void startLocalActivityForResult(Activity act,
			Class<?> cls, String name, Serializable value, int requestCode) {
		Intent intent = new Intent(act, cls);

		if (name != null) {
			intent.putExtra(name, value);
		}
		act.startActivityForResult(intent, requestCode);
	}

	static public void startLocalActivityForResult(Activity act,
			Class<?> cls, int requestCode) {
		startLocalActivityForResult(act, cls, null, null, requestCode);
	}

	static public void finishLocalActivity(Activity act, int resultCode,
			String name, Serializable value) {
		// setResult must precede finish so the caller's onActivityResult receives resultCode and
		// the optional extra.
		Intent intent = new Intent();

		if (name != null) {
			intent.putExtra(name, value);
		}
		act.setResult(resultCode, intent);
		act.finish();
	}

	static public void finishLocalActivity(Activity act, int resultCode) {
		finishLocalActivity(act, resultCode, null, null);
	}

	static public int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		int width;
		// Below API 13 the older getWidth is used, otherwise getSize; both give the width in
		// pixels for the current rotation.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			width = disp.getWidth();
		} else {
			Point size = new Point();
			disp.getSize(size);
			width = size.x;
		}
		return width;
	}

	/**
	 * flg is a boxed Boolean, so passing null throws NullPointerException at the if on API 8 and
	 * above.
	 */
	static public void lockScreenOrientation(Activity activity, Boolean flg) {
		// At API 7 or lower the orientation is never changed; the call only logs.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
			Logcat.log(TAG, CLASS_NAME, "lockScreenOrientation","Build.VERSION_CODES.ECLAIR_MR1以下");
		} else {
			Logcat.log(TAG, CLASS_NAME, "lockScreenOrientation", "LOCK:" + flg);

			if (flg) {
				// Maps the display rotation to a fixed orientation: 90 to landscape, 270 to
				// reverse landscape, 180 to reverse portrait, and 0 or anything else to portrait.
				switch (((WindowManager) activity
						.getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay().getRotation()) {
				case Surface.ROTATION_90:
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case Surface.ROTATION_270:
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;
				case Surface.ROTATION_180:
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					break;
				default:
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				}
			} else {
				// UNSPECIFIED hands orientation choice back to the system.
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}
	}
}
