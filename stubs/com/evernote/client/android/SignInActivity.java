/*
 * Stand-in for the note service's sign-in screen (not the real SDK): signs in at once with a new
 * token, keeps it in SharedPreferences and finishes, so the caller resumes signed in.
 */
package com.evernote.client.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class SignInActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String token = "S=s1:" + UUID.randomUUID().toString();
		NoteService.signIn(token);
		EvernoteSession.saveAuthToken(this, token);
		setResult(RESULT_OK);
		finish();
	}
}
