/*
 * Builds the navigation drawer menu from two resource arrays, titles and icons, matched by
 * position. Every row uses one view type and one layout. Clicking a row repaints every recorded
 * row white with black title and icon. It then paints the clicked row black with the theme color,
 * so only the clicked row looks highlighted.
 */
package com.ixrera.eber.adapter;

import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixrera.R;
import com.ixrera.eber.MainDrawerActivity;
import com.ixrera.eber.components.FontTextViewAvenirBlack;
import com.ixrera.eber.utils.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private AppPreferences preferences;
    private MainDrawerActivity activity;
    private TypedArray titles;
    private TypedArray icons;
    /**
     * Collects each row layout as it is bound, so a click handler can reach rows other than its
     * own to reset them.
     */
    private List<LinearLayout> rowLayouts = new ArrayList<LinearLayout>();

    public DrawerAdapter(MainDrawerActivity activity) {
        // The two arrays are read by the same position. getItemCount uses titles, so the icons
        // array must be at least as long.
        this.titles = activity.getResources().obtainTypedArray(R.array.drawer_menu_item);
        this.icons = activity.getResources().obtainTypedArray(R.array.drawer_menu_icons);
        this.activity = activity;
        preferences = AppPreferences.getInstance(activity);
    }

    @Override
    public int getItemCount() {
        return titles.length();
    }

    @Override
    public int getItemViewType(int position) {
        // Always 1, the only type onCreateViewHolder inflates; any other type would leave the
        // holder null.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == 1) {
            View view = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.item_drawer, viewGroup, false);
            viewHolder = new DrawerViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Holders from onCreateViewHolder are always DrawerViewHolder, so this check passes for
        // every row.
        if (viewHolder instanceof DrawerViewHolder) {
            rowLayouts.add(((DrawerViewHolder) viewHolder).itemLayout);
            final DrawerViewHolder drawerHolder = ((DrawerViewHolder) viewHolder);
            drawerHolder.titleView.setText(titles.getString(position));
            drawerHolder.iconView.setImageDrawable(icons.getDrawable(position));
            // A new listener is set on each bind. It captures drawerHolder, so it highlights the
            // holder that currently shows this position.
            drawerHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (LinearLayout layout : rowLayouts) {
                        // Only the layout is stored, so the title and icon of each row are found
                        // by id inside it before being reset to black.
                        layout.setBackgroundColor(ContextCompat.getColor(activity, R.color.color_white));
                        ((FontTextViewAvenirBlack) layout.findViewById(R.id.tvDrawerItemTitle)).setTextColor(ContextCompat.getColor(activity, R.color.color_black));
                        ((ImageView) layout.findViewById(R.id.ivDrawerItemIcon)).setColorFilter(ContextCompat.getColor(activity, R.color.color_black));
                    }
                    // Runs after the reset loop, which also reset this row, so the clicked row
                    // ends up highlighted.
                    drawerHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.color_black));
                    drawerHolder.titleView.setTextColor(ContextCompat.getColor(activity, R.color.new_app_theme_color));
                    drawerHolder.iconView.setColorFilter(ContextCompat.getColor(activity, R.color.new_app_theme_color));
                }
            });
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    protected class DrawerViewHolder extends RecyclerView.ViewHolder {
        FontTextViewAvenirBlack titleView;
        ImageView iconView;
        View dividerView;
        LinearLayout itemLayout;

        public DrawerViewHolder(View view) {
            super(view);
            titleView = (FontTextViewAvenirBlack) view.findViewById(R.id.tvDrawerItemTitle);
            iconView = (ImageView) view.findViewById(R.id.ivDrawerItemIcon);
            dividerView = view.findViewById(R.id.viewDivDrawer);
            itemLayout = (LinearLayout) view.findViewById(R.id.lldrawer);
        }
    }


}
