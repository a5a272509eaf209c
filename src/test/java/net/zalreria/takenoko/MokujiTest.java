/*
 * Robolectric tests of the table-of-contents screen and the back link screen. Native graphics mode
 * gives views real sizes, so drag offsets and screenshots work. Each test starts from a table of
 * contents holding three chapters, then changes it through bullets, drags, sorting, deleting, and
 * moving between screens. After each change, rows reads the visible rows back as strings to
 * compare with the expected order.
 */
package net.zalreria.takenoko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** 目次の画面（行頭文字、ドラッグでの並べ替えと削除、並べ替え、全削除）とリンクの画面 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
public class MokujiTest
{
	/** 「章C」「章A」「章B」の順に目次へ入れ、目次の画面を開きます。 */
	private static Drafts toc() throws Exception
	{
		return new Drafts().toc("章", "章C", "章A", "章B");
	}

	/** 行頭文字と題名 */
	static List<String> rows(Drafts d)
	{
		// Only the rows currently laid out are read.
		ListView list = d.host.top().findViewById(R.id.listViewMokuji);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each row's texts are joined with no separator between them.
			out.add(String.join("", Drafts.textsOf(list.getChildAt(i))));
		}
		return out;
	}

	/** 行のつまみを押して (dx, dy) だけ少しずつ動かし、離します。 */
	static void drag(Drafts d, int row, float dx, float dy)
	{
		ListView list = d.host.top().findViewById(R.id.listViewMokuji);
		View handle = list.getChildAt(row).findViewById(R.id.imagelytFlickListRow);
		int[] l = new int[2];
		int[] h = new int[2];
		list.getLocationOnScreen(l);
		handle.getLocationOnScreen(h);
		// dispatchTouchEvent on the list takes coordinates relative to the list, so the handle's
		// screen position minus the list's gives the grab point at the handle's center.
		float x = h[0] - l[0] + handle.getWidth() / 2f;
		float y = h[1] - l[1] + handle.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Sends ten move events 20 ms apart, each a tenth further along. For example, dy of 100
		// gives offsets 10, 20 and so on up to 100, and the release follows at 250 ms.
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		d.host.settle();
	}

	private static void chooseBullet(Drafts d, int index)
	{
		d.click(R.id.buttonGyotou);
		// The tests pick item 0 for no bullet and item 2 for a numbered list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		d.host.settle();
	}

	@Test
	public void rowsTakeBulletsAndMoveOrGoByDragging() throws Exception
	{
		Drafts d = toc();
		assertEquals(Drafts.list("● 章C", "● 章A", "● 章B"), rows(d));
		chooseBullet(d, 2);
		assertEquals(Drafts.list("1. 章C", "2. 章A", "3. 章B"), rows(d));
		chooseBullet(d, 0);
		assertEquals(Drafts.list("章C", "章A", "章B"), rows(d));
		chooseBullet(d, 2);
		// 1 行分だけ下へ：1 行だけ入れ替わる
		float row = d.host.top().getResources().getDimension(R.dimen.dimen_create_mokuji_row_height_standard);
		drag(d, 0, 0, row);
		assertEquals(Drafts.list("1. 章A", "2. 章C", "3. 章B"), rows(d));
		// 並びは保存され、画面を移っても同じ
		d.click(R.id.lytToNext);
		d.click(R.id.lytToMokujiBtn);
		assertEquals(Drafts.list("1. 章A", "2. 章C", "3. 章B"), rows(d));
		// 上へも
		drag(d, 2, 0, -row);
		assertEquals(Drafts.list("1. 章A", "2. 章B", "3. 章C"), rows(d));
		Host.screenshot(d.host.top(), new File("target/mokuji.png"));
		// 画面の左半分で離すとごみ箱：確かめてから消す。取り消せば残る
		int left = -d.host.top().getWindow().getDecorView().getWidth() / 2 - 20;
		drag(d, 1, left, 0);
		// The first drop is cancelled and all three rows remain.
		d.dialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(3, rows(d).size());
		drag(d, 1, left, 0);
		// The confirmation dialog must name the row being dropped, which is at index 1 (章B).
		assertTrue(Drafts.textsOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("章B"));
		d.dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Drafts.list("1. 章A", "2. 章C"), rows(d));
	}

	@Test
	public void sortReverseAndRemoveAll() throws Exception
	{
		Drafts d = toc();
		d.menu(R.id.radioMenuSortTitle);
		assertEquals(Drafts.list("● 章A", "● 章B", "● 章C"), rows(d));
		d.menu(R.id.checkBoxSortMenuReverse);
		assertEquals(Drafts.list("● 章C", "● 章B", "● 章A"), rows(d));
		// 作成日時・更新日時でも並べられる
		assertEquals(View.VISIBLE, Drafts.actionMenu(d.host.top()).findViewById(R.id.radioMenuSortDateCreated).getVisibility());
		// Removing all entries empties the list and hides the next button. It also empties the
		// in-memory list of added notes.
		d.menu(R.id.lytMenuDeleteAll);
		d.dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, rows(d).size());
		assertFalse(d.host.top().findViewById(R.id.lytToNext).isShown());
		assertEquals(0, ApplicationData.getInstance(d.host.top()).create.addnote.getList().size());
	}

	@Test
	public void backLinkStylesArePreviewedAndKept() throws Exception
	{
		Drafts d = toc();
		d.click(R.id.lytToNext);
		// For each slot: the button that opens the chooser, the preview view, and the option to
		// pick inside the chooser dialog.
		int[][] slots = {{R.id.lytBackLinkHeader, R.id.lytBackLinkImageHeader, R.id.lytBackLinkDialog3},
				{R.id.lytBackLinkFooter, R.id.lytBackLinkImageFooter, R.id.lytBackLinkDialog7}};
		List<List<String>> chosen = new ArrayList<List<String>>();
		for (int[] s : slots) {
			d.click(s[0]);
			View choice = ShadowDialog.getLatestDialog().findViewById(s[2]);
			chosen.add(Drafts.textsOf(choice));
			choice.performClick();
			d.host.settle();
			assertEquals(chosen.get(chosen.size() - 1), Drafts.textsOf(d.host.top().findViewById(s[1])));
		}
		// The two picks differ, so matching previews show that each slot keeps its own choice.
		assertFalse(chosen.get(0).equals(chosen.get(1)));
		Host.screenshot(d.host.top(), new File("target/backlink.png"));
		// 画面を移っても選んだ形のまま
		d.click(R.id.lytToMokujiBtn);
		d.click(R.id.lytToBackLinkBtn);
		assertEquals(chosen.get(0), Drafts.textsOf(d.host.top().findViewById(R.id.lytBackLinkImageHeader)));
		assertEquals(chosen.get(1), Drafts.textsOf(d.host.top().findViewById(R.id.lytBackLinkImageFooter)));
	}
}
