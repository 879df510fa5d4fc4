/*
 * Classifies how one attachment request ended and sends one analytics event per problem found. The
 * constructor copies the attachment, message id, sender, login and application context out of the
 * request, then checkErrors fills errorTypes from the request state and the download status.
 * reportErrors later sends the events. Each event gathers fresh figures from the mail database,
 * the prefetch folder and external storage. Because checkErrors runs during construction, the
 * request's result and cancel flag must already be final when the logger is built.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.Keep;

import java.sql.SQLException;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.SneakyThrows;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.cmd.server.AttachRequestCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachStatus;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.ExternalStorageUnavailableException;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;

import unnamed.AnalyticsLoggerProvider;
import unnamed.AttachmentLoader;
import unnamed.DetachedContext;
import unnamed.StatusUtils;

public class AttachmentsLogger {

    private AttachRequestCommand request;
    private AttachInformation attach;
    private String msgId;
    private String from;
    private String login;
    private Context context;
    private AttachStatus status;
    /**
     * Filled only by checkErrors. EnumSet iterates in declaration order, so events go out as
     * CANCEL, NETWORK_ERROR, DUPLICATE_DOWNLOAD, DELETE_WHILE_LOADING.
     */
    private EnumSet<ErrorType> errorTypes = EnumSet.noneOf(ErrorType.class);
    public AttachmentsLogger(AttachRequestCommand request, AttachStatus status ) {
        this.request = request;
        this.attach = request.getParams().getAttach();
        this.msgId = request.getParams().getMsgId();
        this.from = request.getParams().getFrom();
        this.login = request.getMailboxContext().getProfile().getLogin();
        this.context = request.getContext().getApplicationContext();
        this.status = status;
        // Must run last, since it reads request and status assigned above.
        checkErrors();
    }

    private void checkErrors() {
        Object result = request.getResult();

        // Checked separately from the chain below, so it can be reported together with one
        // outcome. For example, a repeated network download that is then cancelled yields both
        // DUPLICATE_DOWNLOAD and CANCEL.
        if (status.getTimesDownloaded() > 0 && request.isNetworkDownload()) {
            errorTypes.add(ErrorType.DUPLICATE_DOWNLOAD);
        }

        // Only the first matching branch applies: cancellation wins over the retry-limit error,
        // and the missing-file check runs only on an OK status. That check expects the OK data to
        // be an AttachmentLoader.FileResult.
        if (request.isCancelled()) {
            errorTypes.add(ErrorType.CANCEL);
        } else if (result instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) {
            errorTypes.add(ErrorType.NETWORK_ERROR);
        } else if (StatusUtils.statusOK(result) && !((AttachmentLoader.FileResult) ((CommandStatus.OK) result).getData()).getFile().exists()) {
            errorTypes.add(ErrorType.DELETE_WHILE_LOADING);
        }
    }

    public void reportErrors() {
        for (ErrorType errorType : errorTypes) {
            sendErrorAnalytics(errorType);
        }
    }

    @Analytics
    @SneakyThrows
    private void sendErrorAnalytics(ErrorType errorType) {
        final Context context = getContext();
        Map<String, String> analyticsMap = new LinkedHashMap<>();
        analyticsMap.put("all_attaches_exists", String.valueOf(isAllAttachesPrefetched()));
        analyticsMap.put("cache_ratio", String.valueOf(getCacheTotalRatio()));
        analyticsMap.put("folder_id", String.valueOf(getAttachFolderId()));
        analyticsMap.put("attach_ext", String.valueOf(getAttachExtension()));
        analyticsMap.put("attach_size", String.valueOf(getAttachSizeMb()));
        analyticsMap.put("times_requested", String.valueOf(getTimesRequested()));
        analyticsMap.put("times_downloaded", String.valueOf(getTimesDownloaded()));
        analyticsMap.put("reason", String.valueOf(errorType.getMsg()));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Attach_Download_v3_Error", analyticsMap);
        }
    }

    @Keep
    private int getTimesRequested() {
        return status.getTimesRequested();
    }

    @Keep
    private int getTimesDownloaded() {
        return status.getTimesDownloaded();
    }

    @Keep
    private String isAllAttachesPrefetched() throws SQLException {
        // The answer narrows in steps: no content row, then no external storage, then a count
        // comparison. With 3 attachments in the row, 2 files gives "more in db" and 0 files gives
        // "empty cache". A storage exception leaves "no ext storage".
        String result = "no message content";
        MailMessageContent message = MailContentProvider.getMailsContentDao(context).queryBuilder().where().eq("_id", msgId).and().eq("account", login).queryForFirst();
        if (message != null) {
            result = "no ext storage";
            if (AttachmentHelper.isExternalStorageAvailable(getContext())) {
                int attachCount = message.getAttachCount();
                try {
                    int prefetchedAttachesCount = countPrefetchedFiles();
                    result = prefetchedAttachesCount  == 0 ? "empty cache" : attachCount == prefetchedAttachesCount ? "true" : attachCount > prefetchedAttachesCount ? "more in db" : "less in db";
                } catch (ExternalStorageUnavailableException e) {}
            }
        }
        return result;
    }

    @Keep
    private String getAttachSizeMb() {
        long size = attach.getFileSizeInBytes();
        // Whole megabytes rounded down: 800000 bytes gives "<1", and 5000000 bytes gives "4".
        return size < 1024 * 1024 ? "<1" :  size / (1024 * 1024) + "";
    }

    @Keep
    private Long  getAttachFolderId() throws SQLException {
        MailMessage mail = MailContentProvider.getMailsDao(context).queryBuilder().where().eq("_id", msgId).and().eq("account", login).queryForFirst();
        // Returns 0 when no mail row matches both the id and the login.
        return mail != null ? mail.getFolderId() : 0L;
    }

    @Keep
    private String getAttachExtension() {
        return attach.getContentType();
    }

    @Keep
    private String getCacheTotalRatio() {
        // A total of 0 or a storage exception leaves "no_external_storage". Otherwise the result
        // is a truncated percentage: a 50 MB cache on 1000 MB of storage gives "5", and a
        // zero-size cache gives "empty cache".
        long totalExternalSize = AttachmentHelper.getTotalExternalSize(context);
        String result = "no_external_storage";
        try {
            if (totalExternalSize != 0) {
                long cacheFolderTotalSize = AttachmentHelper.getCacheFolderTotalSize(context);
                result = cacheFolderTotalSize == 0 ? "empty cache" : String.valueOf((long) (cacheFolderTotalSize * 100.0 / totalExternalSize));
            }
        } catch (ExternalStorageUnavailableException e) {
        }
        return result;
    }

    @Keep
    private Context getContext() {
        return context;
    }


    private int countPrefetchedFiles() throws ExternalStorageUnavailableException {
        int result = 0;
        // Folder is keyed by login, sender and message id; a null path gives a count of 0.
        String prefetchFolderPath = AttachmentHelper.getPrefetchAttachDir(context, login, from, msgId);
        if (prefetchFolderPath != null) {
            // The subtraction applies only when both hold; a download without network or one that
            // did not end OK leaves the count unchanged.
            boolean isAttachDownloaded = request.isNetworkDownload() && StatusUtils.statusOK(request.getResult());

            // the attach just downloaded by this request is not counted
            result = AttachmentHelper.getFileNamesInFolder(prefetchFolderPath).size() - (!isAttachDownloaded ? 0 : 1);
        }
        return result;
    }

    /**
     * getMsg supplies the "reason" value sent with each event.
     */
    public enum ErrorType {
        CANCEL("manual_cancel"),
        NETWORK_ERROR("network_error"),
        DUPLICATE_DOWNLOAD("duplicate_download"),
        DELETE_WHILE_LOADING("delete_while_downloading");
        String mMsg;

        ErrorType(String msg) {
            mMsg = msg;
        }

        String getMsg() {
            return mMsg;
        }
    }
}
