/*
 * Screen for sharing a newly registered email: it uses the layout given in the intent, or the
 * default chooser layout, and closes if a folder login is cancelled.
 */
package ru.pelraro.mailapp;

import android.os.Bundle;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.ui.BaseMailActivity;

import tormail.mail.ru.R;

public class RegShareEmailActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getIntent().getIntExtra("extra_content_view", R.layout.reg_share_email_chooser_activity));
    }

    @Override
    public void onFolderLoginCancelled(MailBoxFolder folder) {
        finish();
    }

}
