/*
 * Maps a raw priority value to one of three levels, each with an icon resource id and a flag for
 * whether that icon is shown. Two parsers implement the shared interface: one reads only the sign
 * of the value, the other matches fixed numeric codes.
 */
package ru.pelraro.mailbox.content;

import org.jetbrains.annotations.NotNull;

import tormail.mail.ru.R;

public enum  MailPriority {

    HIGH(R.drawable.ic_list_important, true),
    /**
     * NORMAL has no icon, so its resource id is -1 and its icon is not visible; callers should
     * check isIconVisible before using the id.
     */
    NORMAL(-1, false),
    LOW(R.drawable.ic_list_no_important, true);

    private final int mImageResId;
    private final boolean mVisible;

    private MailPriority(int imageResId, boolean visible) {
        mImageResId = imageResId;
        mVisible = visible;
    }


    public int getIconImageResId() {
        return mImageResId;
    }

    public boolean isIconVisible() {
        return mVisible;
    }

    public static class SearchPriorityParser implements MailPriorityParser {

        @Override
        public MailPriority parsePriority(int messagePriorityParam) {
            // Only the sign counts: 7 gives HIGH, -2 gives LOW and 0 gives NORMAL.
            return messagePriorityParam > 0 ? MailPriority.HIGH : messagePriorityParam < 0 ? MailPriority.LOW : MailPriority.NORMAL;
        }

    }

    public static class MailsListPriorityParser implements MailPriorityParser {

        public static final int MAIL_IMPORTANT_HIGH = 1;
        public static final int MAIL_IMPORTANT_NORMAL = 3;
        public static final int MAIL_IMPORTANT_LOW = 5;

        @Override
        public MailPriority parsePriority(int messagePriorityParam) {
            MailPriority result;
            switch (messagePriorityParam) {
                case MAIL_IMPORTANT_HIGH :
                    result = MailPriority.HIGH;
                    break;
                case MAIL_IMPORTANT_LOW :
                    result = MailPriority.LOW;
                    break;
                case MAIL_IMPORTANT_NORMAL :
                // Any value other than 1 or 5 ends up here, so 3, 2 and 0 all give NORMAL and no
                // code fails to parse.
                default :
                    result = MailPriority.NORMAL;
                    break;
            }
            return result;
        }

    }

    public interface MailPriorityParser {
        /**
         * Both parsers return a level for every int, so this never yields null in the shown
         * implementations.
         */
        @NotNull
        MailPriority parsePriority(int messagePriorityParam);
    }

}
