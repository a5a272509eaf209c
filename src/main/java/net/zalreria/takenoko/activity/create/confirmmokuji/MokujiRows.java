/*
 * Holds the ordered table-of-contents rows and the index of the focused row, and moves that row up
 * or down by swapping it with a neighbour. A Position tracks the selected index together with its
 * previous and next indexes, which are clamped at the first and last rows. upRow and downRow call
 * exchangeList, which swaps the two Data objects in the keyed list and trades their sort numbers.
 * They shift Position only when a swap happened. Each Data carries a RowState that marks the
 * selected row and any neighbour it overlaps while dragging.
 */
package net.zalreria.takenoko.activity.create.confirmmokuji;

import java.util.List;

import net.zalreria.takenoko.model.list.ListDataSet;
import net.zalreria.takenoko.util.Logcat;

/** 目次の各行（ 目次名（タイトル）、GUID、表示順序を含む）の一覧を表します */
public class MokujiRows {
	private static final String TAG = "net.zalreria.takenoko.activity.create.confirmmokuji";
	private static final String CLASS_NAME = "MokujiRows";	
	/**
	 * Rows are keyed by GUID but also read and replaced by index, so their index order follows
	 * every swap.
	 */
	private ListDataSetEx dataset = new ListDataSetEx();
	/**
	 * All three indexes start at 0, so before any setPosition both isTopPosition and
	 * isBottomPosition report true.
	 */
	private Position position = new Position();
	
	/** この行に現在フォーカスを当てます。 */
	public void setPosition(final int pos) {
		// The bottom bound is the last index. On an empty list it is -1, and setRowType then
		// ignores the index.
		position.set(pos, size()-1);
		setRowType(pos, RowState.SELECTED_ROW);
	}
	
	/** 現在フォーカスが当たっている行のポジションを返します。 */
	public int getPosistion() {
		return position.selected;
	}

	/** 現在フォーカスが最上段か否かを返します。 */
	public boolean isTopPosition() {
		// Position.set makes prev equal selected only when selected is 0, so this is true only at
		// the first row.
		boolean result = (position.selected == position.prev) ? true : false;
		Logcat.log(TAG, CLASS_NAME, "isTopPosition", result+" position.prev:"+position.prev+" position.selected:"+position.selected);
		return (result);
	}
	
	/** 現在フォーカスが最下段か否かを返します。 */
	public boolean isBottomPosition() {
		// Position.set makes next equal selected only when selected equals the bottom index it was
		// last given.
		boolean result = (position.selected == position.next) ? true : false;  
		Logcat.log(TAG, CLASS_NAME, "isBottomPosition", result+" position.selected:"+position.selected+" position.next:"+position.next);
		return (result);
	}
	/**
	 * 新しい目次行を追加します。
	 * 
	 * @param guid String 追加する目次のGUID
	 * @param title String 目次名（タイトル）
	 * @param sort_number int 表示順
	 */
	public void add(final String guid, final String title, final int sort_number) {
			Data entry = new Data();
			entry.guid = guid;
			entry.title = title;
			entry.sort_number = sort_number;
			// The GUID is the key that deleteRow later uses to find this row. sort_number is
			// stored as given and not checked against other rows.
			dataset.put(guid, entry);
	}
	
	/** 選択中の目次行を１つ上に移動します。 */
	public ExchangeData upRow() { 
		Logcat.log(TAG, CLASS_NAME, "upRow", "current position:"+position.selected);
		// Swap before moving the position, because exchangeList reads the current selected index.
		// Returns null when there is no row above, and then the position stays.
		final ExchangeData exchange = exchangeList(position.selected, 1);
		// The focus follows the same Data object. For example, a row selected at index 2 is at
		// index 1 afterwards.
		if (exchange != null) position.up(size()-1);
		// The selected row's own state moves with its Data object. Clearing the new neighbours
		// removes an overlap mark from the row that just traded places.
		setPrevRowState(RowState.STARNDARD);
		setNextRowState(RowState.STARNDARD);
		return (exchange);
	}
	
	/** 選択中の目次行が上の目次行と重なった場合の表示を行います。 */
	public void overlapPrev() {
		setPrevRowState(RowState.PREV_OVERLAPPED_ROW);
		setNextRowState(RowState.STARNDARD);
	}
	
	/** 選択中の目次行が下の目次行と重なった場合の表示を行います。 */
	public void overlapNext() {
		setPrevRowState(RowState.STARNDARD);
		setNextRowState(RowState.NEXT_OVERLAPPED_ROW);
	}

	/** 選択中の目次行を１つ下に移動します。 */
	public ExchangeData downRow() { 
		Logcat.log(TAG, CLASS_NAME, "downRow", "current position:"+position.selected);
		// Step -1 makes the target selected+1. With 3 rows and selected 2, target 3 is out of
		// range, so the method returns null and the position stays.
		final ExchangeData exchange = exchangeList(position.selected, -1);
		if (exchange != null) position.down(size()-1);
		setPrevRowState(RowState.STARNDARD);
		setNextRowState(RowState.STARNDARD);
		return (exchange);
	}

	private void setPrevRowState(final RowState col) {
		// At the top, prev equals selected, so this check keeps the selected row's mark from being
		// overwritten.
		if (isTopPosition() == false) {
			setRowType(position.prev, col);
		}
	}
	
	private void setNextRowState(final RowState col) {
		if (isBottomPosition() == false) {
			setRowType(position.next, col);
		}
	}
	
	private void setRowType(final int position, final RowState col) {
		// Out-of-range indexes are ignored silently, including -1 and any index on an empty list.
		if (position >= 0 && position < size()) {
			dataset.getValue(position).state = col;
		}
	}
	
	/** 指定位置の目次行と (position - step) の目次行を入れ替え、表示順も交換します。 */
	private ExchangeData exchangeList(final int position, final int step) {
		// Example for upRow at selected 1, with A (sort 1) at index 0 and B (sort 2) at index 1:
		// the target is 0, and afterwards B sits at 0 with sort 1 and A sits at 1 with sort 2.
		final int exchange_target_index = position - step;
		ExchangeData exchange = null;		
		if (exchange_target_index >= 0 && exchange_target_index < size()) {
			// The constructor records both sort numbers before the lines below overwrite them, so
			// the caller still gets the original values.
			exchange = new ExchangeData(dataset.getValue(position), dataset.getValue(exchange_target_index));
			exchange.current.sort_number = exchange.target_sort;
			dataset.set(exchange_target_index, exchange.current);
			exchange.target.sort_number = exchange.current_sort; 
			dataset.set(position, exchange.target); 
		}
		return (exchange);
	}

	/**
	 * Resets every row's display state, so no selection or overlap mark survives a delete.
	 */
	public void clearRowStatus() {
		for (final Data data : getList()) {
			data.state = RowState.STARNDARD;
		}
	}
	
	/** この目次行を初期化します。 */
	public void clear() {
		dataset.clear();
	}
	
	/** 現在のこの目次行の件数を返します。 */
	public int size() {
		return(dataset.size());
	}

	/** この目次行に追加されている目次行の一覧を返します。 */
	public List<Data> getList() {
		return(dataset.getList()); 
	}

	/** この目次行に与えられたGUIDに該当する要素を削除します。 */
	public void deleteRow(final String guid) {
		dataset.remove(guid);
		clearRowStatus();
	}
	
	/** ドラッグ対象によるリストの交換した場合の、交換対象目次行の表示順を表します */
	static class ExchangeData {
		public ExchangeData(final Data current, final Data target) {
			this.current = current;
			this.current_sort = current.sort_number;
			this.target = target;
			this.target_sort = target.sort_number;
		}
		/**
		 * current is the row that was selected, and target is the row it traded places with.
		 */
		final Data current;
		final int current_sort;
		final Data target;
		final int target_sort;
	}
	
	/** 現在選択されている目次行とその前後の行の位置を表します。 */
	private static class Position {
		int prev = 0;		
		int selected = 0;
		int next = 0;
		public void set(final int current, final int bottom) {
			// With bottom 4, set(0) gives 0,0,1, set(2) gives 1,2,3, and set(4) gives 3,4,4.
			this.prev = (current == 0) ? 0 : (current-1);
			this.selected = current;
			this.next = (bottom != current) ? (current+1) : current;
			Logcat.log(TAG, CLASS_NAME+"$Position", "set", "prev:"+this.prev + " selected:"+this.selected + " next:"+this.next);
		}
		public void up(final int bottom) {
			set(this.selected-1, bottom);
		}
		public void down(final int bottom) {
			set(this.selected+1, bottom);
		}
	}

	static class Data {
		String guid; 
		String title;
		int sort_number = 0;
		RowState state = RowState.STARNDARD;
	}
	
	enum RowState {
		STARNDARD, PREV_OVERLAPPED_ROW, SELECTED_ROW, NEXT_OVERLAPPED_ROW
	}
	
	/** 目次行の情報を持つDataSetです。 */
	private static class ListDataSetEx extends ListDataSet<Data> {
		/**
		 * Writes the key and the value at the same index, so the parent's key list stays parallel
		 * to its row list.
		 */
		public void set(int position, Data value) { 
			keys.set(position, value.guid);
			list.set(position, value);
		}
	}
}
