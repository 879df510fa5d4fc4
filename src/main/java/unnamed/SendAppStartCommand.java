/*
 * Sends the app start request through the sync command chain and, before that, reports memory and
 * storage figures to analytics. When the "send_app_start_stat" preference is true, the chain is
 * skipped and NOT_EXECUTED is returned. Sizes are whole megabytes, found by walking the cache, the
 * external cache, the app data directory and the APK. Storage figures come from StatFs on the data
 * directory, and each measurement falls back to 0 on error.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SendAppStartCmd")
public class SendAppStartCommand extends SyncCommandChain
{
	public SendAppStartCommand(Context context, @Nullable MailboxContext mailboxContext)
	{
		super(context, mailboxContext, AppStartRequest.class);
		addCommand(new AppStartRequest(context, null));
	}

	@Override
	protected Object onExecute()
	{
		Object status;
		// The preference defaults to false, so the request is sent unless the flag has been set.
		if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("send_app_start_stat", false))
		{
			status = new CommandStatus.NOT_EXECUTED();
		}
		else
		{
			sendMemoryState();

			status = super.onExecute();
		}
		return status;
	}

	@Analytics
	private void sendMemoryState()
	{
		Context context = getContext();
		Map<String, String> mapStateMemory = new LinkedHashMap<>();
		// The storage values pass through NetworkMetrics before going into the map; the event is
		// sent only if at least one of the two metrics reports shouldSend.
		NetworkMetrics metricsTotalSt = new NetworkMetrics("1000");
		mapStateMemory.put("totalstorage ", String.valueOf(metricsTotalSt.evaluate(getTotalStorage())));
		boolean send = metricsTotalSt.shouldSend();
		NetworkMetrics metricsSt = new NetworkMetrics("100");
		mapStateMemory.put("availablestorage ", String.valueOf(metricsSt.evaluate(getAvailableStorage())));
		send = send || metricsSt.shouldSend();
		mapStateMemory.put("appsize", String.valueOf(getAppSize()));
		mapStateMemory.put("cashsize", String.valueOf(getCacheSize()));
		mapStateMemory.put("totalsize", String.valueOf(getTotalSize()));
		// A detached context never logs the event, even when a metric asks to send.
		if (!(context instanceof DetachedContext) && send)
		{
			AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Memory_State", mapStateMemory);
		}
	}

	private long getCacheSize() {
		return new BaseRequest<Long, Context>(getContext()) {
			@Override
			protected Long compute(Context context) {
				long cache = calculateFileSize(context.getCacheDir(), 0);
				// The internal cache is always counted; the external cache is added only while
				// external storage is mounted.
				if (isExternalStorageMounted()) {
					cache += calculateFileSize(context.getExternalCacheDir(), 0);
				}
				return bytesToMegabytes(cache);
			}
		}.returnOnError(0l).get();
	}

	private long getAppSize() {
		return new BaseRequest<Long, Context>(getContext()) {
			@Override
			protected Long compute(Context context) {
				return calculateAppSize(context);
			}
		}.returnOnError(0l).get();
	}

	private long calculateAppSize(Context context) {
		long size = 0;
		PackageManager packageManager = context.getPackageManager();
		try {
			String packagePath = packageManager.getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
			// The app size is the data directory plus the APK file.
			size = calculateFileSize(new File(packagePath), 0);

			//Get the code path
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);

			//Get the APK size
			size += calculateFileSize(new File(applicationInfo.publicSourceDir), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package leaves whatever was summed before the failure.
			e.printStackTrace();
		}
		return bytesToMegabytes(size);
	}

	private long getTotalSize() {
		// Each call walks the directories again, so one report scans them twice.
		return getCacheSize() + getAppSize();
	}

	/**
	 * Sums file lengths under root, with root at depth 0, so files down to depth 10 are counted
	 * and deeper ones are ignored. A null root, such as a missing external cache directory, or an
	 * unlistable directory adds 0.
	 */
	private long calculateFileSize(File root, int depth) {
		long length = 0;
		// Recursion stops below the eleventh level of nesting
		if ((depth < 11) && (root != null))
			if (root.isDirectory()) {
				File[] files = root.listFiles();
				if (files != null) {
					for (File file : files) {
						length += calculateFileSize(file, depth + 1);
					}
				}
			} else {
				length += root.length();
			}
		return length;
	}
	private boolean isExternalStorageMounted() {
		return StorageUtils.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	private Long getTotalStorage() {
		return getStorageBytes(new StatFsMetric() {
			@Override
			public long getBlocks(StatFs stats) {
				return stats.getBlockCount();
			}
		});
	}

	private Long getAvailableStorage() {
		return getStorageBytes(new StatFsMetric() {
			@Override
			public long getBlocks(StatFs stats) {
				return stats.getAvailableBlocks();
			}
		});
	}

	/**
	 * Multiplies the block count by the block size in long arithmetic, then converts to megabytes;
	 * for example, 1000000 blocks of 4096 bytes give 4096000000 bytes, which is 3906 MB.
	 */
	private long getStorageBytes(StatFsMetric metric) {
		return new BaseRequest<Long, StatFsMetric>(metric) {
			@Override
			protected Long compute(StatFsMetric statFsMetric) {
				StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
				long availableBlocks = statFsMetric.getBlocks(stats);
				long blockSize = stats.getBlockSize();
				long bytes = availableBlocks * blockSize;
				return bytesToMegabytes(bytes);
			}
		}.returnOnError(0l).get();
	}

	private static long bytesToMegabytes(long bytes) {
		// Integer division truncates, so 1572864 bytes give 1 MB and anything under 1048576 gives
		// 0.
		return bytes / (1024 * 1024);
	}

	/**
	 * Chooses which StatFs block count to read, so the total and available figures share one
	 * computation.
	 */
	interface StatFsMetric {
		long getBlocks(StatFs stats);
	}
}
