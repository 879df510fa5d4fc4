/*
 * Email service chooser whose login suggestions follow the current configuration. The
 * configuration manager is located in onCreate, getSettings wraps its current configuration, and
 * while the fragment is started a listener pushes each updated configuration into setSettings. The
 * listener is registered in onStart and removed in onStop, so updates arriving while stopped are
 * not applied.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.pelraro.Locator;
import ru.pelraro.auth.LoginSuggestFragment;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.LoginSuggestSettingsImpl;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logLevel = Level.D, logTag = "MailServiceChooserFragment")
public class ServiceChooserFragment extends EmailServicesFragment {

    private ConfigurationManager configProvider;
    private ConfigurationManager.ConfigurationListener configListener = new ConfigurationManager.ConfigurationListener() {
        @Override
        public void onConfigurationUpdated(Configuration configuration) {
            // Each update builds fresh settings from the new configuration rather than changing
            // the old ones.
            setSettings(new LoginSuggestSettingsImpl(configuration));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSettings, onStart and onStop all dereference this field, so they rely on onCreate
        // having run first.
        configProvider = Locator.from(getContext()).locate(ConfigurationManager.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        ImageView backgroundImage = (ImageView) view.findViewById(R.id.picture_background);

        ImageBackgroundLoader.create(getActivity(),
                backgroundImage,
                R.color.main_background_color).load();

        return view;
    }

    @Override
    @Nullable
    protected LoginSuggestFragment createLoginSuggestFragment() {
        return new ConfigurableLoginSuggestFragment();
    }

    @Override
    public LoginSuggestFragment.LoginSuggestSettings getSettings() {
        return new LoginSuggestSettingsImpl(configProvider.getConfiguration());
    }

    @Override
    public void onStart() {
        super.onStart();
        configProvider.addListener(configListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        configProvider.removeListener(configListener);
    }
}
