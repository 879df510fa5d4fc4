/*
 * Controller for a plain folder of messages. The constructor builds a headers presenter keyed by
 * the folder id, a regular messages adapter, and a banner wrapper that places a plate adapter
 * beside the list. It then hands the adapter and the wrapper to setAdapters. The plate adapter
 * joins the bandwidth manager when it is built, and destroy removes it and releases its observer.
 * Applying the controller first updates the headers and then refreshes them.
 */
package ru.pelraro.mailbox.content.folders;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.impl.MessagesManagerFactory;

import unnamed.BannerListeners;
import unnamed.BannersAdapter;
import unnamed.BannersAdapterWrapper;
import unnamed.DividedPositionSpec;
import unnamed.EmptyStateDecoration;
import unnamed.HeadersController;
import unnamed.HeadersEventSource;
import unnamed.MailHeadersPresenter;
import unnamed.PlateAdapter;
import unnamed.ProgressListener;
import unnamed.RegularMailMessagesAdapter;

/**
 * controller for ordinary folders
 */
public class OrdinaryFolderController extends MailItemsController<MailMessage> {

    private final RegularMailMessagesAdapter mAdapter;

    /**
     * Not final because createBannersAdapterWrapper assigns it, and the constructor calls that
     * only after the base constructor has run.
     */
    private PlateAdapter mPlateAdapter;

    public OrdinaryFolderController(FragmentActivity context, HeadersEventSource message, SwipeRefreshLayout layout, ProgressListener listener, OnRefreshControllerCallback<MailMessage> callback,
                                    EditModeController editModeController, MailBoxFolder folder, Activity hostActivity) {
        super(layout, callback, EmptyStateDecoration.forMailsList(), editModeController, createHeadersAccessor(message, folder.getId()), context);
        mAdapter = new RegularMailMessagesAdapter(getContext(), listener, getHeadersAccessor());
        setAdapters(mAdapter, createBannersAdapterWrapper(mAdapter, context, folder.getId(), hostActivity));
    }

    private static HeadersController createHeadersAccessor(HeadersEventSource message, Long folderId) {
        return new MailHeadersPresenter<>(message, new MessagesManagerFactory(), folderId);
    }

    private BannersAdapterWrapper createBannersAdapterWrapper(RegularMailMessagesAdapter adapter, FragmentActivity activity, long folderId, Activity hostActivity) {
        mPlateAdapter = new PlateAdapter(activity);
        // The plate adapter follows bandwidth changes; destroy removes this listener.
        getConnectionClassManager().addListener(mPlateAdapter);
        BannersAdapterWrapper.AdapterEntry argAdapterEntry = new BannersAdapterWrapper.AdapterEntry(mPlateAdapter);
        argAdapterEntry.setPolicy(new DividedPositionSpec(0, 0));
        BannersAdapterWrapper bannersAdapterWrapper = new BannersAdapterWrapper(
                adapter, new BannersAdapter(getContext(), hostActivity), argAdapterEntry);
        // The plate adapter gets activity lifecycle, plus-one and connection-quality events only
        // when the wrapper has a banner handler. Each cast throws at runtime unless PlateAdapter
        // implements that interface.
        if (bannersAdapterWrapper.getBannerHandler() != null) {
            bannersAdapterWrapper.getBannerHandler().addActivityLifecycleListener((BannerListeners.ActivityLifecycleListener) mPlateAdapter);
            bannersAdapterWrapper.getBannerHandler().addPlusOneListener((BannerListeners.PlusOneListener) mPlateAdapter);
            bannersAdapterWrapper.getBannerHandler().addConnectionQualityListener((BannerListeners.ConnectionQualityListener) mPlateAdapter);
        }
        return bannersAdapterWrapper;
    }

    /**
     * Base teardown runs first, then the plate adapter leaves the bandwidth manager and stops
     * observing.
     */
    @Override
    public void destroy() {
        super.destroy();
        getConnectionClassManager().removeListener(mPlateAdapter);
        mPlateAdapter.unregisterObserver();
    }

    @Override
    public void onControllerApplied() {
        super.onControllerApplied();
        getHeadersAccessor().refreshHeaders();
    }

    @Override
    public String getMailItemClickName() {
        // Names clicks on rows from this controller; the thread controllers return ThreadMailClick
        // and ThreadClick.
        return "MailClick";
    }

    /**
     * {@inheritDoc}
     *
     * @return
     *         {@link RegularMailMessagesAdapter}
     */
    @NotNull
    @Override
    public RegularMailMessagesAdapter getMailsAdapter() {
        return mAdapter;
    }

    @Override
    public MailViewFragment.HeaderInfo<?> getHeaderInfoFromItem(MailMessage object) {
        // Each message becomes a plain message header info, with no thread id attached.
        return new MailViewFragment.MailMessageHeaderInfo(object);
    }
}
