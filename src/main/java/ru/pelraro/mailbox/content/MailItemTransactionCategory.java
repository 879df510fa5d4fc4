/*
 * Categories a mail item can be filed under by transaction type. Each constant overrides toString
 * to return its lowercase name, so FINANCE gives "finance" while name() still gives "FINANCE", and
 * code that compares strings must use the matching form.
 */
package ru.pelraro.mailbox.content;

public enum MailItemTransactionCategory {
    ORDER {
        @Override
        public String toString() {
            return "order";
        }
    },
    TRAVEL {
        @Override
        public String toString() {
            return "travel";
        }
    },
    FINANCE {
        @Override
        public String toString() {
            return "finance";
        }
    },
    REGISTRATION {
        @Override
        public String toString() {
            return "registration";
        }
    },
    EVENT {
        @Override
        public String toString() {
            return "event";
        }
    },
    FEES {
        @Override
        public String toString() {
            return "fees";
        }
    };
}
