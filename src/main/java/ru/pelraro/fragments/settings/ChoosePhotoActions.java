/*
 * Lists the photo sources offered in the actions dialog and opens the chosen one for a fragment.
 * Each constant carries its dialog title and icon and its own takePhoto. CAMERA and GALLERY first
 * demand the write-storage permission, while OTHER_APP hands the choice to any app that can open
 * images. getActions builds the list the device can offer, and the dialog identifies entries by
 * ordinal and name.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.PermissionAccess;
import ru.pelraro.ui.RequestCode;

import tormail.mail.ru.R;

import unnamed.ActionsDialogFragment;
import unnamed.GalleryPhotoPicker;
import unnamed.PhotoCallback;

/**
 * Where a new avatar photo comes from: the camera, the app's gallery or another app. The chosen
 * source reports back to the fragment under its own request code.
 */
public enum ChoosePhotoActions implements ActionsDialogFragment.AttachAction {

    CAMERA(R.string.camera_folder, R.drawable.ic_add_attach_take_photo) {
        @Override
        public void takePhoto(Fragment fragment, PhotoCallback callback) throws PermissionAccess.PermissionException {
            checkStorageAccess(fragment);
            // The front camera is asked for when AccountAvatarAndNameFragment.hasFrontCamera
            // reports one.
            new GetPhotoFromCamera(AccountAvatarAndNameFragment.hasFrontCamera(fragment.getActivity())).getPhoto(fragment, callback);
        }
    },
    GALLERY(R.string.gallery_title, R.drawable.ic_add_attach_picture) {
        @Override
        public void takePhoto(Fragment fragment, PhotoCallback callback) throws PermissionAccess.PermissionException {
            checkStorageAccess(fragment);
            new GalleryPhotoPicker().getPhoto(fragment, callback);
        }
    },
    OTHER_APP(R.string.choose_from_device, R.drawable.ic_add_attach_picture) {
        @Override
        public void takePhoto(Fragment fragment, PhotoCallback callback) {
            // No permission check here. The picking app returns the content to the fragment under
            // FILE_FROM_ANOTHER_APP, and the callback is not used.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            fragment.startActivityForResult(intent, RequestCode.FILE_FROM_ANOTHER_APP.id());
        }
    };

    private final int mTitleRes;
    private final int mIconRes;

    ChoosePhotoActions(int titleRes, int iconRes) {
        mTitleRes = titleRes;
        mIconRes = iconRes;
    }

    /**
     * Opens the source; a source that needs the storage permission throws while it is missing.
     */
    public abstract void takePhoto(Fragment fragment, PhotoCallback callback) throws PermissionAccess.PermissionException;

    /**
     * Checks only WRITE_EXTERNAL_STORAGE; a thrown exception stops takePhoto before any picker
     * starts.
     */
    private static void checkStorageAccess(Fragment fragment) throws PermissionAccess.PermissionException {
        List<Permission> permissions = new ArrayList<>();
        permissions.add(Permission.WRITE_EXTERNAL_STORAGE);
        new PermissionAccess(fragment.getActivity(), permissions).checkAccess();
    }

    /**
     * The sources the device offers; the camera only where it has one.
     */
    public static ChoosePhotoActions[] getActions(boolean hasCamera, boolean hasFrontCamera) {
        // The order is fixed as camera, gallery, other app; with no camera of either kind the
        // result is [GALLERY, OTHER_APP].
        List<ChoosePhotoActions> actions = new ArrayList<>();
        if (hasCamera || hasFrontCamera) {
            actions.add(CAMERA);
        }
        actions.add(GALLERY);
        actions.add(OTHER_APP);
        return actions.toArray(new ChoosePhotoActions[actions.size()]);
    }

    @Override
    public String toString(Context context) {
        return context.getString(mTitleRes);
    }

    @Override
    public int getIconResId() {
        return mIconRes;
    }

    @Override
    public int getId() {
        // The ordinal, so reordering the constants changes every id.
        return ordinal();
    }

    @Override
    public String getTag(Context context) {
        return name();
    }
}
