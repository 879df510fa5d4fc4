/*
 * Shows one mail message: a header with subject, date, address bubbles and flag/read buttons, an
 * attachment gallery, an optional ad block, and the HTML body in a WebView. Loading is driven by
 * the nested State enum: lifecycle callbacks go to the current state, and asynchronous results
 * arrive through applyState, which holds a result in pendingState until the fragment is resumed
 * and replays it in onResume. Data access runs through access events submitted with onAccessEvent
 * (GetMessageEvent, RefreshHeaderEvent, MarkMessageEvent and others), whose callbacks reach back
 * into the fragment. HeaderInfo and its subclasses wrap a list item, a push payload or loaded
 * content behind one parcelable interface, which is passed in the arguments and used to build
 * intents. Toolbar and context-menu actions open dialogs or compose activities and log analytics
 * events through the host activity.
 */
package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.print.PrintDocumentAdapter;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.StateSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bridelio.android.view.web.BaseWebView;
import com.bridelio.android.view.web.MailMessageContainer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.Locator;
import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.ctrl.dialogs.CheckSenderInAddressBookCompleteDialog;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.ctrl.dialogs.WaitForActionDialogComplereFactory;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.mailapp.analytics.MailViewUseCase;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachCloud;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.DataManagerAccess;
import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.ExternalStorageUnavailableException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailMessageId;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.TransitionAccessEvent;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.MarkNoSpamOperation;
import ru.pelraro.mailbox.content.impl.MoveTrashOperation;
import ru.pelraro.mailbox.content.impl.RemoveFromTrashOperation;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.SearchActivity;
import ru.pelraro.ui.attachmentsgallery.AttachPagerAdapter;
import ru.pelraro.ui.attachmentsgallery.AttachmentGalleryActivity;
import ru.pelraro.ui.writemail.DraftActivity;
import ru.pelraro.ui.writemail.SharingActivity;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.NewMailPush;
import ru.pelraro.util.push.ShowNotificationTask;
import ru.pelraro.view.letterview.LetterView;

import tormail.mail.ru.R;

import unnamed.AbstractAccessFragment;
import unnamed.ActionCallbacks;
import unnamed.AddressListParser;
import unnamed.AnalyticsLoggerProvider;
import unnamed.ApiHostConfig;
import unnamed.AttachLinksLoadCommand;
import unnamed.AttachmentItemAnimator;
import unnamed.AttachmentSpacingDecoration;
import unnamed.AttachmentViewBinder;
import unnamed.AutoLoadImagesPolicy;
import unnamed.AutoLoadPolicy;
import unnamed.BannerListener2;
import unnamed.BaseDialogFragment2;
import unnamed.BaseSaveAttachmentsDialog;
import unnamed.ClickableAttachAdapter;
import unnamed.ClipboardCopyListener;
import unnamed.CollapsibleView;
import unnamed.CommandCompleteCallback;
import unnamed.CommandResult;
import unnamed.CommandStatusUtils;
import unnamed.CommonUtils;
import unnamed.ConfigurationManager;
import unnamed.ContactLookupCommand;
import unnamed.CustomTabsLauncher;
import unnamed.DateFormatter;
import unnamed.DetachedContext;
import unnamed.EventRegistry;
import unnamed.FilterSelectionListener;
import unnamed.FolderSelectDialog;
import unnamed.FragmentPermissionRequester;
import unnamed.GoogleAdViewHolder;
import unnamed.MailContactListener;
import unnamed.MailContentActivity;
import unnamed.MailFooterView;
import unnamed.MailMessagePrinter;
import unnamed.MailViewFromToSentFragment;
import unnamed.MailWebViewClient2;
import unnamed.MailtoUrlParser;
import unnamed.MessageCmdCallback;
import unnamed.MoveToFolderDialog;
import unnamed.MultiProviderBannerBinder;
import unnamed.NetworkUtils;
import unnamed.PackageRequests;
import unnamed.ParsedAddress;
import unnamed.PdfPrintLoader;
import unnamed.PrintAdapterWrapper;
import unnamed.ProgressDialogWrapper;
import unnamed.ResultCallback3;
import unnamed.SavableComponent;
import unnamed.SaveToCloudDialog;
import unnamed.ScrollSlideAnimator;
import unnamed.UnsubscribeDialog;
import unnamed.ViewHost;

/**
 * The fragment implements the listener and callback interfaces itself, so the same instance is
 * handed to attachment adapters, menus, the image presenter, ad holders, address popups and the
 * message-loading event as their callback target.
 */
@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements ClickableAttachAdapter.OnPositionClickListener, LoaderManager.LoaderCallbacks, MenuItem.OnMenuItemClickListener, ResultCallback3<GoogleAdViewHolder>, ActionCallbacks, BannerListener2, FilterSelectionListener, BaseWebView.ActionModeListener, BubblePopupWindow.BubbleListener
{
    private LetterView toAddrBlock;
    private LetterView ccAddrBlock;
    private View ccTopDivider;
    private View toTopDivider;
    private View progressBar;
    private View retryBlock;
    private View accessDeniedBlock;
    private View unableToLoadBlock;
    private View retryButton;
    private View toggleView;
    private ToggleButton toggleButton;
    private TextView attachCountLabel;
    private View hiddenBlock;
    /**
     * Cast from the host activity in onAttach, so the host must implement MailContactListener; it
     * supplies the header's top padding through getViewType and receives onEmailSelected,
     * onContactInfoLoaded and the other header notifications.
     */
    private MailContactListener headerPresenter;
    private View showImagesLayout;
    private ViewGroup adBlock;
    /**
     * Created in onCreate with an auto-load policy read from default shared preferences, with this
     * fragment as its ActionCallbacks target; its state is written in onSaveInstanceState under
     * "extra_image_loader_state" and restored in onCreate before anything else uses it.
     */
    private SavableComponent imagePresenter;
    /**
     * Obtained in onCreate from the activity; it serves folders, features, the archive setting,
     * observer registration and request submission, so most methods assume onCreate has run.
     */
    private CommonDataManager commonDataManager;
    private MailApplication application;
    private CollapsibleView hiddenBlockController;
    private ScrollSlideAnimator toolbarAnimator;
    private ScrollSlideAnimator.Completable toolbarListener;
    private PrintAdapterWrapper printDocument;
    /**
     * True when onCreate received a saved bundle; getImageLoadState reports it, which decides
     * whether the image-button analytics event is sent.
     */
    private boolean wasRestored;
    private LinearLayout fromToLayout;
    /**
     * Read from the "extra_mail_header_info" argument in onCreate and replaced by setHeaderInfo
     * when RefreshHeaderEvent finds the message in the folder cache; many methods dereference it
     * without a null check, so the arguments must carry a header, as newInstance ensures.
     */
    private HeaderInfo<?> headerInfo;
    private TextView subjectView;
    private TextView dateView;
    private MailMessageContainer messageContainer;
    private BaseWebView webView;
    private ProgressDialogWrapper dialog;
    /**
     * Null until onBannersLoaded receives an OK result; LOADED_CONTENT_OK drops it again when its
     * id differs from the header's, and the menu items stay disabled while it is null.
     */
    @Nullable private MailMessageContent messageContent;
    @Nullable private BannersContent bannersContent;
    /**
     * Set by bindAttachments and read by showContent, which shows the attachment counter only when
     * it is above zero.
     */
    private int attachCount;
    /**
     * This and the next two collections are filled together by bindAttachments; collectAttachments
     * and updateAttachList concatenate them in the order attachments, links, cloud, and both need
     * all three to be non-null.
     */
    private Collection<Attach> attachments;
    private Collection<AttachLink> attachLinks;
    private Collection<AttachCloud> cloudAttachments;
    private View attachCounterView;
    private RecyclerView attachmentsGallery;
    private ClickableAttachAdapter<AttachInformation> attachmentsAdapter;
    private View headerView;
    private MailFooterView footerView;
    /**
     * Sender taken from the loaded content in bindAttachments; passed to the attachment gallery
     * and the save/share-all events.
     */
    private String fromAddress;
    /**
     * Created in onAttach holding only a weak reference to this fragment; onDetach clears that
     * reference, after which its page callbacks do nothing.
     */
    private MailWebViewClient printWebViewClient;
    /**
     * Used as the snackbar action in showSaveToCloudError, so Retry runs saveToCloud again with
     * the current content.
     */
    private final View.OnClickListener retryListener = new SaveToCloudClickListener();
    private CheckableImageView flagButton;
    private CheckableImageView readButton;
    /**
     * Set by onBannersLoaded on a failed load: false only when the result is
     * MailCommandStatus.NO_MSG; LOAD_ERROR passes it to showLoadError to decide whether the retry
     * button appears.
     */
    private boolean retryable;
    /**
     * Set by CheckAddressBookEvent when the sender is missing from the system address book or the
     * permission is missing, cleared by onContactAdded; isAddContactAvailable requires it to be
     * true.
     */
    private boolean addContactFooter = false;
    private FragmentPermissionRequester permissionHelper = new FragmentPermissionRequester(this);
    private LetterView fromBlock;
    /**
     * Both paddings are read from dimension resources in createContentView; lineHeightPadding is
     * also the value getDefaultFontSize returns for the WebView's default font size.
     */
    private int contentPadding = 0;
    private int lineHeightPadding = 0;
    /**
     * Saved under "selected_attach" and restored in onCreate by casting the serializable back to
     * Attach.
     */
    private AttachInformation selectedAttach = null;
    /**
     * Current state; setState assigns it before running the state's apply, and the lifecycle
     * callbacks delegate to it.
     */
    private State state = State.INITIALIZATION_STARTED;
    /**
     * A state that arrived while the fragment was not resumed; onResume applies it with setState
     * and clears it, and INITIALIZATION_FINISHED.onViewCreated skips the automatic load while it
     * is set.
     */
    private State pendingState = null;

    /**
     * Invalidates the body WebView; onDetach removes any pending post of it from the main-thread
     * handler.
     */
    private Runnable invalidateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            MailViewFragment.this.getWebView().invalidate();
        }
    };

    /**
     * Retry button in the header: reloads without the password dialog, so a folder-access denial
     * lands in the access-denied block again.
     */
    private View.OnClickListener reloadListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            MailViewFragment.this.loadMessage(false);
        }
    };

    /**
     * Enter-password button in the access-denied block: reloads with showPasswordDialog true, so
     * GetMessageEvent lets its superclass handle a folder-access denial instead of posting
     * OnFolderAccessDeniedPending.
     */
    private View.OnClickListener passwordListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            MailViewFragment.this.loadMessage(true);
        }
    };

    /**
     * Show-images bar: collapsing the image presenter is what triggers the switch to loading
     * images; the press is logged with the current image preference.
     */
    private View.OnClickListener showImagesListener = new View.OnClickListener()
    {
        @Override
        @Analytics
        public void onClick(View view)
        {
            MailViewFragment.this.imagePresenter.collapse();
            // When the fragment is not added, a DetachedContext is used instead of the activity
            // and the instanceof check below skips the log call; the same pattern guards every
            // analytics call in this class.
            ContextWrapper activity = MailViewFragment.this.isAdded() ? MailViewFragment.this.getActivity() : new DetachedContext();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("preference_state", String.valueOf(MailViewFragment.this.getImagesPreference()));
            if (!(activity instanceof DetachedContext))
            {
                AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("Show_Images_Btn_Pressed_Event", params);
            }
        }
    };

    /**
     * Delegates to whichever footer state updateFooter last chose, so the footer's click meaning
     * changes with the state (unsubscribe, add contact or disabled).
     */
    private View.OnClickListener footerClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            MailViewFragment.this.footerState.onClick(MailViewFragment.this.getContext(), MailViewFragment.this);
        }
    };

    /**
     * Registered in State.onViewCreated and unregistered in onDestroyView; any change to mail
     * messages re-reads the header through RefreshHeaderEvent, while invalidation is ignored.
     */
    private final ResourceObserver mailObserver = new ResourceObserver("vnd.android.cursor.dir/vnd.tormail.mail.ru.content.mail_message")
    {
        @Override
        public void onChanged()
        {
            MailViewFragment.this.refreshHeader();
        }

        @Override
        public void onInvalidated()
        {
        }
    };

    /**
     * Added to the WebView in onResume and removed in onPause, so the content-appeared event is
     * logged only for bodies that finish loading while the fragment is resumed.
     */
    private BaseWebView.ContentListener contentListener = new BaseWebView.ContentListener()
    {
        @Override
        @UseCaseAnalytics
        public void onLoaded()
        {
            ContextWrapper activity = MailViewFragment.this.isAdded() ? MailViewFragment.this.getActivity() : new DetachedContext();
            String messageId = String.valueOf(MailViewFragment.this.getMessageId());
            if (!(activity instanceof DetachedContext))
            {
                AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent(MailViewUseCase.CONTENT_IS_APPEARED, messageId);
            }
        }
    };

    /**
     * The print loader created in onCreateLoader delivers a String message, so the result is cast
     * and shown as a toast.
     */
    @Override
    public void onLoadFinished(Loader loader, Object object)
    {
        showLoaderResult(loader, (String) object);
    }

    /**
     * Re-reads this message's header from the folder's cached message list and replaces the
     * fragment's header info; when no cached message has the same id the header stays as it was.
     */
    @LogConfig(logLevel = Level.D, logTag = "UpdateMessageEvent")
    static class RefreshHeaderEvent extends FragmentAccessEvent<MailViewFragment>
    {
        private static final long serialVersionUID = 9074578488588399815L;
        private final HeaderInfo<?> mMailHeader;

        protected RefreshHeaderEvent(MailViewFragment fragment, HeaderInfo<?> mailHeader)
        {
            super(fragment);
            mMailHeader = mailHeader;
        }

        @Override
        public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException
        {
            // The loader returns a raw list of the folder's cached messages; the access callback
            // holder routes access errors such as a locked folder to the callbacks below.
            List list = (List) ((EntityManager.EntityLoader) getDataManagerOrThrow().getMessagesLoader()
                    .getFromCache(mMailHeader.getFolderId()).withAccessCallBack(callBackHolder)).load();
            MailViewFragment fragment = getFragmentOrThrow();
            // Every message whose id matches sets the header, so with duplicates the last match
            // wins; onEventComplete runs whether or not a match was found.
            for (MailMessage message : (List<MailMessage>) list)
            {
                if (message.getId().equals(mMailHeader.getMailMessageId()))
                {
                    fragment.setHeaderInfo(new MailMessageHeaderInfo(message));
                }
            }
            onEventComplete();
        }

        /**
         * A locked folder switches the fragment to ACCESS_DENIED only when it is still added, and
         * marks the event logically complete so it is not treated as pending.
         */
        @Override
        public void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder folder)
        {
            final MailViewFragment fragment = getFragment();
            if (fragment != null && fragment.isAdded()) {
                fragment.applyState(State.ACCESS_DENIED);
                setIsLogicallyComplete(true);
            }
        }

        @Override
        public void onAttach(MailViewFragment fragment)
        {
            super.onAttach(fragment);
        }

        @Override
        public void onDetach()
        {
            super.onDetach();
        }
    }

    /**
     * Each constant's apply runs when setState selects it; the non-abstract hooks below are shared
     * defaults, overridden only by INITIALIZATION_FINISHED and INITIALIZATION_ERROR.
     */
    public enum State
    {
        INITIALIZATION_STARTED {
            @Override
            void apply(MailViewFragment fragment) {

            }
        },
        /**
         * Entered from createContentView the first time a view is built; later view rebuilds keep
         * whatever state the fragment has reached.
         */
        INITIALIZATION_FINISHED {
            @Override
            void apply(MailViewFragment fragment)
            {
                fragment.hideAccessDeniedBlock();
            }

            // The shared hook runs first and may already apply LOADED_CONTENT_OK for kept content;
            // the load starts only when no result is waiting in pendingState and no content is
            // held.
            @Override
            public void onViewCreated(MailViewFragment fragment)
            {
                super.onViewCreated(fragment);
                if (fragment.pendingState == null && fragment.messageContent == null)
                {
                    fragment.loadMessage(false);
                    fragment.setButtonsEnabled(fragment.headerInfo.isComparableWithMailMessage());
                }
            }
        },
        /**
         * Every hook does nothing, including applyPendingState, so after an inflate error no load
         * is started, the WebView is never paused or resumed, and late load results are dropped.
         */
        INITIALIZATION_ERROR {
            @Override
            void apply(MailViewFragment fragment) {

            }

            @Override
            public void onViewCreated(MailViewFragment fragment)
            {

                //do nothing
            }

            @Override
            public void onPause(MailViewFragment fragment)
            {
                //do nothing
            }

            @Override
            public void onResume(MailViewFragment fragment)
            {
                //do nothing
            }

            @Override
            public void applyPendingState(MailViewFragment fragment, State stateToUpdate)
            {
                //do nothing
            }
        },
        LOADING_CONTENT {
            @Override
            void apply(MailViewFragment fragment)
            {
                fragment.hideAccessDeniedBlock();
                fragment.showLoading();
            }
        },
        /**
         * Full rendering path for a successful load; it ends in RENDERED, which onCancel accepts
         * as well.
         */
        LOADED_CONTENT_OK {
            @Override
            void apply(MailViewFragment fragment)
            {
                // Stale content is dropped when its id differs from the header's, for example
                // header id "42" with content id "41" leaves messageContent null; onContentLoaded
                // and requestAddressInfo then skip their work and only the analytics event fires.
                fragment.showLoading();
                if (fragment.messageContent != null && !fragment.messageContent.getId().equals(fragment.headerInfo.getMailMessageId()))
                {
                    fragment.messageContent = null;
                }
                fragment.hideAccessDeniedBlock();
                // Header, body, attachments and the options menu are bound first; the footer,
                // banners and address-book check follow and rely on that bound content.
                fragment.onContentLoaded();
                fragment.requestAddressInfo();
                fragment.bindBanners();
                // The address-book check decides whether the add-contact footer appears;
                // attachDetachable is called before the event is submitted through onAccessEvent.
                final CheckAddressBookEvent event = new CheckAddressBookEvent(fragment);
                fragment.attachDetachable(event, true);
                fragment.onAccessEvent(event);
                fragment.headerPresenter.onEmailSelected(fragment.headerInfo.getMailMessageId());
                fragment.setState(RENDERED);
            }
        },
        RENDERED {
            @Override
            void apply(MailViewFragment fragment)
            {
                //do nothing
            }
        },
        /**
         * Shows the error toast and block, with the retry button only if the last failure was
         * retryable.
         */
        LOAD_ERROR {
            @Override
            void apply(MailViewFragment fragment)
            {
                fragment.showLoadError(fragment.retryable);
            }
        },
        ACCESS_DENIED {
            @Override
            void apply(MailViewFragment fragment)
            {
                fragment.showAccessDenied();
            }
        };

        /**
         * Shared view-created hook: start observing mail changes, refresh the header from cache,
         * re-render content kept from an earlier view, and clear this message's notification.
         */
        public void onViewCreated(MailViewFragment fragment)
        {
            fragment.commonDataManager.registerObserver(fragment.mailObserver);
            fragment.refreshHeader();
            if (fragment.messageContent != null) {
                fragment.applyState(LOADED_CONTENT_OK);
            }
            fragment.clearNotifications();
        }

        public void onPause(MailViewFragment fragment)
        {
            fragment.webView.onPause();
        }

        /**
         * On every resume the folder is checked again, since a protected folder may have been
         * locked meanwhile, and the scroll listeners are re-attached to the current host.
         */
        public void onResume(MailViewFragment fragment)
        {
            fragment.checkFolderAccess();
            fragment.attachScrollListeners();
            // The WebView is resumed only when there is content to show; onPause in the shared
            // hook pauses it unconditionally.
            if (fragment.messageContent != null)
            {
                fragment.webView.onResume();
            }
            fragment.headerPresenter.onAddressAction();
        }

        /**
         * Results arriving while the fragment is resumed are applied at once; otherwise only the
         * latest is kept. For example LOAD_ERROR followed by LOADED_CONTENT_OK while paused leaves
         * just LOADED_CONTENT_OK to be applied in onResume.
         */
        public void applyPendingState(MailViewFragment fragment, State stateToUpdate)
        {
            if (fragment.isResumed())
            {
                fragment.setState(stateToUpdate);
            }
            else
            {
                fragment.pendingState = stateToUpdate;
            }
        }

        abstract void apply(MailViewFragment fragment);
    }

    /**
     * Enables the read and flag buttons together; callers pass isComparableWithMailMessage of the
     * current header.
     */
    private void setButtonsEnabled(boolean enabled)
    {
        readButton.setEnabled(enabled);
        flagButton.setEnabled(enabled);
    }

    public State getState()
    {
        return state;
    }

    /**
     * The toast tells apart a missing network connection from a failed operation; the retry button
     * stays hidden unless retry is true because showLoading hid it earlier.
     */
    private void showLoadError(boolean retry)
    {
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(getActivity());
        int title = isNetworkAvailable ? R.string.operation_unsuccess : R.string.mapp_restore_inet;
        Toast.makeText(getActivity(), title, Toast.LENGTH_SHORT).show();
        showContent();
        dismissDialog();
        retryBlock.setVisibility(View.VISIBLE);
        unableToLoadBlock.setVisibility(View.VISIBLE);
        if (retry)
        {
            retryButton.setVisibility(View.VISIBLE);
        }
        headerPresenter.onPhoneSelected(headerInfo.getMailMessageId());
        webView.setVisibility(View.GONE);
    }

    private void hideAccessDeniedBlock()
    {
        accessDeniedBlock.setVisibility(View.GONE);
    }

    /**
     * Hides the body, the address layout and the attachment counter, disables both buttons, and
     * shows the protected-folder text; passing null as subject shows the empty-subject
     * placeholder.
     */
    private void showAccessDenied()
    {
        showContent();
        dismissDialog();
        retryBlock.setVisibility(View.GONE);
        unableToLoadBlock.setVisibility(View.GONE);
        accessDeniedBlock.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        ((TextView) accessDeniedBlock.findViewById(R.id.message_in_protected_folder)).setText(buildProtectedFolderMessage());
        fromToLayout.setVisibility(View.GONE);
        readButton.setEnabled(false);
        flagButton.setEnabled(false);
        headerPresenter.onNameChanged(headerInfo.getMailMessageId());
        attachCounterView.setVisibility(View.GONE);
        setSubject(null);
    }

    /**
     * Looks the folder up by the header's folder id, so the host activity must implement
     * AccessibilityErrorDelegate; a missing folder or folder name gives the generic text instead
     * of the template with the folder name.
     */
    protected String buildProtectedFolderMessage()
    {
        long folderId = getHeaderInfo().getFolderId();
        MailBoxFolder folder = commonDataManager.getFolder(new AccessCallBackHolder((AccessibilityErrorDelegate) getActivity(), null), folderId);
        String folderName = folder == null ? null : folder.getName(getActivity());
        return folderName == null ? getString(R.string.message_in_protected_folder) :
                getString(R.string.message_in_protected_folder_template, folderName);
    }

    /**
     * The factory stores the header in the arguments and chooses the class by folder, so a header
     * from the Sent folder gets MailViewFromToSentFragment.
     */
    public static MailViewFragment newInstance(@NotNull HeaderInfo<?> headerInfo)
    {
        return MailViewFactory.buildFragment(headerInfo);
    }

    /**
     * The host activity must implement MailContactListener and ViewHost; the toolbar listener
     * added here is the lazily created instance from getToolbarListener, so onDetach removes the
     * same object.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        headerPresenter = CommonUtils.castTo(activity, MailContactListener.class);
        printWebViewClient = new MailWebViewClient(this);
        findMailActivity(activity).addListener(getToolbarListener());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Removes the pending invalidate post and the toolbar listener, and clears the print client's
     * fragment reference so later page callbacks find nothing to print into.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        handler.removeCallbacks(invalidateRunnable);
        findMailActivity(getActivity()).removeListener(getToolbarListener());
        printWebViewClient.clearActivityRef();
    }

    @Override
    @UseCaseAnalytics
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The image presenter is created before the saved bundle is read so its state can be
        // restored into it; readArguments must run before getMessageId is used for the analytics
        // event below.
        wasRestored = savedInstanceState != null;
        imagePresenter = createImagePresenter(
                new AutoLoadImagesPolicy(PreferenceManager.getDefaultSharedPreferences(getContext()), getContext()),
                this);
        if (savedInstanceState != null)
        {
            // Restores the selected attachment, the menu visibility and the image presenter state
            // from the keys written in onSaveInstanceState.
            selectedAttach = (Attach) savedInstanceState.getSerializable("selected_attach");
            setMenuVisibility(savedInstanceState.getBoolean("menu_visibility"));
            MailViewImagePresenterImpl.State imageState = savedInstanceState.getParcelable("extra_image_loader_state");
            if (imageState != null)
            {
                imagePresenter.restoreState(imageState);
            }
        }
        application = (MailApplication) getActivity().getApplicationContext();
        commonDataManager = CommonDataManager.from(getActivity());
        readArguments();
        setHasOptionsMenu(true);
        ContextWrapper activity = isAdded() ? getActivity() : new DetachedContext();
        String messageId = String.valueOf(getMessageId());
        if (!(activity instanceof DetachedContext))
        {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent(MailViewUseCase.MAILVIEWFRAGMENT_CREATE, messageId);
        }
    }

    private SavableComponent createImagePresenter(AutoLoadPolicy policy, ActionCallbacks callbacks)
    {
        return new MailViewImagePresenterImpl(policy, callbacks);
    }

    /**
     * A numeric token under "extra_mail_view_transition" is looked up in the EventRegistry and
     * returned as the only detachable; a non-numeric token makes Integer.parseInt throw
     * NumberFormatException.
     */
    @Override
    public Collection<Detachable<?>> getDetachables(Intent intent)
    {
        Bundle extras = intent.getExtras();
        List detachables = new ArrayList<>();
        if(extras != null)
        {
            String token = extras.getString("extra_mail_view_transition", null);
            if(!TextUtils.isEmpty(token))
            {
                int id = Integer.parseInt(token);
                Detachable detachable = (Detachable) EventRegistry.from(getContext()).get(id);
                if(detachable != null)
                {
                    detachables.add(detachable);
                }
            }
            // The extra is removed whenever extras exist, so a later call with the same intent
            // finds no token and returns an empty list.
            intent.removeExtra("extra_mail_view_transition");
        }
        return detachables;
    }

    /**
     * Only a visible fragment inflates the mail actions; the menu is cleared first so the two
     * action menus replace whatever items it held.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        if(isVisible())
        {
            menu.clear();
            inflater.inflate(R.menu.mailview_actions, menu);
            inflater.inflate(R.menu.mailview_additional_actions, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * Items are removed by folder and feature. Example: in Sent or Drafts both spam items go; in
     * Spam only "spam" goes, leaving "not spam"; in any other folder "not spam" goes.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        if (isVisible())
        {
            headerPresenter.onSelectionCleared();
            final long folderId = headerInfo.getFolderId();
            if (folderId != MailBoxFolder.FOLDER_ID_SENT && folderId != MailBoxFolder.FOLDER_ID_DRAFTS)
            {
                if (folderId == MailBoxFolder.FOLDER_ID_SPAM)
                {
                    menu.removeItem(R.id.toolbar_mailview_action_spam);
                }
                else
                {
                    menu.removeItem(R.id.toolbar_mailview_action_unspam);
                }
            }
            else
            {
                menu.removeItem(R.id.toolbar_mailview_action_spam);
                menu.removeItem(R.id.toolbar_mailview_action_unspam);
            }

            // When the archive action is needed one of delete/archive moves to the overflow:
            // delete when showArchiveActionInCurrentFolder is true, archive otherwise; when it is
            // not needed archive is removed.
            if (commonDataManager.needArchiveAction())
            {
                int actionId = commonDataManager.showArchiveActionInCurrentFolder() ? R.id.toolbar_mailview_action_delete : R.id.toolbar_mailview_action_archive;
                menu.findItem(actionId).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
            else
            {
                menu.removeItem(R.id.toolbar_mailview_action_archive);
            }

            // Printing and saving as PDF use the platform print framework, so both are removed
            // before KitKat.
            if (!MailMessagePrinter.isKitKatOrLater())
            {
                menu.removeItem(R.id.toolbar_mailview_action_print);
                menu.removeItem(R.id.toolbar_mailview_action_save_as_pdf);
            }
            if (!isUnsubscribeAvailable())
            {
                menu.removeItem(R.id.toolbar_mailview_action_unsubscribe);
            }
            if (hasNoMultipleAttachments())
            {
                menu.removeItem(R.id.toolbar_mailview_action_save_all_attachments);
                menu.removeItem(R.id.toolbar_mailview_action_share_all_attachments);
            }
            if (!commonDataManager.isFeatureSupported(MailFeature.REDIRECT_MAIL))
            {
                menu.removeItem(R.id.toolbar_mailview_action_redirect);
            }
            if (!commonDataManager.isFeatureSupported(MailFeature.SAVE_TO_CLOUD))
            {
                menu.removeItem(R.id.toolbar_mailview_action_save_to_cloud);
            }

            // With content loaded and no attachments the cloud item is removed; with attachments
            // its title takes the plural for the count; before content loads it keeps its default
            // title.
            MenuItem saveToCloud = menu.findItem(R.id.toolbar_mailview_action_save_to_cloud);
            if (saveToCloud != null) {
                if (messageContent != null && messageContent.getAttachCount() == 0)
                {
                    menu.removeItem(R.id.toolbar_mailview_action_save_to_cloud);
                } else if (messageContent != null)
                {
                    saveToCloud.setTitle(getResources().getQuantityString(R.plurals.save_attachments_to_cloud, messageContent.getAttachCount()));
                }
            }

            updateMenuItems(menu);
        }
    }

    /**
     * Returns an empty string instead of null when no header was read, so analytics and content
     * requests always get a string.
     */
    String getMessageId()
    {
        return headerInfo == null ? "" : headerInfo.getMailMessageId();
    }

    @Override
    public View getSnackbarParent() {
        return getActivity().findViewById(R.id.coordinator_layout);
    }

    /**
     * Returns the toolbar visibility controller of the host, which must implement ViewHost.
     */
    private ScrollSlideAnimator.VisibilityController findMailActivity(Activity activity)
    {
        return CommonUtils.castTo(activity, ViewHost.class).getStateInfo();
    }

    /**
     * Every message action is disabled until content has loaded; items already removed in
     * onPrepareOptionsMenu are skipped by setMenuItemEnabled.
     */
    private void updateMenuItems(Menu menu)
    {
        boolean isEnabled = getMessageContent() != null;

        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_move, isEnabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_spam, isEnabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_unspam, isEnabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_archive, isEnabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_delete, isEnabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_print, isEnabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_redirect, isEnabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_save_to_cloud, isEnabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_save_as_pdf, isEnabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_unsubscribe, isEnabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_save_all_attachments, isEnabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_share_all_attachments, isEnabled);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_redirect, isEnabled);
    }

    private void setMenuItemEnabled(Menu menu, int itemId, boolean isEnabled)
    {
        MenuItem item = menu.findItem(itemId);
        if(item != null)
        {
            item.setEnabled(isEnabled);
        }
    }

    /**
     * True with no content or fewer than two attachments, for example a count of 1, which removes
     * save-all and share-all from the menu.
     */
    private boolean hasNoMultipleAttachments() {
        return messageContent == null || messageContent.getAttachCount() < 2;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean menuConsumed = true;
        switch (item.getItemId())
        {
            // Up navigation reports RESULT_CANCELED to the caller before going back.
            case android.R.id.home:
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().onBackPressed();
                break;
            case R.id.toolbar_mailview_action_move:
                moveMessage();
                break;
            case R.id.toolbar_mailview_action_spam:
                markSpam();
                break;
            case R.id.toolbar_mailview_action_unspam:
                markNotSpam();
                break;
            case R.id.toolbar_mailview_action_archive:
                archive();
                break;
            case R.id.toolbar_mailview_action_delete:
                deleteMessage();
                break;
            case R.id.toolbar_mailview_action_redirect:
                redirect();
                break;
            case R.id.toolbar_mailview_action_print:
                printMessage();
                break;
            // Save-as-PDF goes through SavePdfEvent, whose superclass access runs before
            // saveMailAsPdf.
            case R.id.toolbar_mailview_action_save_as_pdf:
                onAccessEvent(new SavePdfEvent(this));
                break;
            case R.id.toolbar_mailview_action_unsubscribe:
                unsubscribe();
                break;
            case R.id.toolbar_mailview_action_save_to_cloud:
                saveToCloud();
                break;
            case R.id.toolbar_mailview_action_save_all_attachments:
                saveAllAttachments();
                break;
            case R.id.toolbar_mailview_action_share_all_attachments:
                shareAllAttachments();
                break;
            default:
                menuConsumed = super.onOptionsItemSelected(item);
        }
        return menuConsumed;
    }

    /**
     * Nothing happens before content has loaded; the event gets all three attachment kinds, the
     * message id and the sender.
     */
    private void shareAllAttachments()
    {
        if (messageContent != null)
        {
            Collection<AttachInformation> attachments = collectAttachments();
            onAccessEvent(new ShareAllAttachesEvent(this, attachments, getHeaderInfo().getMailMessageId(), fromAddress));
        }
    }

    /**
     * Save-all targets the default attachment directory read at the time of the click.
     */
    private void saveAllAttachments()
    {
        if (messageContent != null)
        {
            String defaultDirectory = AttachmentHelper.getDefaultAttachDirectory();
            Collection<AttachInformation> attachments = collectAttachments();
            onAccessEvent(new SaveAllAttachesEvent(this, attachments, getHeaderInfo().getMailMessageId(), fromAddress, defaultDirectory));
        }
    }

    private Collection<AttachInformation> collectAttachments()
    {
        Collection<AttachInformation> collectedAttachments = new ArrayList<>();
        collectedAttachments.addAll(attachments);
        collectedAttachments.addAll(attachLinks);
        collectedAttachments.addAll(cloudAttachments);
        return collectedAttachments;
    }

    /**
     * Requires loaded content. With no ATTACHMENT-disposition items a toast explains that the
     * attachments cannot be saved; otherwise the dialog is added only when none is showing under
     * "SAVE_ATTACH_TO_CLOUD", so repeated taps open one dialog. The analytics event is logged in
     * both cases.
     */
    @Analytics
    private void saveToCloud()
    {
        if (messageContent.getAttachList(Attach.Disposition.ATTACHMENT).isEmpty())
        {
            String title = getResources().getQuantityString(
                    R.plurals.save_to_cloud_unsupported_attachments,
                    messageContent.getAttachCount());
            Toast.makeText(getActivity(), title, Toast.LENGTH_SHORT).show();
        }
        else if (getFragmentManager().findFragmentByTag("SAVE_ATTACH_TO_CLOUD") == null)
        {
            BaseSaveAttachmentsDialog dialog =
                    SaveToCloudDialog.newInstance(getResources(), messageContent);
            dialog.setTarget(this, RequestCode.SAVE_ATTACHMENTS_TO_CLOUD);
            getFragmentManager().beginTransaction()
                    .add(dialog, "SAVE_ATTACH_TO_CLOUD").commitAllowingStateLoss();
        }
        ContextWrapper activity = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("SaveToCloud"));
        if (!(activity instanceof DetachedContext))
        {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("Message_Attach_Action", params);
        }
    }

    /**
     * Overridable layout of the container; it must hold a MailMessageContainer with id
     * mailbox_mailmessage_content_view.
     */
    protected int getLayoutResId()
    {
        return R.layout.mailview_message_container;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(getLayoutResId(), container, false);
        // The view is tagged with the message id's hash code as a Long, so equal ids give equal
        // tags.
        view.setTag(R.id.tag_item_id, Long.valueOf(headerInfo.getMailMessageId().hashCode()));
        // Header and toggle are inflated without a parent; the header is placed inside the message
        // container by setHeader below.
        headerView = inflater.inflate(R.layout.mailview_header, null);
        toggleView = inflater.inflate(R.layout.mailview_toggle_view, null);
        messageContainer = (MailMessageContainer) view.findViewById(R.id.mailbox_mailmessage_content_view);
        messageContainer.setNeedDrawBody(true);
        footerView = new MailFooterView(getActivity());
        showImagesLayout = headerView.findViewById(R.id.show_images_layout);
        showImagesLayout.setVisibility(View.GONE);
        showImagesLayout.setOnClickListener(showImagesListener);
        webView = messageContainer.getWebView();
        // The JavaScript bridge is exposed to the body page under the name
        // "MessageRenderJsBridge".
        webView.addJavascriptInterface(new MessageRenderJsBridge(this), "MessageRenderJsBridge");
        webView.addActionModeListener(this);
        // The activity also receives text-selection action mode callbacks when it implements the
        // listener; the fragment uses them to switch the header padding.
        BaseWebView.ActionModeListener listener = getActivity() instanceof BaseWebView.ActionModeListener
                ? (BaseWebView.ActionModeListener)getActivity() : null;
        if(listener != null)
        {
            webView.addActionModeListener(listener);
        }
        // The WebView stays invisible until renderMessage or showContent reveals it, so no empty
        // page shows while loading.
        webView.setVisibility(View.INVISIBLE);
        setupWebView();
        messageContainer.setHeader(headerView);
        setWebViewPadding(false);
        progressBar = headerView.findViewById(R.id.progress_bar);
        retryBlock = headerView.findViewById(R.id.retry_block);
        retryButton = headerView.findViewById(R.id.retry);
        retryButton.setOnClickListener(reloadListener);
        accessDeniedBlock = headerView.findViewById(R.id.access_denied_block);
        accessDeniedBlock.findViewById(R.id.enter_password).setOnClickListener(passwordListener);
        unableToLoadBlock = headerView.findViewById(R.id.unable_to_load_message);
        attachCountLabel = (TextView) headerView.findViewById(R.id.mailbox_attach_count_label);
        attachCounterView = headerView.findViewById(R.id.mailbox_mailcontent_attachcounter_view);
        subjectView = (TextView) headerView.findViewById(R.id.mailbox_mailmessage_content_theme);
        dateView = (TextView) headerView.findViewById(R.id.mailbox_mailmessage_content_date);
        flagButton = (CheckableImageView) headerView.findViewById(R.id.mailbox_mailmessage_content_flagged);
        flagButton.setImageDrawable(createFlagIcon(getResources()));
        flagButton.setOnClickListener(new FlagClickListener());
        readButton = (CheckableImageView) headerView.findViewById(R.id.mailbox_mailmessage_content_readed);
        readButton.setImageDrawable(createUnreadIcon(getResources()));
        readButton.setOnClickListener(new ReadStateClickListener());
        toggleButton = (ToggleButton) toggleView.findViewById(R.id.toggle_btn);
        updateToggleWidth();
        fromToLayout = (LinearLayout) headerView.findViewById(R.id.from_to_layout);
        // The from/to layout is inflated from getHeaderLayoutId into fromToLayout, so the address
        // views looked up next come from that layout and subclasses can change it.
        inflater.inflate(getHeaderLayoutId(), fromToLayout, true);
        fromBlock = (LetterView) headerView.findViewById(R.id.from_addr_block);
        toAddrBlock = (LetterView) headerView.findViewById(R.id.to_addr_block);
        ccAddrBlock = (LetterView) headerView.findViewById(R.id.cc_addr_block);
        hiddenBlock = headerView.findViewById(R.id.hidden_block);
        ccTopDivider = headerView.findViewById(R.id.cc_addr_block_top_divider);
        toTopDivider = headerView.findViewById(R.id.to_addr_block_top_divider);
        adBlock = (ViewGroup) headerView.findViewById(R.id.read_msg_ad_block);
        // The header is first bound from list data; onContentLoaded binds it again from the loaded
        // content.
        bindHeader(headerInfo, false);
        attachmentsGallery = (RecyclerView) headerView.findViewById(R.id.attachments_gallery);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        attachmentsGallery.setLayoutManager(layoutManager);
        contentPadding = (int) getResources().getDimension(R.dimen.mail_view_letter_content_padding);
        lineHeightPadding = (int) getResources().getDimension(R.dimen.mail_view_line_height_padding);
        hiddenBlockController = new CollapsibleView(hiddenBlock);
        // A print loader that already exists under id 7 is reconnected to this fragment so its
        // result still reaches showLoaderResult.
        if (isLoaderActive())
        {
            initPrintLoader();
        }
        // Only the first view creation moves the state on; a rebuilt view keeps the state the
        // fragment already reached.
        if (state == State.INITIALIZATION_STARTED)
        {
            setState(State.INITIALIZATION_FINISHED);
        }
        return view;
    }

    /**
     * A StateListDrawable picks the first matching entry, so the order is checked+enabled,
     * checked, enabled, then the wildcard. Example: checked but disabled skips the first entry and
     * shows the checked icon in the disabled tint. Each vector is mutated so the four tints do not
     * share one drawable state.
     */
    public static Drawable createUnreadIcon(Resources resources)
    {
        StateListDrawable drawable = new StateListDrawable();
        Drawable drawable_pos_enabled = VectorDrawableCompat.create(resources, R.drawable.ic_unread_checked, null).mutate();
        DrawableCompat.setTint(drawable_pos_enabled, resources.getColor(R.color.contrast_primary));
        drawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_enabled}, drawable_pos_enabled);

        drawable_pos_enabled = VectorDrawableCompat.create(resources, R.drawable.ic_unread_checked, null).mutate();
        DrawableCompat.setTint(drawable_pos_enabled, resources.getColor(R.color.contrast_primary_disabled));
        drawable.addState(new int[]{android.R.attr.state_checked}, drawable_pos_enabled);

        drawable_pos_enabled = VectorDrawableCompat.create(resources, R.drawable.ic_unread_normal, null).mutate();
        DrawableCompat.setTint(drawable_pos_enabled, resources.getColor(R.color.gray_normal));
        drawable.addState(new int[]{android.R.attr.state_enabled}, drawable_pos_enabled);

        drawable_pos_enabled = VectorDrawableCompat.create(resources, R.drawable.ic_unread_normal, null).mutate();
        DrawableCompat.setTint(drawable_pos_enabled, resources.getColor(R.color.gray_disabled));
        drawable.addState(StateSet.WILD_CARD, drawable_pos_enabled);
        return drawable;
    }

    /**
     * Same four-entry order as the unread icon, with the flag icons and flag tints.
     */
    public static Drawable createFlagIcon(Resources resources)
    {
        StateListDrawable drawable = new StateListDrawable();
        Drawable drawable_pos_enabled = VectorDrawableCompat.create(resources, R.drawable.ic_flag_checked, null).mutate();
        DrawableCompat.setTint(drawable_pos_enabled, resources.getColor(R.color.ic_flag_checked));
        drawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_enabled}, drawable_pos_enabled);

        drawable_pos_enabled = VectorDrawableCompat.create(resources, R.drawable.ic_flag_checked, null).mutate();
        DrawableCompat.setTint(drawable_pos_enabled, resources.getColor(R.color.ic_flag_checked_disabled));
        drawable.addState(new int[]{android.R.attr.state_checked}, drawable_pos_enabled);

        drawable_pos_enabled = VectorDrawableCompat.create(resources, R.drawable.ic_flag_normal, null).mutate();
        DrawableCompat.setTint(drawable_pos_enabled, resources.getColor(R.color.gray_normal));
        drawable.addState(new int[]{android.R.attr.state_enabled}, drawable_pos_enabled);

        drawable_pos_enabled = VectorDrawableCompat.create(resources, R.drawable.ic_flag_normal, null).mutate();
        DrawableCompat.setTint(drawable_pos_enabled, resources.getColor(R.color.gray_disabled));
        drawable.addState(StateSet.WILD_CARD, drawable_pos_enabled);
        return drawable;
    }

    /**
     * Drops any waiting result and enters INITIALIZATION_ERROR, whose hooks all do nothing.
     */
    @Override
    public void showInflateError()
    {
        super.showInflateError();
        pendingState = null;
        setState(State.INITIALIZATION_ERROR);
    }

    /**
     * The header's top padding comes from the presenter: getViewType(true) during text selection
     * and getViewType(false) otherwise; nothing happens before the header view exists or the
     * fragment is attached.
     */
    public void setWebViewPadding(boolean readableConversation)
    {
        if(headerView != null && headerPresenter != null)
        {
            int top = headerPresenter.getViewType(readableConversation);
            int bottom = headerView.getPaddingBottom();
            headerView.setPadding(headerView.getPaddingLeft(), top, headerView.getPaddingRight(), bottom);
            webView.requestLayout();
        }
    }

    /**
     * Created once and reused, so the listener added in onAttach and removed in onDetach is the
     * same object.
     */
    ScrollSlideAnimator.Completable getToolbarListener()
    {
        if(toolbarListener == null)
        {
            toolbarListener = new ToolbarVisibilityController();
        }
        return toolbarListener;
    }

    public int getHeaderLayoutId()
    {
        return R.layout.mailview_header_from_to;
    }

    /**
     * The toggle's minimum width fits the wider of the two upper-cased labels plus horizontal
     * padding. Example: "HIDE" 40 px, "SHOW" 52 px, padding 16 px gives 68 px.
     */
    private void updateToggleWidth()
    {
        int padWidth = toggleButton.getPaddingLeft() + toggleButton.getPaddingRight();
        float width = Math.max(toggleButton.getPaint().measureText(getString(R.string.mailbox_hide).toUpperCase()),
                toggleButton.getPaint().measureText(getString(R.string.mailbox_show).toUpperCase()));
        int minW = (int) (width + padWidth);
        toggleView.setMinimumWidth(minW);
    }

    /**
     * Initial scale 1 with a wide viewport and overview mode shows the whole body width; no cache
     * is used and zoom works by gesture with the on-screen controls hidden.
     */
    public void configureWebView(WebView webView)
    {
        webView.setVerticalScrollBarEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setLongClickable(true);
        webView.setInitialScale(1);
        final WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * The state hook runs before the superclass so the load can start as soon as the view exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        state.onViewCreated(this);
        super.onViewCreated(view, savedInstanceState);
    }

    public void finishWebActionMode()
    {
        if (webView != null)
        {
            webView.finishActionMode();
        }
    }

    /**
     * In a ReadActivity the intent's notification is consumed every time, but the system
     * notification is cleared only when its message id equals this message's; elsewhere it is
     * cleared for this message whenever a header exists.
     */
    public void clearNotifications()
    {
        String id = headerInfo == null ? null : headerInfo.getMailMessageId();
        if (getActivity() instanceof ReadActivity)
        {
            final String notifiedMessageId = ((ReadActivity) getActivity()).clearIntentNotification();
            if (notifiedMessageId != null && id != null && notifiedMessageId.equals(id))
            {
                final ShowNotificationTask.ClearNotificationConfig.Builder b = new ShowNotificationTask.ClearNotificationConfig.Builder(getActivity(), headerInfo.getAccountName());
                b.setMessageIds(new String[]{headerInfo.getMailMessageId()});
                ShowNotificationTask.clearNotification(b.build());
            }
        }
        else if (id != null)
        {
            final ShowNotificationTask.ClearNotificationConfig.Builder builder = new ShowNotificationTask.ClearNotificationConfig.Builder(getActivity(), headerInfo.getAccountName());
            builder.setMessageIds(new String[]{id});
            ShowNotificationTask.clearNotification(builder.build());
        }
    }

    private void readArguments()
    {
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            readHeaderFromBundle(bundle);
        }
    }

    private void readHeaderFromBundle(Bundle bundle)
    {
        // A missing header leaves the field unchanged.
        HeaderInfo headerInfo = bundle.getParcelable("extra_mail_header_info");
        if (headerInfo != null)
        {
            this.headerInfo = headerInfo;
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onPause()
    {
        super.onPause();
        state.onPause(this);
        // The fade-out transition is set on every pause, and the content listener is removed so
        // only a resumed fragment logs content appearance.
        getActivity().overridePendingTransition(0, R.anim.fade_out);
        if (webView != null)
        {
            webView.removeContentListener(contentListener);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onResume() {
        // The state hook runs before super.onResume; a waiting state is then applied through
        // setState directly, since the fragment is resumed by now.
        state.onResume(this);
        super.onResume();
        if(pendingState != null)
        {
            setState(pendingState);
            pendingState = null;
        }
        if (webView != null)
        {
            webView.addContentListener(contentListener);
        }
        // The image presenter is reset on every resume.
        imagePresenter.reset();
    }

    protected void checkFolderAccess()
    {
        onAccessEvent(new FolderAccessEvent(this, headerInfo.getFolderId()));
    }

    /**
     * Checks only folder access, without PIN or authorization checks; a denial moves the fragment
     * to ACCESS_DENIED and still completes the event.
     */
    static class FolderAccessEvent extends FragmentAccessEvent<MailViewFragment>
    {
        private final long mFolderId;

        protected FolderAccessEvent(MailViewFragment fragment, long folderId)
        {
            super(fragment);
            mFolderId = folderId;
        }

        @Override
        public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException
        {
            try
            {
                new ActionBuilderImpl<>(getFragmentOrThrow().getActivity(), getDataManagerOrThrow()).withoutPinAccessCheck()
                        .withoutAuthorizedAccessCheck()
                        .withFolderAccessCheck(mFolderId)
                        .performChecks();
                onEventComplete();
            }
            catch(DataManagerAccess.DataManagerNotReadyException e)
            {
                throw e;
            }
            catch (AccessibilityException e)
            {
                getFragmentOrThrow().applyState(State.ACCESS_DENIED);
                this.onEventComplete();
            }
        }
    }

    /**
     * Needs a host that implements ViewHost; scrolling drives the toolbar through a direction
     * tracker, and a tap on the container always shows the toolbar.
     */
    public void attachScrollListeners()
    {
        if(getActivity() != null)
        {
            toolbarAnimator = ((ViewHost)getActivity()).getStateHolder();
            ScrollSlideAnimator.VisibilityController controller = findMailActivity(getActivity());
            messageContainer.setScrollListener(new ContainerScrollListener(getActivity(), controller));
            messageContainer.setClickListener(new MailMessageContainer.ClickListener() {
                @Override
                public void onClicked() {
                    MailViewFragment.this.toolbarAnimator.setVisible(true, true);
                }
            });
            messageContainer.setToolbarAnimator(toolbarAnimator);
        }
    }

    /**
     * Safe to call repeatedly: the field is cleared after dismissing, so a second call does
     * nothing.
     */
    public void dismissDialog()
    {
        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Forwards only the vertical offset; the horizontal offset is ignored.
     */
    public static class ContainerScrollListener implements MailMessageContainer.OnScrollListener
    {
        private final ScrollSlideAnimator.ScrollDirectionTracker tracker;
        public ContainerScrollListener(Context context, ScrollSlideAnimator.VisibilityController controller)
        {
            tracker = new ScrollSlideAnimator.ScrollDirectionTracker(context, controller);
        }


        @Override
        public void onScrolled(MailMessageContainer container, int l, int t)
        {
            tracker.onScrolled(t);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        imagePresenter.expand();
    }

    /**
     * The WebView is detached from its parent before being destroyed; the field is nulled so later
     * null checks in showContent, onPause, finishWebActionMode and setWebViewPadding skip it.
     */
    @Override
    public void onDestroyView()
    {
        dismissDialog();
        commonDataManager.unregisterObserver(mailObserver);
        if(webView != null)
        {
            if(webView.getParent() instanceof ViewGroup)
            {
                ((ViewGroup)webView.getParent()).removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        hiddenBlockController = null;
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Posts work to the main thread, as onContentHeightComputed does; onDetach removes the
     * invalidate runnable from it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @UseCaseAnalytics
    private void onContentLoaded()
    {
        // Needs both content and an existing view: subjectView is null before createContentView.
        // The header is rebound from the content, which carries the full To and Cc, then the menu
        // is invalidated so updateMenuItems enables the actions.
        if(messageContent != null && subjectView != null)
        {
            bindHeader(toHeaderInfo(messageContent), true);
            renderMessage();
            bindAttachments();
            getActivity().invalidateOptionsMenu();
            notifyEmailBodyLoaded();
        }
        ContextWrapper activity = isAdded() ? getActivity() : new DetachedContext();
        String messageId = String.valueOf(getMessageId());
        if (!(activity instanceof DetachedContext))
        {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent(MailViewUseCase.MESSAGE_CONTENT_LOADED, messageId);
        }
    }

    /**
     * Only the fragment the host reports as active tells the data manager that the body loaded.
     */
    public void notifyEmailBodyLoaded()
    {
        if(isActiveFragment() && messageContent != null)
        {
            commonDataManager.onEmailBodyLoaded(messageContent);
        }
    }

    @Analytics
    public void onMessageViewed()
    {
        // The footer is refreshed each time the message is viewed; the ad view event is logged
        // only when the banner is shown by the active fragment.
        updateFooter();
        ContextWrapper activity = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        BannerState bannerState = new BannerState(isBannerVisible());
        params.put("type", String.valueOf(bannerState.getBannerType("banner")));
        if (!(activity instanceof DetachedContext) && !bannerState.isHidden())
        {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("ads_readmsg_View", params);
        }
    }

    /**
     * The footer is bound with the header's sender and the content's meta data before updateFooter
     * picks its state.
     */
    private void requestAddressInfo()
    {
        if (getMessageContent() != null)
        {
            footerView.bind(headerInfo.getFrom(), getMessageContent().getMeta(), footerClickListener);
            updateFooter();
        }
    }

    /**
     * Clearing cache and history first leaves nothing of an earlier message; the tag records which
     * message the WebView shows.
     */
    public void renderMessage()
    {
        webView.clearCache(true);
        webView.clearHistory();
        webView.setTag(headerInfo.getMailMessageId());
        attachWebView(webView, messageContent);
        showImagesIfNeeded();
        loadMessageBody();
        webView.getSettings().setDefaultFontSize(getDefaultFontSize());
        webView.refreshDrawableState();
        showContent();
        webView.setVisibility(View.VISIBLE);
    }

    @SuppressLint("NewApi")
    private void loadMessageBody()
    {
        // The page gets an https origin built from the webview_base_host string, and the HTML
        // comes from getBodyHtml.
        String baseUrl = "https://" + getString(R.string.webview_base_host);
        String html = getBodyHtml();
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
    }

    /**
     * The height is applied through the main-thread handler, so the container is updated on the
     * main thread whatever thread reports it.
     */
    @Override
    public void onContentHeightComputed(final int contentHeight)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                MailViewFragment.this.messageContainer.setContentHeight(contentHeight);
            }
        });
    }

    /**
     * The formatted body HTML gets the bridge scripts appended; messageContent must be non-null.
     */
    protected String getBodyHtml()
    {
        return MessageRenderJsBridge.appendScripts(messageContent.getFormattedBodyHtml());
    }

    /**
     * configureWebView runs first and the explicit settings below follow it; JavaScript is enabled
     * for the bridge, and the WebView is registered for context menus so long-pressing links
     * reaches onCreateContextMenu.
     */
    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    private void setupWebView()
    {
        configureWebView(webView);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(0);
        }
        // The user agent comes from ApiHostConfig, built with the "new_mail_api" name and the
        // default scheme and host resources.
        ApiHostConfig apiConfig = new ApiHostConfig(getActivity().getApplicationContext(), "new_mail_api",
                R.string.new_mail_api_defualt_scheme,
                R.string.new_mail_api_default_host);
        webView.getSettings().setUserAgentString(apiConfig.getUserAgent());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message)
            {
                return super.onConsoleMessage(message);
            }
        });
        registerForContextMenu(webView);
    }

    private void showImagesIfNeeded()
    {
        if (messageContent != null && (messageContent.hasImages() || messageContent.hasInlineAttaches()))
        {
            imagePresenter.isExpanded();
        }
    }

    /**
     * Builds the fragment and its argument bundle; the header goes under the same key that
     * readHeaderFromBundle reads.
     */
    static final class MailViewFactory
    {
        private static MailViewFragment buildFragment(@NotNull HeaderInfo<?> headerInfo)
        {
            Bundle bundle = new Bundle();
            bundle.putParcelable("extra_mail_header_info", headerInfo);
            MailViewFragment fragment = chooseFragmentClass(headerInfo);
            fragment.setArguments(bundle);
            return fragment;
        }

        private static MailViewFragment chooseFragmentClass(HeaderInfo<?> headerInfo)
        {
            return headerInfo != null && headerInfo.getFolderId() == MailBoxFolder.FOLDER_ID_SENT ? new MailViewFromToSentFragment() : new MailViewFragment();
        }
    }

    /**
     * Header built field by field through the setters; the parcel constructor must read in the
     * exact order writeToParcel writes.
     */
    public static class PlainHeaderInfo extends HeaderInfo<Parcelable>
    {
        private String mId;
        private String mSubject;
        private String mFrom;
        private String mTo;
        private String mCC;
        private Date mDate;
        private int mAttachCount;
        private boolean mIsFlagged;
        private boolean mIsNew;
        private long mFolderId;
        private String mAccountName;

        public PlainHeaderInfo()
        {}

        /**
         * Order: id, subject, from, to, cc, date as millis, attachment count, two flag bytes,
         * folder id, account name.
         */
        public PlainHeaderInfo(Parcel source)
        {
            mId = source.readString();
            mSubject = source.readString();
            mFrom = source.readString();
            mTo = source.readString();
            mCC = source.readString();
            mDate = new Date(source.readLong());
            mAttachCount = source.readInt();
            // Booleans are stored as bytes: 1 means true and any other value false.
            mIsFlagged = source.readByte() == 1;
            mIsNew = source.readByte() == 1;
            mFolderId = source.readLong();
            mAccountName = source.readString();
        }

        @Override
        public String getMailMessageId()
        {
            return mId;
        }

        @Override
        public String getSubject()
        {
            return mSubject;
        }

        @Override
        public String getFrom()
        {
            return mFrom;
        }

        @Override
        public String getTo()
        {
            return mTo;
        }

        @Override
        public String getCc()
        {
            return mCC;
        }

        @Override
        public String getDate(Context context)
        {
            return DateFormatter.getInstance().format(getDate().getTime(), context);
        }

        /**
         * Returns a copy so callers cannot change the stored date; the date must have been set, or
         * this and writeToParcel fail with a NullPointerException.
         */
        @Override
        public Date getDate()
        {
            return new Date(mDate.getTime());
        }

        @Override
        public boolean hasAttachments()
        {
            return getAttachCount() > 0;
        }

        public int getAttachCount()
        {
            return mAttachCount;
        }

        @Override
        public boolean isFlagged()
        {
            return mIsFlagged;
        }

        @Override
        public void setFlagged(boolean isFlagged)
        {
            mIsFlagged = isFlagged;
        }

        @Override
        public boolean isNew()
        {
            return mIsNew;
        }

        @Override
        public void setIsNew(boolean isNew)
        {
            mIsNew = isNew;
        }

        @Override
        public long getFolderId()
        {
            return mFolderId;
        }

        @Override
        public String getAccountName()
        {
            return mAccountName;
        }

        public void setmId(String mId)
        {
            this.mId = mId;
        }

        public void setmSubject(String mSubject)
        {
            this.mSubject = mSubject;
        }

        public void setmFrom(String mFrom)
        {
            this.mFrom = mFrom;
        }

        public void setmTo(String mTo)
        {
            this.mTo = mTo;
        }

        public void setmCC(String mCC)
        {
            this.mCC = mCC;
        }

        /**
         * Stores a copy of the given date; a null date throws a NullPointerException.
         */
        public void setmDate(Date date)
        {
            mDate = new Date(date.getTime());
        }

        public void setmAttachCount(int mAttachCount)
        {
            this.mAttachCount = mAttachCount;
        }

        public void setmIsFlagged(boolean mIsFlagged)
        {
            this.mIsFlagged = mIsFlagged;
        }

        public void setmIsNew(boolean mIsNew)
        {
            this.mIsNew = mIsNew;
        }

        public void setmFolderId(long mFolderId)
        {
            this.mFolderId = mFolderId;
        }

        public void setmAccountName(String mAccountName)
        {
            this.mAccountName = mAccountName;
        }

        /**
         * Always null, so a plain header never reports thread information.
         */
        @Override
        public String getThreadId(){
            return null;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(mId);
            dest.writeString(mSubject);
            dest.writeString(mFrom);
            dest.writeString(mTo);
            dest.writeString(mCC);
            dest.writeLong(mDate.getTime());
            dest.writeInt(mAttachCount);
            dest.writeByte((byte) (mIsFlagged ? 1 : 0));
            dest.writeByte((byte) (mIsNew ? 1 : 0));
            dest.writeLong(mFolderId);
            dest.writeString(mAccountName);
        }

        public static final Creator<PlainHeaderInfo> CREATOR = new Creator<PlainHeaderInfo>()
        {
            @Override
            public PlainHeaderInfo createFromParcel(Parcel source)
            {
                return new PlainHeaderInfo(source);
            }

            @Override
            public PlainHeaderInfo[] newArray(int size)
            {
                return new PlainHeaderInfo[size];
            }
        };
        private static final long serialVersionUID = -171872570712224800L;
    }

    /**
     * Reads everything from the wrapped MailMessage; To is empty and Cc null, so canReplyToAll
     * counts no recipients from this header.
     */
    public static class MailMessageHeaderInfo extends HeaderInfo<MailMessage>
    {
        public MailMessageHeaderInfo(MailMessage mailMessage)
        {
            super(mailMessage);
        }

        /**
         * Reads the MailMessage that the base writeToParcel stored, with MailMessage's class
         * loader.
         */
        private MailMessageHeaderInfo(Parcel source)
        {
            super(source.readParcelable(MailMessage.class.getClassLoader()));
        }

        @Override
        public String getSubject()
        {
            return getItem().getSubject();
        }

        @Override
        public String getFrom()
        {
            return getItem().getFrom();
        }

        @Override
        public String getTo()
        {
            return "";
        }

        @Override
        public String getCc()
        {
            return null;
        }

        @Override
        public String getDate(Context context)
        {
            return DateFormatter.getInstance().format(getItem().getDate().getTime(), context);
        }

        @Override
        public Date getDate()
        {
            return getItem().getDate();
        }

        @Override
        public boolean hasAttachments()
        {
            return getItem().hasAttach();
        }

        @Override
        public boolean isFlagged()
        {
            return getItem().isFlagged();
        }

        @Override
        public String getMailMessageId()
        {
            return getItem().getId();
        }

        @Override
        public boolean isNew()
        {
            return getItem().isUnread();
        }

        @Override
        public long getFolderId()
        {
            return getItem().getFolderId();
        }

        @Override
        public void setFlagged(boolean isFlagged)
        {
            getItem().setFlagged(isFlagged);
        }

        @Override
        public String getAccountName()
        {
            return getItem().getAccountName();
        }

        @Override
        public String getThreadId()
        {
            return getItem().getMailThreadId();
        }

        @Override
        public void setIsNew(boolean isNew)
        {
            getItem().setUnread(isNew);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
        }

        public static final Creator<MailMessageHeaderInfo> CREATOR = new Creator<MailMessageHeaderInfo>()
        {

            @Override
            public MailMessageHeaderInfo createFromParcel(Parcel source)
            {
                return new MailMessageHeaderInfo(source);
            }

            @Override
            public MailMessageHeaderInfo[] newArray(int size)
            {
                return new MailMessageHeaderInfo[size];
            }
        };

        private static final long serialVersionUID = -6892550589712235810L;
    }

    /**
     * Header for a message opened from a push; flag and new state live here instead of in the
     * push, starting as not flagged and new.
     */
    public static class PushMessageHeaderInfo extends HeaderInfo<NewMailPush> implements HeaderInfo.ThreadInfo
    {
        private boolean mFlagged = false;
        private boolean mIsNew = true;

        public PushMessageHeaderInfo(){}

        /**
         * Reads the push first, then the flag and new bytes, matching writeToParcel.
         */
        private PushMessageHeaderInfo(Parcel source)
        {
            super(source.readParcelable(NewMailPush.class.getClassLoader()));
            mFlagged = source.readByte() == 1;
            mIsNew = source.readByte() == 1;
        }

        public PushMessageHeaderInfo(NewMailPush item)
        {
            super(item);
        }

        @Override
        public String getMailMessageId()
        {
            return getItem().getMessageId();
        }

        @Override
        public String getSubject()
        {
            return getItem().getSubject();
        }

        @Override
        public String getFrom()
        {
            return getItem().getSender();
        }

        @Override
        public String getTo()
        {
            return "";
        }

        @Override
        public String getCc()
        {
            return null;
        }

        @Override
        public String getDate(Context context)
        {
            return DateFormatter.getInstance().format(getItem().getTimestamp(), context);
        }

        @Override
        public Date getDate()
        {
            return new Date(getItem().getTimestamp());
        }

        @Override
        public boolean hasAttachments()
        {
            return getItem().hasAttachments();
        }

        @Override
        public boolean isFlagged()
        {
            return mFlagged;
        }

        @Override
        public boolean isNew()
        {
            return mIsNew;
        }

        @Override
        public long getFolderId()
        {
            return getItem().getFolderId();
        }

        @Override
        public void setFlagged(boolean isFlagged)
        {
            mFlagged = isFlagged;
        }

        @Override
        public String getAccountName()
        {
            return getItem().getProfileId();
        }

        @Override
        public String getThreadId()
        {
            return getItem().getThreadId();
        }

        @Override
        public void setIsNew(boolean isNew)
        {
            mIsNew = isNew;
        }

        /**
         * Thread information is reported only when the push carries a thread id.
         */
        @Nullable
        @Override
        public HeaderInfo.ThreadInfo getAdditionalThreadInfo() {
            return getThreadId() == null ? null : this;
        }

        @Override
        public boolean isThreadHasMultipleMessages()
        {
            return getItem().isThreadHasMultipleMessages();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeByte((byte) (mFlagged ? 1 : 0));
            dest.writeByte((byte) (mIsNew ? 1 : 0));
        }

        public static final Parcelable.Creator<PushMessageHeaderInfo> CREATOR = new Parcelable.Creator<PushMessageHeaderInfo>()
        {

            @Override
            public PushMessageHeaderInfo createFromParcel(Parcel source)
            {
                return new PushMessageHeaderInfo(source);
            }

            @Override
            public PushMessageHeaderInfo[] newArray(int size)
            {
                return new PushMessageHeaderInfo[size];
            }
        };

        private static final long serialVersionUID = 174174591371930818L;
    }

    /**
     * Base for all headers: holds one parcelable item, and the base writeToParcel writes only that
     * item, so subclasses append their own fields after it.
     */
    public abstract static class HeaderInfo<T extends Parcelable> implements Parcelable, Serializable,
            Comparable<HeaderInfo<?>>, MailMessageId
    {
        private static final long serialVersionUID = 1271838909685467912L;
        private T item;

        public HeaderInfo() {}

        HeaderInfo(T item)
        {
            this.item = item;
        }

        public void setItem(T item)
        {
            this.item = item;
        }

        protected T getItem()
        {
            return item;
        }

        @Override
        public String toString()
        {
            return "HeaderInfo [getTheme()=" + getSubject() + ", getFolderId()=" + getFolderId() + ", getAccountName()="
                    + getAccountName() + " getId()= " + getMailMessageId() + " getItem()= " + getItem() + " ]";
        }

        @Override
        public int compareTo(HeaderInfo<?> info)
        {
            // The other header's id is compared to this one's, which reverses the natural order.
            // Example: this id "a" against "b" gives a positive value, so "a" sorts after "b".
            return info.getMailMessageId().compareTo(getMailMessageId());
        }

        public Intent getViewActivityIntent(Context context)
        {
            // Drafts go to DraftActivity with new-mail parameters built from this header; other
            // messages use the implicit read action with no animation and this header as extra.
            if (MailBoxFolder.isDraft(getFolderId()))
            {
                // a draft opens in the editor, loaded from the message
                return WriteActivity.createIntent(context, DraftActivity.class).putExtra(
                        "extra_new_mail_params", (Parcelable) new NewMailParameters.Builder().setHeaderInfo(this).build());
            }
            Intent intent = new Intent(context.getString(R.string.action_read_ordinal_message));
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("extra_mail_header_info", (Parcelable) this);
            return intent;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeParcelable(item, flags);
        }

        public boolean supportMailViewTabletLandscape()
        {
            return true;
        }

        /**
         * Subclasses may return false; the flag and read buttons are then disabled.
         */
        public boolean isComparableWithMailMessage()
        {
            return true;
        }

        @Nullable
        public ThreadInfo getAdditionalThreadInfo()
        {
            return null;
        }

        public abstract String getAccountName();

        public abstract String getCc();

        public abstract String getDate(Context context);

        public abstract Date getDate();

        public abstract long getFolderId();

        public abstract String getFrom();

        public abstract String getSubject();

        public abstract String getThreadId();

        public abstract String getTo();

        public abstract boolean hasAttachments();

        public abstract boolean isFlagged();

        public abstract boolean isNew();

        public abstract void setFlagged(boolean isFlagged);

        public abstract void setIsNew(boolean isNew);

        public interface ThreadInfo
        {
            boolean isThreadHasMultipleMessages();
        }
    }

    /**
     * Ignores taps after the fragment has been detached.
     */
    final class ReadStateClickListener implements View.OnClickListener
    {
        private ReadStateClickListener() {}

        @Override
        public void onClick(View view)
        {
            if (getActivity() != null)
            {
                toggleRead();
            }
        }
    }

    final class FlagClickListener implements View.OnClickListener
    {
        private FlagClickListener() {}

        @Override
        public void onClick(View view)
        {
            if (getActivity() != null)
            {
                toggleFlag();
            }
        }
    }

    /**
     * The read button is updated before the mark request, so the header shows read at once;
     * UNREAD_UNSET is the operation that marks a message read.
     */
    public void markReadIfNew()
    {
        if (headerInfo.isNew())
        {
            setReadChecked(false);
            onAccessEvent(new MarkMessageEvent(this, MarkOperation.UNREAD_UNSET, headerInfo.getMailMessageId()));
        }
    }

    public void toggleFlag()
    {
        if (headerInfo.isFlagged())
        {
            unflag();
        }
        else
        {
            flag();
        }
    }

    /**
     * A new message is marked read and a read one unread.
     */
    public void toggleRead()
    {
        if (headerInfo.isNew())
        {
            markRead();
        }
        else
        {
            markUnread();
        }
    }

    /**
     * The mark request, its analytics and those of the three methods below differ only in the
     * operation and the action name; "Thread" records whether thread mode is on.
     */
    @Analytics
    private void markUnread()
    {
        onAccessEvent(new MarkMessageEvent(this, MarkOperation.UNREAD_SET,
                headerInfo.getMailMessageId()));
        ContextWrapper activity = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("MarkUnread"));
        params.put("Thread", String.valueOf(isThreadEnabled()));
        if (!(activity instanceof DetachedContext))
        {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("Message_Action", params);
        }
    }

    @Analytics
    private void markRead()
    {
        onAccessEvent(new MarkMessageEvent(this, MarkOperation.UNREAD_UNSET,
                headerInfo.getMailMessageId()));
        ContextWrapper activity = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("MarkRead"));
        params.put("Thread", String.valueOf(isThreadEnabled()));
        if (!(activity instanceof DetachedContext))
        {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("Message_Action", params);
        }
    }

    @Analytics
    private void unflag()
    {
        onAccessEvent(new MarkMessageEvent(this, MarkOperation.FLAG_UNSET,
                headerInfo.getMailMessageId()));
        ContextWrapper activity = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("MarkUnflag"));
        params.put("Thread", String.valueOf(isThreadEnabled()));
        if (!(activity instanceof DetachedContext))
        {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("Message_Action", params);
        }
    }

    @Analytics
    private void flag()
    {
        onAccessEvent(new MarkMessageEvent(this, MarkOperation.FLAG_SET,
                headerInfo.getMailMessageId()));
        ContextWrapper activity = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("MarkFlag"));
        params.put("Thread", String.valueOf(isThreadEnabled()));
        if (!(activity instanceof DetachedContext))
        {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("Message_Action", params);
        }
    }

    /**
     * Edits one message by id with the given mark operation; completion is reported to this event,
     * and onCancelled returning false is its answer to a cancellation.
     */
    public static class MarkMessageEvent extends FragmentAccessEvent<AbstractAccessFragment>
    {
        private static final long serialVersionUID = -4703733704540668149L;
        private final String mMessageId;
        private final MarkOperation mMarkMethod;

        public MarkMessageEvent(AbstractAccessFragment fragment, MarkOperation markMethod, String messageId)
        {
            super(fragment);
            mMessageId = messageId;
            mMarkMethod = markMethod;
        }

        @Override
        public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException
        {
            ((Editor) getDataManagerOrThrow().getMailManager().edit(mMessageId)
                    .withCompleteListener(this)
                    .withAccessCallBack(callBackHolder)).mark(mMarkMethod);
        }

        @Override
        public boolean onCancelled()
        {
            return false;
        }
    }

    /**
     * Combines loaded content with the list header: subject, addresses and date come from the
     * content, flag, read state, folder and account from the header.
     */
    private HeaderInfo<MailMessageContent> toHeaderInfo(MailMessageContent messageContent)
    {
        return new MessageContentHeaderInfo(messageContent, headerInfo);
    }

    /**
     * Setting the check state also re-enables the button.
     */
    void setFlagChecked(boolean isFlagged)
    {
        flagButton.setChecked(isFlagged);
        flagButton.setEnabled(true);
    }

    /**
     * The date label copies the formatted date on long press; the addresses are rebound and the
     * toggle listener is installed again on every call.
     */
    private void bindHeader(HeaderInfo<?> info, boolean fromContent)
    {
        setSubject(info.getSubject());
        setButtonsEnabled(info.isComparableWithMailMessage());
        setFlagChecked(info.isFlagged());
        setReadChecked(info.isNew());
        String date = info.getDate(getActivity().getApplicationContext());
        dateView.setText(date);
        dateView.setOnLongClickListener(new ClipboardCopyListener(R.string.clipboard_label_date, date));
        bindAddresses(info, fromContent);
        setupToggleListener();
    }

    /**
     * An empty or null subject shows the placeholder, and long press copies the shown text.
     */
    private void setSubject(String subject)
    {
        if (TextUtils.isEmpty(subject))
        {
            subject = getString(R.string.mailbox_mailmessage_empty_subject);
        }
        subjectView.setText(subject);
        subjectView.setOnLongClickListener(new ClipboardCopyListener(R.string.clipboard_label_subject, subject));
    }

    /**
     * The From row carries the show/hide toggle on its right; each divider is shown only when its
     * address field is non-empty.
     */
    public void bindAddresses(HeaderInfo<?> info, boolean fromContent)
    {
        fromToLayout.setVisibility(View.VISIBLE);
        bindAddressBlock(fromBlock, info.getFrom(), R.string.mailbox_from, toggleView, null);
        bindAddressBlock(toAddrBlock, info.getTo(), R.string.mailbox_to);
        bindAddressBlock(ccAddrBlock, info.getCc(), R.string.mailbox_cc);
        ccTopDivider.setVisibility(TextUtils.isEmpty(info.getCc()) ? View.GONE : View.VISIBLE);
        toTopDivider.setVisibility(!TextUtils.isEmpty(info.getTo()) ? View.VISIBLE : View.GONE);
    }

    public void bindAddressBlock(LetterView view, String addresses, int labelRes)
    {
        bindAddressBlock(view, addresses, labelRes, null, null);
    }

    /**
     * Old bubbles are removed first, so rebinding does not duplicate them. Empty addresses show
     * emptyView if given, otherwise hide the row; parsed entries without an email get no bubble.
     */
    public void bindAddressBlock(LetterView view, String addresses, int labelRes, View rightView, View emptyView)
    {
        view.removeBubbles();
        View labelView = LayoutInflater.from(getActivity()).inflate(R.layout.mailview_header_to_label, null);
        ((TextView) labelView.findViewById(R.id.label)).setText(labelRes);
        view.setViews(labelView, rightView == null ? new View(getActivity()) : rightView);
        view.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(addresses))
        {
            if (emptyView != null)
            {
                view.addView(emptyView, wrapContentParams());
            }
            else
            {
                view.setVisibility(View.GONE);
            }
        }
        else
        {
            for (ParsedAddress address : AddressListParser.parse(addresses))
            {
                if (address.getEmail() != null)
                {
                    view.addView(createAddressBubble(address), wrapContentParams());
                }
            }
        }
    }

    private static LinearLayout.LayoutParams wrapContentParams()
    {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * When toggleHiddenBlock reports a change, the button is resized to fit the new upper-cased
     * label plus padding; when nothing changed, the check state is reverted.
     */
    private void setupToggleListener()
    {
        if (toggleView != null)
        {
            toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked)
                {
                    if (MailViewFragment.this.toggleHiddenBlock(isChecked))
                    {
                        ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
                        int paddingLeft = MailViewFragment.this.toggleButton.getPaddingLeft();
                        int padWidth = MailViewFragment.this.toggleButton.getPaddingRight() + paddingLeft;
                        String text = isChecked ? MailViewFragment.this.toggleButton.getTextOn().toString()
                                : MailViewFragment.this.toggleButton.getTextOff().toString();
                        layoutParams.width = (int) (MailViewFragment.this.toggleButton.getPaint().measureText(text.toUpperCase()) + padWidth);
                        button.setLayoutParams(layoutParams);
                    }
                    else
                    {
                        button.setChecked(!isChecked);
                    }
                }
            });
        }
    }

    /**
     * Acts only when the request differs from the current visibility. Example: block visible and
     * show true gives false; block visible and show false returns the controller's collapse
     * result.
     */
    public boolean toggleHiddenBlock(boolean show)
    {
        boolean changed = false;
        webView.invalidate();
        boolean isVisible = hiddenBlock.getVisibility() == View.VISIBLE;
        if (isVisible && !show)
        {
            changed = hiddenBlockController.collapse();
        }
        else if (!isVisible && show)
        {
            changed = hiddenBlockController.expand();
        }
        return changed;
    }

    private void bindAttachments()
    {
        // The gallery appears only when the count is above zero and the list is non-null; the
        // adapter list is ordered attachments, links, cloud, the same order collectAttachments
        // uses.
        attachCount = messageContent.getAttachCount();
        attachments = messageContent.getAttachList(Attach.Disposition.ATTACHMENT);
        attachLinks = messageContent.getAttachLinksList();
        cloudAttachments = messageContent.getAttachmentsCloud();
        fromAddress = messageContent.getFrom();
        logAttachments();
        if (attachCount > 0 && attachments != null)
        {
            attachmentsGallery.setVisibility(View.VISIBLE);
            attachmentsGallery.setItemAnimator(new AttachmentItemAnimator());
            attachmentsGallery.addItemDecoration(new AttachmentSpacingDecoration(getActivity()));
            List<AttachInformation> list = new ArrayList<>();
            list.addAll(attachments);
            // When the first link lacks a file id the links are refreshed from the server;
            // RefreshAttachLinksEvent later replaces them through updateAttachList.
            if (!attachLinks.isEmpty())
            {
                list.addAll(attachLinks);
                if (!attachLinksHaveFileIds())
                {
                    refreshAttachLinks();
                }
            }
            list.addAll(cloudAttachments);
            attachmentsAdapter = new ClickableAttachAdapter<>(getActivity(), list, this);
            attachmentsGallery.setAdapter(attachmentsAdapter);
            attachCounterView.setVisibility(View.VISIBLE);
            // The counter label is built from the combined list, so links and cloud files are
            // included.
            attachCountLabel.setText(AttachmentHelper.getAttachmentsLabelText(getContext(), list));
        }
        else
        {
            attachmentsGallery.setVisibility(View.GONE);
        }
    }

    private void logAttachments()
    {
        StringBuilder builder = new StringBuilder("setAttachments: ");
        builder.append("mAttachCount = ").append(attachCount);
        if (attachments != null)
        {
            builder.append("mAttachments.size() = ").append(attachments.size());
        }
        else
        {
            builder.append("mAttachments = null");
        }
        builder.append("; ");
        if (attachLinks != null)
        {
            builder.append("mAttachLink.size() = ").append(attachLinks.size());
        }
        else
        {
            builder.append("mAttachLink = null");
        }
        builder.append("; ");
        if (cloudAttachments != null)
        {
            builder.append("mAttachsCloud.size() = ").append(cloudAttachments.size());
        }
        else
        {
            builder.append("mAttachsCloud = null");
        }
        builder.append("; ").append("mFrom = ").append(fromAddress).append(";");
    }

    // only the first link is checked: links without file ids have to be refreshed from the server
    private boolean attachLinksHaveFileIds()
    {
        // An empty list returns false.
        Iterator<AttachLink> iterator = attachLinks.iterator();
        return iterator.hasNext() && iterator.next().getFileId() != null;
    }

    /**
     * Nothing is requested when the content has no link group id.
     */
    private void refreshAttachLinks()
    {
        if (messageContent.getAttachLinkGroupId() != null)
        {
            onAccessEvent(new RefreshAttachLinksEvent(this));
        }
    }

    /**
     * Called when a load starts, through OnGetMessageStartedPending, and switches to
     * LOADING_CONTENT.
     */
    @Override
    public void onBannerFailed()
    {
        applyState(State.LOADING_CONTENT);
    }

    /**
     * An OK result carries the content as its data; any other result is a load error, retryable
     * unless the message no longer exists.
     */
    @Override
    public void onBannersLoaded(CommandResult<?, ?> commandResult, @Nullable BannersContent banners)
    {
        if (commandResult.getResult() instanceof CommandStatus.OK)
        {
            messageContent = (MailMessageContent) ((CommandStatus.OK) commandResult.getResult()).getData();
            bannersContent = banners;
            applyState(State.LOADED_CONTENT_OK);
        }
        else
        {
            retryable = !(commandResult.getResult() instanceof MailCommandStatus.NO_MSG);
            applyState(State.LOAD_ERROR);
        }
    }

    /**
     * Called when the folder turned out to be protected and no password prompt was requested.
     */
    @Override
    public void onBannersHidden()
    {
        applyState(State.ACCESS_DENIED);
    }

    /**
     * Called when a restored completion runnable has lost its command result.
     */
    @Override
    public void onBannersRefresh()
    {
        applyState(State.LOAD_ERROR);
    }

    /**
     * Shows the show-images bar and blocks network images. The event is logged only when the
     * fragment was not restored: resolveText sets the loaded flag only when wasRestored is true.
     */
    @Override
    @Analytics
    public void onFirstAction()
    {
        if (showImagesLayout != null)
        {
            showImagesLayout.setVisibility(View.VISIBLE);
        }
        if (webView != null)
        {
            webView.getSettings().setLoadsImagesAutomatically(false);
            webView.getSettings().setBlockNetworkImage(true);
        }
        ContextWrapper activity = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        ImageLoadState imageLoadState = new ImageLoadState(getImageLoadState());
        params.put("preference_state", String.valueOf(imageLoadState.resolveText("")));
        if (!(activity instanceof DetachedContext) && !imageLoadState.wasImagesEnabled())
        {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("Show_Images_Btn_Visible_Event", params);
        }
    }

    /**
     * Hides the bar and lets the WebView load network images again.
     */
    @Override
    public void onSecondAction()
    {
        if (showImagesLayout != null)
        {
            showImagesLayout.setVisibility(View.GONE);
        }
        if (webView != null)
        {
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setBlockNetworkImage(false);
        }
    }

    @Override
    public void onCancel()
    {
        // The body is loaded again only in a content state; in other states there is no body to
        // load.
        if (state == State.LOADED_CONTENT_OK || state == State.RENDERED)
        {
            loadMessageBody();
        }
    }

    /**
     * Requires the remote configuration, the unsubscribe feature, loaded content that allows
     * unsubscribing, and a folder other than spam, trash, drafts or FOLDER_NULL.
     */
    public boolean isUnsubscribeAvailable()
    {
        return isUnsubscribeEnabled() && commonDataManager.isFeatureSupported(MailFeature.UNSUBSCRIBE_MAIL)
                && getMessageContent() != null && getMessageContent().getCanUnsubscribe() && isFolderUnsubscribable();
    }

    /**
     * A missing configuration counts as disabled.
     */
    private boolean isUnsubscribeEnabled()
    {
        Configuration configuration = Locator.from(getContext()).locate(ConfigurationManager.class).getConfiguration();
        return configuration != null && configuration.isUnsubscribeEnabled();
    }

    public boolean isAddContactAvailable()
    {
        return isAddContactFooterEnabled() && addContactFooter && getMessageContent() != null
                && !TextUtils.isEmpty(getMessageContent().getMeta()) && hasContactsEditor();
    }

    /**
     * The forced setting enables the footer regardless of configuration; otherwise a missing
     * configuration disables it.
     */
    private boolean isAddContactFooterEnabled()
    {
        boolean enabled = true;
        if (!BaseSettingsActivity.isAddContactFooterForced(getActivity()))
        {
            Configuration configuration = Locator.from(getContext()).locate(ConfigurationManager.class).getConfiguration();
            enabled = configuration != null && configuration.isAddContactFooterEnabled();
        }
        return enabled;
    }

    /**
     * True only when some activity resolves the insert-or-edit contact intent; an error in the
     * lookup gives null and so false.
     */
    private boolean hasContactsEditor()
    {
        Intent intent = new Intent("android.intent.action.INSERT_OR_EDIT");
        intent.setType("vnd.android.cursor.item/contact");
        return PackageRequests.create(getActivity()).resolveActivity(intent, 65536).returnOnError(null).get() != null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Any permission result leads to addContact, which checks the grant again, so a refusal
        // does nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        addContact();
    }

    public void requestAddContact()
    {
        if (Permission.READ_CONTACTS.isGranted(getActivity()))
        {
            addContact();
        }
        else
        {
            permissionHelper.onPermission(Permission.READ_CONTACTS);
        }
    }

    /**
     * Hides the add-contact footer once a contact has been saved.
     */
    @Analytics
    private void onContactAdded()
    {
        addContactFooter = false;
        updateFooter();
        ContextWrapper activity = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("AddSuccess"));
        if (!(activity instanceof DetachedContext))
        {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("AddContact_Dialogue_Action", params);
        }
    }

    private void addContact()
    {
        // The contact intent carries the first From address, its display name when non-empty, and
        // the phone from the content's meta data when present.
        MailMessageContent content = getMessageContent();
        if (content != null && Permission.READ_CONTACTS.isGranted(getActivity()))
        {
            ParsedAddress address = CommonUtils.parseFirstEntry(headerInfo.getFrom());
            Intent intent = new Intent("android.intent.action.INSERT_OR_EDIT");
            intent.setType("vnd.android.cursor.item/contact");
            intent.putExtra("email", address.getEmail());
            String name = CommonUtils.getDisplayName(address);
            if (!TextUtils.isEmpty(name))
            {
                intent.putExtra("name", name);
            }
            MailFooterView.CompanyInfo meta = MailFooterView.CompanyInfo.parse(content.getMeta());
            if (!TextUtils.isEmpty(meta.getTelephone()))
            {
                intent.putExtra("phone", meta.getTelephone());
            }
            intent.putExtra("finishActivityOnSaveCompleted", true);
            startActivityForRequest(intent, RequestCode.ADD_CONTACT);
        }
    }

    /**
     * Requires the adapter and the other two collections from bindAttachments; only the links are
     * replaced.
     */
    private void updateAttachList(Collection<AttachLink> links)
    {
        List<AttachInformation> list = new ArrayList<>();
        list.addAll(attachments);
        list.addAll(links);
        list.addAll(cloudAttachments);
        attachmentsAdapter.setItems(list);
    }

    /**
     * Only the progress bar stays visible; all error blocks, the retry button and the counter are
     * hidden.
     */
    private void showLoading()
    {
        attachCounterView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        retryBlock.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        accessDeniedBlock.setVisibility(View.GONE);
        unableToLoadBlock.setVisibility(View.GONE);
    }

    /**
     * Does nothing after the WebView is destroyed; the counter follows attachCount.
     */
    void showContent()
    {
        if (webView != null)
        {
            progressBar.setVisibility(View.GONE);
            if (attachCount > 0)
            {
                attachCounterView.setVisibility(View.VISIBLE);
            }
            else
            {
                attachCounterView.setVisibility(View.GONE);
            }
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The event is re-created on each call, so every retry makes a new request.
     */
    protected void loadMessage(boolean showPasswordDialog)
    {
        onAccessEvent(new GetMessageEvent(this, headerInfo, showPasswordDialog));
    }

    /**
     * Storage is checked before opening the gallery; without enough space a dialog is shown
     * instead.
     */
    @Override
    public void onPositionClick(int position)
    {
        if (isAdded())
        {
            AttachInformation information = attachmentsAdapter.getItem(position);
            if (hasSpaceForAttach(information, getActivity()))
            {
                openAttachmentGallery(information, position);
            }
            else
            {
                showSdCardNotReadyDialog();
            }
        }
    }

    private void openAttachmentGallery(AttachInformation information, int position)
    {
        // The visible range and start position let the gallery match its pages to the strip; the
        // transition is disabled both by flags and overridePendingTransition(0, 0).
        int firstVisiblePosition = ((LinearLayoutManager) attachmentsGallery.getLayoutManager()).findFirstVisibleItemPosition();
        int lastVisiblePosition = ((LinearLayoutManager) attachmentsGallery.getLayoutManager()).findLastVisibleItemPosition();
        Intent intent = new Intent(getActivity(), AttachmentGalleryActivity.class);
        intent.putExtra("visible_attachments", createAttachHolder(position, information));
        intent.putExtra("current_visible_attach_position", position);
        intent.putExtra("mail_id", headerInfo.getMailMessageId());
        intent.putExtra("folder_id", headerInfo.getFolderId());
        intent.putExtra("from", fromAddress);
        intent.putExtra("start_position", position);
        intent.putExtra("attachments_count", messageContent.getAttachCount());
        intent.putExtra("first_visible_position", firstVisiblePosition);
        intent.putExtra("last_visible_position", lastVisiblePosition);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().overridePendingTransition(0, 0);
        startActivityForRequest(intent, RequestCode.ATTACHMENTS_ACTIVITY);
    }

    private AttachPagerAdapter.AttachHolder createAttachHolder(int position, AttachInformation information)
    {
        return new AttachPagerAdapter.AttachHolder(information, createPreviewInfo(information, position), true);
    }

    /**
     * Null when the item's view holder is not laid out or its thumbnail is not ready; the gallery
     * then gets no preview geometry.
     */
    private AttachmentGalleryActivity.PreviewInfo createPreviewInfo(AttachInformation information, int position)
    {
        AttachmentGalleryActivity.PreviewInfo info = null;
        RecyclerView.ViewHolder holder = attachmentsGallery.findViewHolderForPosition(position);
        View view = holder == null ? null : holder.itemView;
        AttachmentViewBinder binder = new AttachmentViewBinder(getActivity());
        return view != null && binder.isThumbnailReady(view, information) ? buildPreviewInfo(view) : info;
    }

    /**
     * Stores the thumbnail's window position and size and its visible part. Example: a thumbnail
     * half scrolled off the left edge has a rect.left greater than 0.
     */
    private AttachmentGalleryActivity.PreviewInfo buildPreviewInfo(View view)
    {
        AttachmentGalleryActivity.PreviewInfo info = new AttachmentGalleryActivity.PreviewInfo();
        ImageView thumbnail = (ImageView) view.findViewById(R.id.attachment_thumbnail);
        int[] location = new int[2];
        thumbnail.getLocationInWindow(location);
        info.startX = location[0];
        info.startY = location[1];
        info.width = thumbnail.getWidth();
        info.height = thumbnail.getHeight();
        Rect rect = new Rect();
        thumbnail.getLocalVisibleRect(rect);
        info.left = rect.left;
        info.top = rect.top;
        info.right = rect.right;
        info.bottom = rect.bottom;
        return info;
    }

    /**
     * An information dialog with a single OK button that only closes it.
     */
    private Dialog showSdCardNotReadyDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.mailbox_mailcontent_attach_sd_card_is_not_ready));
        builder.setTitle(R.string.app_name);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * The file must be strictly smaller than the free space: 10 MB against 10 MB available gives
     * false; unavailable storage or its exception also gives false.
     */
    private static boolean hasSpaceForAttach(AttachInformation information, Context context)
    {
        boolean hasSpace = false;
        if (AttachmentHelper.isExternalStorageAvailable(context))
        {
            try
            {
                if (information.getFileSizeInBytes() < AttachmentHelper.getSDCardAvailableSpace(context))
                {
                    hasSpace = true;
                }
            }
            catch (ExternalStorageUnavailableException e)
            {
            }
        }
        return hasSpace;
    }

    /**
     * Tap shows the contact info, long press the popup; the avatar is loaded by email and name
     * through the application's image loader.
     */
    private View createAddressBubble(@NotNull ParsedAddress address)
    {
        View view = getActivity().getLayoutInflater().inflate(R.layout.bubble_item, null);
        view.setOnClickListener(new BubbleClickListener(address));
        view.setOnLongClickListener(new BubbleLongClickListener(address));
        ((TextView) view.findViewById(R.id.text)).setText(address.getDisplayText());
        ImageView icon = (ImageView) view.findViewById(R.id.left_icon);
        application.getImageLoader().loadAvatar(icon, address.getEmail(), address.getName(), getActivity());
        return view;
    }

    private void showContactInfo(@NotNull ParsedAddress address)
    {
        headerPresenter.onContactInfoLoaded(new ContactInfoFragment.ContactInfo(address.getName(), address.getEmail(), address.toString()));
    }

    private void showBubblePopup(View view, @NotNull ParsedAddress address)
    {
        new BubblePopupWindow(getActivity(), address, this).showAsDropDown(view, 0, 0);
    }

    /**
     * Checked means the message is unread; the button is also re-enabled.
     */
    private void setReadChecked(boolean isNew)
    {
        readButton.setChecked(isNew);
        readButton.setEnabled(true);
    }

    @Override
    public void onActionModeStarted()
    {
        setWebViewPadding(true);
    }

    @Override
    public void onActionModeFinished()
    {
        setWebViewPadding(false);
    }

    /**
     * Needs loaded content and a printDocument set by startPrint; an empty subject uses the
     * placeholder as the document title.
     */
    @Override
    public Loader<String> onCreateLoader(int id, Bundle args)
    {
        String subject = getMessageContent().getSubject();
        String title = TextUtils.isEmpty(subject) ? getString(R.string.mailbox_mailmessage_empty_subject) : subject;
        return new PdfPrintLoader(getAppContext(), printDocument, title);
    }

    /**
     * The loader is destroyed after its result, so isLoaderActive is false on the next view
     * creation.
     */
    public void showLoaderResult(Loader<String> loader, String message)
    {
        getLoaderManager().destroyLoader(loader.getId());
        Toast.makeText(getAppContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
    }

    private int getDefaultFontSize()
    {
        return lineHeightPadding;
    }

    /**
     * Writes the three keys onCreate reads back: selected attachment, menu visibility and image
     * presenter state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("selected_attach", selectedAttach);
        outState.putBoolean("menu_visibility", isMenuVisible());
        outState.putParcelable("extra_image_loader_state", imagePresenter.saveState());
    }

    public HeaderInfo<?> getHeaderInfo()
    {
        return headerInfo;
    }

    public MailMessageContent getMessageContent()
    {
        return messageContent;
    }

    public View getToggleView()
    {
        return toggleView;
    }

    public LetterView getToAddrBlock()
    {
        return toAddrBlock;
    }

    public LetterView getFromBlock()
    {
        return fromBlock;
    }

    public LetterView getCcAddrBlock()
    {
        return ccAddrBlock;
    }

    protected WebView getWebView()
    {
        return webView;
    }

    public View getCcTopDivider()
    {
        return ccTopDivider;
    }

    public View getToTopDivider()
    {
        return toTopDivider;
    }

    /**
     * Submitted from the shared onViewCreated and on every mail change seen by mailObserver.
     */
    private void refreshHeader()
    {
        onAccessEvent(new RefreshHeaderEvent(this, headerInfo));
    }

    /**
     * Message fields come from the loaded content and state fields from the wrapped header; the
     * setters write through to that header, so flag and read changes reach it.
     */
    static class MessageContentHeaderInfo extends HeaderInfo<MailMessageContent>
    {
        private HeaderInfo<?> mMailHeader;
        MessageContentHeaderInfo(MailMessageContent item, HeaderInfo<?> mailHeader)
        {
            super(item);
            mMailHeader = mailHeader;
        }

        /**
         * Reads the content and then the wrapped header, matching writeToParcel.
         */
        private MessageContentHeaderInfo(Parcel source)
        {
            super(source.readParcelable(MailMessageContent.class.getClassLoader()));
            mMailHeader = source.readParcelable(HeaderInfo.class.getClassLoader());
        }

        @Override
        public String getMailMessageId()
        {
            return getItem().getId();
        }

        @Override
        public String getSubject()
        {
            return getItem().getSubject();
        }

        @Override
        public String getFrom()
        {
            return getItem().getFromFull();
        }

        @Override
        public String getTo()
        {
            return getItem().getTo();
        }

        @Override
        public String getCc()
        {
            return getItem().getCC();
        }

        @Override
        public String getDate(Context context)
        {
            return DateFormatter.getInstance().format(getItem().getMillis(), context);
        }

        @Override
        public Date getDate()
        {
            return new Date(getItem().getMillis());
        }

        @Override
        public boolean hasAttachments()
        {
            return getItem().getAttachCount() != 0;
        }

        @Override
        public boolean isFlagged()
        {
            return mMailHeader.isFlagged();
        }

        @Override
        public boolean isNew()
        {
            return mMailHeader.isNew();
        }

        @Override
        public long getFolderId()
        {
            return mMailHeader.getFolderId();
        }

        @Override
        public void setFlagged(boolean isFlagged)
        {
            mMailHeader.setFlagged(isFlagged);
        }

        @Override
        public String getAccountName()
        {
            return mMailHeader.getAccountName();
        }

        @Override
        public String getThreadId()
        {
            return mMailHeader.getThreadId();
        }

        @Override
        public void setIsNew(boolean isNew)
        {
            mMailHeader.setIsNew(isNew);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(mMailHeader, flags);
        }

        public static final Parcelable.Creator<MessageContentHeaderInfo> CREATOR = new Parcelable.Creator<MessageContentHeaderInfo>()
        {

            @Override
            public MessageContentHeaderInfo createFromParcel(Parcel source)
            {
                return new MessageContentHeaderInfo(source);
            }

            @Override
            public MessageContentHeaderInfo[] newArray(int size)
            {
                return new MessageContentHeaderInfo[size];
            }
        };

        private static final long serialVersionUID = 9167858362537254539L;
    }

    /**
     * Buttons are updated only after the views exist; the options menu is always invalidated, so
     * an activity must be attached.
     */
    private void setHeaderInfo(HeaderInfo<?> headerInfo)
    {
        this.headerInfo = headerInfo;
        if(readButton != null && flagButton != null)
        {
            setButtonsEnabled(this.headerInfo.isComparableWithMailMessage());
            setReadChecked(this.headerInfo.isNew());
            setFlagChecked(this.headerInfo.isFlagged());
        }
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Only long presses on the body WebView add items; email actions are checked first, so an
     * anchor that yields an email gets email actions instead of link actions.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == webView.getId())
        {
            WebView.HitTestResult result = webView.getHitTestResult();
            if (isEmailLink(result))
            {
                menu.add(0, R.id.action_email_copy, 0, getString(R.string.action_email_copy)).setOnMenuItemClickListener(this);
                menu.add(0, R.id.action_email_send, 0, getString(R.string.action_email_send)).setOnMenuItemClickListener(this);
                menu.add(0, R.id.action_email_find, 0, getString(R.string.action_email_find)).setOnMenuItemClickListener(this);
            }
            else if (isWebLink(result))
            {
                menu.add(0, R.id.action_link_open, 0, getString(R.string.action_link_open)).setOnMenuItemClickListener(this);
                menu.add(0, R.id.action_link_copy, 0, getString(R.string.action_link_copy)).setOnMenuItemClickListener(this);
                menu.add(0, R.id.action_link_share, 0, getString(R.string.action_link_share)).setOnMenuItemClickListener(this);
            }
        }
    }

    private static boolean isEmailLink(WebView.HitTestResult result)
    {
        return extractEmail(result) != null;
    }

    private static boolean isWebLink(WebView.HitTestResult result)
    {
        // A link needs an anchor hit with a non-null target that matches Patterns.WEB_URL.
        return result != null && result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE && result.getExtra() != null && Patterns.WEB_URL.matcher(result.getExtra()).matches();
    }

    @Nullable
    private static String extractEmail(WebView.HitTestResult result)
    {
        // An email hit returns its text directly; for a web link the mailto recipient is parsed,
        // and its first characters, as many as "mailto:" has, are cut off, so the parser's result
        // is expected to carry that prefix.
        boolean isEmailLink = result != null && result.getType() == WebView.HitTestResult.EMAIL_TYPE;
        if (isEmailLink)
        {
            return result.getExtra();
        }
        if(isWebLink(result))
        {
            String email = MailtoUrlParser.parseMailtoRecipient(extractUrl(result));
            if(email != null)
            {
                return email.substring("mailto:".length());
            }
        }
        return null;
    }

    /**
     * Each action reads the hit-test result again at click time, not the one from menu creation.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        boolean menuItemConsumed = true;
        switch (item.getItemId())
        {
            case R.id.action_email_copy:
                onCopy(extractEmail(webView.getHitTestResult()));
                break;
            case R.id.action_email_send:
                composeEmail(extractEmail(webView.getHitTestResult()));
                break;
            case R.id.action_email_find:
                onSearch(extractEmail(webView.getHitTestResult()));
                break;
            case R.id.action_link_copy:
                copyLink();
                break;
            case R.id.action_link_open:
                openLink();
                break;
            case R.id.action_link_share:
                shareLink();
                break;
            default:
                menuItemConsumed = false;
        }
        return menuItemConsumed;
    }

    private void copyLink()
    {
        new ClipboardCopyListener(R.string.clipboard_label_url, extractUrl(webView.getHitTestResult()), R.string.copied_to_clipboard_toast_url).copyToClipboard(getActivity());
    }

    private void openLink()
    {
        String url = extractUrl(webView.getHitTestResult());
        CustomTabsLauncher.openLink(getActivity(), url);
    }

    private void shareLink()
    {
        String url = extractUrl(webView.getHitTestResult());
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        shareIntent.setType("text/plain");
        startActivity(shareIntent);
    }

    private static String extractUrl(WebView.HitTestResult result)
    {
        return result.getExtra();
    }

    @Override
    public void onCopy(String email)
    {
        new ClipboardCopyListener(R.string.clipboard_label_email, email, R.string.copied_to_clipboard_toast_email).copyToClipboard(getActivity());
    }

    @Override
    public void onSendMail(ParsedAddress contact)
    {
        composeEmail(contact.toString());
    }

    /**
     * The send intent targets SharingActivity in this app's own package, with the recipient as the
     * only EXTRA_EMAIL entry.
     */
    public void composeEmail(String recipient)
    {
        startActivity(WriteActivity
                .createActionIntent(Intent.ACTION_SEND)
                .setClass(getActivity(), SharingActivity.class).addCategory(Intent.CATEGORY_DEFAULT)
                .setType("text/plain")
                .setPackage(getActivity().getPackageName())
                .putExtra(Intent.EXTRA_EMAIL, new String[]{recipient}));
    }

    /**
     * Opens the search screen with a search for mails from this address.
     */
    @Override
    public void onSearch(String from)
    {
        startActivity(new Intent(getActivity(), SearchActivity.class)
                .putExtra("extra_search_query", (Parcelable) MailboxSearch.createSearchForFrom(from))
                .putExtra("extra_search_type", SearchMailsFragment.SearchType.FROM.toString())
                .setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
    }

    /**
     * The folder dialog starts from the current folder and edits this one message; its result
     * comes back with RequestCode.MOVE_DIALOG.
     */
    @Analytics
    public void moveMessage()
    {
        FolderSelectDialog dialog = FolderSelectDialog.newInstance(R.string.action_move_to_folder,
                headerInfo.getFolderId(),
                new EditorFactory.MailsEditorFactory(headerInfo.getMailMessageId()),
                new MailsUndoStringProvider(1),
                new WaitForActionDialogComplereFactory());
        dialog.setRequestCode(RequestCode.MOVE_DIALOG);
        getFragmentManager().beginTransaction().add(dialog, "FOLDER_SELECTION_DIALOG").commitAllowingStateLoss();
        ContextWrapper activity = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Move"));
        params.put("Thread", String.valueOf(isThreadEnabled()));
        if (!(activity instanceof DetachedContext))
        {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("Message_Action", params);
        }
    }

    /**
     * Removes every action dialog this fragment may have added, one tag at a time.
     */
    public void removeDialogs()
    {
        removeFragmentByTag("MoveTrash");
        removeFragmentByTag("MoveFromTrash");
        removeFragmentByTag("MarkSpam");
        removeFragmentByTag("MarkNoSpam");
        removeFragmentByTag("MoveCompleteDialog");
        removeFragmentByTag("FOLDER_SELECTION_DIALOG");
        removeFragmentByTag("MarkSpamComplete");
        removeFragmentByTag("tag_selsec_emails_spinner");
        removeFragmentByTag("save_all_attaches_dialog");
    }

    /**
     * Does nothing when the fragment is not added; pending transactions are executed so the
     * removal is finished on return.
     */
    private void removeFragmentByTag(String tag)
    {
        Fragment fragment = isAdded() ? getFragmentManager().findFragmentByTag(tag) : null;
        if (fragment != null)
        {
            getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Outside trash the message moves to trash; inside trash it is removed for good.
     */
    private void deleteMessage()
    {
        if (headerInfo.getFolderId() != MailBoxFolder.FOLDER_ID_TRASH)
        {
            moveToTrash();
        }
        else
        {
            deleteFromTrash();
        }
    }

    @Analytics
    private void deleteFromTrash()
    {
        // The removal operation runs through the activity's fragment manager and reports its
        // dialog result to getMainHost.
        EditorFactory.MailsEditorFactory editorFactory = new EditorFactory.MailsEditorFactory(headerInfo.getMailMessageId());
        MailsUndoStringProvider provider = new MailsUndoStringProvider(1);
        WaitForActionDialogComplereFactory factory = new WaitForActionDialogComplereFactory();
        new RemoveFromTrashOperation.Builder()
                .setEditorFactory(editorFactory)
                .setProvider(provider)
                .setRequestCode(RequestCode.REMOVE_FROM_TRASH_DIALOG)
                .setDialogFactory(factory)
                .setDialogResultReceiver(getMainHost())
                .setFragmentManager(getActivity().getSupportFragmentManager())
                .build()
                .submit();
        ContextWrapper activity = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Delete"));
        params.put("Thread", String.valueOf(isThreadEnabled()));
        if (!(activity instanceof DetachedContext))
        {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("Message_Action", params);
        }
    }

    @Analytics
    private void moveToTrash()
    {
        // Moving to trash uses the same editor, undo text and dialog factory as permanent removal,
        // with a different request code.
        MailsUndoStringProvider provider = new MailsUndoStringProvider(1);
        EditorFactory.MailsEditorFactory editorFactory = new EditorFactory.MailsEditorFactory(headerInfo.getMailMessageId());
        WaitForActionDialogComplereFactory factory = new WaitForActionDialogComplereFactory();
        new MoveTrashOperation.Builder()
                .setProvider(provider)
                .setEditorFactory(editorFactory)
                .setDialogResultReceiver(getMainHost())
                .setFragmentManager(getActivity().getSupportFragmentManager())
                .setRequestCode(RequestCode.REMOVE_DIALOG)
                .setDialogFactory(factory).build()
                .submit();
        ContextWrapper activity = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("MoveToBin"));
        params.put("Thread", String.valueOf(isThreadEnabled()));
        if (!(activity instanceof DetachedContext))
        {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("Message_Action", params);
        }
    }

    @Analytics
    private void markSpam()
    {
        // Spam marking goes through a dialog that also checks the sender against the address book,
        // added under the "MarkSpam" tag that removeDialogs clears.
        CheckSenderInAddressBookCompleteDialog dialog = CheckSenderInAddressBookCompleteDialog.newInstance(
                new EditorFactory.MailsEditorFactory(headerInfo.getMailMessageId()),
                new MailsUndoStringProvider(1));
        dialog.setRequestCode(RequestCode.SPAM_DIALOG);
        getFragmentManager().beginTransaction().add(dialog, "MarkSpam").commitAllowingStateLoss();
        ContextWrapper activity = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("MarkSpam"));
        params.put("Thread", String.valueOf(isThreadEnabled()));
        if (!(activity instanceof DetachedContext))
        {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("Message_Action", params);
        }
    }

    @Analytics
    private void markNotSpam()
    {
        // Not-spam marking uses no dialog factory, unlike the trash operations.
        EditorFactory.MailsEditorFactory editorFactory = new EditorFactory.MailsEditorFactory(headerInfo.getMailMessageId());
        MailsUndoStringProvider provider = new MailsUndoStringProvider(1);
        new MarkNoSpamOperation.Builder()
                .setDialogResultReceiver(getMainHost())
                .setEditorFactory(editorFactory)
                .setProvider(provider)
                .setRequestCode(RequestCode.NO_SPAM_DIALOG)
                .setFragmentManager(getActivity().getSupportFragmentManager())
                .build()
                .submit();
        ContextWrapper activity = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("MarkNotSpam"));
        params.put("Thread", String.valueOf(isThreadEnabled()));
        if (!(activity instanceof DetachedContext))
        {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("Message_Action", params);
        }
    }

    @Analytics
    private void archive()
    {
        // Moves the message to the archive folder; the request code comes from EntityAction for
        // mail.
        BaseDialogFragment2 dialog = MoveToFolderDialog
                .create(MailBoxFolder.FOLDER_ID_ARCHIVE,
                        new EditorFactory.MailsEditorFactory(headerInfo.getMailMessageId()),
                        new MailsUndoStringProvider(1));
        dialog.setRequestCode(EntityAction.ARCHIVE.getCode(EntityAction.Entity.MAIL));
        getFragmentManager().beginTransaction()
                .add(dialog, "MoveCompleteDialog")
                .commitAllowingStateLoss();
        ContextWrapper activity = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Archive"));
        params.put("Thread", String.valueOf(isThreadEnabled()));
        if (!(activity instanceof DetachedContext))
        {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("Message_Action", params);
        }
    }

    /**
     * The application stored in onCreate; null before onCreate has run.
     */
    private Context getAppContext() {
        return application;
    }

    @Analytics
    private void printMessage()
    {
        // Fetches the message's HTML from the database for the current login; printCommandListener
        // then prints it.
        commonDataManager.submitRequest(new SelectMailContent(application, new SelectMailContent.Params(getMessageId(),
                commonDataManager.getMailboxContext().getProfile().getLogin(), SelectMailContent.ContentType.HTML)),
                printCommandListener);
        ContextWrapper activity = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Print"));
        params.put("Thread", String.valueOf(isThreadEnabled()));
        if (!(activity instanceof DetachedContext))
        {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("Message_Action", params);
        }
    }

    @Analytics
    public void unsubscribe()
    {
        // The dialog result comes back with the unsubscribe request code for mail.
        BaseDialogFragment2 dialog = UnsubscribeDialog.create(new EditorFactory.MailsEditorFactory(headerInfo.getMailMessageId()));
        dialog.setRequestCode(EntityAction.UNSUBSCRIBE.getCode(EntityAction.Entity.MAIL));
        getFragmentManager().beginTransaction().add(dialog, "UnsubscribeCompleteDialog").commitAllowingStateLoss();
        ContextWrapper activity = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Unsubscribe"));
        params.put("Thread", String.valueOf(isThreadEnabled()));
        if (!(activity instanceof DetachedContext))
        {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("Message_Action", params);
        }
    }

    private boolean isDirectoryReady(File directory)
    {
        return directory.exists() && directory.isDirectory();
    }

    private void saveMailAsPdf()
    {
        // Only the last directory level is created; if the directory still does not exist a toast
        // names the path. Otherwise HTML is fetched, saveCommandListener loads it into
        // printWebViewClient, onPageFinished calls startPrint, and the loader's result message is
        // shown as a toast.
        File directory = new File(AttachmentHelper.getDefaultAttachDirectory());
        if (!isDirectoryReady(directory))
        {
            directory.mkdir();
        }
        if (isDirectoryReady(directory))
        {
            commonDataManager.submitRequest(new SelectMailContent(application, new SelectMailContent.Params(getMessageId(),
                    commonDataManager.getMailboxContext().getProfile().getLogin(), SelectMailContent.ContentType.HTML)),
                    saveCommandListener);
        }
        else
        {
            String message = getAppContext().getString(R.string.directory_not_exist, AttachmentHelper.getDefaultAttachDirectory());
            Toast.makeText(getAppContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * These three methods share loader id 7, so a restart replaces the loader that isLoaderActive
     * finds.
     */
    private void initPrintLoader()
    {
        getLoaderManager().initLoader(7, null, this);
    }

    private void restartPrintLoader()
    {
        getLoaderManager().restartLoader(7, null, this);
    }

    private boolean isLoaderActive()
    {
        return getLoaderManager().getLoader(7) != null;
    }

    /**
     * Wraps the page's print adapter and restarts the loader, so onCreateLoader sees the new
     * printDocument.
     */
    public void startPrint(PrintDocumentAdapter printerAdapter)
    {
        printDocument = new PrintAdapterWrapper(getActivity(), printerAdapter);
        restartPrintLoader();
    }

    /**
     * True only with loaded content listing more than one recipient.
     */
    public boolean hasMultipleRecipients()
    {
        return getMessageContent() != null && getMessageContent().getRecipientsCount() > 1;
    }

    private boolean isFolderUnsubscribable()
    {
        long folderId = headerInfo.getFolderId();
        return folderId != MailBoxFolder.FOLDER_ID_SPAM
                && folderId != MailBoxFolder.FOLDER_ID_TRASH
                && folderId != MailBoxFolder.FOLDER_ID_DRAFTS
                && folderId != MailBoxFolder.FOLDER_NULL;
    }

    /**
     * Prints only when the database request succeeded; other results are ignored.
     */
    private CommandCompleteCallback printCommandListener = new CommandCompleteCallback()
    {
        @Override
        public void onCommandComplete(CommandResult command)
        {
            if (CommandStatusUtils.statusOK(command.getResult()))
            {
                AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) command.getResult();
                new MailMessagePrinter(application, (MailMessageContent) response.getItem()).printDocument(getActivity());
            }
        }
    };
    /**
     * Loads the fetched content into the print client; the PDF is produced once that page
     * finishes.
     */
    private CommandCompleteCallback saveCommandListener = new CommandCompleteCallback()
    {
        @Override
        public void onCommandComplete(CommandResult command)
        {
            if (CommandStatusUtils.statusOK(command.getResult()))
            {
                AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) command.getResult();
                new MailWebViewClient2(application, (MailMessageContent) response.getItem()).attachClient(printWebViewClient);
            }
        }
    };

    @Analytics
    public void reply()
    {
        // Reply and reply-all use the same compose action and differ in the "reply_all" extra;
        // both pass parameters built from the current header.
        Intent replyIntent = WriteActivity.createActionIntent(getString(R.string.action_reply));
        replyIntent.putExtra("reply_all", false);
        replyIntent.putExtra("extra_new_mail_params", (Parcelable) buildNewMailParams());
        startActivity(replyIntent);
        ContextWrapper activity = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Reply"));
        params.put("Thread", String.valueOf(isThreadEnabled()));
        if (!(activity instanceof DetachedContext))
        {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("Message_Action", params);
        }
    }

    @Keep
    private boolean isThreadEnabled() {
        return SettingsActivity.isThreadModeEnabled(getActivity());
    }

    /**
     * Reply-all is offered when the message went to more than one address (To and Cc together);
     * the loaded message knows them, a list's header does not.
     */
    public boolean canReplyToAll()
    {
        // Example: To "a@x, b@y" and no Cc counts 2, so reply-all is offered; a list header of
        // MailMessageHeaderInfo counts 0.
        HeaderInfo<?> info = messageContent != null ? toHeaderInfo(messageContent) : getHeaderInfo();
        return info != null && countAddresses(info.getTo()) + countAddresses(info.getCc()) > 1;
    }

    private static int countAddresses(String addresses)
    {
        // Splits on commas and ignores blank entries: "a@x, ,b@y" counts 2; empty or null input
        // counts 0.
        int count = 0;
        if (!TextUtils.isEmpty(addresses))
        {
            for (String address : addresses.split(","))
            {
                if (!TextUtils.isEmpty(address.trim()))
                {
                    count++;
                }
            }
        }
        return count;
    }

    @Analytics
    public void replyAll()
    {
        Intent replyIntent = WriteActivity.createActionIntent(getString(R.string.action_reply));
        replyIntent.putExtra("reply_all", true);
        // Reply-all also passes the current folder id as "previous_folder".
        replyIntent.putExtra("previous_folder", getFolderId());
        replyIntent.putExtra("extra_new_mail_params", (Parcelable) buildNewMailParams());
        startActivity(replyIntent);
        ContextWrapper activity = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("replyAll"));
        params.put("Thread", String.valueOf(isThreadEnabled()));
        if (!(activity instanceof DetachedContext))
        {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("Message_Action", params);
        }
    }

    @Analytics
    public void forward()
    {
        Intent forwardIntent = WriteActivity.createActionIntent(getString(R.string.action_forward));
        forwardIntent.putExtra("extra_new_mail_params", (Parcelable) buildNewMailParams());
        startActivity(forwardIntent);
        ContextWrapper activity = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Forward"));
        params.put("Thread", String.valueOf(isThreadEnabled()));
        if (!(activity instanceof DetachedContext))
        {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("Message_Action", params);
        }
    }

    @Analytics
    public void redirect()
    {
        Intent redirectIntent = WriteActivity.createActionIntent(getString(R.string.action_redirect));
        redirectIntent.putExtra("extra_new_mail_params", (Parcelable) buildNewMailParams());
        startActivity(redirectIntent);
        ContextWrapper activity = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Redirect"));
        params.put("Thread", String.valueOf(isThreadEnabled()));
        if (!(activity instanceof DetachedContext))
        {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("Message_Action", params);
        }
    }

    /**
     * Built from the header only, not the loaded content.
     */
    private NewMailParameters buildNewMailParams()
    {
        return new NewMailParameters.Builder()
                .setHeaderInfo(getHeaderInfo())
                .build();
    }

    @Override
    public void onRequestResult(RequestCode code, int resultCode, Intent data)
    {
        // For cancelled results: a gallery report of a deleted mail closes the view, a cloud
        // upload failure offers retry, and a cancelled contact edit re-checks the address book. A
        // saved contact hides the footer; super and the undo handling run for every result.
        boolean needToRefresh = false;
        if (resultCode == Activity.RESULT_CANCELED)
        {
            switch (code)
            {
                case ATTACHMENTS_ACTIVITY:
                    needToRefresh = data != null && data.getBooleanExtra("mail_deleted", false);
                    if (needToRefresh)
                    {
                        Toast.makeText(getActivity(), R.string.unable_to_load_message, Toast.LENGTH_SHORT).show();
                        getActivity().onBackPressed();
                    }
                    break;
                case SAVE_ATTACHMENTS_TO_CLOUD:
                    needToRefresh = data != null && data.getBooleanExtra("retry", false);
                    if (needToRefresh)
                    {
                        showSaveToCloudError();
                    }
                    break;
                case ADD_CONTACT:
                    onAccessEvent(new CheckAddressBookEvent(this));
                    break;
                default:
                    break;
            }
        }
        if (resultCode == Activity.RESULT_OK)
        {
            switch (code)
            {
                case ADD_CONTACT:
                    onContactAdded();
                    break;
                default:
                    break;
            }
        }

        super.onRequestResult(code, resultCode, data);
        handleUndoIntent(data);
    }

    /**
     * The snackbar is attached to the activity's content view with a Retry action that reruns
     * saveToCloud; loaded content is required for the plural count.
     */
    private void showSaveToCloudError()
    {
        String title = getResources().getQuantityString(R.plurals.save_to_cloud_unable_to_upload, getMessageContent().getAttachCount());
        Window activityWindow = getActivity().getWindow();
        View container = activityWindow.getDecorView().findViewById(android.R.id.content);
        Snackbar snackbar = Snackbar.make(container, title, Snackbar.LENGTH_SHORT);
        snackbar.setAction(getString(R.string.retry), retryListener);
        snackbar.show();
    }

    /**
     * Starts disabled; updateFooter replaces it, and footerClickListener uses whatever it holds.
     */
    private MailFooterState footerState = MailFooterState.DISABLED;

    /**
     * Applies only for the active fragment with loaded content and a footer already bound by
     * requestAddressInfo.
     */
    private void updateFooter()
    {
        if(isActiveFragment() && getMessageContent() != null && footerView.isBound())
        {
            footerState = chooseFooterState();
            footerState.apply(getContext(), footerView, messageContainer);
        }
    }

    private MailFooterState chooseFooterState()
    {
        // Unsubscribe takes priority over add-contact; when neither is allowed the footer is
        // disabled.
        return MailFooterState.UNSUBSCRIBE.isAllowed(this) ? MailFooterState.UNSUBSCRIBE : MailFooterState.ADD_CONTACT.isAllowed(this) ? MailFooterState.ADD_CONTACT : MailFooterState.DISABLED;
    }

    /**
     * The host must be a MailContentActivity; only the fragment it reports as current is active.
     */
    private boolean isActiveFragment() {
        return getActiveFragment() == this;
    }

    private MailViewFragment getActiveFragment() {
        return ((MailContentActivity) getActivity()).getMailViewFragment();
    }

    public long getFolderId()
    {
        return getHeaderInfo().getFolderId();
    }

    /**
     * The field is assigned before apply runs, so an apply that calls setState itself, as
     * LOADED_CONTENT_OK does with RENDERED, leaves the later state in place.
     */
    protected void setState(State stateToUpdate)
    {
        state = stateToUpdate;
        stateToUpdate.apply(this);
    }

    /**
     * Routed through the current state, so results are deferred while paused and dropped in
     * INITIALIZATION_ERROR.
     */
    private void applyState(State stateToUpdate)
    {
        state.applyPendingState(this, stateToUpdate);
    }

    /**
     * The first banner whose sender matches the message's sender is bound and the loop stops;
     * without a match or without banner content the ad block is hidden.
     */
    @Analytics
    private void bindBanners()
    {
        MultiProviderBannerBinder bannerBinder = null;
        if (bannersContent != null)
        {
            List<AdvertisingBanner> banners = new ArrayList<>(bannersContent.getBanners());
            for (AdvertisingBanner banner : banners)
            {
                String sender = messageContent == null ? null : messageContent.getFrom();
                if (banner.isSenderExist(sender)) {
                    bannerBinder = new MultiProviderBannerBinder(getContext().getApplicationContext(), getActivity(), banner, bannersContent.getLocation());
                    bannerBinder.bindAdView(new GoogleAdViewHolder(adBlock, this, banner));
                    break;
                }
            }
            adBlock.setVisibility(bannerBinder == null ? View.GONE : View.VISIBLE);
        }
        else
        {
            adBlock.setVisibility(View.GONE);
        }
        ContextWrapper activity = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        BannerState bannerState = new BannerState(isBannerVisible());
        params.put("type", String.valueOf(bannerState.getBannerType("banner")));
        if (!(activity instanceof DetachedContext) && !bannerState.isHidden())
        {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("ads_readmsg_View", params);
        }
    }

    /**
     * Visible only for the active fragment with its ad block shown.
     */
    private Boolean isBannerVisible() {
        return isActiveFragment() && adBlock.getVisibility() == View.VISIBLE;
    }

    /**
     * Pairs the restored flag with the current image preference text.
     */
    Pair<Boolean, String> getImageLoadState() {
        return new Pair<>(wasRestored, getImagesPreference().toString());
    }

    AutoLoadImagesPolicy.PolicyMode getImagesPreference()
    {
        return AutoLoadImagesPolicy.PolicyMode.from(PreferenceManager.getDefaultSharedPreferences(getAppContext()));
    }

    /**
     * The banner type is always "banner", whatever provider is passed.
     */
    static class BannerState {
        private final boolean hidden;

        BannerState(Boolean bannerVisible) {
            hidden = !bannerVisible;
        }

        public String getBannerType(String provider) {
            return "banner";
        }

        public boolean isHidden() {
            return hidden;
        }
    }

    /**
     * resolveText must run before wasImagesEnabled; it sets the loaded flag when the first value,
     * the restored flag, is true, and returns the preference text.
     */
    static class ImageLoadState {
        private boolean loaded;
        private Pair<Boolean, String> setting;

        public ImageLoadState(Pair<Boolean, String> loadState) {
            setting = loadState;
        }

        public String resolveText(String text) {
            if (setting.first) {
                loaded = true;
            }
            return setting.second;
        }

        public boolean wasImagesEnabled() {
            return loaded;
        }
    }

    /**
     * Loads the message with formatted HTML and reports back through the fragment's
     * BannerListener2 methods as serializable runnables passed to handleAction: load started,
     * result, access denied, or lost result.
     */
    @LogConfig(logLevel = Level.D, logTag = "GetMessageEvent")
    public static class GetMessageEvent extends TransitionAccessEvent<AbstractAccessFragment, BannerListener2> implements MessageCmdCallback
    {
        private static final long serialVersionUID = 9074578488588399815L;
        private final HeaderInfo mHeaderInfo;
        private final boolean mShowPasswordDialog;

        public GetMessageEvent(AbstractAccessFragment fragment, HeaderInfo headerInfo, boolean showPasswordDialog)
        {
            super(fragment);
            mHeaderInfo = headerInfo;
            mShowPasswordDialog = showPasswordDialog;
        }

        @Override
        public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException
        {
            // The request starts first and the loading state is queued right after it.
            getDataManagerOrThrow().getMailMessage(callBackHolder, mHeaderInfo, this, this, RequestInitiator.MANUAL, SelectMailContent.ContentType.FORMATTED_HTML);
            handleAction(new OnGetMessageStartedPending());
        }

        class OnGetMessageStartedPending implements SerializableRunnable
        {
            private OnGetMessageStartedPending() {}

            @Override
            public void run()
            {
                getFragmentAsInterface(getFragment()).onBannerFailed();
            }
        }

        @Override
        public BannerListener2 getFragmentAsInterface(Fragment fragment)
        {
            return (BannerListener2) fragment;
        }

        @Override
        public void onCommandComplete(CommandResult commandResult)
        {
            super.onCommandComplete(commandResult);
        }

        @Override
        public boolean onCancelled()
        {
            return true;
        }

        /**
         * With the password flag the superclass handles the denial; otherwise the fragment is told
         * to show the access-denied block and the event is marked logically complete.
         */
        @Override
        public void onFolderAccessDenied(AccessCallBack back, MailBoxFolder folder)
        {
            if (mShowPasswordDialog)
            {
                super.onFolderAccessDenied(back, folder);
            }
            else
            {
                handleAction(new OnFolderAccessDeniedPending());
                setIsLogicallyComplete(true);
            }
        }

        @Override
        public void onAttach(AbstractAccessFragment fragment)
        {
            super.onAttach(fragment);
        }

        @Override
        public void onDetach()
        {
            super.onDetach();
        }

        public HeaderInfo getHeaderInfo()
        {
            return mHeaderInfo;
        }

        @Override
        public void onGetMessageCmdCompleted(CommandResult<?, ?> commandResult, @Nullable BannersContent adBanners)
        {
            // A completed command is forwarded to the fragment only when the event is logically
            // complete.
            if(isLogicallyComplete()) {
                handleAction(new OnGetMessageCompletePending(commandResult, adBanners));
            }
        }

        class OnGetMessageCompletePending implements SerializableRunnable
        {
            private static final long serialVersionUID = -4970961458129144187L;
            private transient CommandResult<?, ?> cmd;
            @Nullable private final BannersContent mBannersContent;

            OnGetMessageCompletePending(CommandResult<?, ?> cmd, @Nullable BannersContent bannersContent)
            {
                this.cmd = cmd;
                mBannersContent = bannersContent;
            }

            // the command is not serializable, a restored runnable reports a load error instead
            private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
            {
                stream.defaultReadObject();
                cmd = null;
            }

            @Override
            public void run()
            {
                // Banners are passed only when a data manager exists, body ads are enabled in the
                // configuration, and ads are enabled in settings; otherwise null. The event
                // completes in both branches.
                if(cmd != null)
                {
                    CommonDataManager dataManager = getDataManager();
                    ConfigurationManager configurationManager = Locator.from(getAppContext()).locate(ConfigurationManager.class);
                    getFragmentAsInterface(getFragment()).onBannersLoaded(cmd, dataManager != null && configurationManager.getConfiguration().isMsgBodyAdBlockEnabled() && BaseSettingsActivity.isAdsEnabled(getAppContext()) ? mBannersContent : null);
                }
                else
                {
                    getFragmentAsInterface(getFragment()).onBannersRefresh();
                }
                onEventComplete();
            }
        }

        class OnFolderAccessDeniedPending implements SerializableRunnable
        {
            private static final long serialVersionUID = 2828645178678382091L;

            private OnFolderAccessDeniedPending() {}

            @Override
            public void run()
            {
                getFragmentAsInterface(getFragment()).onBannersHidden();
            }
        }
    }

    static class CheckAddressBookEvent extends FragmentAccessEvent<MailViewFragment>
    {
        private static final long serialVersionUID = 7225124376663981031L;

        protected CheckAddressBookEvent(MailViewFragment fragment)
        {
            super(fragment);
        }

        /**
         * Completes at once without loaded content; otherwise the sender is looked up in the
         * system address book.
         */
        @Override
        public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException
        {
            MailViewFragment fragment = this.getFragmentOrThrow();
            if (fragment.getMessageContent() == null)
            {
                this.onEventComplete();
                return;
            }
            getDataManagerOrThrow().checkEmailInSystemAddressBook(fragment.getMessageContent().getFrom(), this);
        }

        @Override
        public void onComplete(MailViewFragment fragment, CommandResult commandResult)
        {
            ContactLookupCommand.ContactLookupResult result = ((ContactLookupCommand) commandResult).getResult();
            // A missing contacts permission also counts as not in the address book; the footer is
            // updated only when the flag changes.
            boolean notInAddressBook = result.isPermissionMissing() || !result.isFound();
            if (fragment.addContactFooter != notInAddressBook)
            {
                fragment.addContactFooter = notInAddressBook;
                fragment.updateFooter();
            }
        }
    }

    static class SavePdfEvent extends PermissionCheckEvent<MailViewFragment>
    {
        protected SavePdfEvent(MailViewFragment fragment)
        {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException
        {
            // Saving starts only if the superclass access returns without throwing; the event then
            // completes.
            super.access(callBackHolder);
            getFragmentOrThrow().saveMailAsPdf();
            onEventComplete();
        }
    }

    class SaveToCloudClickListener implements View.OnClickListener
    {
        private SaveToCloudClickListener() {}

        @Override
        public void onClick(View v)
        {
            MailViewFragment.this.saveToCloud();
        }
    }

    class ToolbarVisibilityController implements ScrollSlideAnimator.Completable
    {
        private ToolbarVisibilityController() {}

        /**
         * Not complete near the top or near the bottom, within the toolbar's minimum height, of
         * the active fragment. Example: minimum height 56 px and scroll offset 30 px count as top,
         * so the result is false.
         */
        @Override
        public boolean isComplete()
        {
            return !isActiveFragment() || !isScrolledToTop() && !isScrolledToBottom();
        }

        public boolean isScrolledToTop() {
            return (messageContainer.getScrollContainerY() < getMinToolbarHeight(messageContainer.getContext()));
        }

        private int getMinToolbarHeight(Context context) {
            return context.getResources().getDimensionPixelSize(R.dimen.toolbar_min_height);
        }

        public boolean isScrolledToBottom() {
            return messageContainer.getMaxScrollContainerY() - getMinToolbarHeight(messageContainer.getContext()) < messageContainer.getScrollContainerY();
        }
    }

    class BubbleLongClickListener implements View.OnLongClickListener
    {
        private final ParsedAddress address;

        private BubbleLongClickListener(ParsedAddress address)
        {
            this.address = address;
        }

        @Override
        public boolean onLongClick(View view)
        {
            MailViewFragment.this.showBubblePopup(view, address);
            return true;
        }
    }

    class BubbleClickListener implements View.OnClickListener
    {
        private final ParsedAddress address;

        private BubbleClickListener(ParsedAddress address)
        {
            this.address = address;
        }

        @Override
        public void onClick(View view)
        {
            MailViewFragment.this.showContactInfo(address);
        }
    }

    /**
     * Holds the fragment weakly; a finished page is turned into a print document adapter, and the
     * logo request is answered from the app's assets.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    static class MailWebViewClient extends WebViewClient
    {
        private final WeakReference<MailViewFragment> fragmentRef;

        private MailWebViewClient(MailViewFragment fragment)
        {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            MailViewFragment fragment = fragmentRef.get();
            if (fragment != null)
            {
                fragment.startPrint(view.createPrintDocumentAdapter());
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            WebResourceResponse response;
            // Requests ending in "print_logo.png" are served from assets; if opening fails, null
            // lets the WebView load it itself.
            if (url.endsWith("print_logo.png"))
            {
                try
                {
                    InputStream stream = getContext().getAssets().open("print_logo.png");
                    response = new WebResourceResponse("image/*", "UTF-8", stream);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    response = null;
                }
            }
            else
            {
                response = super.shouldInterceptRequest(view, url);
            }
            return response;
        }

        /**
         * Null once the fragment is gone or the reference was cleared in onDetach.
         */
        private Context getContext()
        {
            MailViewFragment fragment = fragmentRef.get();
            return fragment == null ? null : fragment.getAppContext();
        }

        public void clearActivityRef()
        {
            fragmentRef.clear();
        }
    }

    static class RefreshAttachLinksEvent extends FragmentAccessEvent<MailViewFragment>
    {
        protected RefreshAttachLinksEvent(MailViewFragment fragment)
        {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException
        {
            // The refreshed link list replaces the gallery's links only when the command is an
            // AttachLinksLoadCommand with an OK status.
            getDataManagerOrThrow().refreshAttachLinks(callBackHolder, getFragmentOrThrow().getMessageContent(), this);
        }

        @Override
        public void onComplete(MailViewFragment carry, CommandResult commandResult)
        {
            super.onComplete(carry, commandResult);
            Object result = commandResult.getResult();
            if(commandResult instanceof AttachLinksLoadCommand && CommandStatusUtils.statusOK(result))
            {
                carry.updateAttachList(((AsyncDbHandler.CommonResponse) result).getList());
            }
        }
    }

    @Analytics
    public void onResult(GoogleAdViewHolder holder)
    {
        // Reports the banner through the ads manager's tracker for the message-body location and
        // the banner's current provider, then logs the action.
        CommonDataManager.from(getAppContext()).getAdsManager().tracker(getAdsLocation(), holder.getBanner().getCurrentProvider()).open().requestSync();
        ContextWrapper activity = isAdded() ? getActivity() : new DetachedContext();
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (!(activity instanceof DetachedContext))
        {
            AnalyticsLoggerProvider.getAnalyticsLogger(activity).logEvent("ads_readmsg_Action", params);
        }
    }

    public Advertising.Location getAdsLocation()
    {
        return Advertising.Location.MSG_BODY;
    }
}
