/*
 * Base AppCompat activity that secures its window when screenshots are disallowed, installs the
 * layout's toolbar as the action bar and routes back navigation through an optional callback. The
 * toolbar's Home item and the back button both first ask findBackPressedCallback, which returns
 * null here. Only when no callback reports the event handled does the default action run: finish
 * for Home, normal back behaviour otherwise. Raw key events go to a KeyBackHandler, which is
 * marked on key down and consulted on key up.
 */
package ru.pelraro.auth;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import unnamed.AppResources;
import unnamed.KeyBackHandler;

public abstract class BaseToolbarActivity extends AppCompatActivity {

    private KeyBackHandler mBackPressedHandler = new KeyBackHandler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // FLAG_SECURE is set before super.onCreate so the window is protected from the start.
        if (!Authenticator.allowScreenshots()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        super.onCreate(savedInstanceState);
    }

    public void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(AppResources.Id.TOOLBAR);
        if (toolbar != null) {
            // The toolbar's current navigation icon is read before setSupportActionBar and set
            // again afterwards, so the icon from the layout is kept.
            Drawable navigationIcon = toolbar.getNavigationIcon();
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(navigationIcon);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onToolbarBack();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void onToolbarBack() {
        if (!isBackPressedCallbackPerformed()) {
            onToolbarBackClicked();
        }
    }

    protected void onToolbarBackClicked() {
        finish();
    }

    @Override
    public void onBackPressed() {
        if (!isBackPressedCallbackPerformed()) {
            super.onBackPressed();
        }
    }

    private boolean isBackPressedCallbackPerformed() {
        BackPressedCallback callback = findBackPressedCallback();
        return callback != null && callback.wasHandled();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A key up consumed by the handler is not passed on to the framework.
        return mBackPressedHandler.handleBackKey(event, this)
                || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        mBackPressedHandler.markBackKeyDown(event);
        return super.onKeyDown(keyCode, event);
    }

    @Nullable
    protected BackPressedCallback findBackPressedCallback() {
        return null;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        // Does nothing when no view has focus, since there is then no window token to hide the
        // keyboard from.
        if (currentFocus != null) {
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    public interface BackPressedCallback {
        boolean wasHandled();
    }
}
