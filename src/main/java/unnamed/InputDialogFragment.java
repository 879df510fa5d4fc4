/*
 * Builds an OK/Cancel dialog whose body is a single EditText. onCreateDialog takes the title from
 * getTitle, routes the two buttons to onPositiveClick and onNegativeClick, and takes the body view
 * from createView. The arguments bundle must be set and must hold a "title" string resource id. A
 * "message" id is optional and becomes the hint.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import tormail.mail.ru.R;

/**
 * A dialog that asks for one line of text; subclasses check and use the text when the user
 * confirms.
 */
public abstract class InputDialogFragment extends BaseDialogFragment {

    private EditText mEditText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CompatDialog.Builder builder = new CompatDialog.Builder(getActivity());
        builder.setTitle(getTitle())
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPositiveClick();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onNegativeClick();
                    }
                })
                .setView(createView(LayoutInflater.from(builder.getContext())));
        return builder.createDialog().asDialog();
    }

    protected View createView(LayoutInflater inflater) {
        mEditText = new EditText(inflater.getContext());
        // A missing "message" argument reads as 0 and leaves the field without a hint.
        int hint = getArguments().getInt("message");
        if (hint != 0) {
            mEditText.setHint(hint);
        }
        return mEditText;
    }

    public CharSequence getTitle() {
        return getString(getArguments().getInt("title"));
    }

    protected EditText getEditText() {
        return mEditText;
    }

    /**
     * Returns the same field as getEditText.
     */
    protected EditText getNameInput() {
        return mEditText;
    }
}
