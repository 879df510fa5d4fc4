/*
 * Gives code a way to the single shared wrapper without knowing its concrete type.
 */
package unnamed;

/**
 * Hands out the app's account manager wrapper (the application does).
 */
public interface AccountManagerWrapperProvider {

    AccountManagerWrapper getAccountManagerWrapper();
}
