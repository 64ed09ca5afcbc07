/*
 * Shows emergency contacts with name, phone and a share switch, and leaves the actions to a
 * subclass. A tap on the delete icon calls onContactDeleted, and a tap on the switch calls
 * onShareToggled with the switch's new state. The adapter never edits the contact list itself; any
 * change and the matching notify call come from the subclass.
 */
package com.ixrera.eber.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixrera.R;
import com.ixrera.eber.components.MyFontTextView;
import com.ixrera.eber.models.Contact;

import java.util.ArrayList;

public abstract class EmergencyContactAdapter extends RecyclerView.Adapter {
        private ArrayList<Contact> contacts;
        private Context context;

        /**
         * Receives getAdapterPosition(), which is RecyclerView.NO_POSITION (-1) while the row is
         * being removed or before a pending layout completes.
         */
        public abstract void onContactDeleted(int position);

        public abstract void onShareToggled(int position, boolean isChecked);

        /**
         * An inner class so onClick can call the adapter's abstract callbacks directly.
         */
        protected class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            MyFontTextView nameView;
            MyFontTextView numberView;
            ImageView deleteIcon;
            SwitchCompat shareSwitch;

            public ContactViewHolder(View view) {
                super(view);
                nameView = (MyFontTextView) view.findViewById(R.id.tvContactName);
                numberView = (MyFontTextView) view.findViewById(R.id.tvContactNumber);
                deleteIcon = (ImageView) view.findViewById(R.id.ivDeleteContact);
                shareSwitch = (SwitchCompat) view.findViewById(R.id.switchShareDetails);
                deleteIcon.setOnClickListener(this);
                // A click listener rather than a checked-change listener, so the setChecked call
                // in bindContact reports nothing and only user taps reach onShareToggled.
                shareSwitch.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.ivDeleteContact:
                        onContactDeleted(getAdapterPosition());
                        break;
                    case R.id.switchShareDetails:
                        // When onClick runs, the switch has already toggled, so isChecked gives
                        // the new state.
                        onShareToggled(getAdapterPosition(), shareSwitch.isChecked());
                        break;
                }
            }
        }

        public EmergencyContactAdapter(Context context, ArrayList<Contact> contacts) {
            this.context = context;
            this.contacts = contacts;
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The cast holds because onCreateViewHolder only returns ContactViewHolder.
            bindContact((ContactViewHolder) viewHolder, position);
        }

        public void bindContact(ContactViewHolder holder, int position) {
            holder.nameView.setText(contacts.get(position).getName());
            holder.numberView.setText(contacts.get(position).getPhone());
            // A share value of 1 means checked; 0 or any other value leaves the switch off, which
            // also resets a recycled row.
            holder.shareSwitch.setChecked(contacts.get(position).getShareDetails() == 1);
        }

        public ContactViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.
                    from(parent.getContext()).inflate(R.layout.item_emergency_contact, parent, false);
            return new ContactViewHolder(view);
        }

    }
