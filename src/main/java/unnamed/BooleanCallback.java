/*
 * Callback that delivers one boolean result.
 */
package unnamed;

public interface BooleanCallback {
	void onResult(boolean result);
}
