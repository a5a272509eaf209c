/*
 * Builds the add-note create screen as a sliding-menu layout, with a note list fragment above and
 * a notebook, tag or search menu fragment behind. init first sets up the sliding menu, which fixes
 * isSlidable, then wires both fragments' listeners, applies the stored mode and starts loading
 * data. When loading finishes, the above list is redrawn from the saved search or searched again,
 * and the behind menu loads notebooks or tags for the current mode. Both fragments are driven by
 * the shared addnote.mode in CreateResourceGroup. The last search label and header mode are kept
 * in PrivateSettings so that CONTINUE can redisplay them, and clear removes them.
 */
package net.zalreria.takenoko.activity.create.addnote;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.BaseActivity;
import net.zalreria.takenoko.activity.BaseSlidingActivity;
import net.zalreria.takenoko.activity.CreateActivity;
import net.zalreria.takenoko.activity.CreateDistoributor;
import net.zalreria.takenoko.model.BaseEN;
import net.zalreria.takenoko.model.CreateResourceGroup;
import net.zalreria.takenoko.model.CreateResourceGroup.SearchMode;
import net.zalreria.takenoko.model.ENSearchNote;
import net.zalreria.takenoko.model.ResourceData.Status;
import net.zalreria.takenoko.model.create.AddNoteData;
import net.zalreria.takenoko.settings.PrivateSettings;
import net.zalreria.takenoko.util.DialogUtility;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.Utility;

public class ScreenLayoutAddNote implements CreateActivity.Layout{
	
	private final static String TAG = "net.zalreria.takenoko.activity.create.addnote";
	private final static String CLASS_NAME = "ScreenLayoutAddNote";
	
	/** 上部画面 */
	public MainAboveView above = new MainAboveView();
	/** 下部(メニュー)画面 */
	public MainBehindView behind = new MainBehindView();
	/** ActionBarの選択肢 */
	private ActionBarMenuItems actionbar_menu = null;
	
	/**
	 * True only when the activity has no menu frame of its own. It is set by initSliding, which
	 * init runs first so that setBootMode, slideMenu and closeMenu read the right value.
	 */
	private boolean isSlidable;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isSlidingMenu() {
		// Always true, even when initSliding later disables sliding because a menu frame already
		// exists.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Fragment getFragmentAbove() {
		return above;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Fragment getFragmentBehind() {
		return behind;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CreateActivity.ActionBar getActionBar(BaseActivity act) {
		return new CreateActivity.ActionBar(act) {
			@Override
			protected int titleID() {
				return R.string.label_text_addnote_title;
			}
			@Override
			protected int logoID() {
				return R.drawable.ic_actionbar_plus;
			}
		};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(final CreateActivity act , boolean isBootFromHome , final CreateActivity.ScreenListener listener) {
		// Must run before above.setBootMode below, since that call reads isSlidable, which is
		// assigned here.
		initSliding(act);
		
		final ApplicationData data = ApplicationData.getInstance(act);
		
		initAboveListener(act , listener);
		
		CreateResourceGroup res = CreateActivity.getCreateResource(act);
		Logcat.log(TAG, CLASS_NAME, "rotate", "res.addnote.mode:"+res.addnote.mode.name());
		above.setBootMode(res.addnote.mode,isSlidable);
		
		initBehindListener(act , data , isBootFromHome);
		
		// Runs last because its callback calls into both above and behind, whose listeners must
		// already be registered.
		requestData(act, data);
	}

	/**
	 * 左からスライドしてくるタイプのメニューを初期化します。
	 * @param act
	 */
	private void initSliding(BaseSlidingActivity act){
		SlidingMenu sm = act.getSlidingMenu();
		
		// With a menu frame already present, the behind slot gets an empty View and both sliding
		// and touch are turned off, so the menu can never be dragged open.
		if(act.isMenuFrameExist()){
			isSlidable = false;
			
			act.setBehindContentView(new View(act));
			sm.setSlidingEnabled(false);
			sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			Logcat.log(TAG, CLASS_NAME, "initSliding", "R.id.menu_frame is Exist");
		}else{
			isSlidable = true;
			
			act.setBehindContentView(R.layout.menu_frame);
			sm.setSlidingEnabled(true);
			sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			//--- ActionBarアイコンをクリックしたときの動作を有効化する
			ActionBar action = act.getSupportActionBar();
			if(action!=null){
				action.setDisplayHomeAsUpEnabled(true);
			}
			Logcat.log(TAG, CLASS_NAME, "initSliding", "R.id.menu_frame is none");
		}

		// 幅の設定:
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);

		// 影の設定:
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow_gradient);

		
		// フェードインと動き:
		sm.setBehindScrollScale(0.25f);
		sm.setFadeDegree(0.25f);
	}
	
	/**
	 * 上部画面用リスナを初期化します。
	 * @param act
	 * @param listener
	 */
	private void initAboveListener(final BaseSlidingActivity act , final CreateActivity.ScreenListener listener){
		above.init(new Listener() {
			
			@Override
			public void onCloseActivity() { //CREATE画面の終了
				listener.onCloseActivity();
			}
			
			@Override
			public void onChangeSreen(CreateDistoributor.ScreenMode next_screen) {
				listener.onChangeSreen(next_screen);
			}
			
			@Override
			public void forceLogout() {
				act.forceLogout();
			}
		});
	}
	
	/**
	 * メニュー画面用リスナを初期化します。
	 * @param act
	 * @param data
	 * @param isBootFromHome
	 */
	private void initBehindListener(final BaseSlidingActivity act , final ApplicationData data , final boolean isBootFromHome){
		final CreateResourceGroup res = CreateActivity.getCreateResource(act);
		Logcat.log(TAG, CLASS_NAME, "init", "res.addnote.mode:"+res.addnote.mode.name());
		
		behind.init(new MainBehindView.Listener() {

			@Override
			public void onChangeAbove(SearchMode mode,String guid , String label) {
				// The menu is hidden before the search starts so the list is visible. closeMenu
				// does nothing when sliding is disabled.
				closeMenu(act); //メニューを隠す
				startNoteSearch(act,data , mode, guid, label);
			}

			@Override
			public void onChangeBehind() { //モード変更
				// The next mode is written back to the shared resource so above, behind and later
				// reads all see the same value before the behind data is reloaded.
				res.addnote.mode = res.addnote.mode.getNext();
				above.setBootMode(res.addnote.mode , isSlidable);
				
				requestBehindData(act,data,res);
			}

			@Override
			public void onNotebookRefresh() { //ノートブックを手動で再取得
				data.notebook.refresh(act , new BaseEN.Listener() {
					@Override
					public void onLoad(Status status) {
						// COMPLETE needs no message, and AUTHEXPIRED shows none because
						// behindReqestReturn forces a logout. Every other status shows either the
						// rate-limit toast or the notebook load error.
						if((status!=Status.COMPLETE)&&(status!=Status.AUTHEXPIRED)){
							if(Status.RATE_LIMIT_REACHED==status){
								Utility.showToast(act, R.string.msg_create_addnote_error_rate_limit_reached);
							}else{
								Utility.showToast(act, R.string.msg_create_addnote_error_load_Notebook);
							}
						}
						
						behindReqestReturn(act,status);
					}
				});
			}

			@Override
			public void onTagRefresh() { //タグを手動で再取得
				data.tag.refresh(act , new BaseEN.Listener() {
					
					@Override
					public void onLoad(Status status) {
						// Same status handling as the notebook refresh, but with the tag load
						// error message.
						if((status!=Status.COMPLETE)&&(status!=Status.AUTHEXPIRED)){
							if(Status.RATE_LIMIT_REACHED==status){
								Utility.showToast(act, R.string.msg_create_addnote_error_rate_limit_reached);
							}else{
								Utility.showToast(act, R.string.msg_create_addnote_error_load_Tag);
							}
						}
						
						behindReqestReturn(act,status);
					}
				});
			}

			@Override
			public void onExpandNotebook(String guid, String name,boolean isExpand) {
				data.notebook.requestExpand(act,data , guid, name,isExpand);
			}

			@Override
			public void onExpandTag(String guid, String name,boolean isExpand) {
				data.tag.requestExpand(act,data , guid, name,isExpand);
			}

			/**
			 * このViewが生成された際に呼ばれます。
			 */
			@Override
			public void onViewCreated() {
				// The menu opens only on a launch from the home screen outside CONTINUE, so a
				// resumed search goes straight to the list. slideMenu still skips the call when
				// sliding is disabled.
				if((isBootFromHome)&&(SearchMode.CONTINUE!=res.addnote.mode)){ //ホーム画面からきた場合にはメニューを開く
					slideMenu(act);
				}
			}
		});
		
		behind.setBootMode(act, res.addnote.mode);
	}
	
	/**
	 * データ準備を開始します。
	 * @param act
	 * @param data
	 */
	private void requestData(final BaseSlidingActivity act,final ApplicationData data){
		final CreateResourceGroup res = CreateActivity.getCreateResource(act);
		
		res.addnote.requestLoadData(act, data, new AddNoteData.Listener() {
			
			@Override
			public void onDataLoad() {
				// In CONTINUE, an empty list reruns the saved search, while existing data is
				// simply marked complete. getLastSearch then switches the mode to whichever kind
				// of search was interrupted, so the behind menu shows the matching list.
				if(SearchMode.CONTINUE==res.addnote.mode){
					if(above.isEmpty(data)){
						startNoteSearch(act , data , SearchMode.CONTINUE, null,null); //検索を開始
					}else{
						aboveReqestReturn(act,Status.COMPLETE);
					}
					
					data.search_note.getLastSearch(act, new ENSearchNote.LastSearch() {
						@Override
						public void search() { //検索で止まっていた場合に呼ばれます。
							res.addnote.mode = SearchMode.SEARCH;
							requestBehindData(act , data , res);
							above.setBootMode(res.addnote.mode , isSlidable);
						}
						@Override
						public void notebook() { //ノートブックで止まっていた場合に呼ばれます。
							res.addnote.mode = SearchMode.NOTEBOOK;
							requestBehindData(act , data , res);
							above.setBootMode(res.addnote.mode , isSlidable);
						}
						@Override
						public void tag() { //タグで止まっていた場合に呼ばれます。
							res.addnote.mode = SearchMode.TAG;
							requestBehindData(act , data , res);
							above.setBootMode(res.addnote.mode , isSlidable);
						}
					});
				}else{
					// Outside CONTINUE, an existing list gets its saved header redisplayed, is
					// marked complete and has its search indicator ended. The behind data is then
					// loaded for the current mode.
					if(above.isEmpty(data)==false){
						dispStartSearch(act,SearchMode.CONTINUE, null);
					}
					aboveReqestReturn(act,Status.COMPLETE);
					
					if(above.isEmpty(data)==false){
						above.endSearch();
					}
					requestBehindData(act,data,res);
				}
			}
		});
	}
	
	/**
	 * 下部画面のデータの準備やレイアウト変更を行います。
	 * @param act
	 * @param data
	 * @param res
	 */
	private void requestBehindData(final BaseSlidingActivity act , ApplicationData data, CreateResourceGroup res){
		SearchMode mode = res.addnote.mode;
		Logcat.log(TAG, CLASS_NAME, "requestBehindData", "mode:"+mode.name());
		
		behind.setBootMode(act , mode);
		
		// NOTEBOOK and NOTEBOOK_STACK share the notebook data, and the TEST_ modes use
		// requestTestData, which takes no activity. SEARCH needs no fetch, so behind is told at
		// once that loading is done. CONTINUE and CHANGE_SUMMARY trigger nothing.
		switch (mode) {
		case NOTEBOOK:
		case NOTEBOOK_STACK:
			data.notebook.requestData(act , new BaseEN.Listener() {
				@Override
				public void onLoad(Status status) {
					behindReqestReturn(act,status);
				}
			});
			break;
		case TAG:
			data.tag.requestData(act , new BaseEN.Listener() {
				@Override
				public void onLoad(Status status) {
					behindReqestReturn(act,status);
				}
			});
			break;
		case TEST_NOTEBOOK:
			data.notebook.requestTestData(new BaseEN.Listener() {
				@Override
				public void onLoad(Status status) {
					behindReqestReturn(act,status);
				}
			});
			break;
		case TEST_TAG:
			data.tag.requestTestData(new BaseEN.Listener() {
				@Override
				public void onLoad(Status status) {
					behindReqestReturn(act,status);
				}
			});
			break;
		case SEARCH:
			behind.onLoadedData();
			break;
		default:
			break;
		}
	}
	
	/**
	 * <pre>
	 * リスト表示を開始します。
	 * CONTINUE・CHANGE_SUMMARYの場合は保存済みのデータで表示し、それ以外は引数を保存して表示します。
	 * </pre>
	 * @param act
	 * @param mode
	 * @param label
	 */
	private void dispStartSearch(BaseSlidingActivity act , SearchMode mode, String label){
		// These two modes replay what the last non-continue call saved. The stored integer is a
		// SearchMode ordinal, so values()[index] restores the mode. For example, a NOTEBOOK search
		// saves NOTEBOOK.ordinal() with its label, and a later CONTINUE shows a NOTEBOOK header
		// with that label. This relies on the enum order not changing between a save and a read.
		if((SearchMode.CONTINUE==mode)
				||(SearchMode.CHANGE_SUMMARY==mode)){
			String s = PrivateSettings.StrItem.NOTE_SEARCH_LABEL.get(act);
			int index = PrivateSettings.IntItem.ADDED_HEADER_MODE.get(act);
			
			above.startSearch(SearchMode.values()[index], s);
		}else{
			PrivateSettings.StrItem.NOTE_SEARCH_LABEL.save(act,label);
			PrivateSettings.IntItem.ADDED_HEADER_MODE.save(act,mode.ordinal());
			
			above.startSearch(mode,label);
		}
	}
	
	/**
	 * ノート一覧の取得を開始します。
	 * @param act
	 * @param data
	 * @param mode
	 * @param key
	 * @param label
	 */
	private void startNoteSearch(final BaseSlidingActivity act , ApplicationData data ,SearchMode mode ,  String key , String label){
		Logcat.log(TAG, CLASS_NAME, "startNoteSearch", "mode:"+mode.name());
		
		// The header is shown before the request goes out, so it reflects the search even while
		// loading.
		dispStartSearch(act , mode, label);
		
		BaseEN.Listener listener = new BaseEN.Listener() {
			@Override
			public void onLoad(Status status) {
				aboveReqestReturn(act,status);
				above.endSearch();
			}
		};
		
		// The stored action bar sort is applied only when search_note reports its sort as unset,
		// leaving an existing sort untouched.
		if(data.search_note.isSortUnFormat(data)){ //ソート条件の取得
			setSearchSort(act,data,ActionBarMenuItems.getSort(act));
		}
		//--- 概要表示設定の取得
		data.search_note.setSummary(net.zalreria.takenoko.activity.create.addnote.ActionBarMenuItems.CHECK_BOX.DISP_NOTE_SUMMARY.get(act));
		
		// CHANGE_SUMMARY and CONTINUE re-request with the stored conditions. The other modes pass
		// key, which is the guid or keyword from onChangeAbove.
		switch (mode) {
		case CHANGE_SUMMARY:
		case CONTINUE:
			data.search_note.requestNoteContinue(act,listener);
			break;
		case SEARCH:
			data.search_note.requestNoteForKeyword(act, key , listener);
			break;
		case NOTEBOOK:
			data.search_note.requestNoteForNotebook(act, key , listener);
			break;
		case TAG:
			data.search_note.requestNoteForTag(act, key , listener);
			break;
		case NOTEBOOK_STACK:
			data.search_note.requestNoteForNotebookStack(act, key , listener);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 上部画面のデータ読み込み完了後に呼び出されます。
	 * @param act 画面
	 * @param status 読み込み結果
	 */
	private void aboveReqestReturn(BaseSlidingActivity act , Status status){
		Logcat.log(TAG, CLASS_NAME, "aboveReqestReturn", "status:"+status.name());
		
		// RATE_LIMIT_REACHED still shows whatever loaded and adds a 5000 ms toast. AUTHEXPIRED
		// skips onLoadedData and forces a logout. Any other failure shows the loaded data with an
		// error toast.
		if(status==Status.COMPLETE){
			above.onLoadedData();
		}else if(Status.RATE_LIMIT_REACHED==status){
			above.onLoadedData();
			
			ApplicationData data = ApplicationData.getInstance(act);
			data.toast.requestDispRateLimitReachedToast(act.getApplicationContext(),5000); //レートリミットに達したことをToastで表示
		}else if(status==Status.AUTHEXPIRED){ //期限切れ→再ログイン要求
			act.forceLogout();
		}else{
			above.onLoadedData();
			Utility.showToast(act, R.string.msg_create_addnote_error_load);
		}
	}
	
	/**
	 * 下部画面のデータ読み込み完了後に呼び出されます。
	 * @param act 画面
	 * @param status 読み込み結果
	 */
	private void behindReqestReturn(BaseSlidingActivity act , Status status){
		Logcat.log(TAG, CLASS_NAME, "behindReqestReturn", "status:"+status.name());
		
		// On AUTHEXPIRED the method returns before onLoadedData, so the behind view is not updated
		// before the logout.
		if(status==Status.AUTHEXPIRED){
			act.forceLogout();  //再ログイン
			return;
		}
		
		behind.onLoadedData();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreateMenu(final CreateActivity act , Menu menu) {
		final ApplicationData data = ApplicationData.getInstance(act);
		
		// A new ActionBarMenuItems is built each time the menu is created, replacing the previous
		// one.
		actionbar_menu= new ActionBarMenuItems(new ActionBarMenuItems.SelectListener() {
			@Override
			public void onClickItem(ActionBarMenuItems.Item item) {
				Logcat.log(TAG, CLASS_NAME, "onClickItem", "item:"+item.name());
				
				switch (item) {
				case DESTROY: //破棄する
					// The draft is destroyed only when the user confirms with OK in the dialog.
					new DialogUtility(act).show(R.string.label_addnote_above_actionmenu_destroy
							, R.string.label_addnote_above_actionmenu_destroy_msg
							, new DialogUtility.DialogListener() {
								
								@Override
								public void onClickDialogOK() {
									CreateActivity.destroyDraftMokuji(act);
								}
							});
					break;
				case DISP_NOTE_SUMMARY: //概要表示を切り替えて再検索
					startNoteSearch(act,data,SearchMode.CHANGE_SUMMARY,null, null);
					break;
				case SORT_DATE_CREATED:
				case SORT_DATE_UPDATED:
				case SORT_TITLE:
				case SORT_REVERSE_SORT:
					setSearchSort(act,data,item); //ソート設定後、defaultへ続けて再検索する
				// Every item not listed above, and each sort item after falling through, reruns
				// the search in CONTINUE mode with the stored conditions.
				default:
					startNoteSearch(act,data,SearchMode.CONTINUE,null,null);
					break;
				}
			}
		});
		actionbar_menu.createListNavigation(act, menu, null);
	}
	
	/**
	 * noteの検索条件(sort)を設定します。
	 * @param act
	 * @param data
	 * @param item
	 */
	private void setSearchSort(BaseSlidingActivity act , ApplicationData data , ActionBarMenuItems.Item item){
		// The reverse flag comes from the checkbox, and every sort setter receives the same value.
		boolean isRverse = net.zalreria.takenoko.activity.create.addnote.ActionBarMenuItems.CHECK_BOX.SORT_REVERSE_SORT.get(act);
		
		switch (item) {
		case SORT_DATE_CREATED:
			data.search_note.setSortCreated(data, isRverse);
			break;
		case SORT_TITLE:
			data.search_note.setSortTitle(data, isRverse);
			break;
		case SORT_REVERSE_SORT:
			// SORT_REVERSE_SORT is not itself a sort key, so the current key is reapplied with the
			// new reverse flag. The inequality check stops the recursion from looping, and if
			// getSort returns SORT_REVERSE_SORT, no sort is set.
			ActionBarMenuItems.Item current = ActionBarMenuItems.getSort(act);
			if(current!=ActionBarMenuItems.Item.SORT_REVERSE_SORT){
				setSearchSort(act,data,current);
			}
			break;
		// Also reached by any item other than the three handled above.
		default: //SORT_DATE_UPDATED
			data.search_note.setSortUpdated(data, isRverse);
			break;
		}
	}
	
	/**
	 * メニューを表示します（可能である場合のみ）
	 * @param act
	 */
	private void slideMenu(BaseSlidingActivity act){
		// When sliding is disabled, the menu is fixed in place and this call does nothing.
		if(isSlidable){
			Logcat.log(TAG, CLASS_NAME, "slideMenu");
			act.slideMenu();
		}
	}
	
	/**
	 * メニューを隠します（可能である場合のみ）
	 * @param act
	 */
	private void closeMenu(BaseSlidingActivity act){
		if(isSlidable){
			Logcat.log(TAG, CLASS_NAME, "closeMenu");
			act.showContent();
		}
	}
	
	/**
	 * Adds forceLogout to ScreenListener. initAboveListener forwards it to the activity's
	 * forceLogout.
	 */
	interface Listener extends CreateActivity.ScreenListener{
		/**
		 * 強制ログアウト要求時呼び出されます。
		 */
		public void forceLogout();
	}
	
	/**
	 * Removes both keys that dispStartSearch saves and that CONTINUE and CHANGE_SUMMARY read back.
	 */
	public static void clear(Context context){
		PrivateSettings.StrItem.NOTE_SEARCH_LABEL.remove(context);
		PrivateSettings.IntItem.ADDED_HEADER_MODE.remove(context);
	}
}
