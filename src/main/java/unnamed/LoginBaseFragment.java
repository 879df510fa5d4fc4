/*
 * Base for the login screens here: it adds the shared background image after the parent builds the
 * view, fixes the account type, and ties the request queue to the login lifecycle. Reloading
 * content cancels all queued requests after the parent reloads, and starting a login unpauses the
 * queue before the parent proceeds.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.pelraro.auth.LoginScreenFragment;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logLevel = Level.D, logTag = "MailRuLoginActivity")
public class LoginBaseFragment extends LoginScreenFragment {

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        setupBackground(rootView);

        return rootView;
    }

    protected void setupBackground(View rootView) {
        ImageView backgroundImage = (ImageView) rootView.findViewById(R.id.picture_background);

        ImageBackgroundLoader.create(getActivity(),
                backgroundImage,
                R.color.main_background_color).load();
    }

    @Override
    protected String getAccountType() {
        // SmsLoginFragment uses this same type string when it reads an account's stored phone
        // number.
        return "tormail.pelraro.ru";
    }

    @Override
    protected void onReloadContent() {
        super.onReloadContent();
        RequestArbitor.from(getActivity().getApplicationContext())
                .cancelAll();
    }

    @Override
    protected void onStartLogin() {
        RequestArbitor.from(getActivity().getApplicationContext())
                .setPaused(false);
        super.onStartLogin();
    }
}
