package ru.pelraro.util;

import unnamed.PrioritizedItem;
import unnamed.PriorityUpdateSource;

/**
 * A task for a priority queue that tells the queue when its priority changes.
 */
public interface PriorityRunnable extends Runnable, PrioritizedItem, PriorityUpdateSource<PriorityRunnable> {
}
