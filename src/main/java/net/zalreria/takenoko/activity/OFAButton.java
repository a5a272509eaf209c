/*
 * Draws a round filled button with an icon in its middle and reports a finished tap to a
 * registered listener. The constructors load the circle radius and shadow sizes from dimension
 * resources through init. onTouchEvent sets or clears the pressed flag on down, up and cancel and
 * asks for a redraw, and onDraw reads that flag to leave out the shadow while the button is held.
 * Only an up event calls the listener; a cancel just restores the unpressed look.
 */
package net.zalreria.takenoko.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.util.Logcat;

public class OFAButton extends View{

	/**
	 * Listener
	 */
	public static interface Listener{
		public void onClick();
	}

	//private
	private float CIRCLE_SIZE =  36;		// 円の大きさ
	private float SHADOW_RADIUS = 7;		// 影のぼかし半径
	private float SHADOW_X = 3;				// 影の横のずれ
	private float SHADOW_Y = 5;				// 影の縦のずれ
	/**
	 * Recomputed on every draw from the decoded icon's width.
	 */
	private float ICON_XY;

	// Listener
	Listener			listener;	// Listener

    private boolean isPress = false;

	public OFAButton(Context context) {
        super(context);
    	init(context);
    }

	public OFAButton(Context context, AttributeSet attrs) {
		super(context,attrs);
    	init(context);
    }

    private void init(Context context){
    	Resources res =context.getResources();
    	// getDimensionPixelSize turns each dimension into whole pixels, so every size used in
    	// drawing is an integer value.
    	CIRCLE_SIZE = res.getDimensionPixelSize(R.dimen.dimen_ofabutton_radius);
    	SHADOW_RADIUS = res.getDimensionPixelSize(R.dimen.dimen_ofabutton_radius_shadow_radius);
    	SHADOW_X= res.getDimensionPixelSize(R.dimen.dimen_ofabutton_radius_shadow_x);
    	SHADOW_Y = res.getDimensionPixelSize(R.dimen.dimen_ofabutton_radius_shadow_y);
    }

	/**
	 * Listenerのセット
	 */
	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

    @Override
    protected void onDraw(Canvas canvas) {
    	// ボタンの作成
    	Paint mPaint = new Paint();
    	mPaint.setAntiAlias(true);
    	mPaint.setStyle(Paint.Style.FILL);
    	mPaint.setColor(Color.parseColor("#049cdb"));
    	// The shadow is drawn only while not pressed, so a press looks like the button sinking.
    	if(isPress == false)
    	{
    		mPaint.setShadowLayer(SHADOW_RADIUS, SHADOW_X, SHADOW_Y, Color.parseColor("#000000"));
    	}
    	// With a radius of 36 the circle spans 0 to 72 on both axes, and the shadow offset and
    	// blur reach beyond that.
    	canvas.drawCircle(CIRCLE_SIZE, CIRCLE_SIZE, CIRCLE_SIZE, mPaint);

    	Bitmap img = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.ic_add);
    	// With a radius of 36 and an icon 24 wide this gives 36 - 12 = 24, so the icon covers 24
    	// to 48; the width sets both axes, and integer division drops the half pixel of an odd
    	// width.
    	ICON_XY = CIRCLE_SIZE - (img.getWidth()/2);
    	canvas.drawBitmap(img, ICON_XY, ICON_XY, new Paint());
    }

    @Override
	public boolean onTouchEvent(MotionEvent event)
	{
    	// タップ開始
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			Logcat.log("down x:"+event.getX()+" y:"+event.getY());
			isPress = true;
			invalidate();
		}
		// 離した
		if (MotionEvent.ACTION_UP == event.getAction() )
		{
			Logcat.log("up x:"+event.getX()+" y:"+event.getY());
			isPress = false;
			invalidate();
			// Fires on every ACTION_UP, wherever the finger is lifted, after the redraw has been
			// requested.
			if(listener!=null)listener.onClick();
		}

		// キャンセル
		if( MotionEvent.ACTION_CANCEL == event.getAction())
		{
			Logcat.log("cancel x:"+event.getX()+" y:"+event.getY());
			isPress = false;
			invalidate();
		}
		// Returning true for every event keeps the rest of the gesture, including the up, coming
		// to this view after the down.
		return true;
	}

}
