/*
 * Builds the HTML anchor block that links a note back to its draft note and to its neighbouring
 * notes. A layout index chooses an Items constant, and each constant pairs a layout resource with
 * a factory for one BackLinkItem subclass. Each subclass's getATagLink builds inline-styled
 * anchors from getDraftData, getPrevNote and getNextNote, or returns null when there is nothing to
 * write. Out-of-range or zero indexes resolve to NONE, whose factory returns no item; createNone
 * and createRemover instead build items whose link is always null.
 */
package net.zalreria.takenoko.model.bg;

import android.content.res.Resources;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.dao.db.browse.WorkAddedNoteHelper;
import net.zalreria.takenoko.util.Logcat;

/**
 * 目次から目次の投稿のバックリンクの作成
 *
 */
public class BackLink {

    private static final String TAG = "net.zalreria.takenoko.model.bg";
    private static final String CLASS_NAME = "BackLink";

    public BackLink() {
    }
    
    /**
     * True for any index that does not map to a real link layout. With eight constants, -1, 0 and
     * 8 give true, and 1 through 7 give false.
     */
    public static boolean isNon(int layout_index) {
        return ((layout_index < 0) || (Items.values().length <= layout_index)|| (Items.NONE.ordinal() == layout_index));        
    }
    
    public static boolean isMokujiCopy(int layout_index) {
        // isNon runs first and rules out out-of-range values, so the array lookup cannot throw.
        // Only index 7, BACK_LINK7, gives true.
        return ((isNon(layout_index) == false) && (Items.BACK_LINK7 == Items.values()[layout_index]));
    }
    
    public static BackLinkItem create(int layout_index, BackLinkItem.Data data) {
        
        // An out-of-range index is clamped to 0, which is NONE, whose create returns null. So
        // create(9, d) and create(0, d) both return null rather than throwing.
        if ((layout_index < 0) || (Items.values().length <= layout_index)) {
            layout_index = 0;
        }
        Items item = Items.values()[layout_index];
        Logcat.log(TAG, CLASS_NAME, "create", "item:" + item.name() + " index:" + layout_index);
        return item.create(data);
    }
    
    public static BackLinkItem createRemover(BackLinkItem.Data data) {
        // Passes a null Items, which the constructor ignores; the result is non-null but always
        // yields a null link.
        return new Remover(data, null);
    }
    
    public static BackLinkItem createNone(BackLinkItem.Data data) {
        // Unlike Items.NONE.create, which returns null, this gives callers a real item whose link
        // is null.
        return new NONE(data, Items.NONE);
    }

    /**
     * The ordinal of each constant is the layout index used by isNon, isMokujiCopy and create, so
     * reordering or inserting constants changes what a stored index means.
     */
    public enum Items {        
         NONE(R.layout.activity_create_above_editbacklink_img_non) {
            @Override
            BackLinkItem create(BackLinkItem.Data data) {
                return null;
            }
        }
        ,BACK_LINK1(R.layout.activity_create_above_editbacklink_img_1) {
            @Override
            BackLinkItem create(BackLinkItem.Data data) {
                return new Link1(data, this); 
            }
        }
        ,BACK_LINK2(R.layout.activity_create_above_editbacklink_img_2) {
            @Override
            BackLinkItem create(BackLinkItem.Data data) {
                return new Link2(data, this); 
            }
        }
        ,BACK_LINK3(R.layout.activity_create_above_editbacklink_img_3) {
            @Override
            BackLinkItem create(BackLinkItem.Data data) {
                return new Link3(data, this); 
            }
        }
        ,BACK_LINK4(R.layout.activity_create_above_editbacklink_img_4) {
            @Override
            BackLinkItem create(BackLinkItem.Data data) {
                return new Link4(data, this); 
            }
        }
        ,BACK_LINK5(R.layout.activity_create_above_editbacklink_img_5) {
            @Override
            BackLinkItem create(BackLinkItem.Data data) {
                return new Link5(data, this); 
            }
        }
        ,BACK_LINK6(R.layout.activity_create_above_editbacklink_img_6) {
            @Override
            BackLinkItem create(BackLinkItem.Data data) {
                return new Link6(data, this); 
            }
        }
        ,BACK_LINK7(R.layout.activity_create_above_editbacklink_img_7) {
            @Override
            BackLinkItem create(BackLinkItem.Data data) {
                return new Link7(data, this); 
            }
        }
        ;
        
        public int layout_id;
        
        private Items(int layout_id) {
            this.layout_id = layout_id;
        }

        /**
         * Each constant passes itself to its subclass, but every subclass constructor ignores that
         * argument and keeps only data.
         */
        abstract BackLinkItem create(BackLinkItem.Data data);
    }

    /**
     * One full-width, left-aligned link to the draft note's guid, labelled with a fixed string
     * resource.
     */
    private static class Link1 extends BackLinkItem {
        
        public Link1(BackLinkItem.Data data, Items item) {
            super(data); 
        }
        
        @Override
        protected String getATagLink(Resources res) {
            String label_mokuji = res.getString(R.string.label_backlink_strmokuji);
            String link = getLinkUrl(getDraftData().guid);
            
            return "<a style=\"color:#69aa35; text-align: left; width: 100%; float: left\" href=\"" + link + "\">" + label_mokuji + "</a><br/>";
        }
    }
    
    /**
     * Previous and next links labelled with string resources framed by escaped double angle
     * brackets.
     */
    private static class Link2 extends BackLinkItem {
        
        public Link2(BackLinkItem.Data data, Items item) {
            super(data); 
        }
        
        @Override
        protected String getATagLink(Resources res) {
            String strPrev = "&lt;&lt;" + res.getString(R.string.label_backlink_prev);
            String strNext = res.getString(R.string.label_backlink_next) + "&gt;&gt;";
            
            WorkAddedNoteHelper.ColumnData prev_note = getPrevNote();
            WorkAddedNoteHelper.ColumnData next_note = getNextNote();

            // With no neighbours it returns null. With one neighbour it returns a single
            // full-width link, where next is right-aligned and previous is left-aligned. With both
            // it returns two 50% halves on one line.
            if ((prev_note == null) && (next_note == null)) {
                return null;
            } else if (prev_note == null) {                
                String next_link = getLinkUrl(next_note.guid);
                return "<a style=\"color:#69aa35; text-align: right; width: 100%; float: left\" href=\"" + next_link + "\">" + strNext + "</a><br/>";
            } else if (next_note == null) {
                String prev_link = getLinkUrl(prev_note.guid);
                return "<a style=\"color:#69aa35; text-align: left; width: 100%; float: left\" href=\"" + prev_link + "\">" + strPrev + "</a><br/>";
            } else {
                String prev_link = getLinkUrl(prev_note.guid);
                String next_link = getLinkUrl(next_note.guid);
                return "<a style=\"color:#69aa35; text-align: left; width: 50%; float: left\" href=\"" + prev_link + "\">" + strPrev + "</a>" +
                        "<a style=\"color:#69aa35; text-align: right; width: 50%; float: left\" href=\"" + next_link + "\">" + strNext + "</a><br/>";                
            }
        }
    }

    /**
     * Adds a link to the draft note, so the result is never null: 100% for the draft note alone,
     * 50% plus 50% with one neighbour, and three 33% cells with both.
     */
    private static class Link3 extends BackLinkItem {
        
        public Link3(BackLinkItem.Data data, Items item) {
            super(data); 
        }
        
        @Override
        protected String getATagLink(Resources res) {
            WorkAddedNoteHelper.ColumnData prev_note = getPrevNote();
            WorkAddedNoteHelper.ColumnData next_note = getNextNote();
            String strMokuji = res.getString(R.string.label_backlink_strmokuji);
            String strPrev = "&lt;&lt;" + res.getString(R.string.label_backlink_prev);
            String strNext = res.getString(R.string.label_backlink_next) + "&gt;&gt;";
            String mokuji_link = getLinkUrl(getDraftData().guid);
            
            if ((prev_note == null) && (next_note == null)) {
                return "<a style=\"color:#69aa35; text-align: center; width: 100%; float: left\" href=\"" + mokuji_link + "\">" + strMokuji + "</a><br/>";
            } else if (prev_note == null) {
                String next_link = getLinkUrl(next_note.guid);
                return "<a style=\"color:#69aa35; text-align: right; width: 50%; float: left\" href=\"" + mokuji_link + "\">" + strMokuji + "</a>" +
                        "<a style=\"color:#69aa35; text-align: right; width: 50%; float: left\" href=\"" + next_link + "\">" + strNext + "</a><br/>";                
            } else if (next_note == null) {
                String prev_link = getLinkUrl(prev_note.guid);
                return "<a style=\"color:#69aa35; text-align: left; width: 50%; float: left\" href=\"" + prev_link + "\">" + strPrev + "</a>" + 
                        "<a style=\"color:#69aa35; text-align: left; width: 50%; float: left\" href=\"" + mokuji_link + "\">" + strMokuji + "</a><br/>";                 
            } else {
                String prev_link = getLinkUrl(prev_note.guid);
                String next_link = getLinkUrl(next_note.guid);
                return "<a style=\"color:#69aa35; text-align: left; width: 33%; float: left\" href=\"" + prev_link + "\">" + strPrev + "</a>" +
                        "<a style=\"color:#69aa35; text-align: center; width: 33%; float: left\" href=\"" + mokuji_link + "\">" + strMokuji + "</a>" +
                        "<a style=\"color:#69aa35; text-align: right; width: 33%; float: left\" href=\"" + next_link + "\">" + strNext + "</a><br/>";
            }
        }
    }

    /**
     * Same single link as Link1, but the label is the draft's own name instead of a string
     * resource.
     */
    private static class Link4 extends BackLinkItem {
        
        public Link4(BackLinkItem.Data data, Items item) {
            super(data); 
        }
        
        @Override
        protected String getATagLink(Resources res) {
            String strMokuji = getDraftData().name;
            String note_guid = getDraftData().guid;
            String link = getLinkUrl(note_guid);

            return "<a style=\"color:#69aa35; text-align: left; width: 100%; float: left\" href=\"" + link + "\">" + strMokuji + "</a><br/>";
        }
    }

    /**
     * Same shapes and null case as Link2, but the labels come from the neighbouring notes' name
     * fields.
     */
    private static class Link5 extends BackLinkItem {
        
        public Link5(BackLinkItem.Data data, Items item) {
            super(data); 
        }
        
        @Override
        protected String getATagLink(Resources res) {
            WorkAddedNoteHelper.ColumnData prev_note = getPrevNote();
            WorkAddedNoteHelper.ColumnData next_note = getNextNote();
            
            if ((prev_note == null) && (next_note == null)) {
                return null;
            } else if (prev_note == null) {
                // A next note named Ch2 gives the label Ch2&gt;&gt;, which renders as Ch2>>.
                String strNext = next_note.name + "&gt;&gt;";
                String next_link = getLinkUrl(next_note.guid);
                return "<a style=\"color:#69aa35; text-align: right; width: 100%; float: left\" href=\"" + next_link + "\">" + strNext + "</a><br/>";
            } else if (next_note == null) {
                String strPrev = "&lt;&lt;" + prev_note.name;
                String prev_link = getLinkUrl(prev_note.guid);
                return "<a style=\"color:#69aa35; text-align: left; width: 100%; float: left\" href=\"" + prev_link + "\">" + strPrev + "</a><br/>";
            } else {
                String strPrev = "&lt;&lt;" + prev_note.name;
                String prev_link = getLinkUrl(prev_note.guid);
                String strNext = next_note.name + "&gt;&gt;";
                String next_link = getLinkUrl(next_note.guid);
                return "<a style=\"color:#69aa35; text-align: left; width: 50%; float: left\" href=\"" + prev_link + "\">" + strPrev + "</a>" +
                        "<a style=\"color:#69aa35; text-align: right; width: 50%; float: left\" href=\"" + next_link + "\">" + strNext + "</a><br/>";                
            }
        }
    }

    /**
     * Same three-cell layout as Link3, with the draft name and neighbour names used as labels; it
     * never returns null.
     */
    private static class Link6 extends BackLinkItem {
        
        public Link6(BackLinkItem.Data data, Items item) {
            super(data); 
        }
        
        @Override
        protected String getATagLink(Resources res) {
            WorkAddedNoteHelper.ColumnData prev_note = getPrevNote();
            WorkAddedNoteHelper.ColumnData next_note = getNextNote();
            String strMokuji = getDraftData().name;
            String mokuji_link = getLinkUrl(getDraftData().guid);

            if ((prev_note == null) && (next_note == null)) {
                return "<a style=\"color:#69aa35; text-align: center; width: 100%; float: left\" href=\"" + mokuji_link + "\">" + strMokuji + "</a><br/>";
            } else if (prev_note == null) {
                String next_link = getLinkUrl(next_note.guid);
                String strNext = next_note.name + "&gt;&gt;";
                return "<a style=\"color:#69aa35; text-align: right; width: 50%; float: left\" href=\"" + mokuji_link + "\">" + strMokuji + "</a>" +
                        "<a style=\"color:#69aa35; text-align: right; width: 50%; float: left\" href=\"" + next_link + "\">" + strNext + "</a><br/>";                
            } else if (next_note == null) {
                String prev_link = getLinkUrl(prev_note.guid);
                String strPrev = "&lt;&lt;" + prev_note.name;
                return "<a style=\"color:#69aa35; text-align: left; width: 50%; float: left\" href=\"" + prev_link + "\">" + strPrev + "</a>" + 
                        "<a style=\"color:#69aa35; text-align: left; width: 50%; float: left\" href=\"" + mokuji_link + "\">" + strMokuji + "</a><br/>";                 
            } else {
                String prev_link = getLinkUrl(prev_note.guid);
                String next_link = getLinkUrl(next_note.guid);
                String strPrev = "&lt;&lt;" + prev_note.name;
                String strNext = next_note.name + "&gt;&gt;";
                return "<a style=\"color:#69aa35; text-align: left; width: 33%; float: left\" href=\"" + prev_link + "\">" + strPrev + "</a>" +
                        "<a style=\"color:#69aa35; text-align: center; width: 33%; float: left\" href=\"" + mokuji_link + "\">" + strMokuji + "</a>" +
                        "<a style=\"color:#69aa35; text-align: right; width: 33%; float: left\" href=\"" + next_link + "\">" + strNext + "</a><br/>";
            }
        }
    }

    /**
     * The only layout isMokujiCopy reports; its markup comes entirely from getMokujiCopy in
     * BackLinkItem.
     */
    private static class Link7 extends BackLinkItem {
        
        public Link7(BackLinkItem.Data data, Items item) {
            super(data); 
        }
        
        @Override
        protected String getATagLink(Resources res) {
            return getMokujiCopy();
        }
    }

    /**
     * Built only by createNone; it returns a null link for every input.
     */
    private static class NONE extends BackLinkItem {
        
        public NONE(BackLinkItem.Data data, Items item) {
            super(data); 
        }
        
        @Override
        protected String getATagLink(Resources res) {
            return null;
        }
    }
    
    /**
     * Built only by createRemover with a null Items; it returns a null link for every input.
     */
    private static class Remover extends BackLinkItem {
        
        public Remover(BackLinkItem.Data data, Items item) {
            super(data); 
        }
        
        @Override
        protected String getATagLink(Resources res) {
            return null;
        }
    }

}
