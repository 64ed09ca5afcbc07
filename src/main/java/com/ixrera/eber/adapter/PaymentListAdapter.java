/*
 * Adapter for a list of payment options, each row showing the name of a Language model item.
 * getView reuses recycled rows by keeping the holder in the view's tag. getItem returns the name
 * string, not the model.
 */
package com.ixrera.eber.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixrera.R;
import com.ixrera.eber.components.MyFontTextView;
import com.ixrera.eber.models.Language;

import java.util.ArrayList;

public class PaymentListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * Scratch field rewritten on each getView call; between calls it holds whichever row was
         * bound last.
         */
        private PaymentListViewHolder holder;
        private ArrayList<Language> items;


        private class PaymentListViewHolder {
            MyFontTextView nameView;
        }

        public PaymentListAdapter(Context context, ArrayList<Language> items) {
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public String getNameAt(int position) {
            return items.get(position).getName();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the name String, so callers of getItem must cast to String, not Language.
            return getNameAt(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A fresh row gets a new holder stored as its tag. A recycled row already carries one,
            // so findViewById runs once per row view.
            if (view == null) {
                view = inflater.inflate(R.layout.item_payment_list, parent, false);
                holder = new PaymentListViewHolder();
                holder.nameView = (MyFontTextView) view.findViewById(R.id.tvPaymentName);
                view.setTag(holder);
            } else {
                holder = (PaymentListViewHolder) view.getTag();
            }
            holder.nameView.setText(items.get(position).getName());
            return view;
        }
    }
