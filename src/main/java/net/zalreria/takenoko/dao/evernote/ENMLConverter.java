/*
 * Turns a note's ENML body into an HTML page for display, then can swap large images for locally
 * cached full-size copies. convert strips everything before <en-note, rewrites to-do tags as
 * checkboxes, parses the result with Jsoup and fills each en-media element with either a thumbnail
 * img or an attachment box, queuing images over 300 pixels on a side. downloadLargeImages must run
 * afterwards on the same instance, because it reads that queue and the token and shard id that
 * convert stored. It trims the cache directory, downloads missing resources and points their img
 * src at the cached files.
 */
package net.zalreria.takenoko.dao.evernote;

import com.evernote.edam.type.Note;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import net.zalreria.takenoko.model.ENAuth;
import net.zalreria.takenoko.util.Logcat;

import org.apache.commons.codec.binary.Base64;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ENMLをHTMLに変換する。その過程で大きい画像はダウンロードしキャッシュファイルとしてHTMLに埋め込む。
 *
 */
public class ENMLConverter {
	/** <en-note..の文字列から開始位置 */
	final public static String CONTENT_START_TAG = "<en-note";
	/** </en-note>の文字列から終了位置 */
	public final static String CONTENT_END_TAG = "</en-note>";
	/**
	 * Prepended before the note body; the meta tag sets the charset to UTF-8 and the body padding
	 * leaves 100px of space after the last content.
	 */
	public final static String HTML_HEADER = "<html><head><meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\"><style type=\"text/css\"> body {padding-bottom: 100px;} </style></head>";
	public final static String HTML_FOOTER = "</html>";

	/**
	 * Inline PNG data URI used as the icon in every attachment box that getAppendTag builds.
	 */
	public final static String BINALY_IMG_CLIP = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABoAAAAYCAYAAADkgu3FAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA+5pVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtbG5zOmRjPSJodHRwOi8vcHVybC5vcmcvZGMvZWxlbWVudHMvMS4xLyIgeG1wTU06T3JpZ2luYWxEb2N1bWVudElEPSJ1dWlkOjY1RTYzOTA2ODZDRjExREJBNkUyRDg4N0NFQUNCNDA3IiB4bXBNTTpEb2N1bWVudElEPSJ4bXAuZGlkOkE2NjRBNUMyMDY3RjExRTI5OUZEQTZGODg4RDc1ODdCIiB4bXBNTTpJbnN0YW5jZUlEPSJ4bXAuaWlkOkE2NjRBNUMxMDY3RjExRTI5OUZEQTZGODg4RDc1ODdCIiB4bXA6Q3JlYXRvclRvb2w9IkFkb2JlIFBob3Rvc2hvcCBDUzYgKE1hY2ludG9zaCkiPiA8eG1wTU06RGVyaXZlZEZyb20gc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDowMTgwMTE3NDA3MjA2ODExODA4M0ZFMkJBM0M1RUU2NSIgc3RSZWY6ZG9jdW1lbnRJRD0ieG1wLmRpZDowNjgwMTE3NDA3MjA2ODExODA4M0U3NkRBMDNEMDVDMSIvPiA8ZGM6dGl0bGU+IDxyZGY6QWx0PiA8cmRmOmxpIHhtbDpsYW5nPSJ4LWRlZmF1bHQiPmdseXBoaWNvbnM8L3JkZjpsaT4gPC9yZGY6QWx0PiA8L2RjOnRpdGxlPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/PiOeYyQAAAEXSURBVHjatJYNEYYgDIalARG+CEQgghGIYAQjGMEIRiACEYxAAz7whjcn3Mkfd++djsHDZAwn59xUK9+Ul/FyRIeXfPhWAriXTgCotmqQbz8ShYHIRIgCnk8KK4WEySyaZCUL4CjiA/nJFogC+0wi0ADiyL63QlRmbzT0L/Bue0EM7M8WbeAjb59OEI4+YxmoAsJRNp4v3wGQoBns+j7AAyCKJMJlGwVRrwwcDLG3PxpkUeeMFnA0QMSj1pECKRIFdGuBQP/1yaLD8qFqF0MiaMW5PwJCQXoU5FNEPSARJFP3S+aSq4Lkss5AlDsp/dUQeo5y/wAWQUQN5HWVw2p3gGqoVzyxX0WQIBY3qqQxxgLcloz5CzAAztzyHcNnfyEAAAAASUVORK5CYII=";

	/** キャッシュファイルの上限数 */
	static final int CACHE_FILE_LIMIT_COUNT = 10;
	/** 縦または横が300を超える画像。後でダウンロードする。 */
	List<ResData> dlimages = new ArrayList<ENMLConverter.ResData>();

	/** WebViewで大きい画像が含まれている内容*/
	public boolean isLargeImage() {
		// True once convert has queued at least one large image, so downloadLargeImages has files
		// to fetch.
		return dlimages.size() > 0;
	}

	/**
	 * Stored by convert and read by downloadLargeImages to build download URLs, so convert must be
	 * called first on the same instance; dlimages likewise only grows, so its entries accumulate
	 * across conversions.
	 */
	String authToken;
	String shardID;

	/** INoteからhtmlに変換*/
	public String convert(Note note, final String authToken, final String shardID) {
		this.authToken = authToken;
		this.shardID = shardID;
		String content = note.getContent();
		// A null content returns null at once, and no resources are examined.
		if (content == null) {
			return null;
		}
		// <en-noteより前を削除する
		content = content.substring(content.indexOf(CONTENT_START_TAG));
		// Content must contain <en-note, since indexOf would return -1 and substring would throw;
		// after the cut the content starts at that tag, so any to-do tag is found at an index
		// above zero.
		final int todo_index = content.indexOf("<en-todo");
		if (todo_index > 0) {
			content = content.replaceAll("<en-todo", "<input type=\"checkbox\" ");
			// Any checked attribute makes an HTML checkbox ticked whatever its value, so
			// checked="false" is removed while checked="true" is kept.
			content = content.replaceAll("checked=\"false\"", "");
		}
		content = content.replaceAll("</en-todo>", "");

		final StringBuilder sb = new StringBuilder();
		sb.append(HTML_HEADER);
		sb.append(content);
		sb.append(HTML_FOOTER);
		Logcat.log("文字列処理終り");
		// Pretty printing is turned off next so that the note's own whitespace comes out unchanged
		// when the document is serialized.
		Document doc = Jsoup.parse(sb.toString());

		doc.outputSettings().prettyPrint(false);
		Logcat.log("パース終り");

		final List<Resource> resources = note.getResources();
		// Hex body hashes kept in the same order as resources, so an index found in this list also
		// indexes the resource list.
		final List<String> rHash = new ArrayList<String>();
		if (resources != null) {
			for (Resource resource : resources) {
				rHash.add(bytesToHex(resource.getData().getBodyHash()));
			}

			// Each en-media element is matched to a resource by comparing its hash attribute with
			// these strings; -1 means no resource carries that hash, and a generic Unknown file
			// box is used.
			for (final Element node : doc.getElementsByTag("en-media")) {
				final Attributes node_map = node.attributes();
				final String type = node_map.get("type");

				final String hash = node_map.get("hash");
				final int resource_idx = rHash.indexOf(hash);
				Logcat.log("hash:" + hash + " resource_idx:" + resource_idx);
				final Element new_element;
				if (resource_idx < 0) {
					new_element = getAppendTag(doc, "Unknown file");
				} else {
					Resource resource = resources.get(resource_idx);
					Logcat.log("Resource ID:" + resource.getGuid());

					// Only these four image types get an img; any other type becomes an attachment
					// box labeled with the resource's file name.
					if (type.equals("image/png") || type.equals("image/jpeg") || type.equals("image/gif") || type.equals("image/bmp")) {
						final StringBuilder strbuilder = new StringBuilder();
						// Thumbnail URL of the form
						// host/shard/<shardID>/thm/res/<guid>?auth=<token>.
						strbuilder.append(ENAuth.getHostUrl());
						strbuilder.append("/shard/");
						strbuilder.append(shardID);
						strbuilder.append("/thm/res/");
						strbuilder.append(resource.getGuid());
						strbuilder.append("?auth=");
						strbuilder.append(authToken);

						// Either side above 300 queues a full download, e.g. 320 by 200 is queued
						// while 300 by 300 is not; the thumbnail img is still inserted and is
						// rewritten later by downloadLargeImages.
						if (300 < resource.getHeight() || 300 < resource.getWidth()) {
							final ResData d = new ResData();
							d.resGuid = resource.getGuid();
							d.mime = resource.getMime();
							dlimages.add(d);
						}

						final String url = strbuilder.toString();
						// 認証トークンはログに出さない
						Logcat.log("リソースURL:" + url.substring(0, url.indexOf("?auth=")));
						new_element = doc.createElement("img");
						Attributes at = new_element.attributes();
						at.put("src", url);
						at.put("style", "max-width: 100%");

					} else {
						final ResourceAttributes attr = resource.getAttributes();
						new_element = getAppendTag(doc, attr.getFileName());
					}
				}

				// The new markup replaces the en-media element's inner HTML, so the en-media tag
				// stays as a wrapper around it.
				node.html(new_element.toString());
			}
			content = doc.toString();
		} else {
			// Without resources the en-media elements are left exactly as parsed.
			content = doc.toString();
		}
		// 内容には認証トークン付きのURLが含まれるため長さのみ出力する
		Logcat.log("content length：" + content.length());
		Logcat.log("en-mediaの処理終り");
		return content;
	}

	/**
	 * Builds a detached inline-block div holding the clip icon and the file name, added as a text
	 * node; the caller inserts its markup into the page.
	 */
	private static Element getAppendTag(final Document doc, final String filename) {
		Logcat.log("filename:" + filename);
		final Element root = doc.createElement("div");
		root.attributes()
			.put("style", "padding-right:10px;padding-top:10px;display:inline-block; min-width:196px;text-align: left; background-color: rgb(236,240,243); border: rgb(190,198,203) 1px solid;");

		Element element_img = doc.createElement("img");
		Attributes img_at = element_img.attributes();
		img_at.put("src", BINALY_IMG_CLIP);
		img_at.put("style", "padding-left:10px;padding-right:10px;padding-bottom:10px;");
		root.appendChild(element_img);

		Element element_span = doc.createElement("span");
		element_span.attributes()
		.put("style", "vertical-align: top;color:#005580;font-family: Helvetica,Arial,'Droid Sans',sans-serif;font-size:16px;");
		element_span.appendText(filename);
		root.appendChild(element_span);

		return root;
	}

	/**
	 * 大きい画像をダウンロードしHTMLのイメージ部分を更新する。
	 * @param dir キャッシュディレクトリ保存先
	 * @param content 変換済みのHTML
	 * @return 大きいイメージを含むHTML
	 */
	public String downloadLargeImages(final File dir, final String content) {
		String html = content;
		// The cache limit is applied before this call's downloads, so the directory can end up
		// above the limit by as many files as are downloaded here.
		deleteOldFiles(dir);

		// First pass reduces each queued image's tag to one whose src is the bare guid, so the
		// second pass can swap just the guid for a file path.
		for (ResData rd : dlimages) {
			html = replaceImgSrc(html, rd.resGuid);
		}

		for (ResData rd : dlimages) {
			Logcat.log("rd.resGuid:" + rd.resGuid);
			// The cache file is named from guid and mime, e.g. guid g1 with image/png becomes
			// g1.png; an existing file is reused without downloading.
			final File f = new File(dir, rd.resGuid + "." + rd.getFileTypeStr());

			final String src = "file://" + f.getAbsolutePath();
			if (!f.exists()) {
				download(rd.resGuid, authToken, shardID, f);
			}
			html = replaceImgSrc(html, rd.resGuid, src);
			Logcat.log("img src replace");
		}
		return html;
	}


	/**
	 * 上限を超えた古いキャッシュファイルを削除する。
	 * @param dir
	 */
	void deleteOldFiles(final File dir) {
		// dir must be an existing directory, since listFiles returns null otherwise and its length
		// is read directly.
		final File[] files = dir.listFiles();
		Logcat.log("image files count:" + files.length);
		if (CACHE_FILE_LIMIT_COUNT < files.length) {
			// TreeMap keys sort ascending, so iteration visits the oldest files first; with 13
			// files deleteCount is 3 and the three oldest are deleted.
			Map<Long, File> map = new TreeMap<Long, File>();
			for (File f: files) {
				map.put(f.lastModified(), f);
			}

			int deleteCount = files.length - CACHE_FILE_LIMIT_COUNT;
			int count = 0;
			Iterator<File> iterator = map.values().iterator();
			while (iterator.hasNext()) {
				File f = iterator.next();
				f.delete();
				if (++count >= deleteCount) {
					break;
				}
			}

		}
	}

	String replaceImgSrc(final String content, final String resGuid) {
		// img src="hogehoge.png" style="max-width: 100%"
		StringBuilder pttn = new StringBuilder();
		// Matches an img tag whose src contains the guid; the guid is inserted into the pattern
		// unquoted.
		pttn.append("<img[^>]*src=\"?([^\"])*");
		pttn.append(resGuid);
		pttn.append("?([^\"])\"?[^>]*>");
		Pattern ptn = Pattern.compile(pttn.toString());
		Matcher mt = ptn.matcher(content);
		// find is used only for the log; replaceFirst compiles the same pattern again and rewrites
		// just the first matching tag, keeping max-width 100%.
		Logcat.log("[" + pttn.toString() + "]mt.find():" + mt.find());
		return content.replaceFirst(pttn.toString(), "<img src=\"" + resGuid + "\" style=\"max-width: 100%\" />");
	}

	String replaceImgSrc(final String content, final String resGuid, final String imgSrcData) {
		// Plain text replacement of the first occurrence of the guid, with no regex; if the guid
		// is absent the content is returned unchanged.
		final int index = content.indexOf(resGuid);
		return index >= 0 ? content.substring(0, index) + imgSrcData + content.substring(index + resGuid.length()) : content;
	}


	/** ダウンロードルーチン */
	private void download(final String resGuid, final String authToken, final String shardID, final File file) {
		Logcat.log("download start");
		// Full resource URL, without the /thm segment used for thumbnails.
		final String url = ENAuth.getHostUrl() + "/shard/" + shardID + "/res/" + resGuid + "?auth=" + authToken;
		Logcat.log("url:" + url.substring(0, url.indexOf("?auth=")));

		try {
			final HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
			// set header
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("User-Agent", "Java/THttpClient");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.connect();

			final int responseCode = connection.getResponseCode();
			// Any status other than 200 throws, landing in the catch below before the output file
			// is opened.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				Logcat.log("responseCode is OK");
			} else {
				Logcat.log("responseCode is NOT OK");
				throw new IOException("responseCode:" + responseCode);
			}
			// The last parameter is the target file, and the response body is written to it.
			FileOutputStream fos = new FileOutputStream(file);
			final InputStream is = connection.getInputStream();
			final byte[] buf = new byte[1024];
			int len;

			// Copies the body in 1024-byte chunks until read returns -1.
			while ((len = is.read(buf)) != -1)
				fos.write(buf, 0, len);
			fos.close();
			connection.disconnect();

		} catch (Throwable t) {
			// デバッグ用
			t.printStackTrace();
			// An empty or partial file would be taken as a cached image, so none is left.
			file.delete();
		}
	}

	/** ダウンロードルーチン */
	private byte[] download(final String resGuid, final String authToken, final String shardID) {
		// Same request as the file variant, but the response body is collected in memory and
		// returned.
		ByteArrayOutputStream requestBuffer_ = new ByteArrayOutputStream();

		Logcat.log("download start");
		// Taken before anything is written to the buffer, so a zero-length body is sent with the
		// POST.
		final byte[] data = requestBuffer_.toByteArray();
		final String url = ENAuth.getHostUrl() + "/shard/" + shardID + "/res/" + resGuid + "?auth=" + authToken;
		Logcat.log("url:" + url.substring(0, url.indexOf("?auth=")));

		try {
			final HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
			// set header
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("User-Agent", "Java/THttpClient");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.connect();

			connection.getOutputStream().write(data);
			// get response
			final int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// 正常
				Logcat.log("responseCode is OK");
				Logcat.log("data data.length:" + data.length);
			} else {
				// A non-200 status is only logged; getInputStream then throws for error codes, the
				// catch swallows it, and the method returns whatever was read, possibly an empty
				// array.
				Logcat.log("responseCode is NOT OK");
			}

			// get response data
			final InputStream is = connection.getInputStream();
			final byte[] buf = new byte[1024];
			int len;

			while ((len = is.read(buf)) != -1)
				requestBuffer_.write(buf, 0, len);
			Logcat.log("requestBuffer_.size():" + requestBuffer_.size());
			connection.disconnect();

		} catch (Throwable t) {
			// デバッグ用
			t.printStackTrace();
		}

		return requestBuffer_.toByteArray();
	}

	/**
	 * Serializes a W3C DOM node recursively: text nodes emit their value, a document node emits
	 * only its children, and elements emit their tag and attributes in order; attribute values and
	 * text are appended without escaping.
	 */
	public static String getStringFromNode(Node root) {
		StringBuilder result = new StringBuilder();

		if (root.getNodeType() == Node.TEXT_NODE) {
			result.append(root.getNodeValue());
		} else {
			boolean closing = false;
			if (root.getNodeType() != Node.DOCUMENT_NODE) {
				StringBuffer attrs = new StringBuffer();
				for (int k = 0; k < root.getAttributes()
						.getLength(); ++k) {
					attrs.append(" ").append(root.getAttributes().item(k).getNodeName())
					.append("=\"").append(root.getAttributes().item(k).getNodeValue())
					.append("\"");
				}
				// 子要素がなければ <div/> の形で閉じる
				if (root.getChildNodes().getLength() == 0) {
					// 子供なし
					closing = true;
				}

				// An element with no children closes itself, e.g. <br/>, and gets no end tag
				// below; otherwise its children follow and </name> closes it.
				if (closing) {
					result.append("<"+root.getNodeName()+""+attrs+"/>");
				} else {
					result.append("<"+root.getNodeName()+""+attrs+">");
				}
			}

			NodeList nodes = root.getChildNodes();
			for (int i = 0, j = nodes.getLength(); i < j; i++) {
				Node node = nodes.item(i);
				result.append(getStringFromNode(node));
			}
			if (!closing && root.getNodeType() != Node.DOCUMENT_NODE) {
				result.append("</"+root.getNodeName()+">");
			}
		}

		return result.toString();
	}

	/**
	 * Lowercase hex, two digits per byte: 0x0A becomes 0a after the padding zero, and -1 masks to
	 * 255 and becomes ff.
	 */
	public static String bytesToHex(byte[] bytes) {
		final StringBuilder sb = new StringBuilder();
		for (byte hashByte : bytes) {
			int intVal = 0xff & hashByte;
			if (intVal < 0x10) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(intVal));
		}
		return sb.toString();
	}


	public static String encodeFileToBase64Binary(byte[] bytes) {
		Logcat.log("bytes.length:" + bytes.length);
		// The one-argument encodeBase64 adds no line breaks; the output bytes are ASCII, so the
		// default charset decodes them.
		byte[] encoded = Base64.encodeBase64(bytes);
		return new String(encoded);
	}

	/**
	 * Guid and mime of one queued large image, enough to build its download URL and cache file
	 * name.
	 */
	private static class ResData {
		String resGuid;
		String mime;

		/**
		 * Maps the four image types to extensions; null or any other mime falls back to jpg.
		 */
		String getFileTypeStr() {
			if (mime == null) {
				return "jpg";
			} else if (mime.equals("image/png")) {
				return "png";
			} else if (mime.equals("image/jpeg")) {
				return "jpg";
			} else if (mime.equals("image/gif")) {
				return "gif";
			} else if (mime.equals("image/bmp")) {
				return "bmp";
			}

			return "jpg";
		}
	}
}
