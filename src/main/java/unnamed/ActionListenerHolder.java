/*
 * Lets an object take a listener that is told about a confirm or a dismiss.
 */
package unnamed;

public interface ActionListenerHolder {
	void setListener(ActionListener listener);

	public static interface ActionListener {
		void onConfirm();

		void onDismiss();
	}
}
