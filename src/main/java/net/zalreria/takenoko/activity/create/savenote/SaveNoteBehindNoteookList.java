/*
 * Builds the single-selection notebook list for the save-note side menu from ENNotebooks data.
 * setData turns each notebook into a row, and notebooks that share a stack are grouped as children
 * of one stack row whose guid is the fixed marker "notebook_stack_guid". clickTextEvent uses that
 * marker to expand or collapse a stack row rather than pass the click to the base menu. addKey and
 * setSelectedGuid store one selected guid, which isChecked compares against; attachRow uses
 * isChecked to pick each row's background colour.
 */
package net.zalreria.takenoko.activity.create.savenote;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.create.BaseBehindMenu;
import net.zalreria.takenoko.model.BaseEN;
import net.zalreria.takenoko.model.ENNotebooks;
import net.zalreria.takenoko.model.list.ListDataSet;
import net.zalreria.takenoko.util.Logcat;

public class SaveNoteBehindNoteookList extends BaseBehindMenu {
	private static final String TAG = "net.zalreria.takenoko.activity.create.savenote";
	private static final String CLASS_NAME = "SaveNoteBehindNoteookList";
	
	private ListDataSet<Row> elements = new ListDataSet<Row>();
	/**
	 * Holds at most one selected notebook guid; while it is null, isChecked returns false for
	 * every row.
	 */
	private String select_guid = null;
	
	@Override
	protected ViewItems getNewViews() {
		return new ViewItems() {
			@Override
			protected int getRowLayoutID() {
				return R.layout.activity_savenote_behind_row;
			}

			@Override
			protected int getDividerID() {
				return R.id.divider;
			}

			@Override
			protected int getChildLayoutID() {
				return R.id.lytChildSpace;
			}

			@Override
			protected int getRowTextAreaID() {
				return R.id.lytCurrentRowTextArea;
			}

			@Override
			protected int getRowBulletTextID() {
				return R.id.textViewBullet;
			}

			@Override
			protected int getRowBulletImageID() {
				return R.id.imageViewBullet;
			}

			

			@Override
			protected int getButtonID() {
				return R.id.textViewMenuListRow;
			}
			
			@Override
			protected void attachRow(Row row) {
				if (SaveNoteBehindNoteookList.this.isChecked(row)) {
					lytTextArea.setBackgroundResource(R.color.base_coloring_5);
				}
				else {
					lytTextArea.setBackgroundResource(R.color.base_coloring_7);
				}
			}
		};
	}

	@Override
	protected ListDataSet<Row> getListData() {
		return elements;
	}
	
	public void setSelectedGuid(String guid) {
		select_guid = guid;
	}

	@Override
	protected void addKey(Row row) {
		// Replaces any earlier selection, so checking one notebook unchecks the one before it.
		select_guid = row.guid;
	}
	
	@Override
	protected boolean isChecked(Row row) {
		return select_guid == null ? false : select_guid.equals(row.guid);
	}
	
	@Override
	public void setData(BaseEN datas, String all_note_name) {
		ENNotebooks notebooks = (ENNotebooks)datas;
		
		// Cleared first so that calling setData again rebuilds the rows instead of adding to the
		// old ones.
		elements.clear();
		NameSorter sorter = new NameSorter();
		for (ENNotebooks.Data data : notebooks.getList()) {
			Row rowdata = null;
			if (data.stack == null) {
				rowdata = new Row();
				rowdata.name = data.name;
				rowdata.guid = data.guid;
				rowdata.rowstate = data.isExpand ? RowExpandStat.EXPAND : RowExpandStat.HIDDEN;
			}
			else {
				// notebooks in a stack are grouped under one expandable stack row
				String stack = data.stack;
				// Reuses the stack row made for an earlier notebook of the same stack; for
				// example, notebooks A and B in stack "Work" end up as two children of a single
				// "Work" row.
				if (sorter.containsKey(stack)) {
					rowdata = sorter.get(stack);
				}
				else {
					rowdata = new Row();
					rowdata.name = data.stack;
					rowdata.guid = "notebook_stack_guid";
					rowdata.rowstate = notebooks.isExpand(data.stack) ? RowExpandStat.EXPAND : RowExpandStat.HIDDEN;
				}
				Row chiled = new Row();
				chiled.name = data.name;
				chiled.parent = stack;
				chiled.guid = data.guid;
				rowdata.addChild(chiled);
			}
			Logcat.log(TAG, CLASS_NAME, "setData", "rowdata.name:" + rowdata.name);
			// For a stacked notebook the key is the stack name, which is what lets the containsKey
			// lookup above find this row for the next notebook in that stack.
			sorter.put(rowdata.name, rowdata);
		}
		
		for (Row r : sorter.getList()) {
			elements.put(r.name, r);
		}
	}
	
	@Override
	protected void clickTextEvent(Row row, ClickListener listener) {
		// Stack rows are recognised only by the marker guid; every other row goes to the base
		// click handling.
		if ("notebook_stack_guid".equals(row.guid)) {
			boolean isExpand;
			switch (row.getExpandState()) {
			case HIDDEN:{
				row.onChangeStateExpnad();
				isExpand = true;
			}
			break;
			default: {
				row.onChangeStateHide();
				isExpand = false;
			}
			break;
			}
			// Reports the new state: true when the row was HIDDEN, and false when it was in any
			// other state.
			listener.onClickExpandableRow(row.guid, row.name, isExpand);
		}
		else {
			super.clickTextEvent(row, listener);
		}
	}
}
