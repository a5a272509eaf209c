/*
 * Pairs a broadcast action string with an optional listener, so one part of the app can notify
 * another. register attaches the receiver to the application context for that action, and from
 * then on onReceive forwards each matching broadcast to the listener. The instance send method
 * broadcasts only while registered, while the static send broadcasts for any action.
 * unregisterReceiver detaches the receiver and drops the listener, so register must come first and
 * unregister last.
 */
package net.zalreria.takenoko.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * インテント、レシーバ関連処理
 */
public class MessageNotifier extends BroadcastReceiver{
	private static final String TAG = Logcat.PKG + ".util"; // パス
	private static final String CLASS_NAME = "MessageNotifier"; // コンポーネント名

	/**
	 * 送信インテントの受信アクション
	 */
	public interface ReceiveListener{
		public void onReceive();
	}

	/**
	 * The intent action this receiver filters on and the instance send broadcasts.
	 */
	private final String target;
	private boolean isRegister = false;
	private ReceiveListener listener = null;

	public MessageNotifier(String target){
		this.target = target;
	}

	/**
	 * レシーバー登録
	 * @param context
	 * @param listener
	 */
	public void register(Context context, ReceiveListener listener){
		Logcat.log(TAG, CLASS_NAME, "register", "target:" + target);
		this.listener = listener;
		// Registering on the application context ties the registration to the application context,
		// so unregistering must also go through it, as unregisterReceiver does.
		context.getApplicationContext().registerReceiver(this, new IntentFilter(target));
		this.isRegister = true;
	}

	public boolean isRegister(){
		return this.isRegister;
	}

	/**
	 * 登録されている場合、こちら側からメッセージを送信する。
	 * @param context
	 */
	public void send(Context context){
		// Sends nothing unless register has run, so an instance must be registered before it can
		// broadcast.
		if(isRegister){
			Logcat.log(TAG, CLASS_NAME, "send", "target:" + target);
			Intent intent = this.getIntent();
			context.getApplicationContext().sendBroadcast(intent);
		}
	}

	/**
	 * インスタンス化せずにメッセージ送信を可能にします
	 * @param context
	 * @param target
	 */
	public static void send(Context context, String target){
		Intent intent = new Intent(target);
		context.getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * そのターゲットのインテントを作成します。
	 * 派生クラスで独自のインテントを作成しなければいけない場合に使用してください。
	 * @return
	 */
	protected Intent getIntent(){
		// Subclasses can override this to add extras while keeping the same action, so the filter
		// still matches.
		return new Intent(this.target);
	}

	/**
	 * レシーバー解除
	 */
	public void unregisterReceiver(Context context){
		if(isRegister){
			isRegister = false;
			Logcat.log(TAG, CLASS_NAME, "unregisterReceiver", "レシーバ解除:" + target);
			context.getApplicationContext().unregisterReceiver(this);
		}
		// Clears the listener even when not registered, so a later broadcast cannot reach the old
		// listener.
		listener = null;
	}

	/**
	 * ターゲットの通知を受け取る
	 */
	@Override
	public void onReceive(Context context, Intent intent){
		Logcat.log(TAG, CLASS_NAME, "onReceive", "target:" + target);
		// The null check covers broadcasts arriving after unregisterReceiver has cleared the
		// listener.
		if(listener != null){
			listener.onReceive();
		}
	}
}
