/*
 * Shows the text from the "extra_info" extra with each line break doubled. A long press copies
 * that text to the clipboard, and the share button sends it as plain text.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import tormail.mail.ru.R;

import unnamed.ClipboardCopyListener;

public class BannerDebugActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.banner_debug_activity);
        String extraInfo = getIntent().getStringExtra("extra_info");
        // If the extra is missing, getStringExtra returns null and replace throws. For example,
        // "a\nb" becomes "a\n\nb".
        final String text = extraInfo.replace("\n", "\n\n");
        TextView textView = (TextView) findViewById(R.id.text);
        textView.setText(text);
        textView.setOnLongClickListener(new ClipboardCopyListener(R.string.advertising, text));
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareText(text);
            }
        });
    }

    public static boolean isDebugBuild() {
        //noinspection ConstantConditions
        return "release".equals("alpha") || "release".equals("branchAlpha") || "release".equals("debug");
    }

    private void shareText(String text) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        // ACTION_SEND is started without a chooser, so it opens whichever app handles text/plain.
        startActivity(intent);
    }
}
