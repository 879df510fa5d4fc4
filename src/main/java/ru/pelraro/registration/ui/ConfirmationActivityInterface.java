package ru.pelraro.registration.ui;

/**
 * Интерфейс колбека при успешном завершении регистраци
 */
public interface ConfirmationActivityInterface
{
    /**
     * @param accountType Тип аккаунта {@link ru.pelraro.auth.Authenticator.Type}
     */
    void onAccountRegistered(String token, AccountData accountData, String accountType);
}
