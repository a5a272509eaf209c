/*
 * Draws a full-width horizontal divider made of two stacked bands: a grey band of
 * menu_divider_upper_size pixels over a black band of menu_divider_lower_size pixels. init fixes
 * the view's height to the sum of the two sizes, and onSizeChanged stretches the lines to the
 * measured width. Until the first size change the lines run from 0 to 400.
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

public class MenuDividerReverse extends View {

    private Paint upper_paint = new Paint();
    private Paint lower_paint = new Paint();
    private int start = 0;
    private int end = 400;
    private int size_upper;
    private int size_lower;

    public MenuDividerReverse(Context context) {
        super(context, null);
        init(context);
    }

    public MenuDividerReverse(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

        Resources r = context.getResources();
        size_upper = r.getDimensionPixelSize(R.dimen.menu_divider_upper_size);
        size_lower = r.getDimensionPixelSize(R.dimen.menu_divider_lower_size);

        upper_paint.setColor(Color.parseColor("#494949"));
        upper_paint.setStrokeWidth(size_upper);

        lower_paint.setColor(Color.parseColor("#000000"));
        lower_paint.setStrokeWidth(size_lower);

        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size_upper + size_lower));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Strokes are centred on y, so each line is drawn at the middle of its own band.
        canvas.drawLine(start, size_upper / 2f, end, size_upper / 2f, upper_paint);
        // With an upper size of 2 and a lower size of 4 the view is 6 px tall: the grey line sits
        // at y=1 and covers 0 to 2, and the black line sits at y=4 and covers 2 to 6.
        canvas.drawLine(start, size_upper + size_lower / 2f, end, size_upper + size_lower / 2f, lower_paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.start = 0;
        this.end = w;
    }

}
