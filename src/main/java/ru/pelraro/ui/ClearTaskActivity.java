package ru.pelraro.ui;

import android.app.Activity;
import android.os.Bundle;

import ru.pelraro.mailapp.SplashScreenActivity;

/**
 * Started with CLEAR_TASK to wipe the task; it opens the app again from its start screen.
 */
public class ClearTaskActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(SplashScreenActivity.createSplashIntent(this));
        finish();
    }
}
