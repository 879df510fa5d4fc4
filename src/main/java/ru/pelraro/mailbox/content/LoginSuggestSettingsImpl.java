/*
 * Adapts a Configuration to the LoginSuggestSettings interface by forwarding each of the four
 * queries to the configuration given at construction. Every answer therefore reflects the
 * configuration's state at the moment of the call.
 */
package ru.pelraro.mailbox.content;

import java.util.List;

import ru.pelraro.auth.LoginSuggestFragment;

public class LoginSuggestSettingsImpl implements LoginSuggestFragment.LoginSuggestSettings {
    private Configuration mConfiguration;

    public LoginSuggestSettingsImpl(Configuration configuration) {
        mConfiguration = configuration;
    }

    @Override
    public boolean isSmartLockEnabled() {
        return mConfiguration.isSmartLockEnabled();
    }

    @Override
    public boolean isAccountManagerEnabled() {
        return mConfiguration.isAccountManagerEnabled();
    }

    @Override
    public List<String> getDomainsForSignInSuggests() {
        return mConfiguration.getDomainsForSignInSuggests();
    }

    @Override
    public List<String> getAccountManagerTypesForSignInSuggests() {
        return mConfiguration.getAccountManagerTypesForSignInSuggests();
    }
}
