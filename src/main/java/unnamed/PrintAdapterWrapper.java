/*
 * Forwards layout and write to a wrapped PrintDocumentAdapter, using result callbacks made from
 * PrintManager's hidden inner classes. Each callback comes from the first declared constructor of
 * its hidden class, called with null and zero arguments. Its delegate field is then replaced by a
 * new PrintDocumentAdapterDelegate built around the activity. PrintRequest and its Builder carry
 * the arguments for one onLayout and onWrite pair, which PdfPrintLoader reads back through the
 * getters.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Обертка над адаптером печати: вместо переданных колбэков layout/write
 * передает в адаптер внутренние колбэки PrintManager, созданные через рефлексию.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class PrintAdapterWrapper extends PrintDocumentAdapter {
	private final PrintDocumentAdapter wrappedAdapter;
	private PrintDocumentAdapter.WriteResultCallback writeCallback;
	private LayoutResultCallback layoutCallback;

	public PrintAdapterWrapper(Activity activity, PrintDocumentAdapter documentAdapter) {
		this.wrappedAdapter = documentAdapter;
		// Both callbacks are built once per wrapper; either may be null if reflection fails, and
		// the wrapped adapter then receives the caller's callback instead, and is not called when
		// that is null too.
		layoutCallback = createLayoutCallback(activity);
		writeCallback = createWriteCallback(activity);
	}

	@Override
	public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
		LayoutResultCallback resultCallback = layoutCallback != null ? layoutCallback : callback;
		if (resultCallback != null) {
			wrappedAdapter.onLayout(oldAttributes, newAttributes, cancellationSignal, resultCallback, extras);
		}
	}

	@Override
	public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
		// As with layout, the caller's callback is replaced by the reflectively built
		// write callback when one could be built, and nothing is written without either.
		WriteResultCallback resultCallback = writeCallback != null ? writeCallback : callback;
		if (resultCallback != null) {
			wrappedAdapter.onWrite(pages, destination, cancellationSignal, resultCallback);
		}
	}

	private WriteResultCallback createWriteCallback(Activity activity) {
		InvocationHandler handler = new WriteCallbackHandler();
		WriteResultCallback callBack = null;
		try {
			// The handler is called directly as a factory and ignores its arguments; any failure,
			// such as a missing class or a constructor with a different parameter list, is printed
			// and leaves the callback null.
			callBack = (WriteResultCallback) handler.invoke(null, null, null);
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		// attachDelegate skips a null callback, so a failed build returns null here.
		attachDelegate(activity, callBack);
		return callBack;
	}
	static  class WriteCallbackHandler implements InvocationHandler {

		private WriteCallbackHandler() {}

		@Override
		public Object invoke(Object o, Method method, Object[] objects) throws Throwable {
			Class<?> proxyClass = Class.forName("android.print.PrintManager$PrintDocumentAdapterDelegate$MyWriteResultCallback");
			Constructor<?> constructor = makeAccessible(proxyClass.getDeclaredConstructors()[0]);
			// The four arguments must fit the parameter list of the first declared constructor;
			// otherwise newInstance throws and the caller gets null.
			return constructor.newInstance(null, null, null, 0);
		}
	}


	/**
	 * Replaces the callback's delegate with a fresh one for the activity. Checked reflection
	 * failures are printed and leave the field unchanged. The IllegalArgumentException from
	 * newDelegate is not caught and leaves the wrapper's constructor.
	 */
	private void attachDelegate(Activity activity, final Object callBack) {
		if(callBack != null){
			try {
				Field delegateField = findDelegateField(callBack);
				delegateField.setAccessible(true);
				delegateField.get(callBack);
				delegateField.set(callBack, newDelegate(activity));
			}  catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks only at fields declared on the callback's own class and returns the first whose type
	 * is exactly the delegate class; the class is looked up again for each field.
	 */
	private Field findDelegateField(Object callBack) throws NoSuchFieldException, ClassNotFoundException {
		Field[] declaredFields = callBack.getClass().getDeclaredFields();
		for (Field field: declaredFields) {
			Class<?> fieldType = field.getType();
			if(fieldType.equals(Class.forName("android.print.PrintManager$PrintDocumentAdapterDelegate")))
				return field;
		}
		throw new NoSuchFieldException("PrintDocumentAdapterDelegate field not found");
	}

	/**
	 * Builds the layout callback the same way createWriteCallback builds the write one.
	 */
	private LayoutResultCallback createLayoutCallback(Activity activity) {
		InvocationHandler handler = new LayoutCallbackHandler();
		LayoutResultCallback callBack = null;
		try {
			callBack = (LayoutResultCallback) handler.invoke(null, null, null);
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		attachDelegate(activity, callBack);
		return callBack;
	}
	static class LayoutCallbackHandler implements InvocationHandler {
		private LayoutCallbackHandler() {}

		@Override
		public Object invoke(Object o, Method method, Object[] objects) throws Throwable {
			Class<?> proxyClass = Class.forName("android.print.PrintManager$PrintDocumentAdapterDelegate$MyLayoutResultCallback");
			Constructor<?> constructor = makeAccessible(proxyClass.getDeclaredConstructors()[0]);
			// Same as the write handler but with three constructor arguments.
			return constructor.newInstance(null, null, 0);
		}
	}
	/**
	 * Accepts a two-parameter constructor taking Activity and PrintDocumentAdapter in either order
	 * and passes the activity with a null adapter; the first such constructor found is used.
	 */
	private Object newDelegate(Activity activity) throws ClassNotFoundException, InstantiationException, IllegalAccessException, InvocationTargetException {
		Class<?> delegateClass = Class.forName("android.print.PrintManager$PrintDocumentAdapterDelegate");
		Constructor<?>[] delegateConstructors = delegateClass.getDeclaredConstructors();
		for (Constructor<?> constructor: delegateConstructors) {
			constructor = makeAccessible(constructor);
			Class<?>[] params = constructor.getParameterTypes();
			if(params.length == 2 && params[0].equals(Activity.class) && params[1].equals(PrintDocumentAdapter.class)){
				return constructor.newInstance(activity, null);
			} else if (params.length == 2 && params[0].equals(PrintDocumentAdapter.class) && params[1].equals(Activity.class)){
				return constructor.newInstance(null, activity);
			}
		}
		throw new IllegalArgumentException("not found constructor");
	}

	/**
	 * Turns on access only when it is off and returns the same constructor, so calls can be
	 * chained.
	 */
	private static Constructor<?> makeAccessible(Constructor<?> constructor){
		if(!constructor.isAccessible()) constructor.setAccessible(true);
		return constructor;
	}

	/**
	 * Immutable holder for the arguments of one layout-and-write call. Builder can set only the
	 * attributes, page ranges, descriptor and job name; the cancellation signals, callbacks and
	 * extras are always null.
	 */
	static class PrintRequest {
		private final PrintAttributes oldAttributes;
		private final PrintAttributes newAttributes;
		private final CancellationSignal cancellationSignal;
		private final LayoutResultCallback layoutCallback;
		private final Bundle extras;
		private final PageRange[] pageRanges;
		private final CancellationSignal writeSignal;
		private final ParcelFileDescriptor descriptor;
		private final WriteResultCallback writeCallback;
		private final String jobName;

		public PrintAttributes getOldAttributes() {
			return oldAttributes;
		}

		public PrintAttributes getNewAttributes() {
			return newAttributes;
		}

		public CancellationSignal getCancellationSignal() {
			return cancellationSignal;
		}

		public PrintDocumentAdapter.LayoutResultCallback getLayoutCallback() {
			return layoutCallback;
		}

		public Bundle getExtras() {
			return extras;
		}

		public PageRange[] getPageRanges() {
			return pageRanges;
		}

		public CancellationSignal getWriteSignal() {
			return writeSignal;
		}

		public ParcelFileDescriptor getDescriptor() {
			return descriptor;
		}

		public WriteResultCallback getWriteCallback() {
			return writeCallback;
		}

		private  PrintRequest(Builder builder){
			this.oldAttributes = builder.oldAttributes;
			this.newAttributes = builder.newAttributes;
			this.cancellationSignal = builder.cancellationSignal;
			this.layoutCallback = builder.layoutCallback;
			this.extras = builder.extras;
			// Copies the list into a newly sized array; setPageRanges must have been called first,
			// because a null list throws here.
			this.pageRanges = builder.pageRanges.toArray(new PageRange[builder.pageRanges.size()]);
			this.writeSignal = builder.writeSignal;
			this.descriptor = builder.descriptor;
			this.writeCallback = builder.writeCallback;
			this.jobName = builder.jobName;
		}

		/**
		 * Holds whatever setJobName received; PdfPrintLoader passes the output directory.
		 */
		public String getJobName() {
			return jobName;
		}

		public static class Builder {
			private PrintAttributes oldAttributes;
			private PrintAttributes newAttributes;
			private CancellationSignal cancellationSignal;
			private LayoutResultCallback layoutCallback;
			private Bundle extras;
			private List<PageRange> pageRanges;
			private CancellationSignal writeSignal;
			private ParcelFileDescriptor descriptor;
			private WriteResultCallback writeCallback;
			private String jobName;

			public Builder setOldAttributes(PrintAttributes oldAttributes) {
				this.oldAttributes = oldAttributes;
				return this;
			}

			public Builder setNewAttributes(PrintAttributes newAttributes) {
				this.newAttributes = newAttributes;
				return this;
			}

			public Builder setPageRanges(PageRange[] ranges) {
				// The list is backed by the caller's array until build copies it.
				this.pageRanges = Arrays.asList(ranges);
				return this;
			}

			public Builder setDescriptor(ParcelFileDescriptor descriptor) {
				this.descriptor = descriptor;
				return this;
			}

			public Builder setJobName(String jobName) {
				this.jobName = jobName;
				return this;
			}

			public PrintRequest build(){
				return new PrintRequest(this);
			}
		}
	}


}
