/*
 * Server command that fetches the user profile and parses the response into an immutable
 * UserProfile. The base command sends the request. onPostExecuteRequest reads the JSON text, takes
 * its "body" object and copies six string fields out of it.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;

/**
 * Loads the account owner's profile: body {first_name, last_name, nickname, phone, avatar,
 * country}.
 */
@UrlPath(segments = {"api", "v1", "user", "profile"})
public class ProfileDataCommand extends ServerCommandBase<ServerCommandEmailParams, ProfileDataCommand.UserProfile> {

    // Immutable value holder; any field may be null when the server left it out.
    public static class UserProfile {

        private final String mFirstName;
        private final String mLastName;
        private final String mNickname;
        private final String mPhone;
        private final String mAvatar;
        private final String mCountry;

        public UserProfile(String firstName, String lastName, String nickname, String phone, String avatar, String country) {
            mFirstName = firstName;
            mLastName = lastName;
            mNickname = nickname;
            mPhone = phone;
            mAvatar = avatar;
            mCountry = country;
        }

        public String getFirstName() {
            return mFirstName;
        }

        public String getLastName() {
            return mLastName;
        }

        public String getNickname() {
            return mNickname;
        }

        public String getPhone() {
            return mPhone;
        }

        public String getAvatar() {
            return mAvatar;
        }

        public String getCountry() {
            return mCountry;
        }
    }

    public ProfileDataCommand(Context context, ServerCommandEmailParams params) {
        super(context, params);
    }

    @Override
    protected UserProfile onPostExecuteRequest(NetworkCommand.HttpResponse response) throws NetworkCommand.PostExecuteException {
        try {
            // A response that is not JSON, or that has no "body" object, throws JSONException
            // here.
            JSONObject body = new JSONObject(response.getText()).getJSONObject("body");
            // optString with a null fallback turns each missing key into null rather than an empty
            // string; for example, a body without "phone" gives getPhone() == null.
            return new UserProfile(body.optString("first_name", null), body.optString("last_name", null),
                    body.optString("nickname", null), body.optString("phone", null), body.optString("avatar", null),
                    body.optString("country", null));
        } catch (JSONException e) {
            // Wrapped so the base command sees parsing failures as its own post-execute error
            // type.
            throw new NetworkCommand.PostExecuteException(e);
        }
    }
}
