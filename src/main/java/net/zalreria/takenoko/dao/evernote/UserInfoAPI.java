/*
 * Fetches the signed-in user's account record through a user store client from the session. It
 * returns null without calling the server when the session yields no client.
 */
package net.zalreria.takenoko.dao.evernote;

import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.User;
import com.evernote.edam.userstore.UserStore;
import com.evernote.thrift.TException;
import com.evernote.thrift.transport.TTransportException;

import net.zalreria.takenoko.util.Logcat;

public class UserInfoAPI {
    /**
     * 固有
     */
    private static final String TAG = "net.zalreria.takenoko.dao.evernote";
    private static final String CLASS_NAME = "UserInfoAPI";

    public User load(Session evernote) throws TTransportException, EDAMUserException, EDAMSystemException, TException {
        Logcat.log(TAG, CLASS_NAME, "load");
        UserStore.Client user_store = evernote.createUserStoreClient();
        // getUser is authorised with the session's current auth token.
        return (user_store == null) ? null : user_store.getUser(evernote.getAuthToken());
    }
}
