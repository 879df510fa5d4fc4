package unnamed;

/**
 * In-app Google sign-in. It needs Google's services, which this build has not: the screen says
 * sign-in is not available.
 */
public class NativeLoginFragment extends WebLoginFragment {
}
