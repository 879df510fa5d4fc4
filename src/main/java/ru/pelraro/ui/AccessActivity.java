/*
 * Gives subclasses one accessor fragment and a way to pass it access events. onCreate adds the
 * fragment under the "accessor_fragment" tag on first creation and finds it by that same tag after
 * re-creation, so the tag must match in both branches. Subclasses choose the fragment type by
 * overriding createAccessor.
 */
package ru.pelraro.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.content.BaseAccessEvent;

import unnamed.AccessorFragment;

/**
 * Base activity that holds an accessor fragment which processes access events
 */
public class AccessActivity extends BaseMailActivity {

    private AccessorFragment accessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) { //first creation
            accessor = createAccessor();
            getSupportFragmentManager().beginTransaction().add(accessor, "accessor_fragment").commitAllowingStateLoss();
            // Running the pending transaction at once attaches the fragment before onCreate
            // returns, so events can be sent right after super.onCreate.
            getSupportFragmentManager().executePendingTransactions();
        } else { //re-creation
            accessor = (AccessorFragment) getSupportFragmentManager().findFragmentByTag("accessor_fragment");
        }
    }

    @NonNull
    protected AccessorFragment createAccessor() {
        return new AccessorFragment();
    }

    public AccessorFragment getAccessorFragment() {
        return accessor;
    }

    public void sendAccessEvent(BaseAccessEvent<?> event) {
        // If onCreate has not run yet, accessor is still null and this throws
        // NullPointerException.
        accessor.onAccessEvent(event);
    }
}
