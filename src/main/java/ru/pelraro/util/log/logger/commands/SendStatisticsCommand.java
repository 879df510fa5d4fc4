/*
 * Holds a data source, a target URL and an optional listener for one send, and keeps the Result of
 * its run. executeCommand must run before isOkResult or onComplete, because both read the stored
 * result and would otherwise hit a null one.
 */
package ru.pelraro.util.log.logger.commands;

import ru.pelraro.util.log.logger.data.Data;

public abstract class SendStatisticsCommand {
    private final Data mData;
    private final String mBaseUrl;
    private final CommandCompleteListener mListener;

    public SendStatisticsCommand(Data data, String url, CommandCompleteListener listener) {
        mData = data;
        mBaseUrl = url;
        mListener = listener;
    }

    public Data getData() {
        return mData;
    }

    public String getUrl() {
        return mBaseUrl;
    }

    public void executeCommand() {
        setResult(execute());
    }

    private Result mResult;

    private Result getResult() {
        return mResult;
    }

    public boolean isOkResult() {
        return getResult().isIsOk();
    }

    public void setResult(Result result) {
        mResult = result;
    }

    protected abstract Result execute();

    /**
     * Does nothing without a listener; otherwise it hands the stored result over.
     */
    public void onComplete() {
        if (mListener != null) {
            mListener.onCommandComplete(getResult());
        }
    }

    /**
     * A success carries no data; a failure carries the unsent text, which is empty when no part
     * could be read.
     */
    public static class Result {
        private final boolean mIsOk;
        private final String mData;

        public Result() {
            mIsOk = true;
            mData = null;
        }

        public Result(String data) {
            mIsOk = false;
            mData = data;
        }

        public boolean isIsOk() {
            return mIsOk;
        }

        public String getString() {
            return mData;
        }
    }
}
