/*
 * Base class for the browse activities. It uses the activity_browse_base layout and puts the
 * layout's above fragment into content_frame. On first boot it reads the note GUID and name
 * extras, passes them to Layout.init and then queues the attach. On rotation it queues the attach
 * and gives the restored fragment to Layout.rotate. bootActivity and reSignin are the entry and
 * exit helpers, both driven through an AppDef.IntentType.
 */
package net.zalreria.takenoko.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.Menu;

import net.zalreria.takenoko.AppDef;
import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.R;

/**
 * ノートの閲覧・操作を行う Browse 系 Activity の基底クラスです。
 */
public abstract class BaseBrowseActivity extends BaseActivity
{



	public interface Layout extends BaseActivity.LayoutComponent
	{
		void init(BaseBrowseActivity act, String guid, String name);
		void rotate(BaseBrowseActivity act, Fragment fragment);
		void onDestroyNote(BaseActivity act);

		void onCreateMenu(BaseBrowseActivity act, Menu menu);
	}
	/**
	 * 上部フラグメントを差し込むフレームの ID です。
	 */
	private static final int	CONTENT_FRAME_ID	= R.id.content_frame;


	@Override
	protected int	getMainLayoutID() {
		return R.layout.activity_browse_base;
	}

	@Override
	public void	onBoot(LayoutComponent layout_componet) {

		// The cast needs createLayout to return a Layout, or it throws ClassCastException.
		Layout layout	= (Layout)layout_componet;

		String guid			= null;
		String name			= null;
		Intent intent	= getIntent();
		if(intent != null){
			// The extras are stored under the enum constant names; a missing extra leaves the
			// value null.
			guid	= (String) intent.getSerializableExtra(INTENT.GUID.name());
			name	= (String) intent.getSerializableExtra(INTENT.NAME.name());
		}
		layout.init(this, guid, name);
		attachAboveFragment(CONTENT_FRAME_ID);
	}


	@Override
	protected void	onRotateRestart(LayoutComponent layout_componet, Fragment fragment)
	{

		// The attach only posts a delayed message, so rotate runs before the fragment is actually
		// replaced.
		attachAboveFragment(CONTENT_FRAME_ID);
		((Layout)layout_componet).rotate(this, fragment);
	}

	@Override
	protected void	onDestroyActivity(LayoutComponent layout_componet) {
		((Layout)layout_componet).onDestroyNote(this);	}

	protected static void bootActivity(Activity act, Class<?> cls, AppDef.IntentType intent_type, String note_guid, String note_title) {


		Intent intent = new Intent(act, cls);
		intent.putExtra(INTENT.GUID.name(), note_guid);
		intent.putExtra(INTENT.NAME.name(), note_title);
		// IntentType adds itself as an extra and uses its ordinal as the request code.
		intent_type.startActivity(act, intent);
	}
	protected static void reSignin(Activity act, AppDef.IntentType intent_type) {

		ApplicationData data = ApplicationData.getInstance(act);
		// Evernote account data is removed before the activity finishes.
		data.logoutEvernote(act);
		// The activity finishes with RESULT_OK and an intent carrying only the IntentType, which
		// the caller can check with isIntent.
		intent_type.finishActivity(act, new Intent());
	}

/**
 * packages member の Activity 間パラメータ共有系です...
 */
public static enum INTENT
{
	GUID,
	NAME
}

}
