/*
 * Chooses the root screen from the login state and wipes per-user state on logout. getScreenMode
 * returns HOME when ApplicationData reports an Evernote login and LOGIN otherwise. The static
 * logout clears the Evernote data, a fixed set of private settings, the task table, the home
 * search data and any pending note creation, in that order.
 */
package net.zalreria.takenoko.activity;

import android.app.Activity;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.model.TaskTable;
import net.zalreria.takenoko.settings.PrivateSettings;
import net.zalreria.takenoko.util.Logcat;

public class RootDistributor
{
	private static final String TAG = "net.zalreria.takenoko.activity";
	private static final String CLASS_NAME = "RootDistributor";

	public enum ScreenMode
	{
		LOGIN,
		HOME;
	}

	public ScreenMode getScreenMode(Activity act)
	{
		// LOGIN is the default, so anything short of a confirmed login shows the login screen.
		ScreenMode mode = ScreenMode.LOGIN;
		if(isLoggedINEvernote(act))
		{
			mode = ScreenMode.HOME;
		}
		Logcat.log(TAG,CLASS_NAME,"getScreenMode",mode.name());
		return mode;
	}

	// Evernoteにログインしているか否か
	private boolean isLoggedINEvernote(Activity act)
	{
		ApplicationData data = ApplicationData.getInstance(act);
		// The login check gets the application context, not the activity itself.
		return data.enauth.isLoggedIN(act.getApplicationContext());
	}



	//ログアウト
	public static void logout(Activity act)
	{
		ApplicationData data = ApplicationData.getInstance(act);
		//evernoteのデータ削除
		data.logoutEvernote(act);

		// Nine settings are removed: tab and progress-button modes, the user's id, shard id and
		// name, the search keyword and label, the previous notebook guid and the added-header
		// mode.
		PrivateSettings.IntItem.TAB_MODE.remove(act);
		PrivateSettings.IntItem.PROGRESS_BUTTON_MODE.remove(act);
		PrivateSettings.StrItem.USER_ID.remove(act);
		PrivateSettings.StrItem.USER_SHARD_ID.remove(act);
		PrivateSettings.StrItem.USER_NAME.remove(act);
		PrivateSettings.StrItem.NOTE_SEARCH_KEYWORD.remove(act);
		PrivateSettings.StrItem.NOTEBOOK_GUID_PREV.remove(act);
		PrivateSettings.IntItem.ADDED_HEADER_MODE.remove(act);
		PrivateSettings.StrItem.NOTE_SEARCH_LABEL.remove(act);

		// Taskのクタリア
		TaskTable.reset();

		//ホーム画面のデータ開放
		data.search_note.clearData();

		//ノート作成
		data.create.addnote.requestClear(act, data);

	}

}
