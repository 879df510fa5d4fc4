/*
 * Starts the camera app with an output path chosen in advance, so the photo lands at a known
 * place. The path goes to the callback before the camera starts, and the result returns to the
 * fragment under TAKE_PHOTO.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;

import ru.pelraro.ui.RequestCode;

import unnamed.PhotoCallback;
import unnamed.PhotoPicker;
import unnamed.UriUtils;

/**
 * Takes a photo with the camera app into a new file; the callback keeps the file's path, which the
 * TAKE_PHOTO result then refers to.
 */
public class GetPhotoFromCamera implements PhotoPicker {

    private static final long serialVersionUID = -2203364325436517950L;

    private final boolean mFrontCamera;

    public GetPhotoFromCamera(boolean frontCamera) {
        mFrontCamera = frontCamera;
    }

    @Override
    public void getPhoto(Fragment targetFragment, PhotoCallback callback) {
        // Only the path is chosen here; no file is created.
        File photo = createPhotoFile(targetFragment.getActivity());
        callback.onPhotoError(photo.getAbsolutePath());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, UriUtils.fileToUri(targetFragment.getActivity(), photo));
        if (mFrontCamera) {
            // Set only when the front camera is wanted; a camera app may ignore this extra.
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        }
        targetFragment.startActivityForResult(intent, RequestCode.TAKE_PHOTO.id());
    }

    private static File createPhotoFile(Context context) {
        // Uses the app's own pictures dir, or the internal files dir when external storage is
        // unavailable. The mkdirs result is not checked, so an existing dir passes. Names are
        // photo_<current millis>.jpg, so two calls in the same millisecond share a name.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        return new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
    }
}
