package ru.pelraro.ui;

import android.os.Bundle;

import ru.pelraro.filemanager.FileBrowserActivity;
import ru.pelraro.mailbox.content.Permission;

import tormail.mail.ru.R;

/**
 * The file browser as the mail app opens it: with the app's screen transitions, and closed at
 * once when storage access is missing.
 */
public class MailFileBrowserActivity extends FileBrowserActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_in, R.anim.activity_exit_in);
        if (!Permission.WRITE_EXTERNAL_STORAGE.isGranted(this)) {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.activity_open_out, R.anim.activity_exit_out);
    }
}
