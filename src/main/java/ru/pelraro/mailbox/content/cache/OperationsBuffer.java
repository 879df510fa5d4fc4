package ru.pelraro.mailbox.content.cache;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Позволяет блокировать уведомления: пока они заблокированы, операции
 * накапливаются и применяются после разблокировки
 */
@LogConfig(logLevel = Level.V, logTag = "OperationsBuffer")
public abstract class OperationsBuffer<T> implements NotificationLockable {

    /**
     * Интерфейс операции, выполняемой над общим буфером
     *
     * @param <T> тип буфера
     */
    public interface Operation<T> {

        /**
         * Выполняет операцию над буфером
         *
         * @param buffer общий буфер
         */
        void handle(T buffer);
    }

    /**
     * Автоматически увеличивается при локе
     */
    private int mLockCount = 0;

    /**
     * Список операций, выполненных над буфером. Хранится, когда все уведомления заблокированы.
     * После разблокировки все хранимые операции выполняются.
     */
    private final List<Operation<T>> mOperations = new ArrayList<>();

    @Override
    public void lockNotification() {
        mLockCount++;
    }

    @Override
    public void unLockNotification() {
        if (mLockCount > 0) {
            mLockCount--;
        }
        if (mLockCount == 0) {
            flushBuffer();
        }
    }

    /**
     * Разблокированы ли уведомления или нет
     *
     * @return true - не заблокированы, иначе false
     */
    public boolean isUnLocked() {
        return mLockCount == 0;
    }

    /**
     * Добавить новую операцию
     *
     * @param operation операция
     */
    public void add(Operation<T> operation) {
        mOperations.add(operation);
        if (isUnLocked()) {
            flushBuffer();
        }
    }

    /**
     * The list is cleared after commit, so commitOperations must not keep the list reference.
     */
    private void flushBuffer() {
        commitOperations(mOperations);
        mOperations.clear();
    }

    /**
     * Применяет к буферу операции
     *
     * @param operations операции
     */
    protected abstract void commitOperations(List<Operation<T>> operations);
}
