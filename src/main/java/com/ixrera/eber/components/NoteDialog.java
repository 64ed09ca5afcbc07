/*
 * Lets the user edit a note that the constructor prefills, and hands the edited text to saveNote.
 * The OK and cancel rows get their listeners in onCreate, which runs on first show. OK passes the
 * field's current text to saveNote and then dismisses, while cancel dismisses without calling it.
 */
package com.ixrera.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.ixrera.R;

public abstract class NoteDialog extends Dialog {

    private MyFontEdittextView noteEdit;
    private LinearLayout okButton, cancelButton;

    public NoteDialog(Context context, String note) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_map_note);
        noteEdit = (MyFontEdittextView) findViewById(R.id.edtNote);
        okButton = (LinearLayout) findViewById(R.id.llOk);
        cancelButton = (LinearLayout) findViewById(R.id.llCancel);
        // The prefill comes only from the constructor, so showing the same instance again keeps
        // whatever text was last typed.
        noteEdit.setText(note);
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(p);
    }

    public abstract void saveNote(String note);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveNote runs before dismiss and receives an empty string if the field was
                // cleared.
                saveNote(noteEdit.getText().toString());
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

}
