/*
 * Builds the two-tab header: it inflates the tab layout into a parent, passes clicks on the create
 * and browse buttons to a Listener, and colours two indicator lines to mark the active tab.
 * Colours are read once in the constructor. attachView must run before activateCreate or
 * activateBrowse, since those use the lines it looks up.
 */
package net.zalreria.takenoko.activity.start.home;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.util.ViewUtility;

public class HomeTabView {
	public static interface Listener {
		void onClickCreateTab();
		void onClickBrowseTab();
	}
	
	private LinearLayout create_line = null;
	private LinearLayout browse_line = null;
	
	/**
	 * Resolved once from resources so switching tabs only sets background colours.
	 */
	private final int color_active;
	private final int color_in_active;
	
	public HomeTabView(Context context){
		Resources r = context.getResources();
		color_active = r.getColor(R.color.color_home_tab_line_active);
		color_in_active = r.getColor(R.color.color_home_tab_line_inactive);
	}
	
	public void attachView(
			LinearLayout parent_lyt, 
			LayoutInflater inflater, 
			final Listener listener
			) {
		
		View tab = inflater.inflate(R.layout.activity_home_tab, null);
		// Clearing the parent first means a repeated attach leaves exactly one tab view inside it.
		if (parent_lyt.getChildCount() > 0) {
			parent_lyt.removeAllViews();
		}
		parent_lyt.addView(tab);
		
		create_line = (LinearLayout)tab.findViewById(R.id.lytCreateActivateLine);
		browse_line = (LinearLayout)tab.findViewById(R.id.lytBrowseActivateLine);
		
		ViewUtility.setClickListner(tab, R.id.lytTabCACreateLytBtn,
				new ViewUtility.Listener() {
					@Override
					public void onClick() {
						listener.onClickCreateTab();
					}
				});
		ViewUtility.setClickListner(tab, R.id.lytTabCABrowseLytBtn,
				new ViewUtility.Listener() {
					@Override
					public void onClick() {
						listener.onClickBrowseTab();
					}
				});
	}
	
	/**
	 * Each activate call gives one line the active colour and the other the inactive one, so only
	 * one tab is ever highlighted.
	 */
	public void activateCreate(){
		create_line.setBackgroundColor(color_active);
		browse_line.setBackgroundColor(color_in_active);
	}
	public void activateBrowse(){
		create_line.setBackgroundColor(color_in_active);
		browse_line.setBackgroundColor(color_active);
	}
	
	
}
