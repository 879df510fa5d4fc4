/*
 * Builds random strings of a requested length from a 62-character alphabet of digits and upper-
 * and lower-case Latin letters, using SecureRandom.
 */
package unnamed;

import java.security.SecureRandom;

public class RandomIdGenerator {

	/**
	 * Each character is drawn uniformly from the alphabet. A len of 0 gives an empty string, and a
	 * negative len makes the StringBuilder constructor throw.
	 */
	public static String randomString(int len) {
		SecureRandom rnd = new SecureRandom();

		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			sb.append(AB.charAt(rnd.nextInt(AB.length())));
		}
		return sb.toString();
	}

	private final static String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

}
