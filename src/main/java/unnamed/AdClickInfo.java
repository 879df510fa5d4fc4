/*
 * Immutable pair, handed from a web ad creative for its click, that holds the token its events are
 * logged under and the script that activates it.
 */
package unnamed;

/**
 * What a web ad creative hands over for its click: the token its events are logged under and the
 * script that activates it.
 */
public class AdClickInfo {

    private final String mToken;
    private final String mActivationScript;

    public AdClickInfo(String token, String activationScript) {
        mToken = token;
        mActivationScript = activationScript;
    }

    public String getToken() {
        return mToken;
    }

    public String getActivationScript() {
        return mActivationScript;
    }
}
