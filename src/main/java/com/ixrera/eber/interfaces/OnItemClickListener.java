/*
 * RecyclerItemClickListener calls these with the row view under the touch and its adapter
 * position.
 */
package com.ixrera.eber.interfaces;

import android.view.View;

/** Tap and long press on a list row, with the row's adapter position. */
public interface OnItemClickListener {
    void onClick(View view, int position);

    void onLongClick(View view, int position);
}
