/*
 * Fragment for the home screen, holding the tab header, the create panel, the browse panel and an
 * ad. The layout calls init to hand over its listener and setMode to choose which panel shows;
 * panel switches are queued through ViewSyncFragment.requestViewOperation. Tab clicks and list
 * actions that change data go to the listener. Opening a note, editing, or opening the Evernote
 * app or a browser start directly from here, and deleting first asks for confirmation.
 * onAttachDataToView fills the browse panel from ApplicationData when in BROWSE mode.
 */
package net.zalreria.takenoko.activity.start.home;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.BaseActionBar;
import net.zalreria.takenoko.activity.BaseActivity;
import net.zalreria.takenoko.activity.BrowseMokujiActivity;
import net.zalreria.takenoko.activity.CreateActivity;
import net.zalreria.takenoko.activity.ViewSyncFragment;
import net.zalreria.takenoko.model.HistoryModel;
import net.zalreria.takenoko.model.browse.BrowseOuterLink;
import net.zalreria.takenoko.util.AdMobEx;
import net.zalreria.takenoko.util.DialogUtility;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.Utility;

public class HomeView extends ViewSyncFragment {
	private static final String CLASS_NAME = "HomeView";
	private static final String TAG = "net.zalreria.takenoko.activity.start.home";

	/**
	 * Null until setMode; the queued panel switch and onAttachDataToView switch on it, and a
	 * switch on null throws NullPointerException.
	 */
	private HomeLayout.TabMode mode = null;
	private Views views = new Views();
	/**
	 * Set by init; every tab and list callback calls through it.
	 */
	private Listener listener = null;
	private AdMobEx adMob = new AdMobEx();
	
	/**
	 * Both panels exist from construction, but the tab waits for onCreateView because it needs a
	 * Context for its colours.
	 */
	private static class Views {
		private HomeCreateView create = new HomeCreateView();
		private HomeBrowseView browse = new HomeBrowseView();
		private HomeTabView tab = null;
	}
	
	interface Listener {
		void onCreateTab();
		void onBrowseTab();
		void onMoveToHistory(HistoryModel.FailedData data);
		void onDestroyWorking(String keyUpDated);
		void onRetry(String keyUpDated);
		void onDeleteHistory(String guid);
	}
	
	/**
	 * Besides keeping the listener, this shows the action bar for the activity.
	 */
	public void init(final BaseActivity act, final Listener listener) {
		this.listener = listener;
		
		BaseActionBar actionbar = new BaseActionBar(act);
		actionbar.show();
	}
	
	public void setMode(HomeLayout.TabMode m){
		mode = m;
		Logcat.log(TAG, CLASS_NAME, "setMode", "mode:" + mode.name());
		
		// execute reads the field, not m, so if setMode runs twice before the operation executes,
		// the switch uses the latest mode.
		requestViewOperation(new ViewSyncFragment.ViewParts() {
			@Override
			public void execute() {
				switch(mode){
				case BROWSE:
					views.tab.activateBrowse();
					views.create.hide();
					views.browse.show();
					break;
				case CREATE:
				default:
					views.tab.activateCreate();
					views.browse.hide();
					views.create.show(getActivity());
					break;
				}
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.activity_home, null);
		// Captured as final so the list callbacks below can start activities with it.
		final Activity act = getActivity();
		
		//タブ
		views.tab = new HomeTabView(getActivity());
		views.tab.attachView((LinearLayout)view.findViewById(R.id.lytHomeTab),
				inflater, 
				new HomeTabView.Listener() {
					
					@Override
					public void onClickCreateTab() {
						listener.onCreateTab();
					}
					
					@Override
					public void onClickBrowseTab() {
						listener.onBrowseTab();
					}
				});
		
		//コンテンツエリアの2つのContainer
		views.create.attachView(view, act);
		views.browse.attachView(view, new HomeBrowseListView.Listener() {
			
			@Override
			public void openMokujiNote(String guid, String name) {
				BrowseMokujiActivity.bootActivity(act, guid, name);
			}
			
			@Override
			public void edit(String guid) {
				CreateActivity.bootActivityEditMokuji(act, guid);
			}
			
			@Override
			public void openEvernoteApp(String guid) {
				Utility.openEvernoteApp(act, guid, R.string.msg_open_localapp_failed);
			}
			
			@Override
			public void openBrowser(String guid) {
				String url = BrowseOuterLink.getLink(guid);
				Utility.openBrowser(act, url);
			}
			
			@Override
			public void deleteHistory(final String guid, String name) {
				Resources r = act.getResources();
				String title = r.getString(R.string.label_text_browse_listmenu_delete);
				String message = r.getString(R.string.label_text_browse_listmenu_delete_msg, name);
				
				DialogUtility dialog = new DialogUtility(act);
				// The delete request reaches the listener only when the user confirms with OK.
				dialog.show(title, message, new DialogUtility.DialogListener() {
					
					@Override
					public void onClickDialogOK() {
						listener.onDeleteHistory(guid);
					}
				});
			}
			
			@Override
			public void moveToHistory(HistoryModel.FailedData data) {
				listener.onMoveToHistory(data);
			}
			
			@Override
			public void destroyWorking(String keyUpDated) {
				listener.onDestroyWorking(keyUpDated);
			}
			
			@Override
			public void retryMokuji(String keyUpDated) {
				listener.onRetry(keyUpDated);
			}
			
			@Override
			public ApplicationData getApplicationData() {
				return ApplicationData.getInstance(act);
			}
		});
		
		//ADMob
		adMob.attach(act, view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Logcat.log(TAG, CLASS_NAME, "onViewCreated", "hoge6");
		
	}
	
	@Override
	protected void onAttachDataToView(View view) {
		Logcat.logCheckNULL(TAG, CLASS_NAME, "onAttachDataToView", mode, "mode");
		Logcat.log(TAG, CLASS_NAME, "onAttachDataToView", "start mode:" + mode.name());
		
		Activity act = getActivity();
		switch(mode){
		case BROWSE:
			views.browse.onAttachDataToView(act, ApplicationData.getInstance(act));
			break;
		// The create panel loads its content in show, so there is no data to attach here.
		case CREATE:
			break;
		}
		Logcat.log(TAG, CLASS_NAME, "onAttachDataToView", "end");
	}

	
	public void onRefresh(){
		requestViewOperation(new ViewSyncFragment.ViewParts() {
			@Override
			public void execute() {
				
				// Only the create panel is redrawn; browse refreshes come from requestBrowse in
				// the layout.
				if(HomeLayout.TabMode.CREATE == mode){
					Logcat.log(TAG, "HomeView$2", "execute", "CREATE.onRefresh");
					views.create.show(getActivity());
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Both panels are closed together with the fragment's view.
		views.browse.close();
		views.create.close();
	}
	

}
