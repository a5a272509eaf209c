/*
 * Draws a fixed placeholder picture: faint horizontal ruled lines across the whole view, a white
 * oval over the middle, and a grey label centred on top of the oval. Every size is taken from the
 * current width and height on each draw, so the picture scales with the view.
 */
package net.zalreria.takenoko.activity.create.editbacklink;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import net.zalreria.takenoko.R;

public  class BackLinkCustomLineView extends View {
	
	private Context mContext = null;
	
	public BackLinkCustomLineView(Context context) {
		super(context);
		mContext = context;
	}
	public BackLinkCustomLineView(Context context, AttributeSet attrs) {
		super(context,attrs);
		mContext = context;
	}
    // 表示される時に呼ばれます. 
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int width = getWidth();
		int height = getHeight();
		
		int c_text = Color.parseColor("#999999");
		// The 0x55 alpha makes the ruled lines a translucent grey, while the label colour is
		// opaque.
		int c_line = Color.parseColor("#55999999");
		int c_oval = Color.parseColor("#ffffff");
		
		Paint paint = new Paint();
		paint.setColor(c_line);
		paint.setStrokeWidth(1);
		// Lines start 20px from the top, repeat every 45px and are inset 30px on both sides, so a
		// height of 200 gives lines at y = 20, 65, 110 and 155.
		for(int h=20; h<height; h+=45){
			canvas.drawLine(30, h, width-30, h, paint);
		}
		
		Paint cpaint = new Paint();
		cpaint.setColor(c_oval);
		
		// The int division runs before the float conversion, so a width of 402 gives left 100 and
		// right 300. A height of 200 gives top 40 and bottom 150, so the oval reaches 60 above the
		// centre and 50 below it.
		float left=width/4;
		float top=height/2-60;
		float right=width/4*3;
		float bottom=height/2+50;
		RectF ovalF = new RectF(left, top, right, bottom);
	     
		canvas.drawOval(ovalF, cpaint);
		
		String text =  "Note contents";
		// The literal text is used only when the view was built with a null context; otherwise the
		// string resource replaces it.
		if(mContext!=null){
			text = mContext.getResources().getString(R.string.label_text_backlink_notecontent);
		}
		
		Paint paint_text = new Paint();
		paint_text.setColor(c_text);
		paint_text.setTextSize(25);
		paint_text.setTextAlign(Paint.Align.CENTER);
		// Align.CENTER centres the text horizontally on width/2, and height/2 is the text
		// baseline, not its vertical middle.
		canvas.drawText(text, width/2, height/2, paint_text);
		
	}
}
