package unnamed;

/**
 * A named step of a use case whose progress is reported to analytics.
 */
public interface AnalyticsEventSource {

    /**
     * Name of the use case the step belongs to, the event name it is reported under.
     */
    String getUseCaseName();

    /**
     * Name of the step within the use case.
     */
    String getStepName();
}
