/*
 * Turns an ENNotebooks list into rows for the behind menu. setData clears elements and adds the
 * all-notes row first. It then adds standalone notebooks, and stack rows that hold their notebooks
 * as children. getListData hands that same list to BaseBehindMenu. getNewViews only supplies the
 * layout and view IDs for a row. attachRow, addKey and isChecked do nothing, so no row is reported
 * as checked.
 */
package net.zalreria.takenoko.activity.create.addnote;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.create.BaseBehindMenu;
import net.zalreria.takenoko.model.BaseEN;
import net.zalreria.takenoko.model.ENNotebooks;
import net.zalreria.takenoko.model.list.ListDataSet;
import net.zalreria.takenoko.util.Logcat;

public class MainBehindViewNotebooks extends BaseBehindMenu {

	private static final String TAG = "net.zalreria.takenoko.activity.create.addnote";
	private static final String CLASS_NAME = "MainBehindViewNotebooks";
	
	/**
	 * Rebuilt on each setData call and returned as-is by getListData, so the menu shows whatever
	 * the last setData left.
	 */
	private ListDataSet<Row> elements = new ListDataSet<Row>();
	
	public MainBehindViewNotebooks() { }

	@Override
	protected ViewItems getNewViews() {
		return new ViewItems() {

			@Override
			protected int getRowLayoutID() {
				return R.layout.activity_create_behind_row;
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
			}
		};
	}

	
	@Override
	protected ListDataSet<Row> getListData() {
		return elements;
	}

	@Override
	public void setData(BaseEN datas, String all_note_name) {
		ENNotebooks notebooks = (ENNotebooks)datas;
	
		elements.clear();
		
		NameSorter sorter = new NameSorter();

		Row allnoterow = new Row();
		allnoterow.name = all_note_name;
		// A fixed marker guid is used because this row stands for no single notebook; stack rows
		// get their own marker below.
		allnoterow.guid = "all_note_guid";
		allnoterow.rowstate = RowExpandStat.CHILD_NON;
		elements.put(allnoterow.name, allnoterow);
		
		for(ENNotebooks.Data data : notebooks.getList()) {
			Row rowdata;
			if(data.stack == null) {
				rowdata = new Row(); // 単独のノートブック
				rowdata.name = data.name;
				rowdata.guid = data.guid;
				rowdata.rowstate = data.isExpand ? RowExpandStat.EXPAND : RowExpandStat.HIDDEN;
			} else {
				String stack = data.stack;
				// A stack seen before is fetched back from sorter by its name, so each notebook of
				// one stack is added as a child of the same Row; the stack's expand state is read
				// only once, when that row is first created.
				if(sorter.containsKey(stack))
					rowdata = sorter.get(stack);
				else {
                    // ノートブックスタックとして、子供を付け加える
					rowdata = new Row();
					rowdata.name = data.stack;
					rowdata.guid = "notebook_stack_guid";
					rowdata.rowstate = notebooks.isExpand(data.stack) ? RowExpandStat.EXPAND : RowExpandStat.HIDDEN;
				}
                // ノートブック下
				Row chiled = new Row();
				chiled.name = data.name;
				// For a notebook child, parent holds the stack name rather than a guid.
				chiled.parent = stack;
                chiled.guid = data.guid;
				rowdata.addChild(chiled);
			}
			Logcat.log(TAG, CLASS_NAME, "setData", "rowdata.name:"+rowdata.name);
			sorter.put(rowdata.name, rowdata);
		}
		// elements already holds the all-notes row, so every row from sorter is added after it.
		for(Row r : sorter.getList())
			elements.put(r.name, r);
	}

	@Override
	protected void addKey(Row row) {
	}

	@Override
	protected boolean isChecked(Row row) {
		return false;
	}

}
