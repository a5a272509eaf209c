/*
 * TextView that applies the typeface from the bundled asset fonts/Stark.OTF, through
 * TypeFaces.getTypeFace, in all three constructors, so inflated instances and instances built in
 * code look the same.
 */
package net.zalreria.takenoko.activity.start;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class StarkFontTextView extends TextView{

	public StarkFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public StarkFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public StarkFontTextView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context){
		setTypeface(TypeFaces.getTypeFace(getContext(), "fonts/Stark.OTF"));
	}

}
