package unnamed;

/**
 * Headless fragment of an access activity: the activity's access events run through it, so their
 * results find it again after the activity is recreated.
 */
public class AccessorFragment extends AbstractAccessFragment {
}
