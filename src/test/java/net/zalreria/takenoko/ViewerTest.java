/*
 * Robolectric tests that drive the app's table-of-contents and page viewers against the note
 * service client: each test builds notes through the inherited steps, opens the viewer from a home
 * row, and reads what the WebView was given through its shadow. openToc leaves the guids of both
 * page notes and the table note in a, b and t, which later taps and asserts use. tap, menu and
 * shown all act on the activity at the top of host, so they only make sense once a viewer is on
 * top. Screenshots are written under target/.
 */
package net.zalreria.takenoko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.evernote.client.android.NoteServiceStore;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;

import net.zalreria.takenoko.activity.BrowseMokujiActivity;
import net.zalreria.takenoko.activity.BrowsePageActivity;
import net.zalreria.takenoko.activity.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** 目次とページのビューア */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest extends AppSteps
{
	/**
	 * Guids of notes A and B and of the table note; set by openToc and null until it has run.
	 */
	String a, b, t;

	/** 二つのノートの目次を投稿し、ホームの完了行から目次を開きます。 */
	BrowseMokujiActivity openToc() throws Exception
	{
		a = note("A");
		b = note("B");
		choose(1, null, 3, 0);
		save("目次", a, b);
		upload();
		t = toc("目次").getGuid();
		row("目次").findViewById(R.id.lytBrowseRowItem).performClick();
		// Both conditions are needed because the activity can be on top before its WebView has
		// loaded anything, and shown() gives "" in that case.
		host.waitUntil("TOC shown", () -> host.top() instanceof BrowseMokujiActivity && !shown().isEmpty());
		return host.top(BrowseMokujiActivity.class);
	}

	WebView web()
	{
		return (WebView) host.top().findViewById(R.id.webViewMokuji);
	}

	String shown()
	{
		// Before the first loadDataWithBaseURL the shadow returns null, and its data can be null
		// too; both become "" so callers can use contains without a null check.
		String data = shadowOf(web()).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web()).getLastLoadDataWithBaseURL().data;
		return data == null ? "" : data;
	}

	/** WebView がリンクのタップを渡す先 */
	void tap(String url)
	{
		// Hands the URL to the WebViewClient the activity installed, as a link tap would, rather
		// than loading it; settle then runs the work the tap queued.
		shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), url);
		host.settle();
	}

	/** ビューアのメニューの項目をタップします。 */
	void menu(int label) throws Exception
	{
		// MenuBuilder is a hidden framework class, so it is built by reflection and filled by the
		// activity as it would fill the options panel; the viewer's items are in the submenu of
		// the first item.
		Menu menu = (Menu) Class.forName("com.android.internal.view.menu.MenuBuilder").getConstructor(Context.class).newInstance(host.top());
		host.top().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		Menu sub = menu.getItem(0).getSubMenu();
		String title = host.top().getString(label);
		for (int i = 0; i < sub.size(); i++) {
			if (title.contentEquals(sub.getItem(i).getTitle())) {
				// MenuItemImpl.invoke is not on the Menu API, so it is reached by reflection;
				// every item whose title equals the string resource is invoked.
				sub.getItem(i).getClass().getMethod("invoke").invoke(sub.getItem(i)); // タップと同じ
			}
		}
		host.settle();
	}

	@Test
	public void finishedRowOpensTocWithRowsAsLinks() throws Exception
	{
		BrowseMokujiActivity act = openToc();
		assertEquals("目次", act.getSupportActionBar().getTitle());
		// shown() is passed as the message so that a failure prints the HTML that was loaded.
		assertTrue(shown(), shown().contains("href=\"" + link(a) + "\">A</a>"));
		assertTrue(shown().contains("href=\"" + link(b) + "\">B</a>"));
		Host.screenshot(act, new File("target/viewer-toc.png"));
	}

	@Test
	public void rowOpensPageWhoseLinksReturnOrLoadInPlace() throws Exception
	{
		openToc();
		tap(link(a));
		host.waitUntil("page A", () -> host.top() instanceof BrowsePageActivity && shown().contains("Aの本文"));
		BrowsePageActivity page = host.top(BrowsePageActivity.class);
		assertEquals("A", page.getSupportActionBar().getTitle());
		Host.screenshot(page, new File("target/viewer-page.png"));

		tap(link(b));
		host.waitUntil("page B in place", () -> shown().contains("Bの本文"));
		// Identity, not just type: following B from page A must reuse the same page activity.
		assertTrue(host.top() == page);
		assertEquals("B", page.getSupportActionBar().getTitle());

		tap(link(t));
		assertTrue(host.top() instanceof BrowseMokujiActivity);
	}

	@Test
	public void viewerMenu() throws Exception
	{
		BrowseMokujiActivity act = openToc();
		// The table note is renamed on the service while the viewer is open, so only the reload
		// item can bring the new title to the action bar.
		Note renamed = client.getNote(token, t, true, false, false, false);
		renamed.setTitle("旅の目次");
		client.updateNote(token, renamed);
		menu(R.string.label_menu_reload);
		host.waitUntil("reloaded", () -> "旅の目次".equals(act.getSupportActionBar().getTitle()));

		menu(R.string.label_menu_open_localapp);
		AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
		shot(explain, "target/viewer-localapp.png");
		((CheckBox) explain.findViewById(R.id.checkBoxLocalApp)).performClick();
		explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// The first open shows an explanation dialog; ticking its checkbox and confirming sends an
		// intent carrying the table's guid as NOTE_GUID.
		assertEquals(t, host.outside.get(host.outside.size() - 1).getStringExtra("NOTE_GUID"));
		menu(R.string.label_menu_open_localapp);
		// After the checkbox, a second open must show no new dialog and send exactly one more
		// intent, so two have gone out in total.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == explain);
		assertEquals(2, host.outside.size());

		menu(R.string.label_menu_copyurl);
		ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("https://www.evernote.com/view/" + t, cm.getPrimaryClip().getItemAt(0).getText().toString());

		menu(R.string.label_menu_open_browser);
		Intent browser = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.evernote.com/view/" + t, browser.getDataString());

		menu(R.string.label_menu_info);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		shot(info, "target/viewer-info.png");
	}

	/** ホームの完了行から消えた目次を開くと、答えがフラグメントの差し込みより先に届いても「見つからない」と出ます。 */
	@Test
	public void goneTocFromHomeShowsNotFound() throws Exception
	{
		View r = goneTocRow();
		// While holdClock is set, the wait below ends once the table viewer is on top and its data
		// has finished loading; only then is the clock released, which gives the order the doc
		// comment describes.
		host.holdClock = true;
		r.findViewById(R.id.lytBrowseRowItem).performClick();
		host.waitUntil("answer", () -> host.top() instanceof BrowseMokujiActivity && app.data.browse.getMokujiData().isFinished);
		host.holdClock = false;
		host.waitUntil("not found", () -> host.top().getString(R.string.msg_tablenote_error_notfound).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void expiredSignInReturnsToSignInScreen() throws Exception
	{
		openToc();
		// The service now accepts only this token, so the app's next call gets AUTH_EXPIRED, and
		// opening page A must lead back to RootActivity with its sign-in button visible.
		NoteServiceStore.authToken = "expired";
		tap(link(a));
		host.waitUntil("sign-in screen", () -> host.top() instanceof RootActivity && host.top().findViewById(R.id.lytLoginButton) != null
				&& host.top().findViewById(R.id.lytLoginButton).isShown());
	}

	/** ENML を表示用 HTML へ: チェックボックス、画像は縮小画像の URL、他のファイルは名前の枠、知らないハッシュは不明のファイル */
	@Test
	public void noteMarkupBecomesHtml() throws Exception
	{
		openToc();
		byte[] png = {1, 2, 3};
		Resource image = resource("image/png", png, "a.png");
		Resource pdf = resource("application/pdf", new byte[] {4, 5}, "資料.pdf");
		Note n = new Note();
		n.setTitle("C");
		n.setResources(Arrays.asList(image, pdf));
		// The first two hashes are the md5 of the bytes each resource carries, so they match the
		// body hashes that createNote computes; hash "00" matches no resource and must render as
		// Unknown file.
		n.setContent(HEAD + "<en-todo checked=\"true\"/>買う<en-media type=\"image/png\" hash=\"" + md5(png) + "\"/>"
				+ "<en-media type=\"application/pdf\" hash=\"" + md5(new byte[] {4, 5}) + "\"/><en-media type=\"image/png\" hash=\"00\"/></en-note>");
		String c = client.createNote(token, n).getGuid();
		// Read back because resource guids are assigned when the note is created, and the
		// thumbnail URL checked below is built from the first one.
		Note stored = client.getNote(token, c, false, false, false, false);
		tap(link(c));
		host.waitUntil("page C", () -> host.top() instanceof BrowsePageActivity && shown().contains("買う"));
		String html = shown();
		assertTrue(html, html.contains("<input type=\"checkbox\""));
		// s1 is the shard id the service gives its user.
		assertTrue(html, html.contains("https://www.evernote.com/shard/s1/thm/res/" + stored.getResources().get(0).getGuid() + "?auth=" + token));
		assertTrue(html, html.contains("資料.pdf"));
		assertTrue(html, html.contains("Unknown file"));
	}

	/** ダイアログの窓を PNG に保存します。 */
	static void shot(AlertDialog dialog, String file) throws Exception
	{
		android.view.View root = dialog.getWindow().getDecorView();
		// The size is the decor view's laid-out size; a zero width or height makes createBitmap
		// throw, so the dialog must already be shown.
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			// PNG is lossless, so the quality value is ignored.
			bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * No guid or hash is set here; createNote fills in the guid, body hash and size.
	 */
	static Resource resource(String mime, byte[] body, String name)
	{
		Resource r = new Resource();
		r.setMime(mime);
		Data d = new Data();
		d.setBody(body);
		r.setData(d);
		ResourceAttributes at = new ResourceAttributes();
		at.setFileName(name);
		r.setAttributes(at);
		return r;
	}

	static String md5(byte[] body) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		// %02x formats a negative byte as its unsigned value, so each byte gives exactly two
		// lowercase digits: -1 gives "ff" and 5 gives "05".
		for (byte x : java.security.MessageDigest.getInstance("MD5").digest(body)) sb.append(String.format("%02x", x));
		return sb.toString();
	}
}
