package ru.pelraro.mailbox.cmd;

import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.MailboxContextParams;

/**
 * Параметры помещения в очередь команды загрузке почты
 */
public class LoadMailsParams<T> extends MailboxContextParams {


    private final T mContainerId;
    private final int mOffset;
    private final int mLimit;
    private final String mAccount;
    private final long mLastModified;
    private final boolean mForceRefreshMessages;

    /**
     * Конструктор дублирования
     */
    public LoadMailsParams(LoadMailsParams<T> param) {
        // The copy does not carry mForceRefreshMessages, so the copy always has it false.
        this(param.getMailboxContext(), param.getContainerId(), param.getOffset(), param.getLimit(), param.getLastModified());
    }

    /**
     * @param mailboxContext Profile для которого грузим почту
     * @param containerId    id контейнера для которого грузим почту
     *                       (Folder для FoldersMail и Filter для FilterMails)
     * @param offset         смещение первого письма(сколько писем уже загружено)
     * @param limit          количество грузимых писем (размер страницы)
     */
    public LoadMailsParams(MailboxContext mailboxContext, T containerId, int offset, int limit) {
        // Default lastModified of 1 ms means data is loaded whenever the last update is older than
        // that, in effect almost always.
        this(mailboxContext, containerId, offset, limit, 1L);
    }

    /**
     * Конструктор
     *
     * @param mailboxContext Profile для которого грузим почту
     * @param containerId    id контейнера для которого грузим почту
     *                       (Folder для FoldersMail и Filter для FilterMails)
     * @param offset         смещение первого письма(сколько писем уже загружено)
     * @param limit          количество грузимых писем (размер страницы)
     * @param forceUpdate    грузить даже если есть письма в БД для данной папки
     */
    public LoadMailsParams(MailboxContext mailboxContext, T containerId, int offset, int limit, boolean forceUpdate) {
        this(mailboxContext, containerId, offset, limit, 1L, forceUpdate);
    }

    /**
     * Конструктор
     *
     * @param mailboxContext Profile для которого грузим почту
     * @param containerId    id контейнера для которого грузим почту
     *                       (Folder для FoldersMail и Filter для FilterMails)
     * @param offset         смещение первого письма(сколько писем уже загружено)
     * @param limit          количество грузимых писем (размер страницы)
     * @param lastModified   грузить даже если в БД последнее обновление было меньше чем lastModified в мсек назад (если не указываем - грузим всегда)
     */
    public LoadMailsParams(MailboxContext mailboxContext, T containerId, int offset, int limit, long lastModified) {
       this (mailboxContext, containerId, offset, limit, lastModified, false);
    }

    public LoadMailsParams(MailboxContext mailboxContext, T containerId, int offset, int limit, long lastModified, boolean forceRefreshMessages) {
        super(mailboxContext);
        this.mContainerId = containerId;
        this.mOffset = offset;
        this.mLimit = limit;
        // The account is taken from the profile here, so equals and hashCode depend on the login
        // at construction time.
        this.mAccount = mailboxContext.getProfile().getLogin();
        this.mLastModified = lastModified;
        mForceRefreshMessages = forceRefreshMessages;
    }

    public boolean isForceRefreshMessages() {
        return mForceRefreshMessages;
    }

    public T getContainerId() {
        return mContainerId;
    }

    public int getLimit() {
        return mLimit;
    }

    public int getOffset() {
        return mOffset;
    }

    public String getAccount() {
        return mAccount;
    }

    public long getLastModified() {
        return mLastModified;
    }

    /**
     * mForceRefreshMessages is left out of equals and hashCode, so parameters that differ only in
     * that flag are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass())
            return false;
        LoadMailsParams<?> params = (LoadMailsParams<?>) o;
        return mLimit == params.mLimit && mOffset == params.mOffset && 
                (mAccount != null ? mAccount.equals(params.mAccount) : params.mAccount == null) && 
                (mContainerId != null ? mContainerId.equals(params.mContainerId) : params.mContainerId == null) && 
                mLastModified == params.mLastModified;
    }

    @Override
    public int hashCode() {
        int result = mContainerId != null ? mContainerId.hashCode() : 0;
        result = 31 * result + mOffset;
        result = 31 * result + mLimit;
        result = 31 * result + (mAccount != null ? mAccount.hashCode() : 0);
        result = 31 * result + (int) (mLastModified ^ (mLastModified >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "LoadMailsParams{" +
                "mContainerId=" + mContainerId +
                ", mOffset=" + mOffset +
                ", mLimit=" + mLimit +
                ", mAccount='" + mAccount + '\'' +
                ", mLastModified=" + mLastModified +
                ", mForceRefreshMessages=" + mForceRefreshMessages +
                '}';
    }
}
