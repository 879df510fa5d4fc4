/*
 * Headless launcher. On first creation it picks the phone or the mailbox registration activity
 * from the account type argument and starts it for result from the hosting activity. That activity
 * therefore receives the outcome under REQUEST_CODE_REGISTRATION.
 */
package ru.pelraro.registration.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.BaseAuthActivity;
import ru.pelraro.mailapp.MailRuRegistrationActivity;
import ru.pelraro.mailapp.RegistrationPhoneActivity;

/**
 * Opens registration from the sign-in screens: phone registration for phone accounts, the mailbox
 * form otherwise. The sign-in activity gets the registered account as its result.
 */
public class DoregistrationFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped after recreation, so a rotation does not open registration a second time.
        if (savedInstanceState == null) {
            // Missing arguments count as an empty bundle, which selects the mailbox form.
            Bundle args = getArguments() == null ? new Bundle() : getArguments();
            boolean byPhone = Authenticator.Type.SMS.toString().equals(args.getString("mailru_accountType"));
            Intent intent = new Intent(getActivity(), byPhone ? RegistrationPhoneActivity.class : MailRuRegistrationActivity.class);
            intent.putExtras(args);
            // Started from the activity, not from the fragment, so the activity's onActivityResult
            // gets the plain request code.
            getActivity().startActivityForResult(intent, BaseAuthActivity.REQUEST_CODE_REGISTRATION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty view; the fragment only launches registration.
        return new FrameLayout(inflater.getContext());
    }
}
