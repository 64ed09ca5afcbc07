/*
 * Lists saved payment cards by card number and hands taps to a subclass. A tap on the delete view
 * calls onCardDeleted, and a tap on the card calls onCardSelected, each with the row's adapter
 * position. The constructor gets the ResponseParser instance and initializes it with the activity
 * before any row is bound.
 */
package com.ixrera.eber.adapter;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrera.R;
import com.ixrera.eber.PaymentActivity;
import com.ixrera.eber.components.MyFontTextView;
import com.ixrera.eber.models.PaymentCard;
import com.ixrera.eber.network.ResponseParser;
import com.ixrera.eber.utils.Logger;

import java.util.ArrayList;

public abstract class PaymentCardAdapter extends RecyclerView.Adapter {
        private ArrayList<PaymentCard> cards;
        private ResponseParser responseParser;
        private PaymentActivity activity;

        public abstract void onCardDeleted(int position);

        public abstract void onCardSelected(int position);

        /**
         * An inner class so onClick can call the adapter's abstract callbacks directly.
         */
        protected class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView cardNumberView;
            MyFontTextView deleteButton;
            CardView cardLayout;

            public CardViewHolder(View view) {
                super(view);
                cardNumberView = (TextView) view.findViewById(R.id.tvCardNo);
                deleteButton = (MyFontTextView) view.findViewById(R.id.ivCardDelete);
                cardLayout = (CardView) view.findViewById(R.id.llCreditCard);
                cardLayout.setOnClickListener(this);
                deleteButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.ivCardDelete:

                        // getAdapterPosition() is RecyclerView.NO_POSITION (-1) while the row is
                        // being removed or a layout is pending, and that value is passed on as is.
                        onCardDeleted(getAdapterPosition());
                        break;

                    case R.id.llCreditCard:
                        onCardSelected(getAdapterPosition());
                        break;

                }
            }
        }

        public PaymentCardAdapter(PaymentActivity activity, ArrayList<PaymentCard> cards) {
            // Held by reference; the adapter never removes cards itself, so a deletion needs both
            // a list change and a notify call from outside.
            this.cards = cards;
            this.activity = activity;
            responseParser = ResponseParser.getInstance();
            responseParser.init(activity);
        }

        @Override
        public int getItemCount() {
            return cards.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The cast holds because onCreateViewHolder only returns CardViewHolder.
            bindCard((CardViewHolder) viewHolder, position);
        }

        public void bindCard(CardViewHolder holder, int position) {
            String cardNumber = cards.get(position).getCardNumber();
            Logger.log("cardNo",cardNumber);
            holder.cardNumberView.setText(cardNumber);
            // Forces the card visible on every bind, whatever its state in the layout or in a
            // previous row.
            holder.cardLayout.setVisibility(View.VISIBLE);
        }

        public CardViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with the activity rather than the parent's context, so rows take the
            // activity's theme.
            View view = LayoutInflater.from(activity)
                    .inflate(R.layout.item_payment_card_list, parent, false);
            return new CardViewHolder(view);
        }
    }
