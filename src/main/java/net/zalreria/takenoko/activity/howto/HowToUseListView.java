/*
 * Binds the help menu to a ListView. attach builds an adapter over all MainItem constants in
 * declaration order. getView fills each row with the item's title and makes a tap run that item's
 * action.
 */
package net.zalreria.takenoko.activity.howto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.zalreria.takenoko.R;

/**
 * ListView関連のアダプタ.
 */
public class HowToUseListView {

    /**
     * リストビューとアダプタの番付を行う.
     * @param context コンテキスト.
     * @param list_view リストビュー.
     */
    public void attach(Context context, ListView list_view) {
        ListAdapter adapter = new ListAdapter(context, HelpDef.MainItem.values());
        list_view.setAdapter(adapter);
    }

    /**
     * リストビューのリストアダプタ.
     */
    static class ListAdapter extends ArrayAdapter<HelpDef.MainItem> {

        /**
         * コンストラクタ.
         * @param context コンテキスト.
         * @param items メニュー項目.
         */
        ListAdapter(Context context, HelpDef.MainItem[] items) {
            // Passes 0 as the layout resource because getView inflates rows itself and never
            // relies on the default row.
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            final HelpDef.MainItem item = getItem(position);

            // Reuses a recycled row when one is given and inflates only when none exists.
            if(view == null) {

                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.activity_how_to_use_row, null);
            }

            TextView text_view = (TextView)view.findViewById(R.id.textViewMenuTitle);
            text_view.setText(item.getTiTleID());

            // The listener is set again on every bind, so a recycled row runs its current item's
            // action rather than that of the item it last showed.
            view.findViewById(R.id.lytHowToUse).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    item.onClick(getContext());
                }
            });

            return view;
        }
    }
}
