/*
 * Holds the EvernoteSession used by the API classes in this package, and hands them new Thrift
 * clients and the auth token. init builds the session from the fixed consumer credentials and the
 * chosen service. login and logout call init first when no session exists, and logout drops the
 * session afterwards, so isSession stays false until the next init or login. Without a session,
 * both client factories and getAuthToken return null, and the calling classes test for that null
 * client.
 */
package net.zalreria.takenoko.dao.evernote;

import android.content.Context;

import com.evernote.client.android.AsyncNoteStoreClient;
import com.evernote.client.android.AsyncUserStoreClient;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.InvalidAuthenticationException;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.userstore.UserStore;
import com.evernote.thrift.transport.TTransportException;

public abstract class Session {
    /**
     * Logginするサイト
     */
    public static final EvernoteSession.EvernoteService EVERNOTE_HOST =
            EvernoteSession.EvernoteService.PRODUCTION;
    public static final String EVERNOTE_HOST_URL = "https://www.evernote.com";
    public static final String EVERNOTE_SANDBOX_URL = "https://sandbox.evernote.com";

    /**
     * Replace with your consumer key
     * Please fill in your consumer key and consumer secret!
     */
    private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";


    /**
     * Returns the URL that matches EVERNOTE_HOST; with PRODUCTION this is EVERNOTE_HOST_URL.
     */
    public static String getHostUrl() {
        return (EVERNOTE_HOST == EvernoteSession.EvernoteService.PRODUCTION) ? EVERNOTE_HOST_URL : EVERNOTE_SANDBOX_URL;
    }

    protected EvernoteSession mSession = null;
    public void init(Context context) {
        mSession = EvernoteSession.getInstance(context, CONSUMER_KEY, CONSUMER_SECRET, EVERNOTE_HOST);
    }
    protected boolean isSession() { return (mSession != null); }
    protected boolean isLoggedIn() { return (mSession == null) ? false : mSession.isLoggedIn(); }
    protected void login(Context context) {
        if (isSession() == false) {
            init(context);
        }
        mSession.authenticate(context);
    }
    protected void logout(Context context) throws InvalidAuthenticationException {
        if (isSession() == false) {
            init(context);
        }
        mSession.logOut(context);
        // Cleared after logging out, so later calls see no session and get null clients.
        mSession = null;
    }
    public String getAuthToken() { return (isSession()) ? mSession.getAuthToken() : null; }
    NoteStore.Client createNoteStoreClient() throws TTransportException {
        NoteStore.Client client;
        if (isSession()) {
            // A new client is built on every call; the synchronous Thrift client is taken from the
            // async wrapper.
            AsyncNoteStoreClient async_client = mSession.getClientFactory().createNoteStoreClient();
            client = async_client.getClient();
        } else {
            client = null;
        }
        return client;
    }
    UserStore.Client createUserStoreClient() throws TTransportException {
        UserStore.Client client;
        if (isSession()) {
            AsyncUserStoreClient async_client = mSession.getClientFactory().createUserStoreClient();
            client = async_client.getClient();
        } else {
            client = null;
        }
        return client;
    }
}
