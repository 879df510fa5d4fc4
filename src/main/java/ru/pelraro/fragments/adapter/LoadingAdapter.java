/*
 * Abstract list adapter base that holds a context, an item list and loading state, and defines
 * ChangeStatus for the outcome of a list change.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.I, logTag = "LoadingAdapter")
public abstract class LoadingAdapter<T> extends BaseAdapter {

    private int offset;
    private boolean hasHeader = false;
    private boolean isLoading = false;
    private int lastPosition = 0;
    private List<T> items;

    private Context context;

    public LoadingAdapter(Context context, boolean hasHeader) {
        this.context = context;
        items = new ArrayList<T>();
        // The offset is 0 with a header and -5 without one. The one-argument constructor always
        // takes the no-header case.
        offset = hasHeader ? 0 : -5;
        this.hasHeader = hasHeader;
    }


    public LoadingAdapter(Context context) {
        this(context, false);
    }

    public enum ChangeStatus {
        NOT_CHANGED, ADDED, REMOVED
    }
}
