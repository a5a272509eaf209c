/*
 * Robolectric run that starts the app at RootActivity through Host, prints the top activity's
 * class name and its texts, and writes a screenshot to target/start.png.
 */
package net.zalreria.takenoko;

import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.app.Activity;

import net.zalreria.takenoko.activity.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * アプリの起動（README の起動コマンド）。Android がするようにランチャーの RootActivity を開き、
 * 画面の文字を表示してスクリーンショットを target/ に保存します。何も検証しません。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
public class AppStart
{
	@Test
	public void start()
	{
		Host host = new Host();
		host.launch(RootActivity.class);
		Activity act = host.top();
		System.out.println("== " + act.getClass().getSimpleName());
		for (String text : Host.texts(act)) {
			System.out.println(text);
		}
		// The path is relative to the working directory, so the file lands under target when the
		// test runs from the project root.
		File shot = new File("target/start.png");
		Host.screenshot(act, shot);
		System.out.println("screenshot: " + shot.getAbsolutePath());
	}
}
