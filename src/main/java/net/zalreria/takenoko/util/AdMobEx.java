/*
 * Sets padding on an AdView by screen width and loads an ad into it. The public attach finds the
 * view with id adView inside the given view and goes on only above API 7. The protected attach
 * chooses zero padding for widths up to 480 and a resource padding above that, then builds the
 * request, registering every id in list as a test device unless Logcat.MODE is RELEASE.
 */
package net.zalreria.takenoko.util;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.model.list.ListDataSet;

public class AdMobEx {
    private static final String TAG = "net.zalreria.takenoko.util";
    private static final String CLASS_NAME = "AdMobEx";

	private static final int BORDER_WIDHT = 480;
	/**
	 * Keys go to addTestDevice; values are labels used only in log lines.
	 */
	private static ListDataSet<String> list = new ListDataSet<String>(){{
	    put(AdRequest.DEVICE_ID_EMULATOR, "エミュレータ");
	    put("2BF0C629B5DEB1CEDF1C89285F0B77AD", "２代目AndroidVM");
	    put("CAF3D9BA6F5DE9A5BCB2E3A8D50D1687", "Nexus 7");
	    put("AD250A744D90FEE2BA73735513D814F2","VB:Genymotion Google Nexus One2.3.7");
	}};

	public void attach(Context context, View v) {
		if (AndroidAPILevel.isUpper7()) {
			// Class.cast returns null for a missing view, which then fails at setPadding, and
			// throws ClassCastException if the view is not an AdView.
			attach(context, AdView.class.cast(v.findViewById(R.id.adView)));
		} else {
			Logcat.log(TAG, CLASS_NAME, "attach", "APIレベル adMob対象外");
		}
	}

	/**
	 * 広告のレイアウトを変更する
	 * width 480以下->paddingZero / 480上->paddingDefault
	 *
	 * @param context
	 */
	protected void attach(Context context,AdView adView) {
		ScreenSize size = new ScreenSize(context);
		Logcat.log(TAG, CLASS_NAME, "attach", "width:" + size.getWidth());

		// The check is inclusive: width 480 gives zero padding, 481 gives the default padding.
		if (BORDER_WIDHT >= size.getWidth()) { //AdMobの画像はwidth=320+paddingなので、width480以下が対象
			// paddingZero
			adView.setPadding(0, 0, 0, 0);
		} else {
			// paddingDefault
			int padding = context.getResources().getDimensionPixelSize(R.dimen.dimen_admob_default_padding);
			adView.setPadding(padding, padding, padding, padding);
		}

		// Load the adView.
		if (Logcat.DebugMode.RELEASE != Logcat.MODE) {
            AdRequest.Builder builder = new AdRequest.Builder();

			for(String id : list.getKeys()) {
				Logcat.log(TAG, CLASS_NAME, "attach", "addTestDevice:" + list.get(id));
				builder.addTestDevice(id);
			}
			adView.loadAd(builder.build());
		} else {
			adView.loadAd(new AdRequest.Builder().build());
		}
	}

}
