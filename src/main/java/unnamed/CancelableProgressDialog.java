/*
 * Progress dialog whose cancel request runs a settable command instead of the base class's
 * default, which sends a cancel result to the target fragment.
 */
package unnamed;

public abstract class CancelableProgressDialog extends ProgressDialogFragment {

	private Cancellable command;

	public void setCommand(Cancellable command) {
		this.command = command;
	}

	@Override
	protected void onCancelRequested() {
		if (command != null) {
			command.cancel();
		}
	}
}
