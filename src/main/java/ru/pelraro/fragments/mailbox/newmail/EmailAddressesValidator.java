/*
 * Validates the to, cc and bcc recipient lists. It collects the addresses that fail the email
 * pattern and picks one message based on how many lists contain errors.
 */
package ru.pelraro.fragments.mailbox.newmail;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.registration.validator.UserDataValidator;

import tormail.mail.ru.R;

import unnamed.Recipients;
import unnamed.ParsedAddress;

public class EmailAddressesValidator extends UserDataValidator<Recipients>{
    @Override
    public Result getValidationResult(Recipients data) {
        List<ParsedAddress> toErrors = getErrorTokens(data.getTo());
        List<ParsedAddress> ccErrors = getErrorTokens(data.getCc());
        List<ParsedAddress> bccErrors = getErrorTokens(data.getBcc());
        // Of the three lists, 3 empty means no errors and falls to default OK. 2 empty means
        // exactly one field has errors, which gets a field-specific single or plural message. 0 or
        // 1 empty means errors in several fields, which share one message. Example: one bad to
        // address with clean cc and bcc gives count 2 and new_mail_field_to_error_single.
        switch (countEmptyLists(toErrors, ccErrors, bccErrors)) {
            case 2:
                if (!toErrors.isEmpty()) {
                    return new ResStrResult(toErrors.size() == 1 ?
                            R.string.new_mail_field_to_error_single :
                            R.string.new_mail_field_to_error_multiple);
                } else if (!ccErrors.isEmpty()) {
                    return new ResStrResult(ccErrors.size() == 1 ?
                            R.string.new_mail_field_cc_error_single :
                            R.string.new_mail_field_cc_error_multiple);
                } else if (!bccErrors.isEmpty()) {
                    return new ResStrResult(bccErrors.size() == 1 ?
                            R.string.new_mail_field_bcc_error_single :
                            R.string.new_mail_field_bcc_error_multiple);
                }
                return new OkResult();
            case 0:
            case 1:
                return new ResStrResult(R.string.new_mail_field_many_error_multiple);
            default:
                return new OkResult();
        }
    }

    private int countEmptyLists(List... lists) {
        int count = 0;
        for (List list : lists) {
            if (list.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Keeps failing addresses in input order; an empty list gives an empty result.
     */
    public static List<ParsedAddress> getErrorTokens(List<ParsedAddress> addresses) {
        List<ParsedAddress> result = new ArrayList<>();
        for (ParsedAddress address : addresses) {
            if (!isEmailValid(address.getEmail())) {
                result.add(address);
            }
        }
        return result;
    }

    public static boolean isEmailValid(String email) {
        // matches() requires the whole string to fit the pattern, not just part of it.
        return Authenticator.ValidationPatterns.EMAIL.matcher(email).matches();
    }
}
