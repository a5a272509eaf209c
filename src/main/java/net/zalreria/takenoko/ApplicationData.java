/*
 * Holds the state that all activities share: Evernote models, the two DB helpers, browse, history
 * and background helpers, a toast helper, edit data and a few UI flags. The one instance is the
 * data field of ApplicationShare, so getInstance(act) gives every activity in the process the same
 * object. The DB helper fields stay null until init(context) runs, and init also prepares the
 * Evernote auth data. The static lifecycle methods keep a single destroyed flag for the whole app,
 * not one per activity.
 */
package net.zalreria.takenoko;

import android.app.Activity;
import android.content.Context;

import net.zalreria.takenoko.dao.db.browse.BrowseDBHelper;
import net.zalreria.takenoko.dao.db.create.CreateDBHelper;
import net.zalreria.takenoko.dao.evernote.EvernoteAPIs;
import net.zalreria.takenoko.model.CreateResourceGroup;
import net.zalreria.takenoko.model.ENAuth;
import net.zalreria.takenoko.model.ENEditNote;
import net.zalreria.takenoko.model.ENNotebooks;
import net.zalreria.takenoko.model.ENSearchNote;
import net.zalreria.takenoko.model.ENTags;
import net.zalreria.takenoko.model.ENUserInfo;
import net.zalreria.takenoko.model.HistoryModel;
import net.zalreria.takenoko.model.IntervalToast;
import net.zalreria.takenoko.model.bg.BGMokuji;
import net.zalreria.takenoko.model.bg.BGMoveToHistory;
import net.zalreria.takenoko.model.browse.BrowseMokujiLoader;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.MessageNotifier;

/**
 * 各アクティビティ間で共有される、アプリケーション固有データのインターフェース仕様定義です。
 */
public class ApplicationData
{
/**
 * Tag and class label passed to Logcat by getInstance.
 */
private static final String TAG		= "net.zalreria.takenoko";
private static final String CLASS_NAME	= "ApplicationData";
/*****************************************
 * ApplicationData local member
 */
/** Activity が破棄済みかどうかのフラグです。 */
private boolean isActivityDestory	= false;

/*****************************************
 * ApplicationData fixed members
 * 二つ以上のインスタンスが生成されると、
 * 独立データ構造となるので注意です。
 *
 */

public CreateResourceGroup create = new CreateResourceGroup();
/**
 * Filled by init(context) and cleared by logoutEvernote(context).
 */
public ENAuth enauth = new ENAuth();
public ENUserInfo user = new ENUserInfo();
public ENNotebooks notebook = new ENNotebooks();
public ENTags tag = new ENTags();
public ENSearchNote search_note = new ENSearchNote();
/**
 * init() で生成される DBHelper です。
 */
public CreateDBHelper create_db_helper = null;
/**
 * Null until init(context), like create_db_helper; read it only after ApplicationShare.onCreate
 * has run.
 */
public BrowseDBHelper brose_db_helper = null;
/*
 * all member never null class
 */
public EvernoteAPIs enapis = new EvernoteAPIs();
public HistoryModel history	= new HistoryModel();
public BrowseMokujiLoader browse = new BrowseMokujiLoader();
public BGMoveToHistory move = new BGMoveToHistory();;
public IntervalToast toast	= new IntervalToast();

/**
 * ノート編集のコントロールデータです。
 */
public ENEditNote	editNote	= new ENEditNote();

public int testcounter = 0;
/*****************************************
 * ApplicationData instance methods
 */
private int message_counter = 0;
/**
 * メッセージ番号を払い出します。9999 を超えると 0 に戻ります。
 */
public synchronized int getMessageCounter()
{
	// The increment comes before the check, so the first call returns 1; the value is never 0 on
	// the first pass.
	++message_counter;
	// After the call that returns 9999, the next call reaches 10000 and resets, returning 0, so
	// values cycle 1..9999, 0, 1. The method is synchronized, so concurrent callers never get the
	// same step.
	if(9999 < message_counter) {
		message_counter = 0;
	}
	return message_counter;
}
/*****************************************
 * ApplicationData instance members
 */
public MessageNotifier home_notifier = null;
/**
 *  *** thread not-safe class member. ***
 *
 *  UI thread only mokuji data.
 */
public BGMokuji mokuji = new BGMokuji();

public boolean isMokujiEditReturn = false;

/**
 * DBHelper の生成と Evernote 認証情報の初期化を行います。
 */
	public void init(Context context)
	{

		// Each call builds new helpers and replaces the old references.
		create_db_helper = new CreateDBHelper(context);
		brose_db_helper	= new BrowseDBHelper(context);

		enauth.init(context);
	}

	/**
	 * Evernote アカウント情報を削除します。
	 *
	 * @param context
	 */
	public void logoutEvernote(Context context)
	{
		enauth.logout(context);
	}
/*****************************************
 * ApplicationData static methods
 */
	/**
	 * Activity の破棄状態をアプリ内で管理します。
	 *
	 * @param act
	 */
	public static void onActivityStart(Activity act)
	{
		// The flag is shared by all activities, so it shows whichever start or destroy call came
		// last, from any activity.
		getInstance(act).isActivityDestory = false;
	}
	public static void onActivityDestory(Activity act)
	{
		getInstance(act).isActivityDestory = true;
	}
	public static boolean isActivityDestory(Activity	act)
	{
		return getInstance(act).isActivityDestory;
	}

	public static ApplicationData getInstance(Activity act)
	{
		// A null act still fails on the next line with NullPointerException.
		Logcat.logCheckNULL(TAG, CLASS_NAME, "getInstance", act, "parameter act");

		// The cast needs the manifest's application class to be ApplicationShare; any other
		// Application throws ClassCastException here.
		ApplicationShare	shared	= (ApplicationShare)act.getApplication();
		return shared.data;
	}
};
