/*
 * Names the steps of the mail-view use case for analytics, all under one use-case name. The step
 * name is the constant's name(), so renaming a constant renames the reported step.
 */
package ru.pelraro.mailapp.analytics;

import unnamed.AnalyticsEventSource;

/**
 * Steps from opening a message to its content shown on screen.
 */
public enum MailViewUseCase implements AnalyticsEventSource {
    MAILVIEWFRAGMENT_CREATE,
    SELECTCONTENT_COMPLETED,
    MESSAGEREQUEST_COMPLETED,
    INSERTCONTENT_COMPLETED,
    MESSAGE_CONTENT_LOADED,
    CONTENT_IS_APPEARED;

    @Override
    public String getUseCaseName() {
        return "MailView_UseCase";
    }

    @Override
    public String getStepName() {
        return name();
    }
}
