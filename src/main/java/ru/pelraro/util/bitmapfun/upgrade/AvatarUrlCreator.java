/*
 * Builds avatar request URLs. createUrl makes a config from the avatar scheme and host string
 * resources and wraps it in a creator, and buildUrl appends the avatar path and the query
 * parameters. A new config and creator are made on every call.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import tormail.mail.ru.R;

import unnamed.AvatarUrlConfig;

/**
 * Builds the URL of a person's avatar on the avatar server: the address, the name and the wanted
 * size in pixels.
 */
public class AvatarUrlCreator {

    private static final String AVATAR_HOST_NAME = "avatar";

    private final AvatarUrlConfig mConfig;

    private AvatarUrlCreator(AvatarUrlConfig config) {
        mConfig = config;
    }

    /**
     * @return null when there is no address to ask for
     */
    public static String createUrl(Context context, String email, String name, int size) {
        AvatarUrlConfig config = new AvatarUrlConfig(context, AVATAR_HOST_NAME,
                R.string.avatar_default_scheme_v1, R.string.avatar_default_host_v1);
        return new Builder(config).build().buildUrl(email, name, size);
    }

    public static String createAvatarUrl(Context context, String email, String name, int size) {
        // Gives the same result as createUrl.
        return createUrl(context, email, name, size);
    }

    public String buildUrl(String email, String name, int size) {
        if (TextUtils.isEmpty(email)) {
            return null;
        }
        Uri.Builder builder = mConfig.getUrlBuilder()
                .appendPath("avatar")
                .appendQueryParameter("email", email.toLowerCase());
        if (!TextUtils.isEmpty(name)) {
            builder.appendQueryParameter("name", name);
        }
        // Width and height are both set to size, so 90 asks for a 90 by 90 image.
        return builder.appendQueryParameter("width", String.valueOf(size))
                .appendQueryParameter("height", String.valueOf(size))
                .build()
                .toString();
    }

    public enum AvatarSize {
        /**
         * 90 is the only size defined here.
         */
        IMAGE_SIZE_90x90(90);

        private final int mSize;

        AvatarSize(int size) {
            mSize = size;
        }

        public int getSize() {
            return mSize;
        }
    }

    public static class Builder {
        private final AvatarUrlConfig mConfig;

        public Builder(AvatarUrlConfig config) {
            mConfig = config;
        }

        public AvatarUrlCreator build() {
            return new AvatarUrlCreator(mConfig);
        }
    }
}
