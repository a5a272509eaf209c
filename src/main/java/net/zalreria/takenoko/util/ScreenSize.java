/*
 * Holds a Context and asks ActivityUtility for the width anew on each getWidth call.
 */
package net.zalreria.takenoko.util;

import android.content.Context;

/**
 * 画面サイズ
 */
public class ScreenSize {
	private final Context context;

	public ScreenSize(Context context) {
		this.context = context;
	}

	/** 画面の幅(px、現在の向き) */
	public int getWidth() {
		return ActivityUtility.getScreenWidth(context);
	}
}
