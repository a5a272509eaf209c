/*
 * Drives a movable copy of a list row that the user drags to reorder or delete. After
 * setSelectRowInfo arms it, the list view's touch listener sends DOWN to selectRow, MOVE to
 * moveRow and UP or CANCEL to releaseRow. Each move shifts the copy by the finger's offset and
 * compares its edges with two stored boundaries to ask the Listener for an overlap or a swap. A
 * drop left of the screen centre goes through the trash box's delete confirmation; any other drop
 * simply releases the row. The boundaries, the touch origin and isTouched are state shared across
 * these calls.
 */
package net.zalreria.takenoko.activity.create.confirmmokuji;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.create.confirmmokuji.MokujiSize.Const;
import net.zalreria.takenoko.activity.create.confirmmokuji.MokujiSize.Screen;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.UtilLayoutParams;

class MokujiListMovableRow
{
	// ★クラス/メソッドの開始ログ用
	private static final String TAG        = "net.zalreria.takenoko.activity.create.confirmmokuji";
	private static final String CLASS_NAME = "MokujiListMovableRow";

    // 選択行を上下させたときのイベント通知
    interface Listener
    {
        /**
         * The exchange callbacks report whether a swap actually took place, and dispatch only
         * shifts its boundaries when they return true.
         */
        boolean onExchangePrevRow();
        boolean onExchangeNextRow();
        void onOverlapPrevRow();
        void onOverlapNextRow();
        void onReleaseRow();
        /**
         * Sent instead of onReleaseRow when deletion is confirmed, with the guid stored by
         * setSelectRowInfo.
         */
        void onReleaseRowDelete(String guid);
    }
    private Listener listener;

    // ゴミ箱
    private MokujiTrashbox trashbox = new MokujiTrashbox();

    // タッチ可能領域
    private LinearLayout mTouchableArea  = null;

    // 選択行
	private LinearLayout mLytMovableRow  = null;
	private TextView     mGyotou;
	private TextView     mTitle;
	private String       guid;
	private String       title;

    // 押下状態の判別とタッチ座標
    private boolean      isTouched       = false;
    /**
     * Finger position at ACTION_DOWN; dispatch measures every later offset from it.
     */
    private float        mTouchedX       = 0;
    private float        mTouchedY       = 0;
    /**
     * Top of the movable row at ACTION_DOWN, which is the finger's y less
     * TOUCHED_ROW_MARGIN_HEIGHT.
     */
    private int          touched_row_top = 0;

    // 選択座標
    private int          prev_row_bottom = 0;
	/**
	 * prev_row_bottom and next_row_top bracket the selected row's slot in list view coordinates;
	 * crossing an edge means overlap, and going more than 20 past it means swap.
	 */
	private int          next_row_top    = 0;

	// 初期化
	public void attach(Context context, View parent, ListView listview, Listener l)
	{
        // リスナー
	    listener = l;

		// ゴミ箱
	    trashbox.attach(context, parent);

		// タッチ可能領域
	    mTouchableArea = (LinearLayout)parent.findViewById(R.id.lytTouchableArea);
	    // The overlay starts hidden and stays GONE until setSelectRowInfo shows it.
	    hideViews();

	    // 選択行
	    mLytMovableRow = (LinearLayout)parent.findViewById(R.id.lytMovableRow);
		mGyotou        = (TextView)    parent.findViewById(R.id.textViewMovableRowGyoutou);
		mTitle         = (TextView)    parent.findViewById(R.id.textViewMovableRowTitle);

		listview.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View view, MotionEvent event)
			{
			    boolean result = false;
			    // isTouched is true only between setSelectRowInfo and the next UP or CANCEL, so at
			    // other times the listener consumes nothing and the list scrolls and taps as
			    // usual.
			    if (isTouched == false)
                {
			        // 行の移動モード以外は処理しない
                }
                else
                {
    				// 選択された行と座標を取得する
				    float x = event.getX();
				    float y = event.getY();

                    switch (event.getAction())
                    {
        			    case MotionEvent.ACTION_DOWN :
        			        selectRow(x, y);
        					break;
        			    case MotionEvent.ACTION_UP :
        			    case MotionEvent.ACTION_CANCEL :
                            // Cleared before releasing, so further events are ignored until a
                            // handle is touched again.
                            isTouched = false;
                            releaseRow(x, y);
        			        break;
        			    case MotionEvent.ACTION_MOVE :
        			    	moveRow(x, y);
                            // Returning true for MOVE means the ListView's own touch handling does
                            // not run, so it does not scroll under the drag.
                            result = true;
        					break;
                    }
                }

			    // 移動中のみタッチを消費する
			    return result;
			}
        });
    }

    /**
     * Called when a row's drag handle is touched. It arms isTouched and sets the boundaries to the
     * slot's top and that top plus SELECTED_ROW_HEIGHT; for example, selected_top 250 gives
     * prev_row_bottom 250.
     */
    public void setSelectRowInfo(String guid, String title, int selected_top)
    {
        // データ設定
        this.guid  = guid;
        this.title = title;
        mTitle.setText(title);

        isTouched = true;

        // 前と次の行との選択境界
        prev_row_bottom = selected_top;
        next_row_top    = prev_row_bottom + Const.SELECTED_ROW_HEIGHT.value;
        Logcat.log(TAG, CLASS_NAME, "setSelectRowInfo",
                "prev_row_bottom:" + prev_row_bottom + " next_row_top:" + next_row_top);

        // 表示
        mTouchableArea.setVisibility(View.VISIBLE);
        trashbox.show();
    }

    public void setGyoto(String text)
    {
        mGyotou.setText(text);
    }

    private void selectRow(float x, float y)
    {
        Logcat.log(TAG, CLASS_NAME, "selectRow", "x:" + x + " y:" + y);
        // タッチ開始座標を保持する
        mTouchedX = x;
        mTouchedY = y;

        mTouchableArea.setVisibility(View.VISIBLE);
        // Places the movable row's top TOUCHED_ROW_MARGIN_HEIGHT above the finger.
        touched_row_top = (int)y - Const.TOUCHED_ROW_MARGIN_HEIGHT.value;
        dispatch(x, y);
    }

	private void moveRow(float x, float y)
	{
        dispatch(x, y);
 	}

	private void dispatch(float x, float y)
	{
        // Offsets from the DOWN point; the int cast drops fractions toward zero.
        int offset_X = (int)(x - mTouchedX);
        int offset_Y = (int)(y - mTouchedY);
        int top      = touched_row_top + offset_Y;
        Logcat.log(TAG, CLASS_NAME, "dispatch",
                "Y- "
              + "top:" + top + " "
              + "offset_Y:" + offset_Y + " "
              + "y:" + y + " "
              + "mTouchedY:" + mTouchedY
        );

      // 仮の下端位置を計算
        int bottom   = top + Const.TOUCHED_ROW_HEIGHT.value;;

        // 上下の位置を変更してレイアウト設定
        LinearLayout.LayoutParams lp = UtilLayoutParams.get(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int left  = Const.TOUCHED_ROW_MARGIN_LEFT.value + offset_X;
        int right = Const.TOUCHED_ROW_MARGIN_RIGHT.value;

        Logcat.log(TAG, CLASS_NAME, "dispatch",
                "X- "
                + "left:" + left + " "
                + "right:" + right + " "
                + "x:" + x + " "
                + "mTouchedX:" + mTouchedX + " "
                + "getRowLeftTouchedMargin:" + Const.TOUCHED_ROW_MARGIN_LEFT.value

        );
        // The left margin grows and the right margin shrinks by the same offset, so the row slides
        // sideways without changing width, while top carries the vertical position.
        lp.setMargins(
                Const.TOUCHED_ROW_MARGIN_LEFT.value + offset_X,
                top,
                Const.TOUCHED_ROW_MARGIN_RIGHT.value - offset_X,
                0);
        mLytMovableRow.setLayoutParams(lp);

    	// ゴミ箱アニメーション
        if (x < Screen.CENTER_X.value)
        {
            // The left half of the screen is the trash zone; isTrashBoxPosition uses the same test
            // when the row is dropped.
            trashbox.onOverlap();
        }
        else {
            trashbox.onLeave();
        }

        // 前後の行の変更
        if (top < prev_row_bottom - 20)
        {
            // The checks run from strongest to weakest. With prev_row_bottom 100, a top of 75
            // swaps upward, 90 only overlaps, and 100 or more falls through to the lower-edge
            // tests.
            Logcat.log(TAG, CLASS_NAME, "dispatch",
                    "前行と交換");
            if (listener.onExchangePrevRow())
            {
                // The boundaries move only if the swap happened. At the first row the listener
                // returns false and they stay put.
                prev_row_bottom -= Const.STANDARD_ROW_HEIGHT.value;
                next_row_top    -= Const.STANDARD_ROW_HEIGHT.value;
            }
        }
        else if (top < prev_row_bottom)
        {
            Logcat.log(TAG, CLASS_NAME, "dispatch",
                    "前行に重なる");
            listener.onOverlapPrevRow();
        }
        else if (bottom > next_row_top + 20)
        {
            Logcat.log(TAG, CLASS_NAME, "dispatch",
                    "次行と交換");
            // With next_row_top 300, a bottom of 321 swaps downward, while 310 only overlaps.
            if (listener.onExchangeNextRow())
            {
                prev_row_bottom += Const.STANDARD_ROW_HEIGHT.value;
                next_row_top    += Const.STANDARD_ROW_HEIGHT.value;
            }
        }
        else if (bottom > next_row_top)
        {
            Logcat.log(TAG, CLASS_NAME, "dispatch",
                    "次行に重なる");
            listener.onOverlapNextRow();
        }
        else {
            Logcat.log(TAG, CLASS_NAME, "dispatch",
                    "選択行内");
        }
	}

	private void releaseRow(float x, float y)
	{
	    // Only x matters here; where the finger ends up vertically has no effect on deletion.
	    if (isTrashBoxPosition(x))
	    {
	        trashbox.confirmDelete(title, new MokujiTrashbox.Listener()
            {
                @Override
                public void onDelete()
                {
                    // Views are hidden after the owner has removed the row; onReleaseRow is not
                    // called on this path.
                    listener.onReleaseRowDelete(guid);
                    hideViews();
                }

                @Override
                public void onCancel()
                {
                    // A cancelled delete ends like an ordinary drop.
                    releaseRow();
                }
            });
	    }
	    else
	    {
	        releaseRow();
	    }
	}

    /**
     * Ends a drag without deletion: the overlay is hidden first, then the owner resets the row
     * states.
     */
    private void releaseRow()
    {
        hideViews();
        listener.onReleaseRow();
    }

    private void hideViews()
    {
        mTouchableArea.setVisibility(View.GONE);
        trashbox.hide();
    }

    /**
     * True when x is left of Screen.CENTER_X.
     */
    private boolean isTrashBoxPosition(float x)
    {
        boolean result = false;

        if (x < Screen.CENTER_X.value)
        {
	        Logcat.log(TAG, CLASS_NAME, "isTrashBoxPosition", "ゴミ箱へ");
	        result = true;
        }
        else
        {
            Logcat.log(TAG, CLASS_NAME, "isTrashBoxPosition", "リリース");
        }

	    return result;
    }
}
