/*
 * Chooses the HTML used for each line of a table of contents: no prefix (div), bullets (ul) or
 * numbers (ol). Each Type pairs getUpperLetter with getLowerLetter to open and close the
 * container, and getListStart with getListEnd to wrap each entry; getParentTag and getChildTag
 * give the matching tag names. The choice is stored in PrivateSettings as the constant's ordinal
 * and read back by position.
 */
package net.zalreria.takenoko.model;

import android.content.Context;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.settings.PrivateSettings;

/** 目次の行頭に付ける文字の種類 */
public class GyotoMoji {
	private static final String DIV_START_TAG = "<div>";
	private static final String DIV_END_TAG = "</div>";
	private static final String LIST_START_TAG = "<li>";
	private static final String LIST_END_TAG = "</li>";
	
	/**
	 * Constant order is part of the stored setting: NONE is 0, CIRCLE 1, NUMBER 2, so reordering
	 * or inserting constants changes what saved values mean.
	 */
	public static enum Type {
		NONE(R.string.label_text_mokuji_gyotou_none) {
			@Override
			public String getUpperLetter(String id) {
				// The argument becomes the style attribute's content with a semicolon appended;
				// "margin-left:10px" gives <div style="margin-left:10px;">.
				return "<div style=\"" + id + ";\">";
			}
			@Override
			public String getListStart() {
				return DIV_START_TAG;
			}
			@Override
			public String getListEnd() {
				return DIV_END_TAG;
			}
			
			@Override
			public String getLowerLetter() {
				return DIV_END_TAG;
			}
			@Override
			public String getParentTag() {
				return "div";
			}
			@Override
			public String getChildTag() {
				return "div";
			}
		},
		CIRCLE(R.string.label_text_mokuji_gyotou_circle) {
			@Override
			public String getUpperLetter(String id) {
				return "<ul style=\"" + id + ";\">";
			}
			@Override
			public String getListStart() {
				return LIST_START_TAG;
			}
			@Override
			public String getListEnd() {
				return LIST_END_TAG;
			}
			@Override
			public String getLowerLetter() {
				return "</ul>";
			}
			@Override
			public String getParentTag() {
				return "ul";
			}
			@Override
			public String getChildTag() {
				return "li";
			}
		},
		NUMBER(R.string.label_text_mokuji_gyotou_number) {
			@Override
			public String getUpperLetter(String id) {
				return "<ol style=\"" + id + ";\">";
			}
			@Override
			public String getListStart() {
				return LIST_START_TAG;
			}
			@Override
			public String getListEnd() {
				return LIST_END_TAG;
			}
			@Override
			public String getLowerLetter() {
				return "</ol>";
			}
			@Override
			public String getParentTag() {
				return "ol";
			}
			@Override
			public String getChildTag() {
				return "li";
			}
		};
		
		private Type(int titleID) {
			this.titleID = titleID;
		}
		
		/**
		 * String resource ID supplied by each constant's declaration.
		 */
		public int titleID;
		
		/** 目次の行頭に付ける文字の種類を取得 */
		public static Type getType(Context context) {
			return indexToType(PrivateSettings.IntItem.GYOTO_INDEX.get(context));
		}
		
		/** ListIndexを変換 */
		public static Type indexToType(int index) {
			// Looks the constant up by position in values(); an index outside 0 to 2 throws
			// ArrayIndexOutOfBoundsException.
			return values()[index];
		}
		
		/** 目次の行頭に付ける文字の種類を保存する */
		public void save(Context context) {
			PrivateSettings.IntItem.GYOTO_INDEX.save(context, ordinal());
		}
		
		public abstract String getUpperLetter(String id);
		public abstract String getListStart();
		public abstract String getListEnd();
		public abstract String getLowerLetter();
		public abstract String getParentTag();
		public abstract String getChildTag();
	}
}
