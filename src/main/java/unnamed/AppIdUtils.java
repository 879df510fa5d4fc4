/*
 * Joins the client id and the access id with a colon. For example, "abc" and "42" give "abc:42".
 * Java string concatenation turns a null part into "null".
 */
package unnamed;

/**
 * Builds the application id that sign-in requests send: the client id followed by the id of the
 * access the client asks for.
 */
public class AppIdUtils {

    private AppIdUtils() {
    }

    public static String buildAppId(String clientId, String appId) {
        return clientId + ":" + appId;
    }
}
