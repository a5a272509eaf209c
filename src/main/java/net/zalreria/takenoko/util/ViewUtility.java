/*
 * Gathers common view helpers: wiring click handlers by view id, loading a bitmap resource into an
 * ImageView, setting text color from a color resource, applying an asset font, and widening a
 * CheckBox's left padding. The click helpers find the child view and attach an OnClickListener
 * that calls the no-argument Listener, which drops the clicked View.
 */
package net.zalreria.takenoko.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * View関連で出現回数の多い処理をこちらで処理します。
 *
 */
public class ViewUtility {
	/** クリック時の処理*/
	public interface Listener{
		public void onClick();
	}

	/** View.OnClickListenerの派生処理を行います。 */
	public static void setClickListner(View parent_view, int child_res_id, Listener listener){
		// findViewById returns null when no child has that id, and setListener then throws calling
		// setOnClickListener on it.
		View child = parent_view.findViewById(child_res_id);
		setListener(child, listener);
	}

	/** View.OnClickListenerの派生処理を行います。 */
	public static void setClickListner(Activity activity, int child_view_id, Listener listener){
		View child = activity.findViewById(child_view_id);
		setListener(child, listener);
	}

	private static void setListener(View child, final Listener listener){
		child.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// The clicked View is not passed on, so one Listener cannot tell which view fired
				// it.
				listener.onClick();
			}
		});
	}





	/** リソースの画像を同期処理でImageViewに設定します。*/
	public static void setBitmapToImageView(Context context, ImageView target_image_view, int replacement_image_id){
		Resources r = context.getResources();
		// Decodes the full resource into a Bitmap on the calling thread, as the comment above says
		// it is synchronous.
		Bitmap bmp = BitmapFactory.decodeResource(r, replacement_image_id);
		target_image_view.setImageBitmap(bmp);
	}

	public static void setTextViewColor(Context context, TextView text_view, int color_id){
		Resources r = context.getResources();
		text_view.setTextColor(r.getColor(color_id));
	}

	public static void setTextViewFont(Activity att, TextView text){
		// Loads the typeface from the assets folder on each call; the file name must match the
		// asset exactly.
		Typeface typeface = Typeface.createFromAsset(att.getAssets(), "Stark.OTF");
		text.setTypeface(typeface);
	}

	public static void attachCheckBoxPadding(Context context, CheckBox checkbox){
		float scale = context.getResources().getDisplayMetrics().density;
		int paddingLeft = checkbox.getPaddingLeft();
		int paddingTop = checkbox.getPaddingTop();
		int paddingRight = checkbox.getPaddingRight();
		int paddingBottom = checkbox.getPaddingBottom();
		// Converts 10 dp to pixels with rounding; at density 1.5 this is 15.5 truncated to 15. The
		// amount is added to the current padding, so each call widens it again.
		paddingLeft += (int) (scale * 10 + 0.5f);
		checkbox.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}
}
