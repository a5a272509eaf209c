/*
 * Launches the root screen in a fresh Host and checks that the sign-in button is visible and that
 * "Version " followed by the package's versionName appears among its texts.
 */
package net.zalreria.takenoko;

import static org.junit.Assert.assertTrue;

import net.zalreria.takenoko.activity.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** アプリの起動 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void startsOnSignInScreenWithVersion() throws Exception
	{
		Host host = new Host();
		host.launch(RootActivity.class);
		String version = Host.app().getPackageManager().getPackageInfo(Host.app().getPackageName(), 0).versionName;
		assertTrue(Host.texts(host.top()).contains("Version " + version));
		assertTrue(host.top().findViewById(R.id.lytLoginButton).isShown());
	}
}
