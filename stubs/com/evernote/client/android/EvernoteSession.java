/*
 * Stand-in for the note service's Android SDK (not the real library): the session only keeps the
 * signed-in token in SharedPreferences (so it survives a restart); signing in is done by the
 * stand-in SignInActivity, and the clients talk to the in-memory NoteService.
 */
package com.evernote.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class EvernoteSession {
	public enum EvernoteService { SANDBOX, PRODUCTION }

	private static final String PREF_NAME = "EvernoteSessionStandIn";
	private static final String KEY_AUTH_TOKEN = "authToken";
	private static final int REQUEST_CODE_SIGN_IN = 100;

	private final Context mContext;

	private EvernoteSession(Context context) {
		mContext = context;
	}

	public static EvernoteSession getInstance(Context context, String consumerKey, String consumerSecret, EvernoteService service) {
		Context app = context.getApplicationContext();
		EvernoteSession session = new EvernoteSession((app != null) ? app : context);
		// The service keeps its accounts across restarts: a token kept from before is still valid
		// to a service that has not seen a sign-in since.
		String token = session.getAuthToken();
		if (token != null && NoteServiceStore.authToken == null) {
			NoteService.signIn(token);
		}
		return session;
	}

	public boolean isLoggedIn() {
		return getAuthToken() != null;
	}

	public void authenticate(Context context) {
		Intent intent = new Intent(context, SignInActivity.class);
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public void logOut(Context context) throws InvalidAuthenticationException {
		if (!isLoggedIn()) {
			throw new InvalidAuthenticationException("not signed in");
		}
		saveAuthToken(mContext, null);
	}

	public String getAuthToken() {
		return prefs(mContext).getString(KEY_AUTH_TOKEN, null);
	}

	public ClientFactory getClientFactory() {
		return new ClientFactory();
	}

	/** null removes the token. */
	static void saveAuthToken(Context context, String token) {
		SharedPreferences.Editor edit = prefs(context).edit();
		if (token == null) {
			edit.remove(KEY_AUTH_TOKEN);
		} else {
			edit.putString(KEY_AUTH_TOKEN, token);
		}
		edit.commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
}
