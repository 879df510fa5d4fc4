/*
 * Names the steps of the mail-list use case for analytics, all under one use-case name. Each step
 * reports its constant's name(), so renaming a constant changes the reported step.
 */
package ru.pelraro.mailapp.analytics;

import unnamed.AnalyticsEventSource;

/**
 * Steps from the app start to the message list shown on screen.
 */
public enum MailListUseCase implements AnalyticsEventSource {
    SPLASHSCREEN_ONCREATE,
    RESOURCEOBSERV_ONCHANGED,
    LOADMAILS_ONCOMPLETE,
    ADAPTER_SETMAILITEMS;

    @Override
    public String getUseCaseName() {
        return "MailList_UseCase";
    }

    @Override
    public String getStepName() {
        return name();
    }
}
