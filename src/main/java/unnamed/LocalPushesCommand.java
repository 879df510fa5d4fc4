/*
 * Schedules or cancels the periodic local pushes fetch according to the configured period. It
 * passes the application context, not the one the caller supplied, to the queued task command.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import ru.pelraro.mailbox.content.Configuration;

public class LocalPushesCommand extends Command
{

	public LocalPushesCommand(Context context, Configuration configuration)
	{
		super();
		context = context.getApplicationContext();
		addLocalPushesCommand(context, configuration.getLocalPushesFetchPeriodSeconds());
	}

	/**
	 * Both branches use the same task tag string, so a cancel targets what a schedule created. For
	 * example, a period of 0 or -1 cancels, while 60 schedules.
	 */
	private void addLocalPushesCommand(Context context, int fetchPeriodSeconds)
	{
		// A positive period schedules the fetch, otherwise it is cancelled
		if (fetchPeriodSeconds > 0)
		{
			addCommand(new SchedulePeriodicTaskCommand(context, new SchedulePeriodicTaskCommand.Params(null, "tormail.mail.ru.local_pushes",
					new Bundle(), fetchPeriodSeconds, true)));
		}
		else
		{
			addCommand(new CancelPeriodicTaskCommand(context, new CancelPeriodicTaskCommand.Params("tormail.mail.ru.local_pushes")));
		}
	}
}
