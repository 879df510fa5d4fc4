package unnamed;

/**
 * Sign-in with a Google account of the device; without Google's services it is not available.
 */
public class GoogleLoginFragment extends WebLoginFragment {
}
