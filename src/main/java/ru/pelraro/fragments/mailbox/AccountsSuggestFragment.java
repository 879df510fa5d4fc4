/*
 * Login suggestion fragment whose settings come from ConfigurationManager. createSettings
 * registers a listener and wraps the current configuration so that SmartLock is always reported
 * off. Each configuration update replaces the settings with a plain LoginSuggestSettingsImpl, and
 * onDetach removes the listener.
 */
package ru.pelraro.fragments.mailbox;

import java.util.List;

import ru.pelraro.Locator;
import ru.pelraro.auth.LoginSuggestFragment;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.LoginSuggestSettingsImpl;

import unnamed.ConfigurationManager;

public class AccountsSuggestFragment extends LoginSuggestFragment {

    /**
     * Wrapper that always reports SmartLock as disabled and passes every other setting through to
     * the wrapped settings.
     */
    public static class WelcomeActivitySuggestSettings implements LoginSuggestSettings {
        private static final long serialVersionUID = -1644696582696260158L;
        private final LoginSuggestSettings mWrapped;

        private WelcomeActivitySuggestSettings(LoginSuggestSettings wrapped) {
            mWrapped = wrapped;
        }

        @Override
        public boolean isSmartLockEnabled() {
            return false;
        }

        @Override
        public boolean isAccountManagerEnabled() {
            return mWrapped.isAccountManagerEnabled();
        }

        @Override
        public List<String> getDomainsForSignInSuggests() {
            return mWrapped.getDomainsForSignInSuggests();
        }

        @Override
        public List<String> getAccountManagerTypesForSignInSuggests() {
            return mWrapped.getAccountManagerTypesForSignInSuggests();
        }
    }

    ConfigurationManager.ConfigurationListener configurationListener = new ConfigurationManager.ConfigurationListener() {
        @Override
        public void onConfigurationUpdated(Configuration config) {
            // The new settings are not wrapped, so after an update SmartLock follows the
            // configuration.
            setSettings(new LoginSuggestSettingsImpl(config));
        }
    };

    @Override
    public LoginSuggestSettings createSettings() {
        final ConfigurationManager manager = Locator.from(getContext()).locate(ConfigurationManager.class);
        // Registered each time settings are created; onDetach removes it so the manager stops
        // calling this fragment.
        manager.addListener(configurationListener);
        return new WelcomeActivitySuggestSettings(new LoginSuggestSettingsImpl(manager.getConfiguration()));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Locator.from(getActivity()).locate(ConfigurationManager.class).removeListener(configurationListener);
    }
}
