/*
 * Holds the bullet type used by the table-of-contents list and lets the user change it through a
 * single-choice dialog. attach loads the saved type from the context and wires buttonGyotou to
 * open the dialog. A choice saves the new type and reports it through the Listener. MainMokujiView
 * reads getBullet when it fills the list.
 */
package net.zalreria.takenoko.activity.create.confirmmokuji;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.model.GyotoMoji;
import net.zalreria.takenoko.util.DialogUtility;
import net.zalreria.takenoko.util.ViewUtility;

/**
 * 行頭文字を表示する画面
 *
 */
public class MokujiGyotoView
{
	/**
	 * Stays NONE until attach loads the saved type.
	 */
	private GyotoMoji.Type bullet = GyotoMoji.Type.NONE;

	/**
	 * new operator.
	 */
	public MokujiGyotoView() {
	}

	/**
	 * GUIをセットします。
	 * @param context コンテキスト
	 * @param mokuji 目次のビュー
	 * @param listener 行頭文字変更時のリスナ
	 */
	public void attach(final Context context, View mokuji, final Listener listener) {
		this.bullet = GyotoMoji.Type.getType(context);
		ViewUtility.setClickListner(mokuji, R.id.buttonGyotou, new ViewUtility.Listener() {
				@Override
				public void onClick() {showDialog(context, listener); }});
	}

	private CharSequence[] getItemTitle(Context context) {
		Resources r = context.getResources();
		// Titles follow values() order, so dialog position i is values()[i], and the preselected
		// position is bullet.ordinal().
		CharSequence[] ret = new CharSequence[GyotoMoji.Type.values().length];
		for(int i = 0; i < GyotoMoji.Type.values().length; i++) {
			ret[i] = r.getString(GyotoMoji.Type.values()[i].titleID);
		}
		return ret;
	}

	private void showDialog(final Context context, final Listener listener) {
		DialogUtility dialog = new DialogUtility(context);
		dialog.setTitle(R.string.label_text_mokuji_gyotou);
		dialog.setSingleChoiceItems(this.getItemTitle(context), this.bullet.ordinal(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				// The field is updated and saved before the listener is notified, so the stored
				// value and the one the listener receives are the same.
				bullet = GyotoMoji.Type.indexToType(item);
				bullet.save(context);
				//表示更新
				listener.onChangeBullet(bullet);
			}});
		dialog.show();
	}

	/**
	 * 行頭文字を取得します。
	 */
	public GyotoMoji.Type getBullet() { return this.bullet; }

	/**
	 * ビューのイベント対応用リスナ。
	 */
	interface Listener
	{
		/**行頭文字が変更されたイベント*/
		void onChangeBullet(GyotoMoji.Type bullet);
	}

}
