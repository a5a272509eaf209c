/*
 * Builds the overflow action-bar menu for a browse screen from the MOKUJI or PAGE note data held
 * by the shared loader. createMenu stores that note data in mNoteData, and each item's handler
 * reads its guid when it is clicked. The items are reload, open in the local app, copy the outer
 * URL, open in a browser, and an info dialog. Reload is passed back to the caller's Listener, and
 * the other items act directly through the activity.
 */
package net.zalreria.takenoko.activity.browse;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.BaseActivity;
import net.zalreria.takenoko.model.browse.BrowseMokujiLoader;
import net.zalreria.takenoko.model.browse.BrowseOuterLink;
import net.zalreria.takenoko.settings.PrivateSettings;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.Utility;

public class BrowseMenu {

	private static final String TAG = "net.zalreria.takenoko.activity.browse";
	private static final String CLASS_NAME = "BrowseMenu";
	
	/**
	 * This counter only tags log lines. Each menu click increments it, so each click logs under a
	 * new suffix.
	 */
	private int logindex = 1;

	/**
	 * This holds whatever note data the last createMenu call picked, and every handler reads it at
	 * click time rather than at creation.
	 */
	BrowseMokujiLoader.NoteData mNoteData;
	
	public void createMenu(	final BaseActivity act,
			Menu menu,
			BrowseMokujiLoader.Data type,
			final Listener listener) {
		
		Logcat.log(TAG, CLASS_NAME, "createMenu");
		
		final ApplicationData data = ApplicationData.getInstance(act);
		
		// For any type other than MOKUJI or PAGE, mNoteData keeps its previous value.
		switch(type) {
		case MOKUJI : mNoteData = data.browse.getMokujiData(); break;
		case PAGE : mNoteData = data.browse.getPageData(); break;
		}
		
		// The sub-menu has an empty title because it appears only as an icon, which is set at the
		// end.
		SubMenu sub_menu = menu.addSubMenu("");
		
		sub_menu
		.add(R.string.label_menu_reload)
		.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Logcat.log(TAG, CLASS_NAME + "$" + logindex++, "onMenuItemClick", "" + item.toString());
				listener.onReload();
				// Returning true marks the click as handled.
				return true;
			}
		});

		sub_menu
		.add(R.string.label_menu_open_localapp)
		.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Logcat.log(TAG, CLASS_NAME + "$" + logindex++, "onMenuItemClick", "" + item.toString());
				
				// When this setting is true, a notice dialog comes before opening the app. When it
				// is false, the app opens at once.
				boolean dialog_flg = PrivateSettings.BoolItem.LOCAL_APP_MSG_FLG.get(act);

				if (dialog_flg) {
					LayoutInflater inflater = LayoutInflater.from(act);
					View dialogview = inflater.inflate(
							R.layout.activity_browse_dialog_localappmsg,
							null);
					
					final CheckBox check_box = (CheckBox) dialogview.findViewById(R.id.checkBoxLocalApp);
					check_box.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The inner listener reads logindex without incrementing it, so its
							// tag matches the next item click.
							Logcat.log(TAG, CLASS_NAME + "$" + logindex + "$1", "onClick", "check_box.isChecked():" + check_box.isChecked());
							// The choice is saved on each checkbox tap, not on OK. Ticking the box
							// suppresses the notice next time even if the user cancels, and
							// unticking restores it.
							if (check_box.isChecked()) {
								PrivateSettings.BoolItem.LOCAL_APP_MSG_FLG.save(act, false);
							} else {
								PrivateSettings.BoolItem.LOCAL_APP_MSG_FLG.save(act, true);
							}
						}
					});
					
					AlertDialog.Builder dialog = new AlertDialog.Builder(act);
					dialog.setTitle(R.string.label_menu_open_localapp);
					dialog.setView(dialogview);
					dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// openEvernoteApp is given the failure message id so it can report
							// when the app cannot be opened.
							Utility.openEvernoteApp(act, mNoteData.guid, R.string.msg_open_localapp_failed);
						}
					});
					dialog.setNegativeButton(R.string.label_menu_info_dialog_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.show();

				} else {
					Utility.openEvernoteApp(act, mNoteData.guid, R.string.msg_open_localapp_failed);
				}
				return true;
			}
		});

		sub_menu
		.add(R.string.label_menu_copyurl)
		.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Logcat.log(TAG, CLASS_NAME + "$" + logindex++, "onMenuItemClick", "" + item.toString());
				BrowseOuterLink.copyToClipBoardOuterLink(act, mNoteData.guid);
				return true;
			}
		});

		sub_menu
		.add(R.string.label_menu_open_browser)
		.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Logcat.log(TAG, CLASS_NAME + "$" + logindex++, "onMenuItemClick", "" + item.toString());
				String url = BrowseOuterLink.getLink(mNoteData.guid);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(url);
				// startActivity throws ActivityNotFoundException when no app can view the URL, and
				// a toast reports that instead of crashing.
				try {
					intent.setData(uri);
					act.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(act, R.string.error_browser_not_found, Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});

		sub_menu
		.add(R.string.label_menu_info)
		.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Logcat.log(TAG, CLASS_NAME + "$" + logindex++, "onMenuItemClick", "" + item.toString());
				AlertDialog.Builder dialog = new AlertDialog.Builder(act);
				dialog.setTitle(R.string.label_menu_info);
				dialog.setMessage(R.string.label_menu_info_dialog_msg);
				dialog.setPositiveButton(R.string.label_menu_info_dialog_btn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.show();
				return true;
			}
		});

		MenuItem menu_item = sub_menu.getItem();
		menu_item.setIcon(R.drawable.ic_more);
		// SHOW_AS_ACTION_ALWAYS keeps the icon in the action bar rather than moving it to an
		// overflow.
		menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	

	static interface Listener {
		public void onReload();
	}
}
