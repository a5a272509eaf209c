/*
 * Exercises the settings screen and the pages and dialogs it opens from a signed-in root screen.
 * signIn runs before each test: it clears the in-memory note store, launches RootActivity, taps
 * sign in and waits for the upload service to stop, so every test starts idle. settings() opens
 * SettingsActivity through the overflow menu. click taps preference rows by list position using
 * the position constants, so those constants must follow the preference order. Intents that leave
 * the app are read from host.outside, newest last.
 */
package net.zalreria.takenoko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.NoteServiceStore;

import net.zalreria.takenoko.activity.HowToUseActivity;
import net.zalreria.takenoko.activity.RootActivity;
import net.zalreria.takenoko.activity.VersionHistoryActivity;
import net.zalreria.takenoko.activity.settings.SettingsActivity;
import net.zalreria.takenoko.settings.PrivateSettings;
import net.zalreria.takenoko.util.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** 設定、連絡先、更新履歴、クレジット、サインアウト */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/**
	 * Both fields are rebuilt by signIn before each test and shared by the helpers below.
	 */
	private Host host;
	private RootActivity root;

	/** preferences.xml の並び */
	private static final int ACCOUNT = 0, FEEDBACK = 1, VERSION = 2, CONTACT = 3, OSSETTING = 4, CREDIT = 5;

	@Before
	public void signIn()
	{
		// The store is reached through static members, so clearing it first keeps notes, errors
		// and users from an earlier test out of this one.
		NoteServiceStore.clear();
		host = new Host();
		root = host.launch(RootActivity.class);
		root.findViewById(R.id.lytLoginButton).performClick();
		host.settle();
		// Waiting for the services to stop keeps background uploads after sign-in from racing the
		// assertions.
		host.waitUntil("upload service stopped", host::servicesStopped);
	}

	/** アクションバーの「その他」から項目を選びます。 */
	static void overflow(Host host, Activity act, int titleID)
	{
		// A fresh MenuBuilder is filled by the activity itself, as the action bar would do it. The
		// first item must hold the submenu that is searched.
		MenuBuilder menu = new MenuBuilder(act);
		act.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		android.view.SubMenu more = menu.getItem(0).getSubMenu();
		for (int i = 0; i < more.size(); i++) {
			// Matching is by visible title. Every item with that title is performed, and if none
			// matches nothing happens.
			if (act.getString(titleID).equals(more.getItem(i).getTitle().toString())) {
				menu.performItemAction(more.getItem(i), 0);
			}
		}
		host.settle();
	}

	private SettingsActivity settings()
	{
		overflow(host, root, R.string.label_text_actionmenu_settings);
		return host.top(SettingsActivity.class);
	}

	private void click(PreferenceActivity act, int position)
	{
		ListView list = act.getListView();
		// A null view and id 0 are enough because the preference list reacts to the position.
		list.performItemClick(null, position, 0);
		host.settle();
	}

	private Intent lastOutside()
	{
		// This throws IndexOutOfBoundsException if no outside intent has been recorded yet.
		return host.outside.get(host.outside.size() - 1);
	}

	private static String asset(String path) throws Exception
	{
		return Utility.loadLocalTextFile(Host.app().getAssets(), path);
	}

	@Test
	public void signOutAfterConfirmClearsTheUsersChoices()
	{
		// Each value is set away from its default so that sign-out's reset can be observed.
		// GYOTO_INDEX is set too, to show later that it survives.
		PrivateSettings.IntItem.PROGRESS_BUTTON_MODE.save(root, 2);
		PrivateSettings.IntItem.ADDED_HEADER_MODE.save(root, 1);
		PrivateSettings.IntItem.TAB_MODE.save(root, 1);
		PrivateSettings.StrItem.NOTE_SEARCH_KEYWORD.save(root, "キーワード");
		PrivateSettings.StrItem.NOTE_SEARCH_LABEL.save(root, "ラベル");
		PrivateSettings.StrItem.NOTEBOOK_GUID_PREV.save(root, "nb");
		PrivateSettings.IntItem.GYOTO_INDEX.save(root, 2);
		SettingsActivity act = settings();
		// The account row's summary shows the store user's name.
		assertEquals(NoteServiceStore.user.getUsername(), act.findPreference("STR_ACCOUNT_DIALOG").getSummary());
		assertNotNull(PrivateSettings.StrItem.USER_ID.get(root));
		click(act, ACCOUNT);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.pref_account_dialog_message), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(root, host.top());
		assertTrue(root.findViewById(R.id.lytLoginButton).isShown());
		assertEquals(root.getString(R.string.msg_home_logout_message), ShadowToast.getTextOfLatestToast());
		// The shared session instance must report signed out after the confirmation.
		assertFalse(EvernoteSession.getInstance(root, "k", "s", EvernoteSession.EvernoteService.PRODUCTION).isLoggedIn());
		for (PrivateSettings.IntItem i : new PrivateSettings.IntItem[] {
				PrivateSettings.IntItem.TAB_MODE, PrivateSettings.IntItem.PROGRESS_BUTTON_MODE, PrivateSettings.IntItem.ADDED_HEADER_MODE }) {
			// Listed int settings return to 0, and the listed string settings, user identity
			// included, return to null.
			assertEquals(i.name(), 0, i.get(root));
		}
		for (PrivateSettings.StrItem s : new PrivateSettings.StrItem[] {
				PrivateSettings.StrItem.USER_ID, PrivateSettings.StrItem.USER_SHARD_ID, PrivateSettings.StrItem.USER_NAME,
				PrivateSettings.StrItem.NOTE_SEARCH_KEYWORD, PrivateSettings.StrItem.NOTE_SEARCH_LABEL, PrivateSettings.StrItem.NOTEBOOK_GUID_PREV }) {
			assertNull(s.name(), s.get(root));
		}
		// Sign-out leaves GYOTO_INDEX at its saved value.
		assertEquals(2, PrivateSettings.IntItem.GYOTO_INDEX.get(root));
	}

	@Test
	public void feedbackAndOsSettingsLeaveTheApp()
	{
		SettingsActivity act = settings();
		click(act, FEEDBACK);
		// Feedback opens a view intent on the URL held in resources.
		assertEquals(Intent.ACTION_VIEW, lastOutside().getAction());
		assertEquals(act.getString(R.string.pref_about_feedback_url), lastOutside().getDataString());
		click(act, OSSETTING);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, lastOutside().getAction());
		// OS settings open this app's details page through a package URI.
		assertEquals("package:net.zalreria.takenoko", lastOutside().getDataString());
		// From here startActivity fails when no activity resolves the intent, so the next feedback
		// click takes the browser-not-found path and shows its toast.
		shadowOf(Host.app()).checkActivities(true);
		click(act, FEEDBACK);
		assertEquals(act.getString(R.string.error_browser_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void versionHistoryFromSettingsAndFromHome() throws Exception
	{
		SettingsActivity act = settings();
		String version = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
		// The version row's title is the resource prefix followed directly by versionName.
		assertEquals(act.getString(R.string.pref_about_version_title) + version, act.findPreference("STR_ABOUT_VERSION").getTitle().toString());
		click(act, VERSION);
		VersionHistoryActivity history = host.top(VersionHistoryActivity.class);
		String page = asset("localhtml/" + act.getString(R.string.filename_changehistory_html));
		// The history page must be the asset file loaded verbatim into the WebView.
		assertEquals(page, shadowOf((WebView) history.findViewById(R.id.webViewChangeHistory)).getLastLoadDataWithBaseURL().data);
		assertTrue(history.findViewById(R.id.adView).isShown());
		// Two backs are needed, first leaving the history page and then the settings screen.
		host.back();
		host.back();
		assertEquals(root, host.top());
		// The same page can also be opened from the home overflow menu and must load the same
		// asset.
		overflow(host, root, R.string.title_activity_version_history);
		history = host.top(VersionHistoryActivity.class);
		assertEquals(page, shadowOf((WebView) history.findViewById(R.id.webViewChangeHistory)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void contactListStartsMailTwitterGooglePlusAndBlog()
	{
		click(settings(), CONTACT);
		HowToUseActivity contact = host.top(HowToUseActivity.class);
		assertTrue(contact.findViewById(R.id.adView).isShown());
		ListView list = (ListView) contact.findViewById(R.id.listViewHowToUse);
		assertEquals(4, list.getChildCount());
		String[] titles = new String[4];
		Intent[] sent = new Intent[4];
		// Every row is tapped in turn and the newest outside intent is kept for it, so sent[i]
		// belongs to row i.
		for (int i = 0; i < 4; i++) {
			titles[i] = ((TextView) list.getChildAt(i).findViewById(R.id.textViewMenuTitle)).getText().toString();
			list.getChildAt(i).findViewById(R.id.lytHowToUse).performClick();
			host.settle();
			sent[i] = lastOutside();
		}
		assertEquals(contact.getString(R.string.label_howtouse_contact_mail), titles[0]);
		// Mail is wrapped in a chooser, and the actual send intent is inside EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, sent[0].getAction());
		Intent mail = sent[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("contact@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(contact.getString(R.string.label_howtouse_contact_twitter), titles[1]);
		assertEquals("https://twitter.com/example_account", sent[1].getDataString());
		assertEquals(contact.getString(R.string.label_howtouse_contact_googleplus), titles[2]);
		// Only the prefix of this row's address is fixed by the test.
		assertTrue(sent[2].getDataString().startsWith("https://plus.google.com/"));
		assertEquals(contact.getString(R.string.label_howtouse_contact_blog), titles[3]);
		assertEquals(contact.getString(R.string.label_howtouse_contact_blog_url), sent[3].getDataString());
	}

	@Test
	public void creditsShowInADialog() throws Exception
	{
		SettingsActivity act = settings();
		click(act, CREDIT);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(act.getString(R.string.pref_about_credit_title), shadowOf(dialog).getTitle().toString());
		WebView web = (WebView) dialog.findViewById(R.id.webViewCredit);
		// The credits dialog loads its WebView from the credit asset file.
		assertEquals(asset("localhtml/credit.html"), shadowOf(web).getLastLoadDataWithBaseURL().data);
		// Pressing OK must close the dialog.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertFalse(dialog.isShowing());
	}
}
