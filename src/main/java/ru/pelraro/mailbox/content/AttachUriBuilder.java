package ru.pelraro.mailbox.content;

import android.net.Uri;

import java.io.UnsupportedEncodingException;

/**
 * This interface allows us to inject domain and other constants of the attach in decoupled manner.
 *
 */
public interface AttachUriBuilder {

	/**
	 * Builds URI for current attach.
	 * Caution: it is not allowed to change decoded parts because they would be encoded by the rules of builder.
	 */
	Uri buildUri(Uri.Builder builder) throws UnsupportedEncodingException;
}
