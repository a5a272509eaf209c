/*
 * Opens the platform's application-details settings screen for this app's own package.
 */
package net.zalreria.takenoko.activity.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import net.zalreria.takenoko.util.Logcat;

/**
 * OSの設定画面を開く
 */
public class OSSettings {
	private static final String TAG = "net.zalreria.takenoko.activity.settings";
	private static final String CLASS_NAME = "OSSettings";

	/** このアプリの「アプリ情報」画面を開く */
	public static void showInstalledAppDetails(Activity act) {
		String packageName = act.getPackageName();
		Logcat.log(TAG, CLASS_NAME, "showInstalledAppDetails", "package:" + packageName);
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The data URI is package:<packageName>, which tells ACTION_APPLICATION_DETAILS_SETTINGS
		// which app to show.
		intent.setData(Uri.fromParts("package", packageName, null));
		act.startActivity(intent);
	}
}
