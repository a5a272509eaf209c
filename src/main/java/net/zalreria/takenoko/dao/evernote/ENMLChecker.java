/*
 * Parses an Evernote ENML note into a DOM so a marked div can be replaced by back-link text. The
 * constructor splits the content at "<en-note": whatever precedes it is kept verbatim as mHeader,
 * and the rest is ampersand-escaped and parsed. getTargetNode finds the first div whose style
 * attribute contains the id text. exchangeBackLink swaps that div for a text node and serialises
 * the document with the header prepended.
 */
package net.zalreria.takenoko.dao.evernote;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.zalreria.takenoko.util.Logcat;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class ENMLChecker {
	private static final String TAG = "net.zalreria.takenoko.model.bg";
	private static final String CLASS_NAME = "ENMLChecker";

	private static final String START_TAG = "<en-note";

	/**
	 * Mutated in place by exchangeBackLink, so a later call works on the already changed tree.
	 */
	private Document mDocument = null;

	/**
	 * Becomes true only when parsing completes without one of the caught exceptions.
	 */
	private boolean mValidFlg = false;

	/**
	 * Holds the full raw content, header included, without ampersand escaping.
	 */
	private String mContent = null;

	private String mHeader = null;

	public ENMLChecker(String content) {
        
		mContent = content;

		// Everything before <en-note is kept as the header and only the body is parsed
		int startIndex = mContent.indexOf(START_TAG);
        mHeader = mContent.substring(0 , startIndex);

        // Parsing starts at en-note, so the parser sees that element as the single root.
        content = mContent.substring(startIndex);

        content = sanitizingAmpersand(content);

        InputStream is = new ByteArrayInputStream(content.getBytes());
        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
        try {
			DocumentBuilder builder = dbfactory.newDocumentBuilder();
			mDocument = builder.parse(is);
	        mValidFlg = true;

		} catch (ParserConfigurationException e) {
	        Logcat.stackTrace(TAG, CLASS_NAME, "<init>", "ParserConfigurationException", e);
		} catch (SAXException e) {
	        Logcat.stackTrace(TAG, CLASS_NAME, "<init>", "SAXException", e);
		} catch (IOException e) {
	        Logcat.stackTrace(TAG, CLASS_NAME, "<init>", "IOException", e);
		}
	}

	/**
	 * After a failed parse this returns false even when the id text is present.
	 */
	public boolean isIDName(String idName) {
		if(mValidFlg == false) {
			return false;
		}
		return isIDName(mContent, idName);
	}

	private boolean isIDName(String value, String idName) {

		// This is a plain substring test, so "id1" also matches inside "id12".
		int indexIdx = value.indexOf(idName);
		if(0 <= indexIdx) {
			return true;
		}
		return false;
	}

	public String exchangeBackLink(String backLinkStr, String idName) {
		String retStr = null;

		Node node = getTargetNode(idName);
		if(node == null) {
			retStr= null;
		}else {

			// backLinkStr becomes one text node, not parsed markup.
			Text text = mDocument.createTextNode(backLinkStr);
			Node pnode = node.getParentNode();
			pnode.replaceChild(text, node);

			// The header was excluded from parsing, so it is put back in front of the serialised
			// body.
			retStr = mHeader + ENMLConverter.getStringFromNode(mDocument);
		}
		
		return retStr;
	}

	public Node getTargetNode(String idName) {
		// Elements come back in document order, so the first matching div wins.
		NodeList divList = mDocument.getElementsByTagName("div");
		if(divList == null || divList.getLength() == 0) {
			return null;
		}
		for(int i=0; i<divList.getLength(); i++) {
			Node node = divList.item(i);

			if(node.hasAttributes()) {
				NamedNodeMap attrMap = node.getAttributes();
				for(int j=0; j<attrMap.getLength(); j++) {
					final Attr attr = (Attr)attrMap.item(j);					

					// Only the style attribute is searched. For example, a div with style
					// "color:red;id7" matches idName "id7".
					if(attr.getName().equals("style")) {
						if(isIDName(attr.getValue(), idName)) {
							return node;
						}
					}
				}
			}
		}
		return null;
	}

    // Escapes every '&' so the content can be parsed as XML
    protected static String sanitizingAmpersand(String FROM) {
        StringBuffer strResult = null;
    	strResult = new StringBuffer();

        // Every other character, including '<', is copied unchanged, so the markup itself stays
        // intact.
        for(int index = 0 ; index < FROM.length();index++) {
        	switch(FROM.charAt(index)) {
        	// Example: "a&b" becomes "a&amp;b", and "&lt;" becomes "&amp;lt;".
        	case '&':
        		strResult.append("&amp;");
        		break;
        	default:
        		strResult.append(FROM.charAt(index));
        	}
        }

        return strResult.toString();
    }
}
