package ru.pelraro.mailbox.content;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Merges a freshly loaded, sorted page of entities into the local dataset, reporting every change
 * through the delegate; the merger holds no list of its own.
 */
@LogConfig(logLevel = Level.V, logTag = "ContentMerger")
public class ContentMerger<T extends Identifier<?>> {
	private final ContentMergerDelegate<T> mMergerDelegate;
	private final boolean mMerged;
    private final boolean mDeleteTopTail;
    private final boolean mDeleteBottomTail;

	public ContentMerger(boolean deleteTopTail, boolean deleteBottomTail,
                         ContentMergerDelegate<T> mergerDelegate) {
		// Always false here; nothing in this class ever sets it.
		mMerged = false;
        mDeleteTopTail = deleteTopTail;
        mDeleteBottomTail = deleteBottomTail;
		mMergerDelegate = mergerDelegate;
	}
	
	public boolean isMerged() {
		return mMerged;
	}

    public ContentMergerDelegate<T> getMergerDelegate() {
        return mMergerDelegate;
    }

    /**
     *  Удаление элементов в начале списка newEntities, до тех пор, пока не будет достигнут
     *  элемент, до которого необходимо мержить.
     */
    private List<T> removeTopTail(List<T> newEntities, T merged) {
        return removeUntilEq(newEntities, merged, 0);
    }

    /**
     *  Тоже самое, что и removeTopTail, только относительно последнего элемента списка newEntities
     */
    private List<T> removeBottomTail(List<T> newEntities, int startIndexInclusive) {
        return removeUntilEq(newEntities, null, startIndexInclusive);
    }


    /**
     * Removes from startIndexInclusive onward until an element equal to merged is reached, or to
     * the end when merged is null; skipped elements stay in place and are stepped over, so the
     * returned list holds only the removed non-skipped ones.
     */
    private List<T> removeUntilEq(List<T> newEntities, T merged, int startIndexInclusive) {
        final List<T> removed = new ArrayList<T>();
        int index = startIndexInclusive;
        while (newEntities.size() > index && !newEntities.get(index).equals(merged)) {
            if (!mMergerDelegate.isSkipped(newEntities.get(index))) {
                removed.add(newEntities.remove(index));
            } else {
                index++;
            }
        }
        return removed;
    }

    /**
     * Removes old entries starting at currentIndex while they sort before next, keeping skipped
     * ones. The first element is always examined even if it does not sort before next. Example:
     * old <5,4,3>, next 3, descending comparator: 5 and 4 are removed and 3 stops the loop.
     */
    private List<T> removeEarlyMails(List<T> entities, T next, int currentIndex) {
        List<T> removed = new ArrayList<T>();
        do {
            if (!mMergerDelegate.isSkipped(entities.get(currentIndex))) {
                // The post-decrement undoes the increment below, so after a removal the same index
                // is examined again because the list has shifted left.
                removed.add(entities.remove(currentIndex--));
            }
            currentIndex++;
        } while (entities.size() > currentIndex && (mMergerDelegate.isSkipped(entities.get(currentIndex)) || isBeforeEdge(entities.get(currentIndex), next)));
		return removed;
	}
	
	/**
	 * True when mail sorts strictly after nextMail under the delegate's comparator.
	 */
	protected boolean isAfter(T mail, T nextMail) {
        return mMergerDelegate.getComparator().compare(mail, nextMail) > 0;
	}

    private boolean isBeforeEdge(T mail, T nextMail) {
        return mMergerDelegate.getComparator().compare(mail, nextMail) < 0;
    }
	
	/**
	 * <b>Последовательность мержа:</b><br/>
	 * <ul>
	 * 	<li>- Если сообщений пришло ноль - считаем что у нас пусто</li>
	 *  <li>- Проверяем есть ли в новом списке наш явно заданный верхний/нижний edge</li>
	 *  <li> - Если оба присутствуют, мержим с соответствующим локальным диапазоном</li>
	 *  <li> - Если хоть одного нет, мержим с пустым списком</li>
	 *  <li>- Далее производится мерж по идентификаторам сообщений и их сортировке.
	 *  <li>- Если сообщения близкие, то мержим то, что нужно</li>
	 *  <li><li>- Если нет, то вставляем новые</li></li>
	 * </ul> 	
	 * <br/>
	 * </br>
	 * <b>Метаинформация к мержу</b>
	 * <ul>
	 * 	<li> - Работаем всегда по паре старых/новых. В данном случае переданные сообщения считаем новыми</li>
	 * </ul>
	 * 
	 */
	public boolean merge(List<T> newEntities) {
		// An empty page yields true, and both tails are then cleared completely by passing null as
		// the edge.
		boolean result = true;
        if (newEntities.size() == 0) {
            if (mDeleteTopTail) {
                mMergerDelegate.removeTop(null);
            }
            if (mDeleteBottomTail) {
                mMergerDelegate.removeBottom(null);
            }
        } else {
            // The finally block guarantees onMergeCompleted pairs with onMergeStarted even if a
            // delegate call throws.
            try {
                mMergerDelegate.onMergeStarted(newEntities);
                T topEdge = hasEdgesLocally(newEntities, true);
                T bottomEdge = hasEdgesLocally(newEntities, false);
                List<T> oldEntities;
                // A local range is requested only when both ends of the page overlap local data;
                // otherwise everything is merged against an empty list and is therefore added as
                // new.
                if (topEdge == null || bottomEdge == null) {
                    oldEntities = new ArrayList<T>();
                } else {
                    oldEntities = mMergerDelegate.getCorrespondingRange(newEntities.get(0), newEntities.get(newEntities.size() - 1), newEntities);
                }
                // Any edge found locally also counts as success, even when doMerge reports no
                // change.
                result = doMerge(newEntities, oldEntities) || topEdge != null || bottomEdge != null;
            } finally {
                mMergerDelegate.onMergeCompleted();
            }
        }
		return result;
	}

    @Nullable
    private T hasEdgesLocally(List<T> newEntities, boolean fromTop) {
        // Only the first (or last) six entries are checked, or fewer on a short page: the bound is
        // min(size - 1, 5) inclusive, so a size of 3 checks indexes 0..2.
        for (int i = 0, entitiesNum = Math.min(newEntities.size() - 1, 5); i <= entitiesNum; i++) {
            T entity = newEntities.get(fromTop ? i : newEntities.size() - i - 1);
            if (mMergerDelegate.hasElement(entity)) {
                return entity;
            }
        }
        return null;
    }

    private boolean doMerge(List<T> newEntities, List<T> oldEntities) {
        int currentOldIndex = 0;
        int currentNewIndex = 0;

        boolean notChanged = false;

        // Local entries above the first new element are dropped before merging, so the new page
        // becomes the top of the dataset.
        if (mDeleteTopTail) {
            mMergerDelegate.removeTop(!newEntities.isEmpty() ? newEntities.get(0) : null);
        }

        while (currentNewIndex < newEntities.size()) {

            T nextNew = newEntities.get(currentNewIndex);
            // The currentNewIndex bound also falls back to plain appending once the new index
            // passes the old list size.
            if (currentNewIndex < oldEntities.size() && currentOldIndex < oldEntities.size()) {
                T nextOld;
                // Skips over entries the delegate marks as skipped; currentOldIndex can end at
                // size when all the rest are skipped.
                do {
                    nextOld = oldEntities.get(currentOldIndex);
                } while (mMergerDelegate.isSkipped(nextOld) && oldEntities.size() > ++currentOldIndex);

                if (currentOldIndex < oldEntities.size()) {
                    if (nextNew.getId().equals(nextOld.getId())) {
                        // Ids match but contents differ, so the element is reported as changed at
                        // its old position.
                        if (!nextNew.equals(nextOld)) {
                            mMergerDelegate.onElementChanged(nextNew, nextOld, currentOldIndex);
                            notChanged = true;
                        } else {
                            mMergerDelegate.onElementNotChanged(nextNew, nextOld, currentOldIndex);
                            notChanged = true;
                        }
                    } else {
                        // The new element sorts at or before the old one, so it is inserted in
                        // front of it and then both cursors advance past it.
                        if (!isAfter(nextNew, nextOld)) {
                            addElement(oldEntities, currentOldIndex, nextNew);
                        } else {
                            // Old entries that sort before nextNew no longer exist remotely. Both
                            // cursors are stepped back so the same new element is compared again
                            // with whatever now sits at that position.
                            mMergerDelegate.onElementsDeleted(removeEarlyMails(oldEntities, nextNew, currentOldIndex), currentOldIndex);
                            notChanged = true;
                            currentNewIndex--;
                            currentOldIndex--;
                        }
                    }
                } else {
                    // Only skipped entries remain in the old list; holding the new cursor lets the
                    // next pass fall through to appending.
                    currentNewIndex--;
                }
            } else {
                // Clamped with min because currentOldIndex can run past the end of the list after
                // skipped entries.
                addElement(oldEntities, Math.min(currentOldIndex, oldEntities.size()), nextNew);
            }
            currentNewIndex++;
            currentOldIndex++;
        }

        if (mDeleteBottomTail) {
            mMergerDelegate.removeBottom(!newEntities.isEmpty() ? newEntities.get(newEntities.size() - 1) : null);
        }

        if (notChanged) {
            return true;
        } else {
            // When nothing matched, the merge is treated as successful only if the new page
            // accounts for the whole dataset.
            long dataSetSize = mMergerDelegate.getWholeDatasetSize() - newEntities.size();
            return dataSetSize == 0;
        }
    }

    /**
     * Keeps the working list aligned with the dataset so that the indexes passed to callbacks stay
     * valid.
     */
    private void addElement(List<T> oldEntities, int index, T element) {
        oldEntities.add(index, element);
        mMergerDelegate.onElementAdded(element, index);
	}

	/**
	 * Links the merger to the real storage, which performs the removals and is told about every
	 * change.
	 */
	public static abstract class ContentMergerDelegate<T extends Identifier<?>> {
        private final Comparator<T> mComparator;

        public ContentMergerDelegate() {
            // The default comparator assumes T implements Comparable and throws ClassCastException
            // otherwise.
            mComparator = new Comparator<T>() {
                @Override
                public int compare(T o1, T o2) {
                    return  ((Comparable) o1).compareTo(o2);
                }
            };
        }

        public ContentMergerDelegate(Comparator<T> comparator) {
            this.mComparator = comparator;
        }

        /**
         * Skipped entities are never removed and are stepped over when matching; the default skips
         * nothing.
         */
        public boolean isSkipped(T entity) {
            return false;
        }

		/**
		 * Возвратить полный размер датасета
		 */
		public abstract long getWholeDatasetSize();
		
		/**
		 * Получить сообщения из нашего локального списка, которые будут сниппетом для последовательности,
		 * в которой будем мержить
		 * @param topEdge - элемент, который в датасете является глубже остальных.
		 * Пример, в списке <3,2,1> для него будет 1
		 * @param bottomEdge - элемент, который в датасете является выше остальных.
		 * Пример, в списке <3,2,1> для него будет 3
		 * @param newElements - новые поступающие элементы, они могут быть полезны в процессе выборки.
		 * 		Однако фактически список этих элементов не изменяется в мерже.
		 */
		public abstract List<T> getCorrespondingRange(T topEdge, T bottomEdge, List<T> newElements);
		
		/**
		 * Removes local entries above after; null means remove the whole top tail.
		 */
		public abstract int removeTop(T after);
		
		/**
		 * Removes local entries below before; null means remove the whole bottom tail.
		 */
		public abstract int removeBottom(T before);
		
		public abstract boolean hasElement(T element);

        public void onElementsDeleted(List<T> removed, int at) {
        }

        public void onElementChanged(T newValue, T oldValue, int at) {
        }

        public void onElementAdded(T newValue, int at) {
        }

        public void onElementNotChanged(T newValue, T oldValue, int at) {
        }

        public Comparator<T> getComparator() {
            return mComparator;
        }

        public void onMergeStarted(List<T> newEntities) {
        }

        public void onMergeCompleted() {
        }
    }
}
