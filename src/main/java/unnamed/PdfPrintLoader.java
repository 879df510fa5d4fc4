/*
 * Loader that runs a print adapter's layout and write steps into an output file off the main
 * thread and returns a status message. The message is cached in result, so a restart delivers it
 * again without printing again, and a reset drops it.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.support.v4.content.AsyncTaskLoader;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logLevel = Level.D, logTag = "PdfPrintLoader")
public class PdfPrintLoader extends AsyncTaskLoader<String> {
	private final PrintAdapterWrapper adapter;
	private final String fileName;
	private String result;

	public PdfPrintLoader(Context context, PrintAdapterWrapper adapter, String fileName) {
		super(context);
		this.adapter = adapter;
		this.fileName = fileName;
	}

	@Override
	public void deliverResult(String data) {
		publishResult(data);
	}

	/**
	 * A result that arrives while the loader is stopped stays in result until the next
	 * onStartLoading delivers it; releaseResult runs first if the loader was already reset.
	 */
	public void publishResult(String resultData) {
		if (isReset() && resultData != null) {
			releaseResult(resultData);
		}

		this.result = resultData;

		if (isStarted()) {
			super.deliverResult(resultData);
		}
	}

	/**
	 * No-op hook called when a held result is dropped.
	 */
	protected void releaseResult(String resultData) {

	}

	@Override
	protected void onStartLoading() {
		if (result != null) {
			publishResult(result);
		} else {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	/**
	 * Calls the base onCanceled, so the override below does not loop back here.
	 */
	public void handleCanceled(String resultData) {
		super.onCanceled(resultData);
		releaseResult(resultData);
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (result != null) {
			releaseResult(result);
			result = null;
		}
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public String loadInBackground() {
		return printDocument();
	}

	@Override
	public void onCanceled(String data) {
		handleCanceled(data);
	}



	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public String printDocument() {
		String message;
		PrintAdapterWrapper.PrintRequest request = buildPrintRequest();
		// With no descriptor the adapter is not called and the error string is returned.
		if(request.getDescriptor() == null) {
			message = getContext().getString(R.string.error_file_saving);
		} else {
			// The request's callbacks, signals and extras are always null because its builder
			// cannot set them, so the wrapper falls back to its own callbacks; layout must run
			// before write.
			adapter.onLayout(request.getOldAttributes(), request.getNewAttributes(), request.getCancellationSignal(), request.getLayoutCallback(), request.getExtras());
			adapter.onWrite(request.getPageRanges(), request.getDescriptor(), request.getWriteSignal(), request.getWriteCallback());
			message = getContext().getString(R.string.file_saved_in_folder, request.getJobName());
		}
		return message;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private PrintAdapterWrapper.PrintRequest buildPrintRequest() {
		PrintAttributes.MediaSize mediaSize = PrintAttributes.MediaSize.ISO_A3;
		PrintAttributes.Margins margins = new PrintAttributes.Margins(0,0,0,0);
		PrintAttributes.Resolution resolution = new PrintAttributes.Resolution("Dpi:300x400", "Stub", 300,400);
		// The old attributes are left empty; the new ones ask for A3 paper, no minimum margins and
		// 300 by 400 dpi.
		PrintAttributes oldAttrs = new PrintAttributes.Builder().build();
		PrintAttributes newAttrs = new PrintAttributes.Builder()
				.setMinMargins(margins)
				.setMediaSize(mediaSize)
				.setResolution(resolution)
				.build();
		// Both the descriptor and the job name come from this factory; the job name holds its
		// output directory, which the success message then shows.
		OutFileFactory factory = new OutFileFactory(fileName, getContext());
		return new PrintAdapterWrapper.PrintRequest.Builder()
				.setOldAttributes(oldAttrs)
				.setNewAttributes(newAttrs)
				.setDescriptor(factory.openDescriptor())
				.setJobName(factory.getOutputDirectory())
				.setPageRanges(new PageRange[]{PageRange.ALL_PAGES})
				.build();
	}
}
