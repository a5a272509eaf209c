/*
 * Turns ENTags, drafts included, into rows for the behind menu after the fixed all-notes row. Each
 * tag is linked to its parent through TagGuidMap. Only rows that have a name and no parent go into
 * elements, so child tags appear only under their parent. getNewViews supplies the row layout and
 * view IDs. attachRow, addKey and isChecked do nothing.
 */
package net.zalreria.takenoko.activity.create.addnote;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.create.BaseBehindMenu;
import net.zalreria.takenoko.model.BaseEN;
import net.zalreria.takenoko.model.ENTags;
import net.zalreria.takenoko.model.list.ListDataSet;
import net.zalreria.takenoko.util.Logcat;

public class MainBehindViewTags extends BaseBehindMenu {

	private static final String TAG = "net.zalreria.takenoko.activity.create.addnote";
	private static final String CLASS_NAME = "MainBehindViewTags";
	
	private ListDataSet<Row> elements = new ListDataSet<Row>();
	
	public MainBehindViewTags() { }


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
		ENTags tags = (ENTags)datas;
	
		elements.clear();
		
		// AllNOTE　は必須
		Row allnoterow = new Row();
		allnoterow.name = all_note_name;
		allnoterow.guid = "all_note_guid";
		allnoterow.rowstate = RowExpandStat.CHILD_NON;
		elements.put(allnoterow.name, allnoterow);

		TagGuidMap guidMap = new TagGuidMap();
		
		for(ENTags.Data data : tags.getTagsDataWithDraft()) {
			Row rowdata;
			// Draft tags have no guid, so they go straight into the map's list with no key and can
			// never be returned by getRow.
			if(data.guid == null) {
				// GUID不明のものは仮登録のタグ
				rowdata = new Row(); 
				rowdata.name = data.name;
				rowdata.rowstate = RowExpandStat.CHILD_NON;
				
				guidMap.addList(rowdata);

				Logcat.logINVALID(TAG, CLASS_NAME, "setData", "addList name:"+data.name+" "+rowdata.rowstate.name());
				
			} else if(data.parent_guid == null) {
                // 親タグ
				rowdata = guidMap.getRow(data.guid);
				rowdata.name = data.name;
				rowdata.rowstate = data.isExpand ? RowExpandStat.EXPAND : RowExpandStat.HIDDEN;
				Logcat.logINVALID(TAG, CLASS_NAME, "setData", "parent_guid is null name:"+data.name+" "+rowdata.rowstate.name());

			} else {
                // 子タグ
				String parent_guid = data.parent_guid;
				rowdata = guidMap.getRow(parent_guid);
				// Both rows come from getRow, so parent and child stay linked whichever order the
				// tags arrive in.
				Row chiled = guidMap.getRow(data.guid);
				chiled.name = data.name;
				// Unlike notebooks, parent here is the parent's guid; any non-null parent keeps
				// the row out of the top level below.
				chiled.parent = parent_guid;
				chiled.rowstate = data.isExpand ? RowExpandStat.EXPAND : RowExpandStat.HIDDEN;
				Logcat.logINVALID(TAG, CLASS_NAME, "setData", "else name:"+data.name+" "+chiled.rowstate.name());
				rowdata.addChild(chiled);
			}
		}
		
		NameSorter sorter = new NameSorter();
		
		// 表示されないタグを検証する(親1/2)
		for(Row r : guidMap.getList()) {
			Logcat.logINVALID(TAG, CLASS_NAME, "setData", "表示されないタグの検証 name:"+r.name+" r.parent:"+r.parent);
			// A row still without a name is a placeholder for a parent_guid that never appeared as
			// a tag, so it and any children hung on it are dropped.
			if(r.name == null) continue;
			if(r.parent == null)
				sorter.put(r.name, r);
		}
		
		Logcat.logINVALID(TAG, CLASS_NAME, "setData", "表示されないタグの検証 -------------------");
		
		// 表示されないタグを検証する(親2/2)
		for(Row r : sorter.getList()) {
			elements.put(r.name, r);
			Logcat.logINVALID(TAG, CLASS_NAME, "setData", "elements put:"+r.name);
		}
	}

	@Override
	protected void addKey(Row row) {
	}

	@Override
	protected boolean isChecked(Row row) {
		return false;
	}

	/**
	 * Keyed by guid; getRow creates and stores an empty row on first lookup, so it never returns
	 * null.
	 */
	private static class TagGuidMap extends ListDataSet<Row> {
		
		public Row getRow(String guid) {
			Row r;
			if(containsKey(guid))
				r = get(guid);
			else {
				r = new Row();
				r.guid = guid;
				put(guid, r);
			}
			return r;
		}
		
		/**
		 * Adds to the inherited list directly rather than through put, so no guid key is stored
		 * for the row.
		 */
		public void addList(Row row) {
			list.add(row);
		}
	}
}
