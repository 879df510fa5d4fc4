/*
 * Base params that send the user's name and birthday as two POST fields. Each field is JSON text
 * built on demand from AccountData through the getters named in the @Param annotations. The name
 * field holds first and last, and the birthday field holds day, month and year. The birthday is
 * null when the account has no date. Subclasses add their own annotated fields on top.
 */
package ru.pelraro.registration.request;

import android.support.annotation.Keep;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.registration.ui.AccountData;

@Keep
public abstract class NameBirthdayParams {

    private final AccountData mAccountData;

    static final String JSON_KEY_FIRST = "first";
    static final String JSON_KEY_LAST = "last";
    static final String JSON_KEY_BIRTHDAY_DAY = "day";
    static final String JSON_KEY_BIRTHDAY_MONTH = "month";
    static final String JSON_KEY_BIRTHDAY_YEAR = "year";
    static final String PARAM_KEY_NAME = "name";
    static final String FORMAT_MONTH = "M";
    static final String PARAM_KEY_BIRTHDAY = "birthday";

    @Param(method = HttpMethod.POST, name = PARAM_KEY_NAME, useGetter = true, getterName = "getName")
    private String name;
    @Param(method = HttpMethod.POST, name = PARAM_KEY_BIRTHDAY, useGetter = true, getterName = "getBirthday")
    private String mBirthday;

    public NameBirthdayParams(AccountData accountData) {
        mAccountData = accountData;
    }

    /**
     * For example, Ann and Lee give a JSON object with first Ann and last Lee. org.json drops a
     * key whose value is null, so a null surname leaves only first.
     */
    public String getName() {
        String resultName;
        JSONObject nameJson = new JSONObject();
        try {
            nameJson.put(JSON_KEY_FIRST, mAccountData.getUserName());
            nameJson.put(JSON_KEY_LAST, mAccountData.getSurName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        resultName = nameJson.toString();

        return resultName;
    }

    public String getBirthday() {
        String resultBirthday;
        JSONObject birthdayJson = new JSONObject();
        try {
            birthdayJson = createBirthdayJson();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With no date, createBirthdayJson returns null and so does this method. If building
        // throws, the assignment is skipped, the empty object made above is kept, and {} is
        // returned.
        resultBirthday = birthdayJson == null ? null : birthdayJson.toString();

        return resultBirthday;
    }

    private JSONObject createBirthdayJson() throws JSONException {
        Calendar calendar = mAccountData.getDate();
        JSONObject birthdayJson = null;
        if (calendar != null) {
            // Pattern M formats the 1-based month without padding, unlike the 0-based
            // Calendar.MONTH. For example, 5 March 1990 gives day 5, month "3" as text, and year
            // 1990 as a number.
            SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_MONTH);
            birthdayJson = new JSONObject();
            birthdayJson.put(JSON_KEY_BIRTHDAY_DAY, calendar.get(Calendar.DAY_OF_MONTH));
            birthdayJson.put(JSON_KEY_BIRTHDAY_MONTH, sdf.format(calendar.getTime()));
            birthdayJson.put(JSON_KEY_BIRTHDAY_YEAR, calendar.get(Calendar.YEAR));
        }

        return birthdayJson;
    }
}
