/*
 * Application subclass that owns the shared ApplicationData, the task resources and the service
 * lifecycle object for the whole process. Android calls onCreate before any activity is created,
 * so every TaskTable entry and the DB helpers and auth data are ready by the time an activity
 * calls ApplicationData.getInstance. startEvernoteUploadService starts the upload service with an
 * explicit intent.
 */
package net.zalreria.takenoko;

import android.app.Application;
import android.content.Intent;

import net.zalreria.takenoko.model.TaskTable;
import net.zalreria.takenoko.model.TaskTableResources;
import net.zalreria.takenoko.service.ServiceLifeCycle;
import net.zalreria.takenoko.service.bg.EvernoteUploadService;
import net.zalreria.takenoko.util.Logcat;

/**
 * 各アクティビティ間で共有される、アプリケーション固有データを展開するもとのデータです。
 *
 * データクラスはあくまでApplicationData で隠蔽されています。
 */
public class ApplicationShare	extends Application
{
/**
 * ログタグ接頭字
 */
	private static final String TAG	= "net.zalreria.takenoko";
	private static final String CLASS_NAME	= "ApplicationShare";

/**
 * 開発者の連絡先です。
 */
public static final String EMAIL_ADD_DEV	= "dev@contact.example";

/*****************************************
 * ApplicationShare fixed member
 */
	public ApplicationData data = new ApplicationData();
	public TaskTableResources rtask = new TaskTableResources();
	public ServiceLifeCycle service_life_cycle = new ServiceLifeCycle();


/**
 * 親クラスオーバーライドメソッド
 * super.onCreate() 前提で各メンバーフィールドを初期化します。
 */
@Override
public void onCreate()
{
	super.onCreate();
	/**
	 * 各タスクを初期化します。
	 */
	for(TaskTable task : TaskTable.values()) {
		// Every TaskTable constant is initialised against the same rtask instance.
		task.init(rtask);
	}

	// The application context is used rather than an activity, so the helpers are not tied to any
	// one screen.
	data.init(getApplicationContext());

	Logcat.log(TAG, CLASS_NAME, "onCreate");
}

	/*
	 * Service APIs
	 */

	/**
	 * Evernote アップロードサービスを起動します。
	 */
	public void startEvernoteUploadService()
	{
			Intent intent = new Intent(getApplicationContext(), EvernoteUploadService.class);
			// If the service is already running, Android delivers this intent to it again and does
			// not create a second instance.
			startService(intent);
	}
}
