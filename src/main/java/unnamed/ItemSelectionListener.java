package unnamed;

/**
 * Интерфейс для callback'ов выбора/отмены выбра item'a пользователем
 * */

public interface ItemSelectionListener {
    /**
     * Called when an item becomes selected.
     */
    void onItemSelected();//вызывается, когда item выбран
    /**
     * Called when the selection is removed.
     */
    void onItemDeselected();//когда выбор снимается
}
