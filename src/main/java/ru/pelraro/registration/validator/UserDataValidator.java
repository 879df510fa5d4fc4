package ru.pelraro.registration.validator;

import android.content.Context;

import java.io.Serializable;

import ru.pelraro.util.log.Log;

/**
 * User data validator class. Base class for validation. Gives result checking the value
 * 
 * @param <T>
 *            - type of the validated object
 */
public abstract class UserDataValidator<T> implements Serializable {

	private static final Log LOG = Log.getLog(UserDataValidator.class);

	/**
	 * Returns result of validation
	 * 
	 * @param object
	 *            - Validation object
	 * @return {@link Result} with error message if validation fails or
	 *         {@link OkResult} if validation is OK
	 */
	public abstract Result getValidationResult(T object);

	/**
	 * Validation result
	 */
	public static abstract class Result {
		private final Log LOG = Log.getLog(Result.class);

		public abstract boolean isError();

		public abstract String getErrorMessage(Context c);
	}

	/**
	 * Error validation result
	 */
	public abstract static class ErrorResult extends Result {
		private final Log LOG = Log.getLog(ErrorResult.class);

		@Override
		public final boolean isError() {
			return true;
		}
	}

	/**
	 * OK validation result
	 */
	public static class OkResult extends Result {
		private final Log LOG = Log.getLog(OkResult.class);

		@Override
		public final boolean isError() {
			return false;
		}

		@Override
		public String getErrorMessage(Context c) {
			return null;
		}
	}

	/**
	 * {@link ErrorResult} impl for getting error string resource ID
	 */
	public static class ResStrResult extends ErrorResult {
		private final Log LOG = Log.getLog(ResStrResult.class);

		private int mStringResId;

		public ResStrResult(int stringResId) {
			this.mStringResId = stringResId;
		}

		@Override
		public String getErrorMessage(Context c) {
			return c.getString(mStringResId);
		}

		public int getStringResId() {
			return mStringResId;
		}
	}
}
