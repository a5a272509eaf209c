/*
 * Stand-in for the note service's Android SDK (not the real library): thrown by
 * EvernoteSession.logOut when nobody is signed in.
 */
package com.evernote.client.android;

public class InvalidAuthenticationException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidAuthenticationException(String message) {
		super(message);
	}
}
