/*
 * Parses note markup with jsoup and edits the anchors whose href starts with the scheme prefix,
 * keeping them in document order. init, or the content constructor, must run before anything else,
 * since the no-argument constructor leaves the document and link list null. Each index-based
 * method refers to the link list captured in init. Edits change the parsed document in place, and
 * toString writes it back out as the note body behind an XML declaration and DOCTYPE.
 */
package net.zalreria.takenoko.model;

import java.util.ArrayList;
import java.util.List;

import net.zalreria.takenoko.util.Logcat;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MokujiAnalyzer {
    private static final String TAG = "net.zalreria.takenoko.model";
    private static final String CLASS_NAME = "MokujiAnalyzer";
    private static final String NOTE_CONTENT_ELEMENT = "en-note";
    private static final int NOTE_GUID_SPLIT_INDEX = 6;

    private Document doc;
    private Elements elements;

    public MokujiAnalyzer(){}

    public MokujiAnalyzer(String content){
        init(content);
    }

    public void init(String content){
        Logcat.log(TAG, CLASS_NAME, "init", "start");
        doc = Jsoup.parse(content);
        // Pretty printing is off so that serializing keeps the original whitespace and layout.
        // XML syntax closes empty elements such as <br />, as ENML must be well-formed XML.
        doc.outputSettings().prettyPrint(false).syntax(Document.OutputSettings.Syntax.xml);
        // Captured once, so anchors added or removed later are not reflected in this list.
        elements = doc.getElementsByAttributeValueStarting("href", "evernote://");
        Logcat.log(TAG, CLASS_NAME, "init", "end");
    }

    public static class Data{
        public String link;
        public String title;
        public String guid;
    }

    /**
     * A link with seven or fewer segments keeps a null guid.
     */
    public List<Data> analyzeLinkList(){
        Logcat.log(TAG, CLASS_NAME, "analyzeLinkList", "start");
        List<Data> list = new ArrayList<Data>();
        if(elements != null){
            for (Element el : elements) {
                final String title = el.text();
                final String link = el.attr("href");
                Logcat.log(TAG, CLASS_NAME, "analyzeLinkList", "el title:" + title+" link:" + link);
                Data data = new Data();
                data.title = title;
                data.link = link;
                final String[] sp = link.split("/");
                if(sp.length > NOTE_GUID_SPLIT_INDEX){
                    data.guid = sp[NOTE_GUID_SPLIT_INDEX];
                }
                list.add(data);
            }
        }
        return list;
    }

    public int size() {
        return elements == null ? 0 : elements.size();
    }

    /**
     * Pairs links with replacements by position and stops at the shorter list; for 5 links and 3
     * replacements only the first 3 links change.
     */
    public void replaceLink(List<Data> replacement) {
        for(int index = 0; (index < elements.size()
                            && (index <= replacement.size()-1));
                            index++){
            final Data data = replacement.get(index);
            final Element el = elements.get(index);
            replaceHrefAttr(el, data.link);
            replaceAtagText(el, data.title);
        }
    }

    /**
     * Each string is appended at the end of the grandparent of the last link, for a link inside an
     * item inside a list that is the list itself; needs at least one link.
     */
    public void insertHtml(List<String> htmlList){
        Element parent = elements.get(elements.size()-1).parent();
        for(String html : htmlList){
            parent.parent().append(html);
        }
    }

    /**
     * Appends to the first en-note element, which must exist.
     */
    public void insertHtmlToTopElement(String html){
        doc.select(NOTE_CONTENT_ELEMENT).first().append(html);
    }

    /**
     * Removes the link's parent element, not just the anchor; the captured list keeps the entry,
     * so later indices still match the order from init.
     */
    public void deleteLink(int index){
        if(index > size()-1) {
            Logcat.log(TAG, CLASS_NAME, "deleteLink", "invalid");
            return;
        }else{
            Logcat.log(TAG, CLASS_NAME, "deleteLink", "remove index:" + index);
            Element el = elements.get(index);
            el.parent().remove();
        }
    }

    /**
     * Only the first element whose style contains the marker is renamed, and each scheme link
     * inside it has its parent renamed too, e.g. a list container and its items.
     */
    public void changeTag(String parentTagName, String liTagName){
        final Elements mokujiElements = doc.getElementsByAttributeValueContaining("style", "note-linker-mokuji");
        if(mokujiElements.size() > 0){
            mokujiElements.get(0).tagName(parentTagName);
            Elements addednote_elements = mokujiElements.get(0).getElementsByAttributeValueStarting("href", "evernote://");
            for(Element el : addednote_elements){
                el.parent().tagName(liTagName);
            }
        }
    }

    public void replaceHrefAttr(Element el, String value){
        el.attr("href", value);
    }
    public void replaceAtagText(Element el, String value){
        el.text(value);
    }

    public Document getDocument() {
        return doc;
    }

    /**
     * Outer HTML of each captured link, in document order.
     */
    public List<String> getLinkList(){
        List<String> list = new ArrayList<String>();
        for (Element el : elements) {
            list.add(el.toString());
        }
        return list;
    }

    @Override
    public String toString(){
        return doToString(doc);
    }

    /**
     * Static so any parsed Document can be written out; all en-note elements are joined after the
     * fixed prolog, using the document's own output settings.
     */
    public static String doToString(Document doc){
        final Elements elements = doc.getElementsByTag(NOTE_CONTENT_ELEMENT);
        if(elements == null)
            return null;
        final String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">";
        return xml+elements.toString();
    }
}
