package net.zalreria.takenoko;

import android.app.Activity;
import android.content.Intent;

import com.evernote.edam.error.EDAMErrorCode;

/**
 * アプリケーション・グローバルな enum クラスやstatic定数を定義するクラスです。
 */
public class AppDef
{
/**
 * アプリケーション本体向け WebView の html をローカルアセットフォルダ (assets) に配置する
 * ディレクトリパスです。
 */
public static final String LOCAL_FILE_PATH = "localhtml/";

/**
 * Activity間でのインテント情報を受け渡す際の共通 enum です。
 */
public static enum IntentType
{
	/** 無し的に。 */
	NON,
	/**
	 * Each constant's ordinal() is also its request code in startActivity, so inserting or
	 * reordering constants changes the codes that onActivityResult receives.
	 */
	CREATE_ACTIVITY,
	EXECUTE_SAVE_NOTE,
	SETTING_ACTIVITY_START,
	/** エバーノートAPI情報破棄です。 */
	EVERNOTE_LOGOUT,
	EVERNOTE_AUTHEXPIRED,
	MOKUJI_VIEW_ACTIVITY,
	PAGE_VIEW_ACTIVITY,
	VERSION_HISTORY_ACTIVITY,
	HOW_TO_USE;
	/*****************************************
	 * インテントの Extra キー
	 */
	public static final String ACTION = "ItentType";

	/*****************************************
	 * Activity 内の処理要素
	 */
	/**
	 * Activity からインテント起動する前処理を簡略化した wrapper です。
	 *
	 * @param act 呼び出し元の親Activity
	 * @param cls 起動したい Activity の Java class
	 */
	public void startActivity(Activity act, Class<?> cls) {
		Intent intent	= getIntent(act, cls);
		// The intent carries no extras except the enum itself, which startActivity adds.
		startActivity(act, intent);
	}
	public void startActivity(Activity act, Intent intent) {
		/*ADD
		 * Intent Object に自分の enum タイプを追加します。
		 */
		intent.putExtra(ACTION, this);

		/*ADD
		 * enum の ordinal をリクエストコードとして起動します。
		 */
		act.startActivityForResult(intent, ordinal());
	}
	public Intent getIntent(Activity act, Class<?> cls) {
		return new Intent(act, cls);
	}
	/**
	 * インテントと紐づく自分のenum タイプにマッチするか否かを判定します。
	 *
	 * @param intent	null の場合はマッチしない扱いです。
	 * @return	true:マッチする / false:マッチしない
	 */
	public boolean isIntent(Intent intent) {
		boolean result	= false;

		/*
		 * null チェックと、キャストしてenum を比較します。
		 */
		if(intent != null) {
			// The extra is the enum object stored by startActivity or finishActivity. If the extra
			// is missing, this gives null, which never matches.
			IntentType item	= (IntentType)intent.getSerializableExtra(ACTION);
			if(item == this) {
				result	= true;
			}
		}
		return result;
	}
	/**
	 * 自分のenum アイテムを紐付けて Activity 終了処理を行います。
	 *
	 * @param act
	 */
	public void finishActivity(Activity act) {
		/*ADD
		 * 自分の enum タイプをIntent Object に追加します。
		 */
		Intent intent	= new Intent();
		// The result carries this type so the caller's onActivityResult can tell, through
		// isIntent, which screen finished.
		intent.putExtra(ACTION, this);
		act.setResult(Activity.RESULT_OK, intent);

		act.finish();
	}
	/**
	 * 既存の引き継ぐIntent Object に enum タイプを加えて Activity 終了処理を行います。
	 *
	 * @param act
	 * @param intent
	 */
	public void finishActivity(Activity act, Intent intent) {
		/*ADD
		 * 自分の enum タイプをIntent Object に追加します。
		 */
		intent.putExtra(ACTION, this);
		// The caller's extras are kept; only the ACTION key is overwritten with this type.
		act.setResult(Activity.RESULT_OK, intent);

		act.finish();
	}
}

/**
 * アプリ共通ステータスコードです。
 */
	public static enum Code
	{
		/*
		 * enum の設定順にコード番号に対応します。
		 */
		OK,

		/**
		 * 該当データが無い場合です。
		 * UI 上のエラーとして扱うべきことではありません。
		 */
		DATA_NON,

		/**
		 * 呼び出し関数の引数が想定値域外である場合。
		 */
		PARAMETER_ERROR,

		/**
		 * TTransportException が発行された場合。
		 */
		T_TRANSPORT_EXCEPTION,
		/**
		 * Evernoteの機能を利用する際に、ユーザーのインプットやアカウントの状態などに起因して発行される。
		 */
		EDAM_USER_EXCEPTION,
		/**
		 * 主に Evernote のサーバ起因や何らかの理由で本来アクセスしたいAPIへのアクセスが圧迫されている場合に発行される。
		 */
		EDAM_SYSTEM_EXCEPTION,
		/**
		 * Evernoteデータに対してアクセスする際の、リクエストに付随するパラメータやIDが不正であるために発行される。
		 */
		EDAM_NOTFOUND_EXCEPTION,

		/**
		 * TException が発行された場合。
		 */
		T_EXCEPTION,
		/*
		 * XML関連例外
		 */
		PARSER_CONFIGURATION_EXCEPTION,
		SAX_EXCEPTION,
		IO_EXCEPTION,

		/*
		 * Todo 操作系の例外アクション
		 */
		TODO_ACTION_EDIT_CONFLICT,				/* 同期編集衝突 */
		TODO_ACTION_CHECKED_NODE_NOTFOUND,		/* 指定したDONE TODO ノードが見つからなかった。*/
		TODO_ACTION_UNCHECKED_NODE_NOTFOUND,		/* 指定したTODO ノードが見つからなかった。*/

		/*
		 * 型変換関連
		 */
		ILLEGAL_ARGUMENT_EXCEPTION,
		/**
		 * 選択フィルタ戻りです。
		 */
		FILTER_SELECTED,
		/**
		 * EDAMErrorCode が AUTH_EXPIRED である場合。
		 */
		EDAM_USER_EXCEPTION_AUTH_EXPIRED,

		/**
		 * rateLimitを越えている場合です。
		 */
		RATE_LIMIT_REACHED,

		/**
		 * 未定義エラーの一括処理です。
		 */
		UNKNOWN_ERROR;

	}

	/**
	 * Evernote のエラーコードをアプリ共通ステータスコードへ変換します。
	 * AUTH_EXPIRED 以外は UNKNOWN_ERROR です。
	 */
	public static Code getResultCode(EDAMErrorCode edam_error_code)
	{
		// Every code except AUTH_EXPIRED falls through to UNKNOWN_ERROR. A null argument throws
		// NullPointerException at the switch.
		Code result_code	= Code.UNKNOWN_ERROR;
		switch(edam_error_code) {
		case AUTH_EXPIRED:
			result_code = Code.EDAM_USER_EXCEPTION_AUTH_EXPIRED;
			break;
		default:
			break;
		}
		return result_code;
	}
}
