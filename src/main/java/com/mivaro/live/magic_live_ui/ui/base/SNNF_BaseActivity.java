/*
 * Base activity that owns its own LifecycleRegistry and sets the subclass's layout during
 * onCreate. ReportFragment feeds lifecycle events into that registry. onSaveInstanceState drops
 * the state back to CREATED before saving, so observers stop treating the activity as started once
 * its state is saved.
 */
package com.mivaro.live.magic_live_ui.ui.base;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ReportFragment;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public abstract class SNNF_BaseActivity extends FragmentActivity implements LifecycleOwner {
    private final LifecycleRegistry mLifecycleRegistry = new LifecycleRegistry(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReportFragment.injectIfNeededIn(this);
        // The layout is inflated inside onCreate, so subclasses can find views right after calling
        // super.onCreate. getLayoutId must return a valid layout resource by then.
        setContentView(getLayoutId());
    }

    @Override
    public Lifecycle getLifecycle() {
        return mLifecycleRegistry;
    }

    protected abstract int getLayoutId();

    @Override
    @SuppressWarnings("RestrictTo")
    protected void onSaveInstanceState(Bundle outState) {
        mLifecycleRegistry.markState(Lifecycle.State.CREATED);
        super.onSaveInstanceState(outState);
    }
}
