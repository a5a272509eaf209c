/*
 * Builds the multi-select tag list for the save-note side menu from ENTags data, with nested tags
 * shown under their parent tags. setData first checks the draft's tag names. It then builds rows
 * through TagGuidMap, keyed by guid, so a parent row can be created before or after its children,
 * and finally puts only named top-level rows into elements. The selection is a list of tag names
 * that addKey toggles and isChecked tests, and attachRow reads it to colour each row. addNewTag
 * puts a typed tag at the top of the list, checks it and refreshes the view.
 */
package net.zalreria.takenoko.activity.create.savenote;

import java.util.ArrayList;
import java.util.List;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.create.BaseBehindMenu;
import net.zalreria.takenoko.model.BaseEN;
import net.zalreria.takenoko.model.ENTags;
import net.zalreria.takenoko.model.list.ListDataSet;
import net.zalreria.takenoko.util.Logcat;

public class SaveNoteBehindTagList extends BaseBehindMenu {
	private static final String TAG = "net.zalreria.takenoko.activity.create.savenote";
	private static final String CLASS_NAME = "SaveNoteBehindTagList";
	
	private ListDataSet<Row> elements = new ListDataSet<Row>();
	/**
	 * Checked state is kept by tag name rather than guid, so tags that have no guid can still be
	 * checked.
	 */
	private List<String> checked_names = new ArrayList<String>();
	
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
				if (SaveNoteBehindTagList.this.isChecked(row)) {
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

	@Override
	protected void addKey(Row row) {
		addKey(row.name);
	}
	
	// toggles the checked state of the tag name
	private void addKey(String name) {
		if (isChecked(name)) {
			checked_names.remove(name);
		}
		else {
			checked_names.add(name);
		}
	}
	
	@Override
	protected boolean isChecked(Row row) {
		return isChecked(row.name);
	}
	
	private boolean isChecked(String name) {
		return (checked_names.indexOf(name) >= 0);
	}
	
	@Override
	public void setData(BaseEN datas, String all_note_name) {
		ENTags tags = (ENTags)datas;
		
		elements.clear();
		// Cleared before seeding, so tags checked by an earlier call do not stay checked.
		checked_names.clear();

		for (String key : tags.getDraftTagNames()) {
			addKey(key);
		}

		TagGuidMap guidMap = new TagGuidMap();
		for (ENTags.Data data : tags.getTagsDataWithDraft()) {
			Row rowdata = null;
			// A tag with no guid cannot be looked up by guid, so it is added without a key and
			// always becomes a top-level row with no children.
			if (data.guid == null) {
				rowdata = new Row();
				rowdata.name = data.name;
				rowdata.rowstate = RowExpandStat.CHILD_NON;
				guidMap.addList(rowdata);
				Logcat.logINVALID(TAG, CLASS_NAME, "setData", "addList name:"+data.name + " " + rowdata.rowstate.name());
				continue;
			}

			if (data.parent_guid == null) {
				// getRow may return a placeholder that was made when a child of this tag came
				// first; its name and expand state are filled in here.
				rowdata = guidMap.getRow(data.guid);
				rowdata.name = data.name;
				rowdata.rowstate = data.isExpand ? RowExpandStat.EXPAND : RowExpandStat.HIDDEN;
				Logcat.logINVALID(TAG, CLASS_NAME, "setData", "parent_guid is null name:"+data.name + " " + rowdata.rowstate.name());
				continue;
			}
			
			String parent_guid = data.parent_guid;
			// If the parent's own data has not come yet, getRow makes a placeholder holding only
			// the guid, and the parent's entry names it later.
			rowdata = guidMap.getRow(parent_guid);
			Row chiled = guidMap.getRow(data.guid);
			chiled.name = data.name;
			chiled.parent = parent_guid;
			chiled.rowstate = data.isExpand ? RowExpandStat.EXPAND : RowExpandStat.HIDDEN;
			Logcat.logINVALID(TAG, CLASS_NAME, "setData", "else name:"+data.name + " " + chiled.rowstate.name());

			rowdata.addChild(chiled);
		}
		
		NameSorter sorter = new NameSorter();
		for (Row r : guidMap.getList()) {
			// Placeholders that never got a name are dropped, and child rows are left out because
			// they already hang under their parent. For example, with tag B under A, guidMap holds
			// A and B, but only A goes to sorter and B is shown as its child.
			if (r.name != null) {
				if (r.parent == null) {
					sorter.put(r.name, r);
				}
			}
		}
		for (Row r : sorter.getList()) {
			elements.put(r.name, r);
			Logcat.logINVALID(TAG, CLASS_NAME, "setData", "elements put:"+r.name);
		}
	}
	
	public String addNewTag(String new_tag_name) {
		// elements is keyed by row name, so the typed tag name is used for the lookup.
		Row r = elements.get(new_tag_name);
		if (r == null) {
			r = new Row();
			r.name = new_tag_name;
			r.guid = null;
			r.parent = null;
			// A new tag has no guid, so the method returns null for it; an existing tag is moved
			// to index 0 and its own guid is returned.
			elements.put(0, new_tag_name, r);
		}
		else {
			elements.move(0, new_tag_name);
		}
		// addKey toggles, so a tag that is already checked is left checked.
		if (!isChecked(new_tag_name)) addKey(new_tag_name);
		refresh();
		return r.guid;
	}
	
	private static class TagGuidMap extends ListDataSet<Row> {
		
		/**
		 * Creates and stores an empty row the first time a guid is asked for, so later calls for
		 * that guid return the same row instance.
		 */
		public Row getRow(String guid) {
			Row r;
			if (this.containsKey(guid)) {
				r = this.get(guid);
			}
			else {
				r = new Row();
				r.guid = guid;
				put(guid, r);
			}
			return r;
		}
		
		// adds a row without a guid key
		public void addList(Row row) {
			list.add(row);
		}
	}
}
