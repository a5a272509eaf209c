/*
 * Holds note search results as rows keyed by guid and shows them in an Android ListView where each
 * row can be toggled between unchecked and added, or long-pressed to request its content. setData
 * merges each batch of results into the keyed row set, and attachListView then builds a hidden
 * read-more footer, an adapter over the set's row list and a scroll listener that calls loadMore
 * near the bottom. Row taps and long presses reach the Listener through one GestureDetector shared
 * by the adapter. attachView must run first, because changeMessage, startSearch, attachListView
 * and refresh all use the message and loading views it stores, and refresh also needs the adapter
 * that attachListView creates.
 */
package net.zalreria.takenoko.activity.create.addnote;

import android.content.Context;
import android.content.res.Resources;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import net.zalreria.takenoko.R;
import net.zalreria.takenoko.model.CreateResourceGroup;
import net.zalreria.takenoko.model.ENSearchNote;
import net.zalreria.takenoko.model.create.AddNoteData;
import net.zalreria.takenoko.model.list.ListDataSet;
import net.zalreria.takenoko.util.Logcat;

public class MainAboveListView {

    private static final String TAG = "net.zalreria.takenoko.activity.create.addnote";
    private static final String CLASS_NAME = "MainAboveListView";
    
    /**
     * Each constant carries the icon shown for the row and reports what a tap does from that
     * state: UNCHECKED sends doCheck with the row's guid, name and raw timestamps, while ADDED
     * sends doUncheck. onCheck is called with the status as it was before the tap toggles it.
     */
    enum RowStatus {
        UNCHECKED(R.drawable.ic_input_add) {
            @Override 
            void onCheck(Listener listener, Row row){
                listener.doCheck(row.guid, row.name,row.created,row.updated); }
        }, 
        
        ADDED(R.drawable.ic_input_del) {
            @Override 
            void onCheck(Listener listener, Row row){ listener.doUncheck(row.guid); }
        },;

        int iconID;
        
        RowStatus(int iconID){
            this.iconID = iconID;
        }
        
        abstract void onCheck(Listener listener, Row row);
        
    }
    
    /**
     * A row in LOADING shows a progress bar in place of its summary until stopContentLoading sets
     * it back to NORMAL.
     */
    enum ContentStatus {
        NORMAL,
        LOADING,
    }
    
    /**
     * The Disp fields hold display strings for the date line, while created and updated keep the
     * raw longs that doCheck passes on.
     */
    static class Row {
        
        String name = null;
        String guid = null;
        String summary = null;
        String createdDisp = null;
        String updatedDisp = null;
        long created;
        long updated;
        
        RowStatus status = RowStatus.UNCHECKED;
        ContentStatus con_status = ContentStatus.NORMAL;
        
        /**
         * With only two states, two calls return the row to where it started.
         */
        void changeStatus (){
            status = (status == RowStatus.UNCHECKED) ? RowStatus.ADDED : RowStatus.UNCHECKED ;
        }
        
    }
    
    /**
     * Rows are keyed by guid, so a guid that comes back in a later batch updates its existing row
     * instead of adding a second one.
     */
    private ListDataSet<Row> elements = new ListDataSet<Row> ();
    private boolean isContent = false;
    /**
     * Starts true so scrolling may load more before the first setData, and the scroll listener
     * stops asking once a result reports no more notes.
     */
    private boolean isMoreNote = true;
    
    /**
     * For a guid already held, only summary and status are refreshed, and name and dates keep
     * their first values. Status is recomputed from dataset on every merge: a result whose guid is
     * in dataset becomes ADDED, any other becomes UNCHECKED, which overrides an earlier tap.
     */
    public void setData(ENSearchNote search_note,ListDataSet<AddNoteData.Data> dataset, boolean isContent) {
        this.isContent = isContent;
        this.isMoreNote = search_note.isMoreNote();
        for (ENSearchNote.Data data : search_note.getSearchResult() ){
            Row r = null;
            if ( elements.containsKey(data.guid) ){
                r = elements.get(data.guid);
                r.summary = data.summary;
                r.status = (dataset.containsKey(data.guid)) ? RowStatus.ADDED : RowStatus.UNCHECKED;
            } else {
                r = new Row();
                r.guid = data.guid;
                r.name = data.name;
                r.summary = data.summary;
                r.createdDisp = data.createdStr;
                r.created = data.created;
                r.updatedDisp = data.upDatedStr;
                r.updated = data.updated;
                r.status = (dataset.containsKey(data.guid)) ? RowStatus.ADDED : RowStatus.UNCHECKED;
                
                Logcat.logINVALID(TAG,CLASS_NAME, "setData", "Row name:" + r.name);
            }
            // Reached from both branches; for a known guid this stores the same Row object again.
            elements.put(r.guid, r);
        }
        Logcat.log(TAG,CLASS_NAME, "setData", "elements size:" + elements.size());
    }
    
    /**
     * Clears the loading state set by a long press, so the next redraw shows the summary again.
     * The guard only checks that some row exists, and the guid itself is looked up directly.
     */
    public void stopContentLoading(String guid) {
        if ( isDataExist() ){
            elements.get(guid).con_status = ContentStatus.NORMAL;
        }
    }
    
    public boolean isDataExist(){ return (elements.size() > 0) ; }
    
    private Row getTestData(int index,RowStatus status){
        Row r = new Row();
        r.guid = "guid-" + index;
        r.name = "test data" + index;
        r.status = status;
        return r;
    }
    
    /**********************
     * View and listener
     *********************/
    
    private ListAdapter mAdapter = null;
    private View footer = null;
    private TextView message = null;
    private ProgressBar loading = null;
    /**
     * Remembers the last first-visible position so that loadMore runs only when the list has
     * actually moved, not on every onScroll callback at the same position.
     */
    private int mFirstVisibleItem = -1;
    
    void attachView(TextView message, ProgressBar loading){
        this.message = message;
        this.loading = loading;
        this.message.setVisibility(View.VISIBLE);
        this.loading.setVisibility(View.GONE);
    }
    
    /**
     * Picks the hint text from the search mode and whether the panel is slidable. Any other mode
     * hides the message and leaves messageID at 0, so setText is skipped.
     */
    void changeMessage(CreateResourceGroup.SearchMode boot_mode, boolean isSlidable){
        int messageID = 0;
        switch (boot_mode) {
        case SEARCH:
            messageID = (isSlidable) ? R.string.label_addnote_above_msg_Search_not_yet_slidable :
                R.string.label_addnote_above_msg_Search_not_yet; break;
        case NOTEBOOK:
            messageID = (isSlidable) ? R.string.label_addnote_above_msg_Notebook_not_yet_slidable :
                R.string.label_addnote_above_msg_Notebook_not_yet;  break;
        case TAG:
            messageID = (isSlidable) ? R.string.label_addnote_above_msg_Tag_not_yet_slidable :
                R.string.label_addnote_above_msg_Tag_not_yet; break;
        default:
            message.setVisibility(View.GONE);
        } 
        if ( messageID != 0 )
            message.setText(messageID);
    }
    
    /**
     * Swaps the hint for the spinner, and attachListView or refresh hides the spinner again.
     */
    public void startSearch(){
        Logcat.log(TAG,CLASS_NAME, "startSearch");
        message.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
    }
    
    /*
     * VIEWCOntrol
     */
    public void attachListView(Context context,ListView listview,final Listener listener){
        Logcat.log(TAG,CLASS_NAME, "attachListView");
        // The footer starts hidden, and only displayFooter shows it.
        footer = LayoutInflater.from(context).inflate(R.layout.activity_create_above_addnote_listviewfooter,null);
        footer.setVisibility(View.GONE);
        footer.findViewById(R.id.lytReadMoreButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View v) { listener.loadMore(); }
                });
        // The footer is added before setAdapter, which older Android versions require for footer
        // views.
        listview.addFooterView(footer);
        mAdapter = new ListAdapter(context,elements.getList(),listener);
        mAdapter.setIsContent(isContent);
        listview.setAdapter(mAdapter);
        
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override 
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override 
            public void onScroll(
                    AbsListView view, 
                    int firstVisibleItem,
                    int visibleItemCount, 
                    int totalItemCount) { 
               
                
                // Loading more is considered only when the rows overflow the screen and the last
                // result said more notes exist. For example, with 50 items and 10 visible, a first
                // item of 15 leaves 25 hidden and nothing happens, while a first item of 25 leaves
                // 15 hidden, which is under 20, so loadMore runs. totalItemCount includes the
                // footer.
                if ( totalItemCount != visibleItemCount && isMoreNote ){
                    if ( mFirstVisibleItem != firstVisibleItem ){
                        // load more when fewer than 20 rows remain below the visible area
                        int hidden_count = totalItemCount - ( firstVisibleItem + visibleItemCount);
                        if ( isDataExist() && (hidden_count < 20) ){
                            listener.loadMore();
                        }
                    }
                }
                
                // Updated on every callback, even when no load is considered.
                mFirstVisibleItem = firstVisibleItem;
            }
        });
        // The hint is hidden only when rows exist, but the spinner is always hidden.
        if( isDataExist() ) { 
            message.setVisibility(View.GONE);
        }
        loading.setVisibility(View.GONE);
    }
    /**
     * footer and mAdapter are both set in attachListView, so a non-null adapter also means the
     * footer exists.
     */
    public boolean isAdapterCreated(){ return ( mAdapter != null ); }
    public void displayFooter() { 
        if ( isAdapterCreated() ) { 
            this.footer.setVisibility(View.VISIBLE); 
        }
    }
    public void hideFooter() { 
        if ( isAdapterCreated() ) { 
            this.footer.setVisibility(View.GONE); 
        }
    }
    /**
     * Needs attachListView to have run, since mAdapter is used without a check.
     */
    public void refresh() {
        Logcat.log(TAG,CLASS_NAME, "refresh");
        mAdapter.setIsContent(isContent);
        mAdapter.notifyDataSetChanged();
        if( isDataExist() ) { 
            message.setVisibility(View.GONE);
        }
        loading.setVisibility(View.GONE);
    }
    
    /**
     * Only empties the row set, so the list is not redrawn until refresh.
     */
    public void clear() {
        elements.clear();
    }
    
    /**
     * One GestureDetector serves every row. current_index, set by the touch listener of the row
     * last touched, tells the detector callbacks which row the gesture belongs to.
     */
    static class ListAdapter  extends ArrayAdapter<Row>{

        GestureDetector gestureDetector;
        int current_index = -1;
        private boolean isContent = true;
        
        ListAdapter(Context context,final List<Row> list,final Listener listener){
            super(context, 0,list);
            
            gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
                
                // onCheck runs before changeStatus, so the listener hears the action for the old
                // state. For example, an UNCHECKED row sends doCheck and then becomes ADDED.
                @Override public boolean onSingleTapUp(MotionEvent e) {
                    Logcat.log(TAG,CLASS_NAME+"$1", "onSingleTapUp");
                    if ( -1 != current_index ) {
                        Row row = list.get(current_index);
                        row.status.onCheck(listener,row);
                        row.changeStatus();
                        notifyDataSetChanged();
                    }
                    return false;
                }
                
                @Override 
                public void onShowPress(MotionEvent e) {
                    Logcat.log(TAG,CLASS_NAME+"$1", "onShowPress");
                }
                
                @Override
                public boolean onScroll(
                        MotionEvent e1,
                        MotionEvent e2, 
                        float distanceX,
                        float distanceY) { return false; }
                
                @Override 
                public void onLongPress(MotionEvent e) { 
                    // Marks the row as loading and redraws it to show the spinner before asking
                    // the listener for content.
                    if ( -1 != current_index ) {
                        Row row = list.get(current_index);
                        Logcat.log(TAG,CLASS_NAME+"$1", "onLongPress","row name:" + row.name + " guid:"+row.guid);
                        row.con_status = ContentStatus.LOADING;
                        notifyDataSetChanged();
                        listener.onReqestContent(row.guid);
                    }
                }
                
                @Override
                public boolean onFling(
                        MotionEvent e1, 
                        MotionEvent e2, 
                        float velocityX, 
                        float velocityY) { return false; }
                
                @Override public boolean onDown(MotionEvent e) {
                    Logcat.log(TAG,CLASS_NAME+"$1", "onDown");
                    return false;
                }
            });
            
        }
        
        public void setIsContent(boolean isContent) {
            this.isContent = isContent;
        }
        
        /**
         * Reuses the recycled view when one is given, then rebinds the icon, title, summary or
         * spinner, and date line for the row at this position.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.activity_create_above_addnote_row, null);
            }

            Row row = getItem(position);
            if (row != null) {
                
                ((ImageView) view.findViewById(R.id.imageViewRowAddnote)).setImageResource(row.status.iconID);
                
                ((TextView) view.findViewById(R.id.textViewRowAddnote)).setText(row.name);
                
                TextView summary = ((TextView) view.findViewById(R.id.textViewNoteContent));
                View loading = view.findViewById(R.id.progressBarLoadContent);
                // LOADING takes priority, so the spinner shows even when content display is off.
                if (ContentStatus.LOADING == row.con_status){
                    loading.setVisibility(View.VISIBLE);
                    summary.setVisibility(View.GONE);
                } else {
                    // The summary is shown only in content mode and only when the row has one, and
                    // otherwise both the summary and the spinner are hidden.
                    if( isContent && (row.summary != null) ){
                        summary.setVisibility(View.VISIBLE);
                        summary.setText(row.summary);
                        loading.setVisibility(View.GONE);
                        
                    } else {
                        summary.setVisibility(View.GONE);
                        loading.setVisibility(View.GONE);
                    }
                }
                
                ((TextView) view.findViewById(R.id.textViewNoteDate)).setText(getDateString(getContext(),row.createdDisp,row.updatedDisp));
                
                // Resets the background because the view may be recycled from another row.
                view.setBackgroundResource(R.color.white);
                final View aboverow = view.findViewById(R.id.lytCreateAboveRow);
                
                
                // A new listener is set on each bind because it captures this position. Returning
                // true consumes every event, so row gestures reach the code only through
                // gestureDetector, while DOWN and UP/CANCEL just toggle the highlight.
                view.setOnTouchListener(new View.OnTouchListener() {
                    
                    @Override 
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Logcat.log(TAG,CLASS_NAME+"$ListAdapter", "onTouch", "ACTION_DOWN");
                            aboverow.setBackgroundResource(R.color.base_coloring_3_listselect);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            Logcat.log(TAG,CLASS_NAME+"$ListAdapter", "onTouch","ACTION_UP or ACTION_CANCEL");
                            aboverow.setBackgroundResource(R.color.white);
                            break;
                        }
                        // Set before the event is passed on, so detector callbacks fired by this
                        // event read this row's index.
                        current_index = position;
                        gestureDetector.onTouchEvent(event);
                        return true;
                    }
                });
            }
            return view;
        }
        
        /**
         * Builds the date line as the created label, the created text, a space, the updated label
         * and the updated text, with no other formatting.
         */
        private static String getDateString(Context context,String created,String updated){
            Resources r = context.getResources();
            return r.getString(R.string.label_addnote_above_list_notedate_created)
                    + created + " " + 
                    r.getString(R.string.label_addnote_above_list_notedate_updated) 
                    + updated;
        }
    }
    
    /**
     * Callbacks through which row taps, long presses, the read-more footer and near-bottom
     * scrolling report to the owner.
     */
    interface Listener {
        public void doCheck(String guid, String name,long created,long updated);
        public void doUncheck(String guid);
        public void onReqestContent(String guid);
        public void loadMore();
    }
    
}
