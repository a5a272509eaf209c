/*
 * A Handler that holds back messages while paused and replays them on resume. While paused, each
 * message is offered to the subclass's storeMessage, which keeps it (a copy is buffered) or drops
 * it; while running, messages go to processMessage. resume clears the flag and re-sends the
 * buffered copies in arrival order, so they come back through handleMessage.
 */
package net.zalreria.takenoko.activity;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

import net.zalreria.takenoko.util.Logcat;

/**
 * Handler中にすます処理のPause中の保存
 */
public abstract class PauseHandler extends Handler{

	// private
	final Vector<Message> messageQueueBuffer = new Vector<Message>(); // メッセージの保存場所
	private boolean paused;

	// public
	public void setFlg(boolean paused){
		// Changes the flag without replaying the buffer; setFlg(false) leaves stored messages
		// waiting until resume is called.
		this.paused = paused;
	}

	public final void resume(){
		paused = false;

		Logcat.log("messageQueueBuffer.size:"+messageQueueBuffer.size());
		// Copies leave from the front and are re-sent through the queue rather than handled here;
		// if the handler is paused again before they arrive, storeMessage decides on them once
		// more.
		while(messageQueueBuffer.size() > 0){
			Message msg = messageQueueBuffer.elementAt(0);
            messageQueueBuffer.removeElementAt(0);
            this.sendMessage(msg);
		}
	}

	public final void pause(){
		paused = true;
	}

	@Override
	public final void handleMessage(Message msg) {
		if(paused){
			if(storeMessage(msg)){
				// pauseの時で保存の場合
				Logcat.log("storeMessage");
	            // A copy is buffered because the looper recycles the original message after
	            // handleMessage returns.
	            Message msgCopy = new Message();
	            msgCopy.copyFrom(msg);
	            messageQueueBuffer.add(msgCopy);
			}
		}else{
			// ふつうの処理
			Logcat.log("processMessage");
			processMessage(msg);
		}
	}

	protected abstract void processMessage(Message msg);

	/**
	 * handleMessageをpause
	 * @return true=保存する false=破棄する
	 */
	protected abstract boolean storeMessage(Message msg);
}
