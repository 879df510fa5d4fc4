/*
 * Login suggestion fragment whose settings come from the ConfigurationManager and follow later
 * configuration updates.
 */
package unnamed;

import ru.pelraro.Locator;
import ru.pelraro.auth.LoginSuggestFragment;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.LoginSuggestSettingsImpl;

public class ConfigurableLoginSuggestFragment extends LoginSuggestFragment {

    /**
     * Rebuilds the settings from each updated configuration.
     */
    ConfigurationManager.ConfigurationListener configurationListener =
            new ConfigurationManager.ConfigurationListener() {
                @Override
                public void onConfigurationUpdated(Configuration configuration) {
                    setSettings(new LoginSuggestSettingsImpl(configuration));
                }
            };

    /**
     * Registers the update listener before building the first settings, so each later
     * configuration replaces them through setSettings.
     */
    @Override
    public LoginSuggestSettings createSettings() {
        ConfigurationManager configurationManager = Locator.from(getContext())
                .locate(ConfigurationManager.class);
        configurationManager.addListener(configurationListener);
        return new LoginSuggestSettingsImpl(configurationManager.getConfiguration());
    }

    @Override
    public void onDetach() {
        // Unregisters the listener so that no updates reach the fragment after it leaves its
        // activity.
        super.onDetach();
        Locator.from(getActivity()).locate(ConfigurationManager.class)
                .removeListener(configurationListener);
    }
}
