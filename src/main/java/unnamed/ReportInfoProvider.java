/*
 * Subclasses supply the login, the device text and whether to send; getExtraInfo may be overridden
 * to append more.
 */
package unnamed;

/**
 * Supplies the fields of a crash report.
 */
public abstract class ReportInfoProvider {

    public abstract String getUserLogin();

    public abstract String getDeviceInfo();

    /**
     * Extra text appended to the report; none by default.
     */
    public String getExtraInfo() {
        return "";
    }

    public abstract boolean shouldSendReport();
}
