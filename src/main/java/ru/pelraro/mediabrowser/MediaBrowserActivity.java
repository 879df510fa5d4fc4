/*
 * Gallery screen for picking media. It uses the application image loader's memory cache as its
 * bitmap source and fills the media pane with a selection fragment. It plays custom open and close
 * animations, and it finishes right after creation when write-external-storage permission is not
 * granted.
 */
package ru.pelraro.mediabrowser;

import android.os.Bundle;

import ru.pelraro.MailApplication;
import ru.pelraro.filemanager.GalleryActivity;
import ru.pelraro.filemanager.GalleryMediaFragment;
import ru.pelraro.mailbox.content.Permission;

import tormail.mail.ru.R;

import unnamed.BitmapCacheAdapter;
import unnamed.BitmapMemoryCache;
import unnamed.GallerySelectionFragment;

public class MediaBrowserActivity extends GalleryActivity {

    @Override
    public BitmapMemoryCache getDataSource() {
        // Each call builds a new adapter around the memory cache held by the application's image
        // loader.
        return new BitmapCacheAdapter(((MailApplication) getApplicationContext()).getImageLoader().getMemoryCache());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_in, R.anim.activity_exit_in);
        // The check runs after super.onCreate, so the base gallery setup has already happened when
        // finish() closes the screen.
        if (!Permission.WRITE_EXTERNAL_STORAGE.isGranted(this)) {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.activity_open_out, R.anim.activity_exit_out);
    }

    @Override
    public GalleryMediaFragment newMediaFragment() {
        return new GallerySelectionFragment();
    }
}
