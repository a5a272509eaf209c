/*
 * Adds, replaces and strips link blocks in ENML note content. insertHeader and insertFooter wrap
 * the markup a subclass returns from getATagLink in a div whose style attribute carries a marker
 * plus the workinfo guid, and ENMLChecker uses that marker to find a block already present. The
 * remove methods parse the content with Jsoup, drop elements whose style contains a marker, and
 * rebuild the ENML text through docToString. Subclasses read the shared Data record through the
 * protected getters, and workinfo must be set before either insert method runs.
 */
package net.zalreria.takenoko.model.bg;

import android.content.Context;
import android.content.res.Resources;

import net.zalreria.takenoko.dao.db.browse.WorkAddedNoteHelper;
import net.zalreria.takenoko.dao.db.browse.WorkDraftTableHelper;
import net.zalreria.takenoko.dao.evernote.ENMLChecker;
import net.zalreria.takenoko.model.ENUserInfo;
import net.zalreria.takenoko.util.Logcat;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public abstract class BackLinkItem {
	private static final String TAG = "net.zalreria.takenoko.model.bg";
	private static final String CLASS_NAME = "BackLinkItem";

	/**
	 * Written into the style attribute of every generated block. Removal matches on substrings, so
	 * this bare value also matches the header and footer variants built from it.
	 */
	public static final String STYLE_PROPERTY_BACKLINK_ID = "note-linker-backlinkid";

	/**
	 * Already entity-escaped, so subclasses can place these marks straight into ENML text.
	 */
	protected static final String MARK_PREV = "&lt;&lt;";
	protected static final String MARK_NEXT = "&gt;&gt;";

	/**
	 * Closes an empty clear:both div and then the outer div opened by getHeaderStartTag; the
	 * footer block closes only its outer div.
	 */
	protected static final String HEADER_END_TAG = "<div style=\"clear:both;\"> </div></div>";
	protected static final String FOOTER_END_TAG = "</div>";
	/**
	 * The footer is placed just before the last occurrence of this closing tag.
	 */
	private static final String CONTENT_END_TAG = "</en-note>";

	private final Data data;

	/**
	 * Mutable record that the caller fills field by field. The insert methods dereference workinfo
	 * and getLinkUrl dereferences user, so those must be non-null when used.
	 */
	public static class Data {
		public WorkDraftTableHelper.ColumnData workinfo = null;
		public WorkAddedNoteHelper.ColumnData prev_note = null;
		public WorkAddedNoteHelper.ColumnData target_note = null;
		public WorkAddedNoteHelper.ColumnData next_note = null;
		public String mokuji_copy = null;
		public ENUserInfo user = null;
	}

	public BackLinkItem(final Data data) {
		this.data = data;
	}

	/**
	 * Markup placed inside both the header and the footer block. Returning null means no block: an
	 * existing one is emptied and no new one is inserted.
	 */
	protected abstract String getATagLink(Resources res);

	public String insertHeader(Context context, String content) {
		Logcat.logINVALID(TAG, CLASS_NAME, "insertHeader", "checker content:" + content);
		final ENMLChecker checker = new ENMLChecker(content);

		Logcat.log(TAG, CLASS_NAME, "insertHeader", "getENMLHeaderLink");
		final String enmlLink = getENMLHeaderLink(context, data.workinfo.guid);
		Logcat.log(TAG, CLASS_NAME, "insertHeader", "isIDName");
		// If a block with this guid's id already exists, it is passed to exchangeBackLink rather
		// than inserted again, so repeated runs do not stack duplicate headers. With no link the
		// block is removed.
		if (checker.isIDName(getHeaderIDName(data.workinfo.guid))) {
			content = checker.exchangeBackLink(enmlLink == null ? "" : enmlLink, getHeaderIDName(data.workinfo.guid));
		} else if (enmlLink == null) {
			Logcat.log(TAG, CLASS_NAME, "insertHeader", "何もしない");
		} else {
			// Position just after the opening en-note tag. When it is -1 the content is returned
			// unchanged.
			final int header_insert_position = getInsertHeaderPos(content);
			Logcat.log(TAG, CLASS_NAME, "insertHeader", "else header_insert_position:" + header_insert_position);
			if (header_insert_position > 0) {
				final String first_content = content.substring(0, header_insert_position);
				final String second_content = content.substring(header_insert_position);
				content = first_content + enmlLink + second_content;
			}
		}

		return content;
	}

	public String insertFooter(Context context, String content) {
		Logcat.logINVALID(TAG, CLASS_NAME, "insertFooter", "checker content:" + content);
		final ENMLChecker checker = new ENMLChecker(content);

		Logcat.log(TAG, CLASS_NAME, "insertFooter", "getENMLFooterLink");
		final String enmlLink = getENMLFooterLink(context, data.workinfo.guid);
		Logcat.log(TAG, CLASS_NAME, "insertFooter", "isIDName");
		// Same replace-or-insert rule as insertHeader, keyed by the footer marker and guid.
		if (checker.isIDName(getFooterIDName(data.workinfo.guid))) {
			content = checker.exchangeBackLink(enmlLink == null ? "" : enmlLink, getFooterIDName(data.workinfo.guid));
		} else if (enmlLink == null) {
			Logcat.log(TAG, CLASS_NAME, "insertFooter", "何もしない");
		} else {
			// lastIndexOf puts the block after all existing body text. A result of -1 or 0 leaves
			// the content unchanged.
			final int footer_insert_position = content.lastIndexOf(CONTENT_END_TAG);
			Logcat.log(TAG, CLASS_NAME, "insertFooter", "else footer_insert_position:" + footer_insert_position);
			if (footer_insert_position > 0) {
				final String first_content = content.substring(0, footer_insert_position);
				final String second_content = content.substring(footer_insert_position);
				content = first_content + enmlLink + second_content;
			}
		}

		return content;
	}

	/**
	 * Removes every marked block for every guid, headers and footers alike. Unlike the two methods
	 * below, it always re-serializes, even when nothing matched.
	 */
	public String removeNoteLinkerBackLink(final String content) {
		final Document doc = Jsoup.parse(content);
		// prettyPrint(false) keeps Jsoup from re-indenting the note text when it is written back
		// out.
		doc.outputSettings().prettyPrint(false).syntax(Document.OutputSettings.Syntax.xml);
		final Elements mokukji = doc.getElementsByAttributeValueContaining(
				"style", STYLE_PROPERTY_BACKLINK_ID);
		for (final Element el : mokukji) {
			el.remove();
		}
		return docToString(doc);
	}

	public String removeHeaderBackLink(final String content) {
		final Document doc = Jsoup.parse(content);
		doc.outputSettings().prettyPrint(false).syntax(Document.OutputSettings.Syntax.xml);
		// The marker has no guid appended, so header blocks for any guid are removed.
		final Elements mokukji = doc.getElementsByAttributeValueContaining(
				"style", getHeaderID());
		Logcat.log(TAG, CLASS_NAME, "removeHeaderBackLink", "mokukji.size():" + mokukji.size());
		// Returning the input untouched avoids a Jsoup round trip when there is nothing to remove.
		if (mokukji.size() == 0) {
			return content;
		}

		for (final Element el : mokukji) {
			el.remove();
		}
		return docToString(doc);
	}

	public String removeFooterBackLink(final String content) {
		final Document doc = Jsoup.parse(content);
		doc.outputSettings().prettyPrint(false).syntax(Document.OutputSettings.Syntax.xml);
		final Elements mokukji = doc.getElementsByAttributeValueContaining(
				"style", getFooterID());
		Logcat.log(TAG, CLASS_NAME, "removeFooterBackLink", "mokukji.size():" + mokukji.size());
		if (mokukji.size() == 0) {
			return content;
		}

		for (final Element el : mokukji) {
			el.remove();
		}
		return docToString(doc);
	}

	/**
	 * Jsoup wraps the parse in html/body, so only the en-note elements are kept. The XML
	 * declaration and ENML DOCTYPE are then put back in front. The callers set XML output
	 * syntax, so empty elements such as <br /> stay well-formed.
	 */
	private String docToString(final Document doc) {
		final Elements elements = doc.getElementsByTag("en-note");
		if (elements == null) {
			return null;
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">"
				+ elements.toString();
	}

	/**
	 * Finds the first "<en-note" and then the first '>' after it. For "<en-note>x</en-note>" the
	 * tag starts at 0 and its '>' is at offset 8, so the result is 9 and the header goes right
	 * before "x". The result is -1 when either search fails.
	 */
	protected int getInsertHeaderPos(final String content) {
		int pos = -1;
		final int ennote_start_pos = content.indexOf("<en-note");
		if (ennote_start_pos < 0) {
			return pos;
		}
		final String tmp_str = content.substring(ennote_start_pos);
		final int ennote_start_endtag_pos = tmp_str.indexOf('>');
		if (ennote_start_endtag_pos < 0) {
			return pos;
		}
		pos = ennote_start_pos + ennote_start_endtag_pos + 1;
		return pos;
	}

	private String getENMLHeaderLink(Context context, final String mokuji_note_guid) {
		final String atag_link = getATagLink(context.getResources());
		if (atag_link == null) {
			return null;
		}
		// Combines the start tag, the subclass markup and HEADER_END_TAG into one complete block.
		return getHeaderStartTag(mokuji_note_guid) + atag_link + HEADER_END_TAG;

	}

	private String getENMLFooterLink(Context context, final String mokuji_note_guid) {
		final String atag_link = getATagLink(context.getResources());
		if (atag_link == null) {
			return null;
		}
		return getFooterStartTag(mokuji_note_guid) + atag_link + FOOTER_END_TAG;
	}

	/**
	 * The marker and guid are appended as if they were a CSS declaration. With guid g1 the
	 * attribute ends with "margin-bottom: 15px;note-linker-backlinkid:headerg1;".
	 */
	private String getHeaderStartTag(final String mokuji_note_guid) {
		return "<div style=\""
				+ "border-bottom:1px solid #ccc;"
				+ "padding-bottom:5px;"
				+ "margin-bottom: 15px;"
				+ getHeaderIDName(mokuji_note_guid)
				+ ";\">";
	}

	private String getFooterStartTag(final String mokuji_note_guid) {
		return "<div style=\""
				+ "border-top:1px solid #ccc;"
				+ "padding-top:10px;"
				+ "margin-top:20px;"
				+ getFooterIDName(mokuji_note_guid)
				+ ";\">";
	}

	/**
	 * The guid is appended with no separator, which makes the id unique for each work.
	 */
	private String getHeaderIDName(final String mokuji_note_guid) {
		return getHeaderID() + mokuji_note_guid;
	}

	private String getHeaderID() {
		return STYLE_PROPERTY_BACKLINK_ID + ":header";
	}

	private String getFooterIDName(final String mokuji_note_guid) {
		return getFooterID() + mokuji_note_guid;
	}

	private String getFooterID() {
		return STYLE_PROPERTY_BACKLINK_ID + ":footer";
	}

	/**
	 * Requires data.user to be set.
	 */
	protected String getLinkUrl(final String guid) {
		return data.user.getLinkURL(guid);
	}

	protected String getMokujiCopy() {
		return data.mokuji_copy;
	}

	protected WorkDraftTableHelper.ColumnData getDraftData() {
		return data.workinfo;
	}

	protected WorkAddedNoteHelper.ColumnData getPrevNote() {
		return data.prev_note;
	}

	protected WorkAddedNoteHelper.ColumnData getTargetNote() {
		return data.target_note;
	}

	protected WorkAddedNoteHelper.ColumnData getNextNote() {
		return data.next_note;
	}
}
