/*
 * Builds LinearLayout.LayoutParams for match-parent, wrap-content or given sizes. Each call first
 * builds params with the width and height, then copies them through the MarginLayoutParams
 * constructor into a new object. Every call returns a fresh object, so a caller can change margins
 * or weight without affecting other views.
 */
package net.zalreria.takenoko.util;

import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 出現回数の多いViewのLayoutParamsをこちらで処理します。
 *
 */
public class UtilLayoutParams {
	/**
	 * ボタンなどを配置したい場合にお使いください
	 * @return
	 */
	public static LinearLayout.LayoutParams getMatchParent(){
		// Copying through MarginLayoutParams keeps the width, height and margins, so the result
		// has zero margins and default weight.
		return new LinearLayout.LayoutParams(
				(ViewGroup.MarginLayoutParams) new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * ボタンなどを配置したい場合にお使いください
	 * @return
	 */
	public static LinearLayout.LayoutParams WrapContent(){
		return new LinearLayout.LayoutParams(
				(ViewGroup.MarginLayoutParams) new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * ボタンなどを配置したい場合にお使いください
	 * @return
	 */
	public static LinearLayout.LayoutParams get(int width, int height){
		// width and height may be pixel sizes or the MATCH_PARENT and WRAP_CONTENT constants.
		return new LinearLayout.LayoutParams(
				(ViewGroup.MarginLayoutParams) new LinearLayout.LayoutParams(
						width,
						height));
	}

}
