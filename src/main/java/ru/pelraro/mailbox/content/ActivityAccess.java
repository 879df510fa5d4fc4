/*
 * Treats an activity as accessible only while it reports itself resumed; checkAccess otherwise
 * throws NotResumedException carrying the activity's class name.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.ui.BaseMailActivity;

public class ActivityAccess implements Accessibility {

    private BaseMailActivity mActivity;

    public ActivityAccess(BaseMailActivity activity) {
        mActivity = activity;
    }

    @Override
    public void checkAccess() throws AccessibilityException {
        if (!mActivity.isActivityResumed()) {
            // The full class name is recorded so toString shows which activity blocked access.
            throw new NotResumedException(mActivity.getClass().getName());
        }
    }

    public static class NotResumedException extends AccessibilityException {

        private static final long serialVersionUID = 7382991207582821361L;
        private final String mActivityName;

        public NotResumedException(String activityName) {
            mActivityName = activityName;
        }

        @Override
        public String toString() {
            // Prints the stored class name, e.g. NotResumedException{mActivityName='a.B'}.
            return "NotResumedException{"
                    + "mActivityName='" + mActivityName + '\''
                    + '}';
        }
    }
}
