/*
 * Forwards title, logo and show/hide calls to the owning activity's support action bar.
 */
package net.zalreria.takenoko.activity;

import android.content.res.Resources;

/**
 * ActionBar からコールする際の整形です。
 */
public class BaseActionBar
{
	protected final BaseActivity act;
	public BaseActionBar(BaseActivity act) {
		this.act = act;
	}

	public void setTitle(String title) {
		act.getSupportActionBar().setTitle(title);
	}
	/**
	 * The resource ID is first turned into its string through the activity's resources.
	 */
	public void setTitle(int titleID) {
		Resources r = act.getResources();
		act.getSupportActionBar().setTitle( r.getString(titleID));
	}
	public void setLogo(int logoID) {
		act.getSupportActionBar().setLogo(logoID);
	}
	public void hide() {
		act.getSupportActionBar().hide();
	}
	public void show() {
		act.getSupportActionBar().show();
	}

}
