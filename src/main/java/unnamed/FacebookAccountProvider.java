package unnamed;

/**
 * Tells whether the Facebook app is on the device and usable; found through the Locator.
 */
public interface FacebookAccountProvider {
    boolean isEnabled();

    boolean isFacebookInstalled();
}
