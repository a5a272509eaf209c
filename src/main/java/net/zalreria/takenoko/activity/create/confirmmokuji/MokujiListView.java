/*
 * Shows the editable table of contents in a ListView and keeps the row model in step with drags.
 * The adapter draws each MokujiRows entry according to its state. When a row's drag handle is
 * touched, it passes the row's position and list-relative top to MokujiListMovableRow. That
 * class's callbacks then move, mark, clear or delete entries in elements, refresh the adapter, and
 * report sort changes or deletions to the owner's Listener. attach must run before
 * attachListViewWithData, because that method needs the ListView that attach finds; refuresh does
 * nothing until the adapter exists.
 */
package net.zalreria.takenoko.activity.create.confirmmokuji;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.create.confirmmokuji.MokujiSize.Const;
import net.zalreria.takenoko.model.GyotoMoji;
import net.zalreria.takenoko.model.create.AddNoteData;
import net.zalreria.takenoko.model.list.ListDataSet;
import net.zalreria.takenoko.util.Logcat;

class MokujiListView
{
	// ★クラス/メソッドの開始ログ用
	private static final String TAG = "net.zalreria.takenoko.activity.create.confirmmokuji";
	private static final String CLASS_NAME = "MokujiListView";

	interface Listener
	{
		/**
		 * Reports a swap as the two rows' guids and sort numbers, taken from the ExchangeData that
		 * the swap returns.
		 */
		void onChangeSort(String noteid1, int sort1, String noteid2, int sort2);
		void onDelete(String noteid);
		/**
		 * Fired after onDelete, only when the last row has been removed.
		 */
		void onListZero();
	}
	private Listener             listener     = null;

	/**
	 * Row model read by the adapter and changed by the drag callbacks, which refresh the list
	 * after each change.
	 */
	private MokujiRows           elements     = new MokujiRows();
    private ListAdapter          mAdapter     = null;
    private ListView             listview     = null;
    private MokujiListMovableRow movable_row  = new MokujiListMovableRow();
    private MokujiSize           size         = new MokujiSize();
    /**
     * Defaults to NONE, so rows have no prefix until setGyotoType is called.
     */
    private GyotoMoji.Type       bullet       = GyotoMoji.Type.NONE;

    private Context              context      = null;

    // 選択行の移動イベントの処理
    private MokujiListMovableRow.Listener movable_row_listener =
    		new MokujiListMovableRow.Listener()
	{
		// 選択行が前行とイベントした場合（選択行が前行の上に移動)
        @Override
        public boolean onExchangePrevRow()
        {
        	// Returning false at the top row tells the movable row to keep its boundaries;
        	// otherwise the swap is applied to elements, redrawn and reported.
        	boolean result = false;
            if (elements.isTopPosition())
            {
                // 最上位行
                result = false;
            }
            else
            {
	        	// 選択行位置を上に移動
            	MokujiRows.ExchangeData ex = elements.upRow();

        		// 行頭を再設定（位置変更はその後のrefuresh()で自動で）
            	movable_row.setGyoto(getGyotoText(context, elements.getPosistion()));

            	// 変更処理
	            refuresh();
	            // The owner receives both swapped rows so it can store their new sort numbers.
	            listener.onChangeSort(ex.current.guid, ex.current.sort_number, ex.target.guid, ex.target.sort_number);
	            result = true;
            }

            return result;
        }

        @Override
        public void onOverlapPrevRow()
        {
        	// The state set by overlapPrev only shows once refuresh redraws the rows.
        	elements.overlapPrev();
        	refuresh();
        }

        @Override
        public void onOverlapNextRow()
        {
        	elements.overlapNext();
        	refuresh();
        }

        @Override
        public boolean onExchangeNextRow()
        {
        	boolean result = false;
            // Mirror of onExchangePrevRow. After downRow, the movable row's prefix follows its new
            // position; with NUMBER, moving from position 2 to 3 turns "3. " into "4. ".
            if (elements.isBottomPosition())
            {
                // 最下位行
                result = false;
            }
            else
            {
	        	// 選択行位置を下に移動
            	MokujiRows.ExchangeData ex = elements.downRow();

            	// 行頭を再設定（位置変更はその後のrefuresh()で自動で）
            	movable_row.setGyoto(getGyotoText(context, elements.getPosistion()));

            	// 変更処理
	            refuresh();
	            listener.onChangeSort(ex.current.guid, ex.current.sort_number, ex.target.guid, ex.target.sort_number);
	            result = true;
            }

            return result;
        }


        @Override
        public void onReleaseRow()
        {
        	// 最後に重複状態を解除
        	elements.clearRowStatus();
        	refuresh();
        }

		@Override
		public void onReleaseRowDelete(String guid)
		{
			// The model is updated and redrawn before the owner hears of the deletion, and
			// onListZero follows only when no rows remain.
			elements.deleteRow(guid);
        	refuresh();

        	listener.onDelete(guid);
        	if (elements.size() == 0)
        	{
        		listener.onListZero();
        	}
		}
	};


    // アダプタ
    private ListAdapter.AdapterListener adapter_listener =
    		new ListAdapter.AdapterListener()
	{
		// Lets list rows draw the same prefix as the movable row.
		public String onGetGyotoText(Context context, int position)
		{
			return getGyotoText(context, position);
		}

		public void onMovableRowSelect(int position, int row_top, String guid, String title)
		{
			// 位置の保持
			elements.setPosition(position);

			// 選択境界を計算(アダプタ位置とスクリーン位置は違う)
        	int[] listview_location = new int[2];
        	// row_top is a screen Y, so subtracting the list view's screen Y gives list-relative
        	// coordinates; for example, a row at 400 in a list starting at 150 gives 250.
        	listview.getLocationOnScreen(listview_location);
    		int selected_top = row_top - listview_location[1];
	        Logcat.log(TAG, CLASS_NAME + "$2", "onMovableRowSelect",
	        		"position:" + position + " "
	        		+ "title:" + title + " "
	        		+ "row_top:" + row_top + " "
	        		+ "selected_top:" + selected_top
	        );

	        // 選択行MVL
			movable_row.setSelectRowInfo(guid, title, selected_top);

        	// 行頭を設定
        	movable_row.setGyoto(getGyotoText(context, position));
		}
	};


    /**
     * Maps the bullet type to a prefix. CIRCLE reads the string resource bullet.titleID; NUMBER
     * gives position plus one, so position 0 yields "1. "; NONE or any other type yields an empty
     * string.
     */
    private String getGyotoText(Context context, int position)
    {
    	String text = "";
		switch (bullet)
		{
    	case CIRCLE:
    		{
            	Resources r = context.getResources();
    			text = r.getString(bullet.titleID);
    		}
			break;
    	case NUMBER:
    		text = Integer.toString(position + 1) + ". ";
			break;
		case NONE:
    	default:
			break;
		}
		return text;
    }

    // 初期化
    public void attach(Context context, View parent, Listener l)
    {
        // 初期化
        this.context       = context;
        this.listener      = l;
        size.init(context);

        listview = (ListView) parent.findViewById(R.id.listViewMokuji);
        // The movable row registers its own touch listener on this ListView, so it sees the drag
        // after a handle is touched.
        movable_row.attach(context, parent, listview, movable_row_listener);
    }

    /**
     * Rebuilds elements in the dataset's order. The adapter is not notified here, so refuresh or
     * attachListViewWithData has to follow before the list shows the new rows.
     */
    public void setData(ListDataSet<AddNoteData.Data> dataset)
    {
        // 一旦クリア
        elements.clear();

		// リストに追加する
		for (AddNoteData.Data data : dataset.getList())
		{
			elements.add(data.note_guid, data.note_name, data.sort_number);
	        Logcat.log(TAG, CLASS_NAME, "setData",
	        		"name:" + data.note_name + " "
	        		+ "sort:" + data.sort_number + " "
	        		+ "created:" + data.created + " "
	        		+ "updated:" + data.updated);
		}
    }

    public void setGyotoType(GyotoMoji.Type bullet)
    {
    	this.bullet = bullet;
    }

    public void attachListViewWithData(Context context)
    {
        // Needs listview, which is only set by attach.
        mAdapter = new ListAdapter(context, elements.getList(), adapter_listener);
        listview.setAdapter(mAdapter);
    }

    public void refuresh()
    {
        if(isAdapterCreated() == true){
        	mAdapter.notifyDataSetChanged();
        }
    }

    public boolean isAdapterCreated()
    {
        return (mAdapter == null) ? false : true;
    }


    // ★MV対応リスト
    static class ListAdapter extends ArrayAdapter<MokujiRows.Data>
    {
    	// 選択行MVLへの情報渡しデータ
		interface AdapterListener
        {
        	String onGetGyotoText(Context cntext, int position);
        	void onMovableRowSelect(int position, int row_top, String guid, String title);
        }
        final AdapterListener listener;

    	// 行のタイプ別にビヘイビアを切替
	    enum ViewData
    	{
	    	// 通常行
    	    NORMAL
    	    {
    	        // Each state supplies row height, text colour, background and drag handle
    	        // visibility; NORMAL and OVERLAP differ only in background.
    	        LinearLayout.LayoutParams getLayoutParams()
    	        {
    	        	return getParams(Const.STANDARD_ROW_HEIGHT.value);
    	        }

    	        int getTextColor()
    	        {
    	            return Color.parseColor("#000000");
    	        }

    	        int getBGColor()
    	        {
    	            return Color.parseColor("#eeeeee");
    	        }

    	        int getVisible()
    	        {
    	        	return View.VISIBLE;
    	        }
    	    },

    	    // 重複行
    	    OVERLAP
    	    {
    	        LinearLayout.LayoutParams getLayoutParams()
    	        {
    	        	return getParams(Const.STANDARD_ROW_HEIGHT.value);
    	        }

    	        int getTextColor()
    	        {
    	            return Color.parseColor("#000000");
    	        }

    	        int getBGColor()
    	        {
    	            return Color.parseColor("#773a87ad");
    	        }

    	        int getVisible()
    	        {
    	        	return View.VISIBLE;
    	        }
    	    },

    	    // 選択行
    	    SELECT
    	    {
    	        // SELECT keeps a slot of SELECTED_ROW_HEIGHT, colours the text the same as the
    	        // background and hides the handle, so the slot looks empty while the row is being
    	        // dragged.
    	        LinearLayout.LayoutParams getLayoutParams()
    	        {
    	        	return getParams(Const.SELECTED_ROW_HEIGHT.value);
    	        }

    	        int getTextColor()
    	        {
    	            return Color.parseColor("#cccccc");
    	        }

    	        int getBGColor()
    	        {
    	            return Color.parseColor("#cccccc");
    	        }

    	        int getVisible()
    	        {
    	        	return View.INVISIBLE;
    	        }
    	    };

 	        LinearLayout.LayoutParams getParams(int height) {
 	        	return new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(
	    	                ViewGroup.LayoutParams.WRAP_CONTENT,
	    	                height));
	        }

    	    abstract LinearLayout.LayoutParams getLayoutParams();
    	    abstract int getTextColor();
    	    abstract int getBGColor();
    	    abstract int getVisible();
    	};

    	// コンストラクタ
        public ListAdapter(Context context, List<MokujiRows.Data> objects, AdapterListener listener)
        {
            // Resource id 0 is passed because getView inflates its own layout.
            super(context, 0, objects);
            this.listener = listener;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent)
        {
        	final MokujiRows.Data  row     = getItem(position);
            Context context = getContext();

            // A recycled view is reused and every field is rebound below.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.activity_create_above_mokuji_row, null);
            }

            // A null item returns the view without binding it.
            if (row != null){
            	final RelativeLayout layout  = (RelativeLayout)view.findViewById(R.id.lytFlickListRow);
            	TextView     gyoutou = (TextView)    view.findViewById(R.id.textViewGyotou);
            	TextView     title   = (TextView)    view.findViewById(R.id.textViewRowMokuji);
            	ImageView    move    = (ImageView)   view.findViewById(R.id.imagelytFlickListRow);

            	// 行状態によるビヘイビア変更
            	ViewData vdata = ViewData.NORMAL;
            	// Both overlap states share one look; any state not listed draws as NORMAL.
            	switch (row.state)
            	{
            	case PREV_OVERLAPPED_ROW:
            	case NEXT_OVERLAPPED_ROW:
            		vdata = ViewData.OVERLAP;
            		break;
            	case SELECTED_ROW:
            		vdata = ViewData.SELECT;
            		break;
            	default:
            		break;
            	}

            	gyoutou.setLayoutParams(vdata.getLayoutParams());
            	gyoutou.setTextColor(vdata.getTextColor());
            	gyoutou.setText(listener.onGetGyotoText(context, position));

            	title.setLayoutParams(vdata.getLayoutParams());
            	title.setTextColor(vdata.getTextColor());
            	title.setText(row.title);

            	layout.setBackgroundColor(vdata.getBGColor());

            	move.setVisibility(vdata.getVisible());
            	// A new listener is set on each bind and captures this position and row, so a
            	// recycled view reports the row it currently shows.
            	move.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent e)
                    {
                    	// The row's screen Y is read at touch time; onMovableRowSelect converts it
                    	// to list coordinates.
                    	int[] row_location = new int[2];
                    	layout.getLocationOnScreen(row_location);
                    	listener.onMovableRowSelect(position, row_location[1], row.guid, row.title);
                        // Returning false leaves the event unconsumed by the handle.
                        return false;
                    }
                });
            }

            return view;
        }
    }
}
