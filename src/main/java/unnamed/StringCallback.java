/*
 * Callback that receives changed text as a String.
 */
package unnamed;

public interface StringCallback {
	void onTextChanged(String text);
}
