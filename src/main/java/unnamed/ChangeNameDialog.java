/*
 * Shows a single-line text field in a CompatDialog and checks the entry when OK is pressed. create
 * packs the title, login, previous name and validator into the fragment arguments, and
 * onCreateDialog reads them to set up the field and buttons. submit validates the trimmed text
 * and, on success, hands an Intent to deliverResult before dismissing; Cancel goes to
 * onNegativeClick.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import ru.pelraro.registration.validator.UserDataValidator;

import tormail.mail.ru.R;

/**
 * Asks for a new first or last name of an account. A name the validator accepts goes back to the
 * target fragment in the extras {@code arg_login}, {@code arg_name} and {@code arg_prev_name}.
 */
public class ChangeNameDialog extends BaseDialogFragment {

    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_LOGIN = "arg_login";
    private static final String ARG_NAME = "arg_name";
    private static final String ARG_PREV_NAME = "arg_prev_name";
    private static final String ARG_VALIDATOR = "arg_validator";

    private EditText mNameInput;

    public static ChangeNameDialog create(int titleRes, String login, String name, UserDataValidator<String> validator) {
        ChangeNameDialog dialog = new ChangeNameDialog();
        Bundle args = new Bundle();
        // Everything goes into the arguments so it is still there when the fragment is recreated;
        // putSerializable accepts the validator only because its type is Serializable.
        args.putInt(ARG_TITLE, titleRes);
        args.putString(ARG_LOGIN, login);
        // ARG_NAME is not set here; it serves only as a key in the result.
        args.putString(ARG_PREV_NAME, name);
        args.putSerializable(ARG_VALIDATOR, validator);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mNameInput = new EditText(getActivity());
        mNameInput.setSingleLine(true);
        // Prefills only on first creation. The previous name must not be null, since its length
        // places the cursor at the end.
        if (savedInstanceState == null) {
            String name = getArguments().getString(ARG_PREV_NAME);
            mNameInput.setText(name);
            mNameInput.setSelection(name.length());
        }
        final CompatDialog dialog = new CompatDialog.Builder(getActivity())
                .setTitle(getArguments().getInt(ARG_TITLE))
                .setView(mNameInput)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        onNegativeClick();
                    }
                })
                .createDialog();
        // The button is bound once shown, so a rejected name keeps the dialog open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submit();
                    }
                });
            }
        });
        return dialog.asDialog();
    }

    @SuppressWarnings("unchecked")
    private void submit() {
        // Surrounding spaces are dropped before validation and in the result, e.g. " abc " becomes
        // "abc".
        String name = mNameInput.getText().toString().trim();
        UserDataValidator<String> validator = (UserDataValidator<String>) getArguments().getSerializable(ARG_VALIDATOR);
        UserDataValidator.Result result = validator.getValidationResult(name);
        // On error the toast shows the message, and the dialog stays open with the text untouched.
        if (result.isError()) {
            Toast.makeText(getActivity(), result.getErrorMessage(getActivity()), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        data.putExtra(ARG_LOGIN, getArguments().getString(ARG_LOGIN));
        data.putExtra(ARG_NAME, name);
        data.putExtra(ARG_PREV_NAME, getArguments().getString(ARG_PREV_NAME));
        // The result carries the unchanged login and previous name next to the new name, so the
        // receiver knows which account changed and from what. It is delivered before the dialog is
        // dismissed.
        deliverResult(android.app.Activity.RESULT_OK, data);
        dismissDialog();
    }
}
