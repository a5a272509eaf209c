/*
 * Fragment that fills the main area of the create screen with the table-of-contents view. Mode
 * setters change status, which onCreateView reads to choose the loading, error or list layout.
 * Every mode also gets the progress buttons. In the list layout, bullet changes from
 * MokujiGyotoView are pushed into MokujiListView. Reorder and delete requests from the list go to
 * the addnote resource of CreateActivity. onAttachDataToView copies the current addnote dataset
 * into the list. setMssageAnalyzing, setTitle and onDeleteAll change existing views through
 * requestViewOperation.
 */
package net.zalreria.takenoko.activity.create.confirmmokuji;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.R;
import net.zalreria.takenoko.activity.CreateActivity;
import net.zalreria.takenoko.activity.CreateDistoributor;
import net.zalreria.takenoko.activity.SaveNoteActivity;
import net.zalreria.takenoko.activity.ViewSyncFragment;
import net.zalreria.takenoko.activity.create.ProgressButtonGroup;
import net.zalreria.takenoko.model.CreateResourceGroup;
import net.zalreria.takenoko.model.GyotoMoji;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.UtilLayoutParams;

/**
 * 作成画面の目次画面を表示するフラグメント
 *
 */
public class MainMokujiView extends ViewSyncFragment
{
	private final static String TAG = "net.zalreria.takenoko.activity.create.confirmmokuji";
	private final static String CLASS_NAME = "MainMokujiView";

	private CreateActivity.ScreenListener listener;
	private ProgressButtonGroup proguress_button;
	/**
	 * Read only in onCreateView, so a mode setter changes the display only when the view is next
	 * created.
	 */
	private Status status = Status.NORMAL;
	private MokujiGyotoView gyoto = new MokujiGyotoView();
	private MokujiListView listview = new MokujiListView();
	/**
	 * Non-null only while the EDIT_LOADING layout is shown; setMssageAnalyzing checks it, so
	 * calling it in another mode changes nothing.
	 */
	private TextView loading = null;
	/**
	 * Assigned only in the NORMAL/EDIT branch of onCreateView; the loading and error branches set
	 * it to null.
	 */
	private TextView caption = null;
	/**
	 * Zero means no message was given; in error mode the error layout is then not added to the
	 * main area.
	 */
	private int errorMsgID = 0;
	/**
	 * Supplied with the message by setErrorMode and called by the retry button's click handler.
	 */
	private RetryListener retryListener;

	/**
	 * new operator.
	 */
	public MainMokujiView() {
		super();
	}

	/**
	 * 初期化処理です。
	 * @param listener イベントリスナ
	 */
	public void init(CreateActivity.ScreenListener listener) {
		this.listener = listener;
	}

	//----------------------------------------------------------------
	//GUI関係

	/**新規作成モードに変更します。*/
	public void setCreateNewMode() {
		this.status = Status.NORMAL;
	}

	/**編集画面のローディング表示に変更します。*/
	public void setEditLoading() {
		this.status = Status.EDIT_LOADING;
	}

	/**編集データ一覧モードに変更します。*/
	public void setEditMode() {
		this.status = Status.EDIT;
	}

	/**
	 * エラー表示モードに変更します。
	 * @param message_id エラーメッセージ
	 * @param retryListener 再接続処理
	 */
	public void setErrorMode(int message_id, RetryListener retryListener) {
		this.status = Status.ERROR;
		this.retryListener = retryListener;
		this.errorMsgID = message_id;
	}

	/**
	 * メッセージ 「解析中」 に変更します。
	 */
	public void setMssageAnalyzing() {
		this.requestViewOperation(new ViewParts() {
			@Override
			public void execute() {
				if(loading != null) loading.setText(R.string.msg_progressdialog_mokuji_edit_analyzing); 
			}});
	}

	//----------------------------------------------------------------
	//Fragmentとしての実装
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Activity act = getActivity();
		Logcat.log(TAG, CLASS_NAME, "onCreateView");

		View view = inflater.inflate(R.layout.activity_create_above, null);

		//作成画面に目次を表示
		LinearLayout main_area = (LinearLayout)view.findViewById(R.id.lytMainArea);
		// Clears any children the inflated layout already holds in lytMainArea, so only the layout
		// chosen for the current status remains.
		if(main_area.getChildCount() > 0) main_area.removeAllViews();

		if(Status.EDIT_LOADING == this.status) {
			//読込み時
			LinearLayout mokuji = (LinearLayout)inflater.inflate(R.layout.activity_create_above_mokuji_loading, null);
			mokuji.setLayoutParams(UtilLayoutParams.getMatchParent());
			//ローディング処理時
			this.loading = (TextView)mokuji.findViewById(R.id.textViewMokujiLoading);
			this.loading.setText(R.string.msg_progressdialog_mokuji_edit_loading);
			this.caption = null;
			main_area.addView(mokuji);
		}
		else if(Status.ERROR == this.status) {
			//エラー時
			LinearLayout mokuji = (LinearLayout)inflater.inflate(R.layout.activity_create_above_mokuji_error, null);
			this.caption = null;
			this.loading = null;
			mokuji.setLayoutParams(UtilLayoutParams.getMatchParent());
			// The error layout is added to main_area only inside this check, so a message ID of 0
			// leaves the main area empty.
			if(this.errorMsgID != 0) {
				TextView error_msg = (TextView)mokuji.findViewById(R.id.textViewMokujiErrorMsg);
				error_msg.setText(this.errorMsgID);
				main_area.addView(mokuji);
			}

			//リトライボタン
			View retry = mokuji.findViewById(R.id.lytButtonRetryMokujiEdit);
			retry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hiding the button at once stops a second tap from starting another retry; it
					// becomes visible again only when onCreateView rebuilds the error view.
					v.setVisibility(View.INVISIBLE);
					if(retryListener != null) {
						//リトライ処理を実行
						retryListener.retryEditMokuji();
					}
				}});
			retry.setVisibility(View.VISIBLE);
		}
		else {
			this.loading = null;
			//通常時
			View mokuji = inflater.inflate(R.layout.activity_create_above_mokuji, null);
			this.caption = (TextView)mokuji.findViewById(R.id.textViewRowAddnote);
			// NORMAL shows the fixed new-note message, while EDIT starts blank and waits for
			// setTitle to fill in the article title.
			if(Status.NORMAL == this.status) this.caption.setText(R.string.label_text_mokuji_msg);
			else this.caption.setText("");
			//行頭文字
			this.gyoto.attach(act, mokuji, new MokujiGyotoView.Listener() {
				@Override
				public void onChangeBullet(GyotoMoji.Type new_bullet) {
					// The list's bullet type is updated before refuresh so the redraw uses the new
					// bullet.
					listview.setGyotoType(new_bullet);
					listview.refuresh();
				}
			});

			//一覧表示
			this.listview.attach(act, mokuji, new MokujiListView.Listener() {
				@Override
				public void onChangeSort(String current_guid, int current_sort, String target, int target_sort) {
					ApplicationData data = ApplicationData.getInstance(act);
					CreateResourceGroup res = CreateActivity.getCreateResource(act);
					res.addnote.requestExchangeSortNumber(act, data, current_guid, current_sort, target, target_sort);
				}

				@Override
				public void onListZero() {
					proguress_button.onAllNoteDelete();
				}

				@Override
				public void onDelete(String guid) {
					ApplicationData data = ApplicationData.getInstance(act);
					CreateResourceGroup res = CreateActivity.getCreateResource(act);
					res.addnote.reqestDeleteData(act, data, guid);
				}
			});

			main_area.addView(mokuji);
		}

		//ボタン
		this.proguress_button = this.createProgressButton(act, view);

		return view;
	}
	private ProgressButtonGroup createProgressButton(final Activity act, View view) {
		ProgressButtonGroup btn = new ProgressButtonGroup(act, view, CreateDistoributor.ScreenMode.CONFIRM_MOKUJI);
		btn.setClickListener(new ProgressButtonGroup.Listener() {
			@Override
			public void onClickBackButton() {listener.onCloseActivity(); }
			@Override
			public void onClickAddNoteButton() { listener.onChangeSreen(CreateDistoributor.ScreenMode.ADD_NOTE); }
			@Override
			public void onClickNextButton(CreateDistoributor.ScreenMode next_screen) {
				listener.onChangeSreen(next_screen);
			}
			@Override
			public void onClickLastButton() { SaveNoteActivity.start(act); }
			@Override public void onClickMokujiButton() { }//nop
			@Override
			public void onClickBackLinkButton() {
				listener.onChangeSreen(CreateDistoributor.ScreenMode.EDIT_BACKLINK);
			}
		});
		btn.show();
		return btn;
	}

	@Override
	protected void onAttachDataToView(View view) {
		Activity act = getActivity();
		//データがセットされたら反映する。
		ApplicationData data = ApplicationData.getInstance(act);
		listview.setData(data.create.addnote.dataset);
		listview.setGyotoType(gyoto.getBullet());
		if(listview.isAdapterCreated()) listview.refuresh();
		else listview.attachListViewWithData(act);
	}

	/**
	 * 編集している記事のタイトルを装飾します。
	 */
	public void setTitle(final Context context, final String title) {
		this.requestViewOperation(new ViewParts() {
			@Override
			public void execute() {
				// The title is inserted into the label_text_mokuji_msg_edit format string.
				String text = context.getResources().getString(R.string.label_text_mokuji_msg_edit, title);
				caption.setText(text);
			}});
	}

	/**
	 * 一括削除されたので表示更新
	 */
	public void onDeleteAll() {
		this.requestViewOperation(new ViewParts() {
			@Override
			public void execute() {
				proguress_button.onAllNoteDelete();
			}});
	}

	/**ステータス*/
	private enum Status
	{
		/**新規作成モード*/
		NORMAL,
		/**編集ローディングモード*/
		EDIT_LOADING,
		/**編集モード*/
		EDIT,
		/**エラーモード*/
		ERROR;
	}
	
	/**
	 * リトライ処理時処理
	 */
	public interface RetryListener
	{
		/**リトライ処理を実施します。*/
		void retryEditMokuji();
	}
}
