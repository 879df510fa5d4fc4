/*
 * Base activity that reports start and stop to AnalyticsManager, replaces intents whose extras
 * cannot be read, maps raw request codes to RequestCode values and routes back-key events through
 * a KeyBackHandler. Because onActivityResult is final, subclasses receive results by overriding
 * onRequestResult.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import java.io.InvalidClassException;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.util.AnalyticsManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.KeyBackHandler;

@LogConfig(logLevel = Level.V, logTag = "AnalyticActivity")
public abstract class AnalyticActivity extends AppCompatActivity {

	/**
	 * Shared by onKeyDown, which marks the back-key press, and onKeyUp, which then handles it.
	 */
	private KeyBackHandler keyEventHandler = new KeyBackHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs right after super.onCreate, so subclass code that reads getIntent afterwards
		// sees the replacement intent.
		checkIntentExtras(getIntent());
	}

	protected void checkIntentExtras(final Intent intent) {
		try {
			if (intent.getExtras() != null) {
				// Unparcels the extras so that broken ones fail here
				intent.getExtras().keySet();
			}
		} catch (RuntimeException e) {
			// A failure caused by InvalidClassException, or any RuntimeException on API 18 and
			// lower, swaps in a copy without extras; on newer versions every other failure is
			// rethrown.
			if (e.getCause() instanceof InvalidClassException || Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				setIntent(copyIntentWithoutExtras(intent));
			} else {
				throw e;
			}
		}
	}

	/**
	 * Only action, flags and categories are kept; data, type, component and extras are all
	 * dropped.
	 */
	private Intent copyIntentWithoutExtras(final Intent intent) {
		Intent newIntent = new Intent();
		newIntent.setAction(intent.getAction());
		newIntent.setFlags(intent.getFlags());
		if (intent.getCategories() != null) {
			for (String category : intent.getCategories()) {
				newIntent.addCategory(category);
			}
		}
		return newIntent;
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsManager.onActivityStart(this);
	}

	@Override
	protected void onStop() {
		// Reported before super.onStop, the reverse of the order used in onStart.
		AnalyticsManager.onActivityStop(this);
		super.onStop();
	}

	public void applyRequestedOrientation() {
		setRequestedOrientation(BaseSettingsActivity.getScreenOrientation(this));
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RequestCode.from turns the int back into a RequestCode; startActivityForRequest uses
		// id() for the opposite direction.
		onRequestResult(RequestCode.from(requestCode), resultCode, data);
	}

	protected void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {

	}

	public void startActivityForRequest(Intent intent, RequestCode requestCode) {
		startActivityForResult(intent, requestCode.id());
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// When the handler consumes the back key, super.onKeyUp is not called.
		return keyEventHandler.handleBackKey(event, this) || super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		keyEventHandler.markBackKeyDown(event);
		return super.onKeyDown(keyCode, event);
	}
}
