/*
 * Runs the note creation flow as a series of screens on one sliding activity. The screen to show
 * is persisted as a ScreenMode ordinal in PrivateSettings, and CreateDistoributor turns it into a
 * Layout. onBoot attaches that layout's action bar, initialises it, and attaches the above
 * fragment, plus the behind fragment for sliding layouts. Moving to another screen saves the new
 * mode and restarts the activity, so each screen gets a fresh layout. Draft data lives in
 * ApplicationData and is cleared, and the activity finished, when a save starts or the draft is
 * discarded.
 */
package net.zalreria.takenoko.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import net.zalreria.takenoko.AppDef;
import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.create.ProgressButtonGroup;
import net.zalreria.takenoko.activity.create.addnote.ScreenLayoutAddNote;
import net.zalreria.takenoko.activity.create.confirmmokuji.ScreenLayoutConfirmMokuji;
import net.zalreria.takenoko.model.CreateResourceGroup;
import net.zalreria.takenoko.settings.PrivateSettings;
import net.zalreria.takenoko.util.Logcat;

public class CreateActivity extends BaseSlidingActivity {
	private static final String CLASS_NAME = "CreateActivity";
	private static final String TAG = "net.zalreria.takenoko.activity";

	/**
	 * Holds CREATE_ACTIVITY, the type used to build and start this activity's intents.
	 */
	private static AppDef.IntentType ACTIVITY = AppDef.IntentType.CREATE_ACTIVITY;
	/**
	 * Keeps the layout it last created. getMainLayoutID and onBoot ask it about sliding only after
	 * createLayout() has run.
	 */
	private CreateDistoributor distoributer = new CreateDistoributor();

	abstract public static class ActionBar extends BaseActionBar {
		public ActionBar(BaseActivity act) {
			super(act);
		}

		public void attach() {
			this.setTitle(titleID());
			this.setLogo(this.logoID());
		}

		protected abstract int titleID();

		protected abstract int logoID();
	}

	public interface Layout extends BaseSlidingActivity.LayoutComponent {
		public void onCreateMenu(CreateActivity act, final Menu menu);

		public ActionBar getActionBar(BaseActivity act);

		public boolean isSlidingMenu();

		public void init(CreateActivity act, boolean isbootFromHome , final ScreenListener listener);
	}

	public interface ScreenListener {
		public void onChangeSreen(final CreateDistoributor.ScreenMode mode);
		public void onCloseActivity();
	}

	public String getAboveFragmentKey() {
		return "MainAboveView";
	}

	public String getBehindFragmentKey() {
		return "MainBehindView";
	}

	@Override
	protected LayoutComponent createLayout() {
		return distoributer.createScreenLayout(this);
	}

	/**
	 * Called after createLayout() in initScreen(Bundle), so the distributor already knows whether
	 * the current screen has a sliding menu. That answer picks between the two layouts.
	 */
	@Override
	protected int getMainLayoutID() {
		final int ret;
		if (distoributer.isExistSliding()) {
			Logcat.log(TAG, CLASS_NAME, "getMainLayoutID", "activity_create_responsive");
			ret = R.layout.activity_create_responsive;
		} else {
			Logcat.log(TAG, CLASS_NAME, "getMainLayoutID", "activity_create");
			ret = R.layout.activity_create;
		}
		return ret;
	}

	/**
	 * The listener handed to init is how the layout asks to change screen or to close the
	 * activity.
	 */
	@Override
	public void onBoot(final BaseSlidingActivity.LayoutComponent layout_componet) {
		final Layout layout = (Layout) layout_componet;
		layout.getActionBar(this).attach();
		final Intent intent = getIntent();
		Logcat.logCheckNULL(TAG, CLASS_NAME, "onBoot", intent, "intent");
		final boolean isBoot =isBootFromHome(intent);

		layout.init(this, isBoot , listener);
		attachAboveFragment(CONTENT_FRAME_ID);

		if( distoributer.isExistSliding() ){
			attachBehindFragment(R.id.menu_frame);
		}
	}

	/**
	 * The marker is cleared on the object returned by getIntent(), the same object initScreen()
	 * restarts with, so the change travels with each restart.
	 */
	private boolean isBootFromHome(Intent intent) {
		boolean ret = AppDef.IntentType.CREATE_ACTIVITY.isIntent(intent);
		// clear the boot marker so the next restart is not treated as a boot from home
		if (ret) intent.putExtra("ItentType", AppDef.IntentType.NON);
		return ret;
	}

	public static void bootActivity(Activity act) {
		final Intent intent = ACTIVITY.getIntent(act, CreateActivity.class);
		ACTIVITY.startActivity(act, intent);
	}

	/**
	 * Loads the note for editing and resets the add-note search to CONTINUE with an empty keyword.
	 * It saves CONFIRM_MOKUJI as the current screen before starting, so createScreenLayout opens
	 * that screen first.
	 */
	public static void bootActivityEditMokuji(Activity act, String noteGuid) {
		final ApplicationData data = ApplicationData.getInstance(act);
		data.create.editNote(act.getApplicationContext(), noteGuid);
		data.editNote.clear(act);

		final CreateResourceGroup create = getCreateResource(act);
		create.addnote.mode = CreateResourceGroup.SearchMode.CONTINUE;
		create.addnote.search_keyword = "";

		PrivateSettings.IntItem.CREATE_SCREEN.save(act, CreateDistoributor.ScreenMode.CONFIRM_MOKUJI.ordinal());

		final Intent intent = ACTIVITY.getIntent(act, CreateActivity.class);
		ACTIVITY.startActivity(act, intent);
	}

	final private CreateActivity.ScreenListener listener = new CreateActivity.ScreenListener() {
		@Override
		public void onCloseActivity() {
			CreateActivity.this.finish();
		}

		// Saves the next mode before restarting, and the restarted instance reads it back in
		// createScreenLayout. For example, CONFIRM_MOKUJI saves ordinal 1.
		@Override
		public void onChangeSreen(final CreateDistoributor.ScreenMode next_screen) {
			Logcat.log(TAG, CLASS_NAME + "$1", "onChangeSreen", "next_screen:" + next_screen.name());
			next_screen.attachScreen(CreateActivity.this);
			CreateActivity.this.initScreen();
		}
	};

	/**
	 * The fragment argument is not used; the above fragment is attached into the content frame
	 * again.
	 */
	public void refreshAboveFragment(Fragment fragment) {
		attachAboveFragment(CONTENT_FRAME_ID);
	}

	/**
	 * A started save is checked before an auth-expired result. Either way, the parent still
	 * receives the result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (SaveNoteActivity.isStartExecute(intent)) {
			Logcat.log(TAG, CLASS_NAME, "onActivityResult", "EXECUTE_SAVE_NOTE.finishActivity");
			final boolean isEdit = SaveNoteActivity.isEdit(intent);
			destroyDraftMokuji(this, isEdit);
		} else if (AppDef.IntentType.EVERNOTE_AUTHEXPIRED.isIntent(intent)) {
			Logcat.log(TAG, CLASS_NAME, "onActivityResult", "EVERNOTE_AUTHEXPIRED.finishActivity");
			AppDef.IntentType.EVERNOTE_AUTHEXPIRED.finishActivity(this);
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Discards a draft by requesting the add-note clear, then clearing the draft state and
	 * finishing. The edit flag comes from the create data rather than from an intent.
	 */
	public static void destroyDraftMokuji(Activity act) {
		final ApplicationData data = ApplicationData.getInstance(act);
		data.create.addnote.requestClear(act, data, null);
		CreateActivity.destroyDraftMokuji(act, data.create.isEdit(act));
	}

	private static void destroyDraftMokuji(Activity act, boolean isEdit) {
		clearDraftMokuji(act, isEdit);
		AppDef.IntentType.CREATE_ACTIVITY.finishActivity(act);
	}

	/**
	 * Clears the flow's per-screen state. In edit mode it also leaves edit mode, empties the edit
	 * note and sets isMokujiEditReturn.
	 */
	private static void clearDraftMokuji(Activity act, boolean isEdit) {
		ProgressButtonGroup.ProgressMode.clear(act);
		ScreenLayoutAddNote.clear(act);
		ScreenLayoutConfirmMokuji.clearSortMenu(act);
		if (isEdit) {
			ApplicationData data = ApplicationData.getInstance(act);
			data.create.clearEditMode(act);
			data.editNote.clear(act);
			data.isMokujiEditReturn = true;
		}
	}

	@Override
	protected void onCreateOptionsMenu(Menu menu , LayoutComponent layout_componet) {
		final Layout layout = (Layout) layout_componet;
		layout.onCreateMenu(this, menu);
		super.onCreateOptionsMenu(menu , layout_componet);
	}

	/**
	 * Only a sliding layout reacts to the home button, by toggling the menu. Other items, and
	 * non-sliding layouts, do nothing here.
	 */
	@Override
	protected void onOptionsItemSelected(MenuItem item , LayoutComponent layout_componet) {
		final Layout layout = (Layout) layout_componet;
		if (layout.isSlidingMenu()) {
			switch (item.getItemId()) {
			case android.R.id.home:
				this.toggle();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroyActivity(LayoutComponent layout_componet){

	}
	

	public static CreateResourceGroup getCreateResource(Activity act) {
		ApplicationData data = ApplicationData.getInstance(act);
		return data.create;
	}

	/**
	 * Reads the boolean extra keyed "CreateActivity". A null intent or a missing extra gives
	 * false.
	 */
	public static boolean isEdit(Intent intent) {
		if (intent != null) return intent.getBooleanExtra("CreateActivity", false);
		else return false;
	}
}
