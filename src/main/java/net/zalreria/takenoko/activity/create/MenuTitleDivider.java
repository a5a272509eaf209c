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

/**
 * Vertical two-tone divider: a black line left of a grey one, full height.
 */
public class MenuTitleDivider extends View {

    private Paint upper_paint = new Paint();
    private Paint lower_paint = new Paint();
    private int start = 0;
    /**
     * 300 is the line length only until the first onSizeChanged sets the real height.
     */
    private int end = 300;
    private int size_upper;
    private int size_lower;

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
        size_upper = r.getDimensionPixelSize(R.dimen.menu_divider_title_left_size);
        size_lower = r.getDimensionPixelSize(R.dimen.menu_divider_title_right_size);

        upper_paint.setColor(Color.parseColor("#000000"));
        upper_paint.setStrokeWidth(size_upper);

        lower_paint.setColor(Color.parseColor("#494949"));
        lower_paint.setStrokeWidth(size_lower);

        // Width is the two strokes summed. For example, 1 px left plus 2 px right gives a 3 px
        // wide view.
        setLayoutParams(new LinearLayout.LayoutParams(size_upper + size_lower, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Strokes are centred on x, so each line is drawn at the middle of its own band.
        canvas.drawLine(size_upper / 2f, start, size_upper / 2f, end, upper_paint);
        canvas.drawLine(size_upper + size_lower / 2f, start, size_upper + size_lower / 2f, end, lower_paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.start = 0;
        this.end = h;
    }

}
