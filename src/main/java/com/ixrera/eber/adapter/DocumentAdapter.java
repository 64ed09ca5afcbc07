/*
 * Renders the documents the user must supply. Each row shows the document picture and its name.
 * Flags on the Document decide whether an expiry date line, an ID number line and an option marker
 * appear. The hosting DocumentActivity is the Glide context and the source of the label strings.
 * As in the other adapters, inflateViewHolder creates the rows and bindDocument fills them.
 */
package com.ixrera.eber.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.ixrera.R;
import com.ixrera.eber.DocumentActivity;
import com.ixrera.eber.components.MyFontTextView;
import com.ixrera.eber.models.Document;
import com.ixrera.eber.utils.Logger;

import java.util.ArrayList;

public class DocumentAdapter extends RecyclerView.Adapter {
        private ArrayList<Document> documents;
        /**
         * Used as the Glide lifecycle context and for resource strings, so the adapter must not
         * outlive the activity's views.
         */
        private DocumentActivity activity;

        public DocumentAdapter(DocumentActivity activity, ArrayList<Document> documents) {
            this.documents = documents;
            this.activity = activity;
        }

        @Override
        public int getItemCount() {
            return documents.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindDocument((DocumentViewHolder) viewHolder, position);
        }

        public void bindDocument(DocumentViewHolder holder, int position) {
            // Both strings stay empty unless the matching field is required.
            String docExpire = "";
            String docId = "";
            Document doc=documents.get(position);
            Logger.log("DOCUMENT_IMAGE",documents.get(position).getDocumentPicture());
            // Loads the picture asynchronously, resized to 200 by 200 pixels. The ellipse drawable
            // shows while loading and also when the load fails, so a missing picture still shows
            // the ellipse. dontAnimate turns off the crossfade.
            Glide.with(activity).load(documents.get(position).getDocumentPicture())
                    .dontAnimate()
                    .error(R.drawable.ellipse)
                    .override(200, 200)
                    .placeholder(R.drawable.ellipse)
                    .into(holder.imageView);
            // Each optional line is set both ways, VISIBLE with text or GONE, because a recycled
            // holder would otherwise keep the previous row's visibility.
            if (doc.isExpiryDateRequired()) {
                holder.expireDateView.setVisibility(View.VISIBLE);
                String expireText = activity.getResources().getString(R.string.text_expire_date);
                // The label string, a space, then the expiry date; a label "L" and date "D" give
                // "L D".
                docExpire=expireText + " " + doc.getExpiryDate();
                holder.expireDateView.setText(docExpire);
            } else {
                holder.expireDateView.setVisibility(View.GONE);
            }

            if (doc.isIdNumberRequired()) {
                holder.idNumberView.setVisibility(View.VISIBLE);
                String idText = activity.getResources().getString(R.string.text_id_number);
                // Same pattern as the expiry line: the label, a space, then the unique code.
                docId=idText + " " + doc.getUniqueCode();
                holder.idNumberView.setText(docId);
            } else {
                holder.idNumberView.setVisibility(View.GONE);
            }
            holder.titleView.setText(doc.getName());
            // Only an option value of exactly 1 shows the marker; 0 or any other value hides it.
            if (doc.getOption() == 1) {
                holder.optionView.setVisibility(View.VISIBLE);
            } else {
                holder.optionView.setVisibility(View.GONE);
            }
        }

        public DocumentViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_document, parent, false);
            return new DocumentViewHolder(view);
        }

        protected class DocumentViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            MyFontTextView titleView;
            LinearLayout uploadLayout;
            MyFontTextView idNumberView;
            MyFontTextView expireDateView;
            MyFontTextView optionView;

            public DocumentViewHolder(View view) {
                super(view);
                imageView = (ImageView) view.findViewById(R.id.ivDocumentImage);
                titleView = (MyFontTextView) view.findViewById(R.id.tvDocumentTittle);
                uploadLayout = (LinearLayout) view.findViewById(R.id.llDocumentUpload);
                idNumberView = (MyFontTextView) view.findViewById(R.id.tvIdNumber);
                expireDateView = (MyFontTextView) view.findViewById(R.id.tvExpireDate);
                optionView = (MyFontTextView) view.findViewById(R.id.tvOption);
            }

        }

    }
