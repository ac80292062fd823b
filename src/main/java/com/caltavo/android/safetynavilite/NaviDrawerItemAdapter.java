/*
 * Builds navigation drawer rows from NaviDrawerItem entries using one inflated layout that
 * contains both a header section and an item section. getView reuses recycled rows through a view
 * holder stored in the row's tag, then shows exactly one section for each entry. Because rows are
 * recycled, each branch resets visibility and the icon, so stale state from an earlier entry does
 * not remain.
 */
package com.caltavo.android.safetynavilite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class NaviDrawerItemAdapter extends ArrayAdapter<NaviDrawerItem> {
    private LayoutInflater inflater_;

    public NaviDrawerItemAdapter(Context context, int view_rsid,
            ArrayList<NaviDrawerItem> data_list) {
        super(context, view_rsid, data_list);
        // The inflater is fetched once here and reused for every new row.
        inflater_ = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convert_view, ViewGroup parent) {

        NoteListItemViewHolder view_holder = null;

        // Only a fresh row is inflated and searched with findViewById. Its holder is stored as the
        // tag, so a recycled row reads the tag instead of searching again.
        if (convert_view == null) {

            convert_view = inflater_.inflate(
                    R.layout.navigation_drawer__list_view__item__view, parent,
                    false);

            view_holder = new NoteListItemViewHolder();

            view_holder.image_view_ = (ImageView) convert_view
                    .findViewById(R.id.navigation_drawer__item__icon_view);

            view_holder.text_view_ = (TextView) convert_view
                    .findViewById(R.id.navigation_drawer__item__text_view);

            view_holder.header_text_view_ = (TextView) convert_view
                    .findViewById(R.id.navigation_drawer__item__header__text_view);

            view_holder.header_layout_ = (LinearLayout) convert_view
                    .findViewById(R.id.navigation_drawer__item__llayout_header);

            view_holder.item_layout_ = (LinearLayout) convert_view
                    .findViewById(R.id.navigation_drawer__item__llayout_item_title);

            convert_view.setTag(view_holder);

        } else {

            view_holder = (NoteListItemViewHolder) convert_view.getTag();
        }

        // INVISIBLE, unlike GONE, keeps the hidden section's space in the row's layout.
        if (getItem(position).is_header_ == true) {

            view_holder.header_layout_.setVisibility(View.VISIBLE);
            view_holder.item_layout_.setVisibility(View.INVISIBLE);

            view_holder.header_text_view_.setText(getItem(position).title_);
        } else {

            view_holder.header_layout_.setVisibility(View.INVISIBLE);
            view_holder.item_layout_.setVisibility(View.VISIBLE);

            view_holder.text_view_.setText(getItem(position).title_);

            int icon_rsid = getItem(position).icon_rsid_;
            // An icon id of -1 marks an entry without an icon. Clearing the drawable keeps a
            // recycled row from showing an earlier entry's icon.
            if (icon_rsid != -1) {

                view_holder.image_view_.setImageResource(icon_rsid);
                view_holder.image_view_.setVisibility(View.VISIBLE);

            } else {

                view_holder.image_view_.setImageDrawable(null);
                view_holder.image_view_.setVisibility(View.INVISIBLE);
            }
        }

        return convert_view;
    }

    /**
     * Cached child views of one row, attached to that row with setTag.
     */
    static class NoteListItemViewHolder {
        ImageView image_view_;
        TextView text_view_;
        TextView header_text_view_;
        LinearLayout header_layout_;
        LinearLayout item_layout_;
    }
}
