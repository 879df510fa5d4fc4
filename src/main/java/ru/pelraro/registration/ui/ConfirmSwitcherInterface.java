package ru.pelraro.registration.ui;

/**
 * Переключатель между UI видами/фрагментами подтверждения регистрации
 */
public interface ConfirmSwitcherInterface
{
    /**
     * Replaces the shown fragment with the confirmation code screen.
     */
    void switchToCodeFragment();
    /**
     * Replaces the shown fragment with the security question screen.
     */
    void switchToQuestionFragment();
}
