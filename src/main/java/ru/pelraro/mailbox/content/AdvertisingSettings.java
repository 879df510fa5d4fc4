package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * Ad placement rules for the message list.
 */
public interface AdvertisingSettings extends Serializable {

    /**
     * Начиная с какого письма показывать рекламу
     */
    int getFirstPosition();

    /**
     * Интервал между показами реклама
     */
    int getInterval();

    /**
     * Минимальное количество писем для вставки рекламы.
     */
    int getLetterInjectionMin();

    /**
     * Возвращает значение признака разрешения показа рекламы в папке
     * @return - true если реклама в конкретной папке показываться должна, false в противном случае
     */
    boolean isFolderAllowed(long folderId);

    /**
     * Время жизни баннера
     */
    long getBannerTtl();

    /**
     * Дистанция предзагрузки
     */
    int getPrefetchDistance();

    /**
     * @return last refresh timestamp
     */
    long getLastRefresh();

    /**
     * Folder rule set that isFolderAllowed is based on.
     */
    AdvertisingSettingsImpl.AllowedFolders getAllowedFolders();
}
