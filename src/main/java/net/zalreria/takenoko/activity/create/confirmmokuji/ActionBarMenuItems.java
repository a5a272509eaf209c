/*
 * Builds the custom action-bar menu for the confirm screen, with sort, reverse, delete-all and
 * destroy entries. init stores the caller's listener and whether date data exists. attachCreated,
 * attachUpdated, attachTitle and attachReverseCheck record the starting check states. attah reads
 * all of these, so they must be set before it runs. attah then walks every Item constant and binds
 * its view to a wrapper listener that closes the menu before forwarding the event to the caller.
 */
package net.zalreria.takenoko.activity.create.confirmmokuji;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.create.BaseActionCustomMenu;

public class ActionBarMenuItems extends BaseActionCustomMenu
{
	/**
	 * Set only by init; the wrapper callbacks in attah call it on every click, so a click before
	 * init throws NullPointerException.
	 */
	private SelectListener select_listener;
	/**
	 * When false, SORT_CREATED and SORT_UPDATED set their views to GONE and attach no click
	 * listener to them.
	 */
	private boolean isDateData;
	/**
	 * Null means attah checks no radio button; the three attach methods overwrite one another, so
	 * the last call wins.
	 */
	private Item radioCheck = null;
	/**
	 * Nothing in this class changes this on a click, so the caller must pass the new reverse state
	 * through attachReverseCheck before attah runs again.
	 */
	private boolean isReverseCheck = false;

	public ActionBarMenuItems() {
		super();
	}

	public void init(boolean isDateData, SelectListener listener) {
		this.select_listener = listener;
		this.isDateData = isDateData;
	}

	public void attachCreated() {
		this.radioCheck = Item.SORT_CREATED;
	}
	public void attachUpdated() {
		this.radioCheck = Item.SORT_UPDATED;
	}
	public void attachTitle() {
		this.radioCheck = Item.SORT_TITLE;
	}
	public void attachReverseCheck(boolean is_reverse) {
		this.isReverseCheck = is_reverse;
	}

	@Override
	protected void attah(final Context context, final View custom_view, final MenuCloseListener closeListener) {
		for(Item it : Item.values()) {
			// Each wrapper method calls closeListener first and then the matching select_listener
			// method, so every handled click dismisses the menu before the caller reacts.
			it.attach(context, custom_view, this.isDateData, new SelectListener() {

				@Override
				public void onSortCreated() {
					closeListener.onClick();
					select_listener.onSortCreated();
				}
				@Override
				public void onSortUpdated() {
					closeListener.onClick();
					select_listener.onSortUpdated();
				}
				@Override
				public void onSortTitled() {
					closeListener.onClick();
					select_listener.onSortTitled();
				}
				@Override
				public void onSortReverse() {
					closeListener.onClick();
					select_listener.onSortReverse();
				}
				@Override
				public void onClickDeleteALL() {
					closeListener.onClick();
					select_listener.onClickDeleteALL();
				}
				@Override
				public void onDestroy() {
					closeListener.onClick();
					select_listener.onDestroy();
				}
			});
			// Only the three sort constants can equal radioCheck, so SORT_REVERSE, DELETE_ALL and
			// DESTROY never reach the radioMenuGroup lookup.
			if(it == radioCheck) {
				//チェック状態を設定する。
				RadioGroup group = (RadioGroup)custom_view.findViewById(R.id.radioMenuGroup);
				group.check(it.getItemViewID());
			}
		}
		// The reverse checkbox is set after the loop and does not depend on radioCheck, so the
		// reverse state and the chosen sort radio are independent.
		CheckBox checkbox = (CheckBox)custom_view.findViewById(Item.SORT_REVERSE.getItemViewID());
		checkbox.setChecked(this.isReverseCheck);
	}

	@Override
	protected int getActionBarLayout() {
		return R.layout.activity_create_above_addnote_actionbar_menu;
	}
	@Override
	protected int getMenuItemLayout() {
		return R.layout.activity_create_confirm_mokuji_actionbar_menu_item;
	}

	/**
	 * Each method corresponds to one Item constant; attah's implementation adds the menu close
	 * before delegating.
	 */
	interface SelectListener
	{
		void onSortCreated();
		void onSortUpdated();
		void onSortTitled();
		void onSortReverse();
		void onClickDeleteALL();
		void onDestroy();
	}

	/**
	 * Each constant pairs one view ID in the menu layout with one SelectListener callback;
	 * getItemViewID is also used by attah to find the radio or checkbox to preset.
	 */
	enum Item
	{
		SORT_CREATED{
			@Override int getItemViewID() { return R.id.radioMenuSortDateCreated; }
			// The two date-sort items share this pattern: visible and clickable only with date
			// data, otherwise GONE.
			@Override void attach(final Context context, View custom_view, boolean is_date_data, final SelectListener listener) {
				View v = custom_view.findViewById(this.getItemViewID());
				if(is_date_data) {
					v.setVisibility(View.VISIBLE);
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onSortCreated();
						}
					});
				}
				else v.setVisibility(View.GONE);
			}
		},
		SORT_UPDATED{
			@Override int getItemViewID() { return R.id.radioMenuSortDateUpdated; }
			@Override void attach(final Context context, View custom_view, boolean is_date_data, final SelectListener listener) {
				View v = custom_view.findViewById(this.getItemViewID());
				if(is_date_data) {
					v.setVisibility(View.VISIBLE);
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onSortUpdated();
						}
					});
				}
				else v.setVisibility(View.GONE);
			}
		},
		SORT_TITLE
		{
			@Override int getItemViewID() { return R.id.radioMenuSortTitle; }
			@Override void attach(Context context, View custom_view, boolean is_date_data, final SelectListener listener) {
				custom_view.findViewById(this.getItemViewID()).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onSortTitled();
					}
				});
			}
		},
		SORT_REVERSE
		{
			@Override int getItemViewID() { return R.id.checkBoxSortMenuReverse; }
			// The click only reports onSortReverse; the CheckBox toggles its own checked state,
			// and nothing here reads it.
			@Override void attach(Context context, View custom_view, boolean is_date_data, final SelectListener listener) {
				custom_view.findViewById(this.getItemViewID()).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onSortReverse();
					}
				});
			}
		},
		DELETE_ALL
		{
			@Override int getItemViewID() { return R.id.lytMenuDeleteAll; }
			@Override void attach(Context context, View custom_view, boolean is_date_data, final SelectListener listener) {
				custom_view.findViewById(this.getItemViewID()).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onClickDeleteALL();
					}
				});
			}
		},
		DESTROY
		{
			@Override int getItemViewID() { return R.id.lytMenuDestroy; }
			@Override void attach(Context context, View custom_view, boolean is_date_data, final SelectListener listener) {
				custom_view.findViewById(this.getItemViewID()).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onDestroy();
					}
				});
			}
		};
		abstract int getItemViewID();
		abstract void attach(Context context, View custom_view, boolean is_date_data, SelectListener listener);

	}

}
