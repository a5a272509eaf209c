/*
 * Runs the home screen as a RootActivity layout, with HomeView as its only fragment, and wires
 * that view's tab and history actions to the shared ApplicationData models. The chosen tab is kept
 * in private settings, so it survives restarts. On init or reStart it registers a message notifier
 * whose receipt makes the view reload its data. It then either starts a browse request or tells
 * the view its data is ready. Browse requests go through the history model. When one finishes in
 * browse mode, it sends the home message, and while history reports unfinished work it asks for a
 * move reaction and requests browse again.
 */
package net.zalreria.takenoko.activity.start.home;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.ApplicationShare;
import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.BaseActivity;
import net.zalreria.takenoko.activity.RootActivity;
import net.zalreria.takenoko.activity.RootDistributor;
import net.zalreria.takenoko.model.BaseEN;
import net.zalreria.takenoko.model.HistoryModel;
import net.zalreria.takenoko.model.ResourceData;
import net.zalreria.takenoko.settings.PrivateSettings;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.MessageNotifier;
import net.zalreria.takenoko.util.Utility;
import net.zalreria.takenoko.util.UtilityValidation;

public class HomeLayout implements RootActivity.Layout {
	private static final String CLASS_NAME = "HomeLayout";
	private static final String TAG = "net.zalreria.takenoko.activity.start.home";

	private HomeView mHomeView = new HomeView();
	private BaseActivity mAct = null;
	private static final String HOME_MESSAGE_TARGET = "HomeLayout";
	
	/**
	 * The tab is saved by its ordinal, so reordering these constants changes which tab a stored
	 * value restores.
	 */
	public enum TabMode {
		CREATE, 
		BROWSE;
		
		void save(Context context){
			PrivateSettings.IntItem.TAB_MODE.save(context, ordinal());
		}

		/**
		 * Reads the stored ordinal back and resolves it against values() through
		 * UtilityValidation.getEnumMode.
		 */
		static TabMode get(Context context) {
			return (TabMode)UtilityValidation.getEnumMode(
					PrivateSettings.IntItem.TAB_MODE.get(context),
					TabMode.values());
		}
	}
	

	@Override
	public Fragment getFragmentAbove() {
		return mHomeView;
	}
	
	@Override
	public Fragment getFragmentBehind() {
		// Only the above fragment is used on this screen.
		return null;
	}

	@Override
	public void init(BaseActivity act) {
		// Stored first because the listener callbacks and every requestBrowse completion read
		// mAct, not the act argument they were created with.
		mAct = act;
		Logcat.log(TAG, CLASS_NAME, "init");
		TabMode mode = TabMode.get(act);

		ApplicationData data = ApplicationData.getInstance(act);
		data.move.reaction_controller.init();
		// reStart and onDestroyApplication call methods on this notifier, so they rely on init
		// having set it.
		data.home_notifier = new MessageNotifier(HOME_MESSAGE_TARGET);
		
		// The view is set up before the mode switch so the notifier receiver is already registered
		// when a browse request sends the home message.
		initView(act, data, mHomeView, mode);
		
		switch (mode) {
		case BROWSE:
			requestBrowse(act, data);
			break;
		// Create mode fetches nothing, so the view is told at once that its data is loaded;
		// default sends any other value down the same path.
		case CREATE:
		default:
			mHomeView.onLoadedData();
			break;
		}
		startBackgroundService(act);
	}

	@Override
	public void onEditMokujiStart(RootActivity act){
		Logcat.log(TAG, CLASS_NAME, "onEditMokujiStart", "1");
		TabMode mode = TabMode.get(act);
		// Only the browse tab shows history, so create mode needs no reload here.
		if(TabMode.BROWSE == mode){
			ApplicationData data = ApplicationData.getInstance(act);
			Logcat.log(TAG, CLASS_NAME, "onEditMokujiStart", "2");
			requestBrowse(act, data);
		}
	}
	
	private synchronized void requestBrowse(final Activity act,  final ApplicationData data){
		Logcat.log(TAG, CLASS_NAME, "requestBrowse");
		
		data.history.requestData(act, data, new HistoryModel.Listener() {
			@Override
			public void onFinished() {
				// The saved mode is read again at completion because the user may have switched to
				// create while the request ran; then neither the message nor the follow-up request
				// is sent.
				if (TabMode.BROWSE == TabMode.get(mAct)) {
					// Reaches the receiver registered in initView, which calls
					// home_view.onLoadedData.
					MessageNotifier.send(act, HOME_MESSAGE_TARGET);
					Logcat.log(TAG, CLASS_NAME, "onFinished", "isExistBrowseWorkingData2:" + data.history.isNotCompleted());
					// While history reports unfinished work, a move reaction is requested and its
					// load calls requestBrowse again. The loop ends when isNotCompleted turns
					// false or the tab leaves BROWSE; the status passed to onLoad is ignored.
					if(data.history.isNotCompleted()){
						data.move.reqestRecieveMoveReaction(mAct, new BaseEN.Listener() {
							
							@Override
							public void onLoad(ResourceData.Status status) {
								requestBrowse(mAct, data);
								
							}
						});
					}
					
				}
			}
		});
	}

	@Override
	public void onResume(BaseActivity act) {
		ApplicationData data = ApplicationData.getInstance(act);
		//Evernoteにログインしてるか
		if (! data.enauth.isLoggedIN(act)) {
			Logcat.log( "ログアウト");
			Utility.showToast(act, R.string.msg_home_logout_message_auth_expired);
			RootDistributor.logout(act);
			act.initScreen();
			return;
		}
		Logcat.log( "refresh");
		// HomeView only redraws the create panel on refresh; browse data is reloaded through
		// requestBrowse instead.
		mHomeView.onRefresh();
	}
	
	private void startBackgroundService(Activity act) {
		((ApplicationShare) act.getApplication()).startEvernoteUploadService();
	}

	@Override
	public void reStart(BaseActivity act, Fragment base_fragment) {
		mAct = act;
		Logcat.log(TAG, CLASS_NAME, "reStart");
		
		
		ApplicationData data = ApplicationData.getInstance(act);
		// The receiver tied to the previous view is removed before initView registers one that
		// calls the restored fragment.
		data.home_notifier.unregisterReceiver(act);
		
		// The restored fragment replaces the one created with this object; the cast requires it to
		// be a HomeView.
		mHomeView = (HomeView)base_fragment;
		initView(act, data, mHomeView, TabMode.get(act));
		// Unlike init, no browse request is made here, even in browse mode; the view is told its
		// data is loaded directly.
		mHomeView.onLoadedData();
	}
	
	/**
	 * Each list action below changes data through a model and then calls requestBrowse, so the
	 * history list is reloaded after every change.
	 */
	private void initView(final BaseActivity act, final ApplicationData data, final HomeView home_view, TabMode mode){
		
		data.home_notifier.register(act, new MessageNotifier.ReceiveListener() {
			@Override
			public void onReceive() {
				Logcat.log(TAG, "HomeLayout$1", "onReceive", "HogeMessageNotifier");
				home_view.onLoadedData();
			}
		});
	
		home_view.init(act, new HomeView.Listener() {
			
			@Override
			public void onCreateTab() {
				// In create mode nothing is fetched, so saving and switching the view is all a tab
				// press does.
				TabMode.CREATE.save(mAct);				
				home_view.setMode(TabMode.CREATE);
			}
			
			@Override
			public void onBrowseTab() {
				// Saved before requestBrowse because its completion checks the saved mode, and
				// would otherwise drop the result as not in browse mode.
				TabMode.BROWSE.save(mAct);

				home_view.setMode(TabMode.BROWSE);
				requestBrowse(mAct, data);
			}
			
			@Override
			public void onMoveToHistory(HistoryModel.FailedData fdata) {
				Logcat.log(TAG, "HomeLayout$1", "moveToHistory", "name:" + fdata.noteName);
				
				data.move.requestMoveToHistory(mAct, data, fdata.keyUpDated, fdata.noteGuid, fdata.noteName, fdata.userID, new BaseEN.Listener() {
					
					@Override
					public void onLoad(ResourceData.Status status) {
						requestBrowse(mAct, data);
					}
				});
				
			}
			
			@Override
			public void onDestroyWorking(String keyUpDated) {
				Logcat.log(TAG, "HomeLayout$1", "destroyWorking", "keyUpDated:" + keyUpDated);
				data.history.requestDestroyFailedMokuji(mAct, data, keyUpDated, new HistoryModel.Listener() {
					
					@Override
					public void onFinished() {
						requestBrowse(mAct, data);
					}
				});
				
				
			}
			
			@Override
			public void onRetry(String keyUpDated) {
				Logcat.log(TAG, "HomeLayout$1", "retryMokuji", "keyUpDated:" + keyUpDated);
				data.history.requestRetryFailedMokuji(mAct, data, keyUpDated, new HistoryModel.Listener() {
					
					@Override
					public void onFinished() {
						requestBrowse(mAct, data);
						// After a retry is queued, the upload service is started again so the
						// retried item can be sent.
						startBackgroundService(mAct);
					}
				});
			}
			
			@Override
			public void onDeleteHistory(String guid) {
				Logcat.log(TAG, "HomeLayout$1", "deleteHistory", "guid:" + guid);
				
				data.history.requestDelete(mAct, data, guid, new HistoryModel.Listener() {
					
					@Override
					public void onFinished() {
						requestBrowse(mAct, data);
					}
				});
			}
		});
		
		// The mode is applied last, after the listener is in place.
		home_view.setMode(mode);
		
	}
	

	@Override
	public void onDestroyApplication(BaseActivity act) {
		ApplicationData data = ApplicationData.getInstance(act);
		// Teardown mirrors init: the reaction controller and notifier receiver set up there are
		// released.
		data.move.reaction_controller.destory();
		data.home_notifier.unregisterReceiver(act);
	}


}
