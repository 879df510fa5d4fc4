package unnamed;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of the message list: the default add, remove and move animations.
 */
public class MailItemAnimator extends DefaultItemAnimator {
}
