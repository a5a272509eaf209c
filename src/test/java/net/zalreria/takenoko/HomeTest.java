/*
 * Robolectric tests of the home screen: signing in, switching between the create and history tabs,
 * and the history list with its row kinds and the dialogs and menus behind each kind. Each test
 * signs in through the real login button. It then puts rows straight into the database through the
 * app's DAO helpers: drafts for work still in progress, history entries for finished items. Next
 * it re-enters the history tab so the list shows them, and reads row state back from the views.
 * Every click is followed by settle or waitUntil on the shared Host, so dialogs, uploads and
 * screen changes have happened before the assertions.
 */
package net.zalreria.takenoko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.NoteServiceStore;
import com.evernote.edam.type.Note;

import net.zalreria.takenoko.activity.BrowseMokujiActivity;
import net.zalreria.takenoko.activity.CreateActivity;
import net.zalreria.takenoko.activity.RootActivity;
import net.zalreria.takenoko.dao.db.browse.HistoryHelper;
import net.zalreria.takenoko.dao.db.browse.WorkAddedNoteHelper;
import net.zalreria.takenoko.dao.db.browse.WorkDraftTableHelper;
import net.zalreria.takenoko.dao.db.browse.WorkDraftTableHelper.MOKUJI_STATUS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** サインイン、ホーム（作成・履歴タブ）、履歴の一覧と各行の操作 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
	private Host host;
	private RootActivity root;
	private ApplicationData data;

	/**
	 * A new Host for each test keeps one test's activity stack, service controllers and recorded
	 * outside intents out of the next; NoteServiceStore is cleared before it.
	 */
	@Before
	public void clean()
	{
		NoteServiceStore.clear();
		host = new Host();
	}

	/**
	 * Sets root and data, which every helper below relies on, so it must run first in each test.
	 * Waiting for the started services to stop means no upload is still running when the test
	 * seeds rows.
	 */
	private void signIn()
	{
		root = host.launch(RootActivity.class);
		root.findViewById(R.id.lytLoginButton).performClick();
		host.settle();
		host.waitUntil("upload service stopped", host::servicesStopped);
		data = ApplicationData.getInstance(root);
	}

	private String userId()
	{
		// Seeded rows are stored per user, so they carry the signed-in user's id; only valid after
		// signIn.
		return data.user.getUserData().userId_STR;
	}

	/** ノートを他のクライアントと同じようにサービスへ入れ、guid を返します。 */
	static String note(String title) throws Exception
	{
		EvernoteSession session = EvernoteSession.getInstance(Host.app(), "k", "s", EvernoteSession.EvernoteService.PRODUCTION);
		Note note = new Note();
		note.setTitle(title);
		// The note content is an ENML document whose body is just the title.
		note.setContent("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>" + title + "</en-note>");
		// createNote returns the stored Note; only its guid is kept, for use as a linked note guid
		// in draft or as the guid of a history entry.
		return session.getClientFactory().createNoteStoreClient().getClient().createNote(session.getAuthToken(), note).getGuid();
	}

	/** 保存の手順と同じくアプリの DAO で作業中の目次を入れます。 */
	private void draft(String key, String guid, String name, MOKUJI_STATUS status, String... noteGuids)
	{
		WorkDraftTableHelper.ColumnData col = new WorkDraftTableHelper.ColumnData();
		col.update_key = key;
		col.guid = guid;
		col.name = name;
		col.userID = userId();
		// onNewNote is called on the column data before insert, as in the app's own saving.
		col.onNewNote();
		WorkDraftTableHelper helper = new WorkDraftTableHelper();
		helper.insert(data.brose_db_helper, col);
		// The status is written by a separate update after the insert, so a draft can be seeded
		// directly in any MOKUJI_STATUS.
		helper.update(data.brose_db_helper, key, status);
		for (int i = 0; i < noteGuids.length; i++) {
			// Each linked note gets the name "ノート" plus its index and a sort number equal to that
			// index. For example, two guids give "ノート0" at 0 and "ノート1" at 1; the edit test waits
			// for "ノート0" to appear.
			new WorkAddedNoteHelper().insertActionInsert(data.brose_db_helper, key, noteGuids[i], "ノート" + i, i);
		}
	}

	private void history(String guid, String name)
	{
		// Adds a finished entry keyed by guid for the current user; no draft row is needed for it
		// to show as complete.
		new HistoryHelper().insert(data.brose_db_helper, guid, name, "1500", userId());
	}

	private void browseTab()
	{
		// Tests call this again after seeding, and the list then shows the new rows. Clicking the
		// create tab first means the history tab is entered anew each time.
		root.findViewById(R.id.lytTabCACreateLytBtn).performClick();
		host.settle();
		root.findViewById(R.id.lytTabCABrowseLytBtn).performClick();
		host.settle();
	}

	private View row(String name)
	{
		// Only the ListView's current children are searched, that is, rows laid out on screen. The
		// match on the title text is exact, and null means no such row is shown.
		ListView list = (ListView) root.findViewById(R.id.listViewBrowse);
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			if (name.equals(((TextView) r.findViewById(R.id.textViewMokujiRow)).getText().toString())) {
				return r;
			}
		}
		return null;
	}

	/** 行の種類：完了（メニューあり）、アップロード中（スピナー）、失敗（警告） */
	private String kind(String name)
	{
		// A missing row gives null rather than a kind, so callers can compare with assertEquals.
		View r = row(name);
		if (r == null) {
			return null;
		}
		// The checks run in this order: a ProgressBar as the first icon child means uploading.
		// Otherwise a shown menu button means complete, and a hidden one means failed.
		if (((ViewGroup) r.findViewById(R.id.lytIcon)).getChildAt(0) instanceof ProgressBar) {
			return "uploading";
		}
		return r.findViewById(R.id.lytRowListMenu).isShown() ? "complete" : "failed";
	}

	private void tap(String name)
	{
		row(name).findViewById(R.id.lytBrowseRowItem).performClick();
		host.settle();
	}

	private void menu(String name, int item)
	{
		// Opens the row's own menu and clicks the item at the given position in the newest
		// AlertDialog. The tests use 0 to edit, 1 to delete, 2 to open in the Evernote app and 3
		// to open on the web.
		row(name).findViewById(R.id.lytRowListMenu).performClick();
		host.settle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		host.settle();
	}

	private static void button(int which)
	{
		// Clicks a button of the newest AlertDialog without settling; callers settle or wait
		// afterwards.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
	}

	@Test
	public void signInLeadsToHomeWithTabs()
	{
		// Signs in by hand instead of through signIn, so the login button can be checked before it
		// is clicked.
		root = host.launch(RootActivity.class);
		assertTrue(root.findViewById(R.id.lytLoginButton).isShown());
		root.findViewById(R.id.lytLoginButton).performClick();
		host.settle();
		// Right after sign-in, both tab labels are visible, the create tab is the one showing and
		// the ad is displayed.
		assertTrue(Host.texts(root).containsAll(java.util.Arrays.asList("作成", "履歴")));
		assertTrue(root.findViewById(R.id.lytCreate).isShown());
		assertTrue(root.findViewById(R.id.adView).isShown());
	}

	@Test
	public void chosenTabComesBackAfterRestart()
	{
		// The chosen tab must survive finishing RootActivity and launching it again, and switching
		// back must hide the history tab.
		signIn();
		browseTab();
		assertTrue(root.findViewById(R.id.lytBrowse).isShown());
		assertFalse(root.findViewById(R.id.lytCreate).isShown());
		root.finish();
		host.settle();
		root = host.launch(RootActivity.class);
		assertTrue(root.findViewById(R.id.lytBrowse).isShown());
		root.findViewById(R.id.lytTabCACreateLytBtn).performClick();
		host.settle();
		assertTrue(root.findViewById(R.id.lytCreate).isShown());
		assertFalse(root.findViewById(R.id.lytBrowse).isShown());
	}

	@Test
	public void browseListShowsEachKindOfRowAndEmptyText()
	{
		signIn();
		browseTab();
		// The empty text is checked before anything is seeded.
		assertTrue(root.findViewById(R.id.listViewEmpty).isShown());
		history("g1", "完了した目次");
		// Neither draft has a guid, so NOT_YET maps to uploading and UPDATE_FAILED to failed. The
		// history entry maps to complete.
		draft("100", null, "アップロード中の目次", MOKUJI_STATUS.NOT_YET);
		draft("200", null, "失敗した目次", MOKUJI_STATUS.UPDATE_FAILED);
		browseTab();
		assertFalse(root.findViewById(R.id.listViewEmpty).isShown());
		assertEquals("complete", kind("完了した目次"));
		assertEquals("uploading", kind("アップロード中の目次"));
		assertEquals("failed", kind("失敗した目次"));
	}

	@Test
	public void rowKindFollowsTheWorkState()
	{
		signIn();
		draft("100", null, "再試行", MOKUJI_STATUS.RETRY);
		draft("200", "g2", "目次作成済み", MOKUJI_STATUS.MOKUJI_CREATED);
		draft("300", "g3", "完了", MOKUJI_STATUS.FINISH);
		// Both FINISH drafts have the same status, but this one has linked note n2 marked FAILED.
		// Its row must show as failed, so a finished draft is also judged by its linked notes.
		draft("400", "g4", "リンク失敗", MOKUJI_STATUS.FINISH, "n1", "n2");
		new WorkAddedNoteHelper().update(data.brose_db_helper, "400", "n2", WorkAddedNoteHelper.Status.FAILED);
		browseTab();
		assertEquals("uploading", kind("再試行"));
		assertEquals("uploading", kind("目次作成済み"));
		assertEquals("complete", kind("完了"));
		assertEquals("failed", kind("リンク失敗"));
	}

	@Test
	public void failedRowDialogCancelsAndRetriesAndTheListFollowsTheUpload() throws Exception
	{
		signIn();
		String a = note("ノートA");
		draft("100", null, "失敗した目次", MOKUJI_STATUS.UPDATE_FAILED, a);
		browseTab();
		tap("失敗した目次");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The neutral button only closes the dialog; the row stays failed.
		button(DialogInterface.BUTTON_NEUTRAL);
		host.settle();
		assertFalse(dialog.isShowing());
		assertEquals("failed", kind("失敗した目次"));
		tap("失敗した目次");
		button(DialogInterface.BUTTON_POSITIVE);
		// The positive button retries the upload. Once the row turns complete, exactly one history
		// entry must exist, so a successful retry moves the draft into history.
		host.waitUntil("upload finished", () -> "complete".equals(kind("失敗した目次")));
		assertEquals(1, new HistoryHelper().load(data.brose_db_helper, userId()).size());
	}

	@Test
	public void failedRowStopMovesToHistoryOrRemoves()
	{
		signIn();
		draft("100", "g1", "目次はある", MOKUJI_STATUS.UPDATE_FAILED);
		draft("200", null, "目次はない", MOKUJI_STATUS.UPDATE_FAILED);
		browseTab();
		tap("目次はある");
		// The negative button asks for confirmation and the positive one confirms it. The draft
		// with guid g1 then shows as a complete row, while the one without a guid disappears;
		// either way no draft row is left.
		button(DialogInterface.BUTTON_NEGATIVE);
		host.settle();
		button(DialogInterface.BUTTON_POSITIVE);
		host.settle();
		tap("目次はない");
		button(DialogInterface.BUTTON_NEGATIVE);
		host.settle();
		button(DialogInterface.BUTTON_POSITIVE);
		host.settle();
		assertEquals("complete", kind("目次はある"));
		assertEquals(null, row("目次はない"));
		assertTrue(new WorkDraftTableHelper().load(data.brose_db_helper, userId()).isEmpty());
	}

	@Test
	public void uploadingRowStops()
	{
		signIn();
		draft("100", null, "アップロード中", MOKUJI_STATUS.NOT_YET);
		browseTab();
		tap("アップロード中");
		// For an uploading row, the positive button stops the work and removes both the row and
		// its draft.
		button(DialogInterface.BUTTON_POSITIVE);
		host.settle();
		assertEquals(null, row("アップロード中"));
		assertTrue(new WorkDraftTableHelper().load(data.brose_db_helper, userId()).isEmpty());
	}

	@Test
	public void finishedRowMenuOpensOutside()
	{
		signIn();
		history("g1", "目次");
		browseTab();
		menu("目次", 2);
		// Host records each intent whose component is not an app class in outside, newest last.
		Intent app = host.outside.get(host.outside.size() - 1);
		assertEquals("com.evernote.action.VIEW_NOTE", app.getAction());
		assertEquals("g1", app.getStringExtra("NOTE_GUID"));
		menu("目次", 3);
		assertEquals("https://www.evernote.com/view/g1", host.outside.get(host.outside.size() - 1).getDataString());
		// With checkActivities on, Robolectric only starts intents that resolve to a registered
		// activity. Opening the note in the app then fails, and the app must show its failure
		// toast.
		shadowOf(Host.app()).checkActivities(true);
		menu("目次", 2);
		assertEquals(Host.app().getString(R.string.msg_open_localapp_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void finishedRowMenuDeletes()
	{
		signIn();
		history("g1", "目次");
		browseTab();
		// Item 1 deletes the entry after confirmation, from both the list and the history table.
		menu("目次", 1);
		button(DialogInterface.BUTTON_POSITIVE);
		host.settle();
		assertEquals(null, row("目次"));
		assertTrue(new HistoryHelper().load(data.brose_db_helper, userId()).isEmpty());
	}

	@Test
	public void finishedRowOpensTheViewerWithAnAd() throws Exception
	{
		signIn();
		// A real note is created first, so the viewer opened by tapping the row has a guid the
		// note service knows.
		String guid = note("目次ノート");
		history(guid, "目次ノート");
		browseTab();
		tap("目次ノート");
		BrowseMokujiActivity viewer = host.top(BrowseMokujiActivity.class);
		assertTrue(viewer.findViewById(R.id.adView).isShown());
	}

	@Test
	public void expiredSignInReturnsToSignIn() throws Exception
	{
		signIn();
		draft("100", null, "失敗した目次", MOKUJI_STATUS.UPDATE_FAILED, note("ノートA"));
		browseTab();
		// The retry below runs with the token set to "expired". The test expects the app to end up
		// signed out with the expired-login message.
		NoteServiceStore.authToken = "expired";
		tap("失敗した目次");
		button(DialogInterface.BUTTON_POSITIVE);
		host.settle();
		host.waitUntil("upload service stopped", host::servicesStopped);
		// Opens the settings screen from the overflow menu and comes back to the home screen.
		SettingsTest.overflow(host, root, R.string.label_text_actionmenu_settings);
		host.back();
		assertEquals(root, host.top());
		assertEquals(Host.app().getString(R.string.msg_home_logout_message_auth_expired), ShadowToast.getTextOfLatestToast());
		assertTrue(root.findViewById(R.id.lytLoginButton).isShown());
	}

	@Test
	public void editThroughAScreenSwitchComesHomeWithTheEditedTocUploading() throws Exception
	{
		signIn();
		draft("100", null, "目次", MOKUJI_STATUS.UPDATE_FAILED, note("ノートA"));
		browseTab();
		tap("目次");
		button(DialogInterface.BUTTON_POSITIVE);
		// The edit flow starts from a complete row with its services stopped.
		host.waitUntil("uploaded", () -> "complete".equals(kind("目次")) && host.servicesStopped());
		menu("目次", 0);
		CreateActivity create = host.top(CreateActivity.class);
		// Menu item 0 opens CreateActivity in edit mode, and the test waits until the linked note
		// seeded by draft is listed.
		assertTrue(data.create.isEdit(create));
		host.waitUntil("TOC loaded", () -> Host.texts(create).contains("ノート0"));
		create.findViewById(R.id.lytToNext).performClick();
		host.settle();
		// 画面の切り替えで CreateActivity は作り直される
		CreateActivity restarted = host.top(CreateActivity.class);
		assertNotSame(create, restarted);
		restarted.findViewById(R.id.lytToNext).performClick();
		host.settle();
		// The next screen is taken from host.top(), since the restarted CreateActivity is no
		// longer on top.
		host.top().findViewById(R.id.lytToCreateMokujiBtn).performClick();
		host.settle();
		button(DialogInterface.BUTTON_POSITIVE);
		// The flow ends back on root, with the edited table of contents uploading again.
		host.waitUntil("edited TOC uploading", () -> root == host.top() && "uploading".equals(kind("目次")));
	}
}
