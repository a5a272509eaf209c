/*
 * Builds the add-note action bar menu by letting every Item constant wire its own view. The three
 * sort entries are radio buttons whose choice is stored as an ordinal in an int setting, two
 * entries are check boxes backed by boolean settings, and refresh and destroy are plain click
 * targets. Every click first runs the menu's close listener and then hands the Item to the
 * SelectListener given to the constructor. Sort and check-box clicks write their setting before
 * notifying, so the listener can read the new value.
 */
package net.zalreria.takenoko.activity.create.addnote;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.create.BaseActionCustomMenu;
import net.zalreria.takenoko.settings.PrivateSettings;
import net.zalreria.takenoko.util.Logcat;

class ActionBarMenuItems extends BaseActionCustomMenu {
	private static final String
		TAG = "net.zalreria.takenoko.activity.create.addnote";
	private static final String
		CLASS_NAME = "ActionBarMenuItems";

	/**
	 * Holds the chosen sort as the ordinal of an Item, so reordering the Item constants changes
	 * which sort a stored value means.
	 */
	private static PrivateSettings.IntItem
		setting = PrivateSettings.IntItem.NOTE_SEARCH_SORTORDER;

	/**
	 * Outer listener that receives every item click after the menu has been closed.
	 */
	private final SelectListener event_listener;

	public ActionBarMenuItems(SelectListener listener) {
		event_listener = listener;
	}

////////////////////////////////////////////////////////////////////////////////
//	get/save
	/**
	 * ソートを取得する
	 */
	static Item getSort(Context context) {
		// The stored int is used directly as an index into Item.values(); for example a stored 1
		// gives SORT_DATE_UPDATED.
		int index = setting.get(context);
		Item item = Item.values()[index];
		Logcat.log(TAG, CLASS_NAME, "getSort"
				, "name:" + item.name() + " isChecked");
		return item;
	}

	/**
	 * ソートを保存する
	 */
	private static void saveSort(Context context, Item sort) {
		Logcat.log(TAG, CLASS_NAME, "saveSort"
				, "name:" + sort.name());
		setting.save(context, sort.ordinal());
	}

	/**
	 * ソートメニューアイテムを割り当てる
	 */
	private static void attachSort(final Context context, View view, final Item item, final SelectListener event_listener) {
		RadioButton radio_button = (RadioButton)view.findViewById(item.getItemViewID());
		radio_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saved before notifying so that a listener calling getSort already sees this
				// item.
				saveSort(context, item);
				item.clickEvent(event_listener);
			} 
		});

		// Only the radio button matching the stored sort is checked in the shared group, which
		// restores the last choice each time the menu is attached.
		if (getSort(context) == item) {
			RadioGroup group = (RadioGroup)view.findViewById(R.id.radioMenuGroup);
			group.check(item.getItemViewID());
			Logcat.log(TAG, CLASS_NAME, "attachSort"
					, "setChecked:" + item.name());
		}
	}

	/**
	 * チェックボックスのメニューアイテムを割り当てる
	 */
	enum CHECK_BOX {
		SORT_REVERSE_SORT(PrivateSettings.BoolItem.NOTE_SEARCH_SORT_REVERSE),
		DISP_NOTE_SUMMARY(PrivateSettings.BoolItem.ADD_NOTE_DISPLAY_SUMMARY),
		;

		CHECK_BOX(PrivateSettings.BoolItem setting) {
			this.setting = setting;
		}

		PrivateSettings.BoolItem setting;

		boolean get(Context context) {
			boolean ret = setting.get(context);
			Logcat.log(TAG, CLASS_NAME + "$CHECK_BOX", "get"
					, "name:" + name() + " isCheck:" + ret);
			return ret;
		}

		void save(Context context, boolean value) {
			setting.save(context, value);
		}

		void attach(final Context context, View view, final Item item, final SelectListener event_listener) {
			// The state is read once at attach time; the box is shown with this value and the
			// click handler saves its negation.
			final boolean isCheck = get(context);

			CheckBox checkbox = (CheckBox)view.findViewById(item.getItemViewID());
			checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					save(context, !isCheck);
					item.clickEvent(event_listener);
				}
			});
			checkbox.setChecked(isCheck);
		}
	}

	/**
	 * Menu entries in ordinal order, which the sort setting depends on; each maps to a view ID in
	 * the menu layout and binds its own click behaviour.
	 */
	enum Item {
		SORT_DATE_CREATED {
			@Override
			int getItemViewID() {
				return R.id.radioMenuSortDateCreated;
			}
			@Override
			void attach(Context context, View view, SelectListener event_listener) {
				attachSort(context, view, this, event_listener);
			}
		},
		SORT_DATE_UPDATED {
			@Override
			int getItemViewID() {
				return R.id.radioMenuSortDateUpdated;
			}
			@Override
			void attach(Context context, View view, SelectListener event_listener) {
				attachSort(context, view, this, event_listener);
			}
		},
		SORT_TITLE {
			@Override
			int getItemViewID() {
				return R.id.radioMenuSortTitle;
			}
			@Override
			void attach(Context context, View view, SelectListener event_listener) {
				attachSort(context, view, this, event_listener);
			}
		},
		SORT_REVERSE_SORT {
			@Override
			int getItemViewID() {
				return R.id.checkBoxSortMenuReverse;
			}
			@Override
			void attach(Context context, View view, SelectListener event_listener) {
				CHECK_BOX.SORT_REVERSE_SORT.attach(context, view, this, event_listener);
			}
		},
		RE_FRESH {
			@Override
			int getItemViewID() {
				return R.id.lytMenuRefresh;
			}
			@Override
			void attach(Context context, View view, final SelectListener event_listener) {
				// Refresh and destroy keep no setting, so a click only reports the item.
				view.findViewById(getItemViewID()).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						clickEvent(event_listener);
					}
				});
			}
		},
		DESTROY {
			@Override
			int getItemViewID() {
				return R.id.lytMenuDestroy;
			}
			@Override
			void attach(Context context, View view, final SelectListener event_listener) {
				view.findViewById(getItemViewID()).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						clickEvent(event_listener);
					}
				});
			}
		},
		DISP_NOTE_SUMMARY {
			@Override
			int getItemViewID() {
				return R.id.checkBoxMenuDispNoteSummary;
			}
			@Override
			void attach(Context context, View view, final SelectListener event_listener) {
				CHECK_BOX.DISP_NOTE_SUMMARY.attach(context, view, this, event_listener);
			}
		},
		;

		abstract int getItemViewID();

		/**
		 * 実際にメニューに設定をする
		 */
		abstract void attach(Context context, View view, final SelectListener event_listener);

		/**
		 * 選択されたことを通知
		 */
		void clickEvent(SelectListener event_listener) {
			// Passes this constant so the listener can tell which entry was clicked.
			event_listener.onClickItem(this);
		}
	}

	interface SelectListener {
		public void onClickItem(Item item);
	}

	@Override
	protected int getActionBarLayout() {
		return R.layout.activity_create_above_addnote_actionbar_menu;
	}

	@Override
	public int getMenuItemLayout() {
		return R.layout.activity_create_above_addnote_actionbar_menu_item;
	}

	@Override
	protected void attah(Context context, View convertView,
			final MenuCloseListener closeListener) {
		// Each item gets a wrapper listener that closes the menu before forwarding to the
		// constructor's listener.
		for (final Item item : Item.values()) {
			item.attach(context, convertView, new SelectListener() {

				@Override
				public void onClickItem(Item item) {
					closeListener.onClick();
					event_listener.onClickItem(item);
				}
			});
		}
	}
}
