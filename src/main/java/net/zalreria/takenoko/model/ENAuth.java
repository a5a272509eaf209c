/*
 * Session wrapper that initializes the session lazily before a login check, marks when the login
 * screen was opened so the return can be detected, swallows logout errors and classifies EDAM
 * error codes.
 */
package net.zalreria.takenoko.model;

import android.content.Context;

import com.evernote.edam.error.EDAMErrorCode;

import net.zalreria.takenoko.dao.evernote.Session;

public class ENAuth extends Session {
	private boolean authenticating = false;


	public boolean isLoggedIN(Context context) {
		if (false == isSession()) {
			init(context);
		}
		return super.isLoggedIn();
	}

	public void openLoginScreen(Context context) {
		authenticating = true;
		super.login(context);
	}

	/**
	 * True only on the first call that finds the session logged in after openLoginScreen; that
	 * call clears the flag.
	 */
	public boolean isLoggedINBack() {
		boolean ret = false;
		if (super.isLoggedIn()
				&& authenticating) {
			authenticating = false;
			ret = true;
		}
		return ret;
	}

	@Override
	public void logout(Context context) {
		try {
			super.logout(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isAuthExpired(EDAMErrorCode edam_error_code) {
		return edam_error_code == EDAMErrorCode.AUTH_EXPIRED;
	}

	public static boolean isRateLimitReached(EDAMErrorCode edam_error_code) {
		return edam_error_code == EDAMErrorCode.RATE_LIMIT_REACHED;
	}
}
