package unnamed;

/**
 * Sign-in through the provider's OAuth page; the provider is an outside service this build has no
 * access to, so the screen says so.
 */
public class OAuthLoginFragment extends WebLoginFragment {
}
