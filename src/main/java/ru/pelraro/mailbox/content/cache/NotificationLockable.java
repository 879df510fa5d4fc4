package ru.pelraro.mailbox.content.cache;

/**
 * Интерфейс для локирования уведомлений
 */
public interface NotificationLockable {
    /**
     * Заблокировать уведомления
     */
    void lockNotification();

    /**
     * Разблокировать уведомления
     */
    void unLockNotification();
}
