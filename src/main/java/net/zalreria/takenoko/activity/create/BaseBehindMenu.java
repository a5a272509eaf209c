/*
 * Backs a side-menu list whose top-level rows come from a subclass's ListDataSet and may hold
 * nested child rows. attachListView fills shown_rows from getListData, filtered by the
 * quick-search word, and hands that same list to a RowAdapter; refresh refills it in place and
 * notifies the adapter. Each row's views come from a subclass ViewItems, whose bind draws the
 * bullet, builds the children of expanded rows recursively, and wires taps: the bullet toggles
 * EXPAND and HIDDEN through clickBulletEvent, and the name calls clickTextEvent. Both tap paths
 * redraw through refresh and report to the ClickListener given to attachListView, so
 * attachListView must run before any tap.
 */
package net.zalreria.takenoko.activity.create;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.model.BaseEN;
import net.zalreria.takenoko.model.list.ListDataSet;
import net.zalreria.takenoko.util.Logcat;

/**
 * 背面メニューのリスト(ノートブック、タグ)の基底クラス。
 * 子を持つ行は行頭(ビュレット)のタップで開閉し、名前のタップで選択を通知する。
 */
public abstract class BaseBehindMenu {
	private static final String TAG = "net.zalreria.takenoko.activity.create";
	private static final String CLASS_NAME = "BaseBehindMenu";

	/** 行の開閉状態 */
	public enum RowExpandStat {
		/**
		 * CHILD_NON marks a row with no children; getExpandState hands out EXPAND or HIDDEN only
		 * while the row has children.
		 */
		CHILD_NON, EXPAND, HIDDEN,
	}

	/** 1行のデータ */
	public static class Row {
		public String name = null;
		public String guid = null;
		/** ノートブックはスタック名、タグは親タグのguid。nullならトップレベル */
		public String parent = null;
		/**
		 * Starts as CHILD_NON, so a row that later gets children still reports CHILD_NON until
		 * rowstate is set to EXPAND or HIDDEN; clickBulletEvent ignores CHILD_NON rows, so a
		 * bullet tap cannot make that first change.
		 */
		public RowExpandStat rowstate = RowExpandStat.CHILD_NON;
		/** 子の行(追加順) */
		private List<Row> children = new ArrayList<Row>();

		public Row() { }

		public void addChild(Row row) {
			children.add(row);
		}

		/** 子がなければ、設定に関わらずCHILD_NON */
		public RowExpandStat getExpandState() {
			return children.isEmpty() ? RowExpandStat.CHILD_NON : rowstate;
		}

		public void onChangeStateExpnad() {
			rowstate = RowExpandStat.EXPAND;
		}

		public void onChangeStateHide() {
			rowstate = RowExpandStat.HIDDEN;
		}
	}

	/** 名前(key)順に並べる。同じkeyは置き換える */
	public static class NameSorter extends ListDataSet<Row> {
		@Override
		public void put(String key, Row data) {
			// A new key goes in just after every existing key that compares less than or equal to
			// it, ignoring case. The keys stay sorted, and keys that differ only in case keep
			// their arrival order. For keys ["apple", "Cherry"] and "banana": "apple" is passed,
			// "Cherry" is greater, so pos is 1.
			if (containsKey(key)) {
				super.put(key, data);
			} else {
				int pos = 0;
				while (pos < keys.size() && keys.get(pos).compareToIgnoreCase(key) <= 0) {
					pos++;
				}
				// keys and list are inserted at the same index, so a key's position always matches
				// its row's position in list.
				keys.add(pos, key);
				list.add(pos, data);
			}
		}
	}

	/** 行タップの通知先 */
	public interface ClickListener {
		/** @param checked タップ後の選択状態 */
		void onClickItem(boolean checked, String guid, String name);
		/**
		 * isExpand is the state after the bullet tap, and it is sent only after the list has been
		 * redrawn.
		 */
		void onClickExpandableRow(String guid, String name, boolean isExpand);
	}

	/** 1行分のビュー */
	protected abstract class ViewItems {
		/** 行のテキスト部分(attachRowの前に設定される) */
		protected View lytTextArea;

		private View divider;
		private ViewGroup childSpace;
		private TextView bulletText;
		private ImageView bulletImage;
		private TextView button;

		/**
		 * A subclass supplies these resource ids, and inflate looks up each view by them. Every id
		 * must exist in the row layout, or findViewById returns null and bind throws.
		 */
		protected abstract int getRowLayoutID();
		protected abstract int getDividerID();
		protected abstract int getChildLayoutID();
		protected abstract int getRowTextAreaID();
		protected abstract int getRowBulletTextID();
		protected abstract int getRowBulletImageID();
		protected abstract int getButtonID();
		/**
		 * Called last in bind, after the shared parts of the row are set, for the subclass's own
		 * drawing.
		 */
		protected abstract void attachRow(Row row);

		private View inflate(LayoutInflater inflater, ViewGroup parent) {
			View view = inflater.inflate(getRowLayoutID(), parent, false);
			divider = view.findViewById(getDividerID());
			childSpace = (ViewGroup) view.findViewById(getChildLayoutID());
			lytTextArea = view.findViewById(getRowTextAreaID());
			bulletText = (TextView) view.findViewById(getRowBulletTextID());
			bulletImage = (ImageView) view.findViewById(getRowBulletImageID());
			button = (TextView) view.findViewById(getButtonID());
			// The ViewItems is stored as the view's tag so that RowAdapter.getView can reuse it
			// for a recycled view.
			view.setTag(this);
			return view;
		}

		/**
		 * isChild only decides whether the divider shows. Child views are never recycled: they are
		 * removed and inflated again on every bind.
		 */
		private void bind(LayoutInflater inflater, final Row row, boolean isChild) {
			button.setText(row.name);
			// トップレベルの区切りはListViewが描くので、区切り線は子の行だけ
			divider.setVisibility(isChild ? View.VISIBLE : View.GONE);

			RowExpandStat state = row.getExpandState();
			if (RowExpandStat.CHILD_NON == state) {
				bulletText.setVisibility(View.VISIBLE);
				bulletImage.setVisibility(View.GONE);
			} else {
				bulletText.setVisibility(View.GONE);
				bulletImage.setVisibility(View.VISIBLE);
				bulletImage.setImageResource(RowExpandStat.EXPAND == state
						? R.drawable.behind_row_expand : R.drawable.behind_row_hidden);
			}

			// 開いている行だけ子の行を作る
			childSpace.removeAllViews();
			// removeAllViews above also drops children left from another row when this view is
			// recycled. Each child gets its own fresh ViewItems and is bound with isChild true, so
			// grandchildren expand the same way.
			if (RowExpandStat.EXPAND == state) {
				for (Row child : row.children) {
					ViewItems items = getNewViews();
					childSpace.addView(items.inflate(inflater, childSpace));
					items.bind(inflater, child, true);
				}
				childSpace.setVisibility(View.VISIBLE);
			} else {
				childSpace.setVisibility(View.GONE);
			}

			// These listeners capture this row and are set again on every bind, so a recycled view
			// never fires for the row it showed before.
			bulletImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickBulletEvent(row);
				}
			});
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logcat.log(TAG, CLASS_NAME + "$ViewItems$2", "onClick", "name:" + row.name);
					// listener is the outer class's field, set by attachListView.
					clickTextEvent(row, listener);
					// clickTextEventの上書きは再描画しないので、ここで再描画する
					refresh();
				}
			});

			attachRow(row);
		}
	}

	/** リストのアダプタ */
	private class RowAdapter extends ArrayAdapter<Row> {
		RowAdapter(Context context, List<Row> rows) {
			super(context, 0, rows);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			ViewItems items;
			// A null convertView gets a new ViewItems; otherwise the one that inflate stored as
			// the tag is reused and bound again to the row at this position. Adapter rows are
			// always top level, so isChild is false.
			if (view == null) {
				items = getNewViews();
				view = items.inflate(inflater, parent);
			} else {
				items = (ViewItems) view.getTag();
			}
			items.bind(inflater, getItem(position), false);
			return view;
		}
	}

	/**
	 * Null until attachListView and again after destroyAdapter; refresh does nothing while it is
	 * null.
	 */
	private RowAdapter adapter = null;
	private ClickListener listener = null;
	/** 表示中の行(クイック検索で絞り込む) */
	private List<Row> shown_rows = new ArrayList<Row>();
	/** クイック検索の文字列。nullなら絞り込まない */
	private String search_word = null;

	/**
	 * Must return a new ViewItems on each call, because bind uses a separate one for every child
	 * row.
	 */
	protected abstract ViewItems getNewViews();

	/** トップレベルの行 */
	protected abstract ListDataSet<Row> getListData();

	public abstract void setData(BaseEN datas, String all_note_name);

	/** 名前のタップで行を選択する */
	protected abstract void addKey(Row row);

	protected abstract boolean isChecked(Row row);

	/** 名前のタップ。通知する選択状態はタップ後のもの */
	protected void clickTextEvent(Row row, ClickListener listener) {
		addKey(row);
		listener.onClickItem(isChecked(row), row.guid, row.name);
	}

	/** ビュレットのタップ。子を持つ行を開閉する */
	private void clickBulletEvent(Row row) {
		boolean isExpand;
		// Rows reporting CHILD_NON return here without redrawing or notifying. A HIDDEN row
		// becomes EXPAND, refresh rebuilds the list so that bind creates its children, and the
		// listener gets isExpand true.
		switch (row.getExpandState()) {
		case HIDDEN:
			row.onChangeStateExpnad();
			isExpand = true;
			break;
		case EXPAND:
			row.onChangeStateHide();
			isExpand = false;
			break;
		default:
			return;
		}
		Logcat.log(TAG, CLASS_NAME, "clickBulletEvent", "name:" + row.name + " isExpand:" + isExpand);
		// The list is redrawn before the listener is told, so the listener already sees the new
		// state on screen.
		refresh();
		listener.onClickExpandableRow(row.guid, row.name, isExpand);
	}

	public void attachListView(Activity act, ListView list, ClickListener l) {
		// listener is set before the adapter exists, and shown_rows is filled first, so the first
		// drawing already applies any current search word.
		this.listener = l;
		updateShownRows();
		// The adapter wraps shown_rows itself, which is why updateShownRows refills that list in
		// place instead of creating a new one.
		adapter = new RowAdapter(act, shown_rows);
		list.setAdapter(adapter);
	}

	public boolean isAdapterCreated() {
		return adapter != null;
	}

	/** データの再表示 */
	public void refresh() {
		if (adapter != null) {
			updateShownRows();
			adapter.notifyDataSetChanged();
		}
	}

	/** 次のattachListViewで作り直す。絞り込みも解除する */
	public void destroyAdapter() {
		// The ListView keeps the adapter it was given; only this object forgets it, so refresh
		// stops updating until attachListView runs again.
		adapter = null;
		search_word = null;
	}

	/** 名前(子の行の名前も含む)に文字列を含む行だけを表示する */
	public void quickSearch(String text) {
		Logcat.log(TAG, CLASS_NAME, "quickSearch", "text:" + text);
		// text must not be null. It is lowercased once here, and isMatch lowercases row names, so
		// matching ignores case. If no adapter exists yet, the word is stored and attachListView
		// applies it.
		search_word = text.toLowerCase();
		refresh();
	}

	public void clearQuickSearch() {
		search_word = null;
		refresh();
	}

	/** ノートブックスタックを検索するキーワード */
	public static String getNotebookStackSearchWord(String stackTitle) {
		// For "趣味" this gives stack:"趣味".
		return "stack:\"" + stackTitle + "\"";
	}

	private void updateShownRows() {
		shown_rows.clear();
		// Only top-level rows are filtered. A row stays when it or any descendant matches, and all
		// its children show when it is expanded.
		for (Row r : getListData().getList()) {
			if (search_word == null || isMatch(r)) {
				shown_rows.add(r);
			}
		}
	}

	private boolean isMatch(Row row) {
		// Depth first: the row's own name is checked, then each child recursively. A row with a
		// null name can still match through its children. With the search word "旅行", a stack row
		// "趣味" with a child "旅行" matches through the child.
		if (row.name != null && row.name.toLowerCase().contains(search_word)) {
			return true;
		}
		for (Row child : row.children) {
			if (isMatch(child)) {
				return true;
			}
		}
		return false;
	}
}
