/*
 * Draws a full-height vertical divider of two side-by-side bands: a black band of
 * menu_divider_title_left_size pixels to the left of a grey band of menu_divider_title_right_size
 * pixels. init fixes the view's width to the sum of the two, and onSizeChanged makes the lines
 * span the measured height. Before that they run from 0 to 300.
 */
package net.zalreria.takenoko.activity.create;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.zalreria.takenoko.R;

public class MenuTitleDivider extends View {

    private Paint left_paint = new Paint();
    private Paint right_paint = new Paint();
    private int start = 0;
    private int end = 300;
    private int size_left;
    private int size_right;

    public MenuTitleDivider(Context context) {
        super(context, null);
        init(context);
    }

    public MenuTitleDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

        Resources r = context.getResources();
        size_left = r.getDimensionPixelSize(R.dimen.menu_divider_title_left_size);
        size_right = r.getDimensionPixelSize(R.dimen.menu_divider_title_right_size);

        left_paint.setColor(Color.parseColor("#000000"));
        left_paint.setStrokeWidth(size_left);

        right_paint.setColor(Color.parseColor("#494949"));
        right_paint.setStrokeWidth(size_right);

        setLayoutParams(new LinearLayout.LayoutParams(size_left + size_right, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Strokes are centred on x, so each line is drawn at the middle of its own band.
        canvas.drawLine(size_left / 2f, start, size_left / 2f, end, left_paint);
        // With a left size of 3 and a right size of 1 the view is 4 px wide: the black line is at
        // x=1.5 and covers 0 to 3, and the grey line is at x=3.5 and covers 3 to 4.
        canvas.drawLine(size_left + size_right / 2f, start, size_left + size_right / 2f, end, right_paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.start = 0;
        this.end = h;
    }

}
