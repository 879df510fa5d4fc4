/*
 * Turns each attach choice into a Router.Callback and hands it to the router with a null intent,
 * while attachFromIntent passes a result intent with no callback. The callbacks do the work when
 * they run. Camera and external app open at once, gallery and file browser go through access
 * events, and the cloud picker falls back to the market link when no app resolves. Gallery,
 * camera, file and external-app choices also log an EditMessage_Attach_Action event with the
 * chosen action, but cloud does not.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.Locator;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.fragments.mailbox.PermissionCheckEvent;
import ru.pelraro.fragments.settings.AccountAvatarAndNameFragment;
import ru.pelraro.fragments.settings.GetPhotoFromCamera;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.impl.AdsManagerImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mediabrowser.MediaBrowserActivity;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.RequestCode;

import tormail.mail.ru.R;

public class AttachPresenter implements AttachOptions {

    /**
     * Supplies the context, resources and activity launching for every callback and event.
     */
    private AbstractAccessFragment fragment;
    private Router router;

    public AttachPresenter(AbstractAccessFragment fragment, Router router) {
        this.fragment = fragment;
        this.router = router;
    }

    @Override
    @Analytics
    public void openGallery(Serializable selectedItems) {
        // Only the callback is built here, and the gallery opens only if the router runs it. The
        // event below is logged right after routing.
        router.route(null, new GalleryCallback(selectedItems));
        Context context = getContext();
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Action", String.valueOf("Gallery"));
        // A DetachedContext means there is nothing to log through, so the event is skipped.
        if (!(context instanceof DetachedContext)) {
            AnalyticsLogger.from(context).logEvent("EditMessage_Attach_Action", map);
        }
    }

    @Override
    @Analytics
    public void openCamera() {
        router.route(null, new CameraCallback());
        Context context = getContext();
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Action", String.valueOf("Camera"));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLogger.from(context).logEvent("EditMessage_Attach_Action", map);
        }
    }

    @Override
    @Analytics
    public void openFileBrowser() {
        router.route(null, new FileCallback());
        Context context = getContext();
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Action", String.valueOf("File"));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLogger.from(context).logEvent("EditMessage_Attach_Action", map);
        }
    }

    @Override
    @Analytics
    public void openExternalApp() {
        router.route(null, new AnotherAppCallback());
        Context context = getContext();
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Action", String.valueOf("OpenExternal"));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLogger.from(context).logEvent("EditMessage_Attach_Action", map);
        }
    }

    @Override
    public void openCloud() {
        router.route(null, new CloudCallback());
    }

    @Override
    public void attachFromIntent(@Nullable Intent data) {
        // The intent goes to the router with no callback, the reverse of the open methods.
        router.route(data, null);
    }

    /**
     * Every callback and every log call takes its context from the fragment at call time.
     */
    Context getContext() {
        return fragment.getContext();
    }

    /**
     * Starts the cloud app's picker for multiple openable files of any type, limited to that one
     * package.
     */
    class CloudCallback implements Router.Callback {

        private CloudCallback() {}

        @Override
        public void run() {
            openCloudPicker();
        }

        private void openCloudPicker() {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setPackage(fragment.getResources().getString(R.string.cloud_package_name));
            // returnOnError(null) makes a failed lookup look the same as an app that is not
            // installed, so both lead to the market.
            ComponentName component = PackageRequests.create(getContext()).resolveComponent(intent).returnOnError(null).get();
            if (component == null) { // no app handles the cloud intent, offer it in the market
                openMarket();
            } else {
                fragment.startActivityForRequest(intent, RequestCode.GET_ATTACH_FROM_CLOUD);
            }
        }

        private void openMarket() {
            String link = fragment.getResources().getString(R.string.cloud_market_link);
            String packageName = fragment.getResources().getString(R.string.cloud_package_name);
            AdsManagerImpl.AdsLinkCompleteListener listener = new AdsManagerImpl.AdsLinkCompleteListener(getContext().getApplicationContext(), packageName);
            OpenAdsLinkCommand command = new OpenAdsLinkCommand(getContext().getApplicationContext(), link);
            // The market link is opened as a command through CommonDataManager, with a listener
            // keyed by the cloud package name.
            Locator.from(getContext()).locate(CommonDataManager.class).submitRequest(command, listener);
        }
    }

    class AnotherAppCallback implements Router.Callback {

        private AnotherAppCallback() {}

        @Override
        public void run() {
            // Any app that handles GET_CONTENT for any MIME type may answer, and the result
            // returns under GET_ATTACH_FROM_ANOTHER_APP.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
            intent.setType("*/*");
            fragment.startActivityForRequest(intent, RequestCode.GET_ATTACH_FROM_ANOTHER_APP);
        }
    }

    class FileCallback implements Router.Callback {

        private FileCallback() {}

        @Override
        public void run() {
            fragment.onAccessEvent(new FileBrowserEvent(fragment));
        }
    }

    class CameraCallback implements Router.Callback {

        private CameraCallback() {}

        @Override
        public void run() {
            boolean hasFrontCamera = AccountAvatarAndNameFragment.hasFrontCamera(getContext());
            // The fragment must also implement PhotoCallback, or this cast fails.
            new GetPhotoFromCamera(hasFrontCamera).getPhoto(fragment, (PhotoCallback) fragment);
        }
    }

    class GalleryCallback implements Router.Callback {

        private Serializable selectedItems;

        public GalleryCallback(Serializable selectedItems) {
            this.selectedItems = selectedItems;
        }

        @Override
        public void run() {
            // The selection is passed on to the media browser as EXT_SELECTED_ITEMS.
            fragment.onAccessEvent(new GalleryEvent(fragment, selectedItems));
        }
    }

    /**
     * Runs PhotoCallback-free access: first PermissionCheckEvent's access, then opens the file
     * browser, then completes the event right after starting it.
     */
    static class FileBrowserEvent extends PermissionCheckEvent<AbstractAccessFragment> {

        protected FileBrowserEvent(AbstractAccessFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // Runs before the launch, so whatever the base access does, including throwing, comes
            // first.
            super.access(holder);
            Intent intent = new Intent(getAppContextOrThrow(), MailFileBrowserActivity.class)
                    .putExtra("extra_only_folder", false);
            getFragmentOrThrow().startActivityForRequest(intent, RequestCode.GET_ATTACH_FROM_FILE_BROWSER);
            // The event is completed as soon as the activity is started, not when the user picks a
            // file.
            onEventComplete();
        }
    }

    /**
     * Uses the same order as FileBrowserEvent, but opens the media browser with the earlier
     * selection.
     */
    static class GalleryEvent extends PermissionCheckEvent<AbstractAccessFragment> {
        private Serializable mExtras;

        private GalleryEvent(AbstractAccessFragment fragment, Serializable extras) {
            super(fragment);
            this.mExtras = extras;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            super.access(holder);
            Intent intent = new Intent(getAppContextOrThrow(), MediaBrowserActivity.class);
            intent.putExtra("EXT_SELECTED_ITEMS", mExtras);
            getFragmentOrThrow().startActivityForRequest(intent, RequestCode.GET_ATTACH_FROM_GALLERY_BROWSER);
            onEventComplete();
        }
    }
}
