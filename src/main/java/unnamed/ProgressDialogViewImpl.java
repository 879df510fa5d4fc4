/*
 * A progress dialog that shows its progress value as a size in kilobytes or megabytes, with a
 * maximum of 100 and an optional cancel button.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import java.text.DecimalFormat;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "FileSendingProgressDialog")
public class ProgressDialogViewImpl extends ProgressDialogWrapper
{

	private static final Log LOG = Log.getLog(ProgressDialogViewImpl.class);
	private String kilobytesUnit;
	private String megabytesUnit;
	private static final DecimalFormat decimalFormat = new DecimalFormat("###.##");

	public ProgressDialogViewImpl(Context context, String title, String message)
	{
		this(context, title, message, null);
	}

	public ProgressDialogViewImpl(Context context, String title, DialogInterface.OnClickListener cancelClickListener)
	{
		this(context, title, " \n  ", cancelClickListener);
	}

	public ProgressDialogViewImpl(Context context, String title, String message, DialogInterface.OnClickListener cancelClickListener)
	{
		super(context, 1);
		setTitle(title);
		setMessage3(message);
		setMessage(0);
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		setMax(100);
		// The cancel button is added only when a listener is supplied.
		if (cancelClickListener != null) {
			setPositiveButton(context.getString(android.R.string.cancel), cancelClickListener);
		}
		kilobytesUnit = context.getString(R.string.kilobytesUnit);
		megabytesUnit = context.getString(R.string.megabytesUnit);
	}

	@Override
	protected String formatProgress(String message, int progress, int max)
	{
		// The progress value is divided by 1024 to get kilobytes. Anything under one kilobyte
		// shows as 1, and megabytes are used from 1024 kilobytes on. Example: 1536 gives "1.5"
		// kilobytes and 3145728 gives "3" megabytes, with at most two decimals.
		final double fileSizeKb = (double) progress / 1024;
		if (fileSizeKb < 1) {
			return "1 " + kilobytesUnit;
		} else if (fileSizeKb < 1024) {
			return decimalFormat.format(fileSizeKb) + " " + kilobytesUnit;
		} else {
			double fileSizeMb = fileSizeKb / 1024;
			return decimalFormat.format(fileSizeMb) + " " + megabytesUnit;
		}
	}
}
