/*
 * Loads the screen width, its horizontal centre, and the row and trash-box dimensions from
 * resources into enum constants. Because the values live on enum constants, every MokujiSize
 * instance shares them. They read as zero until init runs, and each call to init overwrites all of
 * them.
 */
package net.zalreria.takenoko.activity.create.confirmmokuji;

import android.content.Context;
import android.content.res.Resources;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.util.ActivityUtility;

class MokujiSize {
	/** 画面幅とリソースから各行の高さや幅を取得します。 */
	public void init(final Context context) {
		Screen.WIDTH.value = ActivityUtility.getScreenWidth(context);
		// Integer division: a width of 1081 pixels gives a centre of 540.
		Screen.CENTER_X.value = Screen.WIDTH.value / 2;
	    final Resources r = context.getResources();
	    for (final Const item : Const.values()) {
	    	item.init(r);
	    }
	}

    enum Screen {
    	WIDTH,
    	CENTER_X;
    	int value;
    }
	
    enum Const {
		/* 各行の通常時の高さ */
    	STANDARD_ROW_HEIGHT		(R.dimen.dimen_create_mokuji_row_height_standard),
		/* 各行の選択時の高さ */
    	SELECTED_ROW_HEIGHT		(R.dimen.dimen_create_mokuji_row_height_selected),
		/* 各行をタッチした際の高さ */
    	TOUCHED_ROW_HEIGHT		(R.dimen.dimen_create_mokuji_row_height_touched),
    	
    	/* 各行をタッチした際のヘリからの距離 */
    	TOUCHED_ROW_MARGIN_HEIGHT	(R.dimen.dimen_create_mokuji_row_height_touched_margin),
    	/* 各行をタッチした際の目次左の余白 */
    	TOUCHED_ROW_MARGIN_LEFT		(R.dimen.dimen_create_mokuji_row_left_touched_margin),
    	/* 各行をタッチした際の目次右の余白 */
    	TOUCHED_ROW_MARGIN_RIGHT	(R.dimen.dimen_create_mokuji_row_right_touched_margin),
    	
    	/* ゴミ箱の幅 */
    	TRASHBOX_WIDTH				(R.dimen.dimen_create_mokuji_trashbox_width);
    	
		int value;		
		int itemID;

    	Const(int itemID) {
    		this.itemID = itemID;
    	}
    	
		void init(final Resources r) { 
    		// getDimensionPixelSize converts the dimension resource to whole pixels for the
    		// current display density.
    		value = r.getDimensionPixelSize(itemID);
    	}
    }
}
