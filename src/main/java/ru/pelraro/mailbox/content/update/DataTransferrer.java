/*
 * Binds a source helper, a destination helper and a Transfer, then runs that Transfer once. A
 * missing Transfer becomes a Failed result instead of an exception, so callers only need to
 * inspect the returned TransferResult.
 */
package ru.pelraro.mailbox.content.update;

import android.database.sqlite.SQLiteOpenHelper;

public class DataTransferrer<T extends SQLiteOpenHelper> {
    private final Transfer<TransferResult, T> mTransfer;
    private final T mFrom;
    private final T mTo;

    public DataTransferrer(T from, T to, Transfer<TransferResult, T> transfer) {
        mFrom = from;
        mTo = to;
        mTransfer = transfer;
    }

    public TransferResult transfer() {
        TransferResult result;
        if (mTransfer == null) {
            // The exception is created, not thrown, and is wrapped with its own class as the
            // failed class, so the report names NullPointerException.
            NullPointerException exception = new NullPointerException("Transfer is not supplied");
            result = new TransferResult.Failed(new TransferException(exception.getClass(), exception));
        } else {
            result = mTransfer.transfer(mFrom, mTo);
        }
        return result;
    }
}
