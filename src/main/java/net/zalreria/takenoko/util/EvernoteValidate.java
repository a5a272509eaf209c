/*
 * Checks note titles and tag names against the length bounds and regular expressions that the
 * Evernote SDK publishes in its limits constants; callers run the length check and the pattern
 * check separately.
 */
package net.zalreria.takenoko.util;

import com.evernote.edam.limits.Constants;

import java.util.regex.Pattern;

/**
 * Evernoteの制限(com.evernote.edam.limits.Constants)に合わせた入力チェック
 */
public class EvernoteValidate {
	/**
	 * Compiled once, when the class loads; matches() below requires the whole string to fit the
	 * pattern, not just a part of it.
	 */
	private static final Pattern NOTE_TITLE_PATTERN = Pattern.compile(Constants.EDAM_NOTE_TITLE_REGEX);
	private static final Pattern TAG_NAME_PATTERN = Pattern.compile(Constants.EDAM_TAG_NAME_REGEX);

	/** ノートタイトルの文字数 */
	public static boolean checkNoteTitleLength(String title) {
		return checkLength(title, Constants.EDAM_NOTE_TITLE_LEN_MIN, Constants.EDAM_NOTE_TITLE_LEN_MAX);
	}

	/** ノートタイトルの使用可能文字(前後の空白、制御文字など) */
	public static boolean checkNoteTitleRegex(String title) {
		return NOTE_TITLE_PATTERN.matcher(title).matches();
	}

	/** タグ名の文字数 */
	public static boolean checkTagNameLength(String name) {
		return checkLength(name, Constants.EDAM_TAG_NAME_LEN_MIN, Constants.EDAM_TAG_NAME_LEN_MAX);
	}

	/** タグ名の使用可能文字(カンマ、前後の空白、制御文字など) */
	public static boolean checkTagNameRegex(String name) {
		return TAG_NAME_PATTERN.matcher(name).matches();
	}

	private static boolean checkLength(String str, int min, int max) {
		// Length is counted in UTF-16 units by String.length, and both bounds are inclusive; the
		// argument must not be null.
		int len = str.length();
		return min <= len && len <= max;
	}
}
