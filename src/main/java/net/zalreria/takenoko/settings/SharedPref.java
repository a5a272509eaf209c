/*
 * Wraps Android SharedPreferences: item interfaces supply a file name and key, and the static
 * helpers open that file in MODE_PRIVATE and read or write the one key. Each save and remove takes
 * a fresh editor and commits at once, so every call is its own synchronous write on the calling
 * thread. All members are package-private, so only classes in this package, such as
 * PrivateSettings, reach them.
 */
package net.zalreria.takenoko.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {
	/**
	 * File name and key together identify one stored value; two items returning the same pair
	 * would overwrite each other.
	 */
	interface Settings {
		String getFileName();

		String getKey();
	}

	interface StrItems extends Settings {
		String get(Context context);

		void save(Context context, String value);

		void remove(Context context);
	}

	interface IntItems extends Settings {
		int get(Context context);

		void save(Context context, int value);

		void remove(Context context);
	}

	interface BooleanItems extends Settings {
		boolean get(Context context);

		void save(Context context, boolean value);
	}

	// ---------------

	static void remove(Context context, Settings s) {
		SharedPreferences.Editor pref_edit = getSPEdit(context, s
				.getFileName());

		pref_edit.remove(s.getKey());
		// commit blocks until the write finishes, and its success result is discarded here.
		pref_edit.commit();
	}

	static void save(Context context, Settings s, String value) {
		SharedPreferences.Editor pref_edit = getSPEdit(context, s
				.getFileName());

		pref_edit.putString(s.getKey(), value);
		pref_edit.commit();
	}

	static void save(Context context, Settings s, int value) {
		SharedPreferences.Editor pref_edit = getSPEdit(context, s
				.getFileName());

		pref_edit.putInt(s.getKey(), value);
		pref_edit.commit();
	}

	static void save(Context context, Settings s, boolean value) {
		SharedPreferences.Editor pref_edit = getSPEdit(context, s
				.getFileName());

		pref_edit.putBoolean(s.getKey(), value);
		pref_edit.commit();
	}

	// ---------------

	static String get(Context context, Settings s, String defValue) {
		// SharedPreferences throws ClassCastException if the key already holds a value of another
		// type, so one key must keep one type.
		return getSP(context, s.getFileName()).getString(s.getKey(), defValue);
	}

	static int get(Context context, Settings s, int defValue) {
		return getSP(context, s.getFileName()).getInt(s.getKey(), defValue);
	}

	static boolean get(Context context, Settings s, boolean defValue) {
		return getSP(context, s.getFileName()).getBoolean(s.getKey(), defValue);
	}

	// ----------------------------------------------------------------------------------------------
	static SharedPreferences getSP(Context context, String file_name) {
		// Each call looks the file up by name; the same name gives the same preferences within the
		// process.
		return context.getSharedPreferences(file_name, Context.MODE_PRIVATE);
	}

	static SharedPreferences.Editor getSPEdit(Context context,
			String file_name) {
		return context.getSharedPreferences(file_name, Context.MODE_PRIVATE)
				.edit();
	}
}
