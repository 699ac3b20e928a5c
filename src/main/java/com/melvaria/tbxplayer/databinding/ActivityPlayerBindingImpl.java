/*
 * Concrete binding for activity_player. It finds the views once, records itself on the root view
 * and keeps one dirty-flag word. With no variables to copy into views, that word only tells
 * whether a rebind is still pending.
 */
package com.melvaria.tbxplayer.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melvaria.tbxplayer.R;

public class ActivityPlayerBindingImpl extends ActivityPlayerBinding {

    /**
     * Maps view ids to slots in the array that mapBindings fills. Slot 0 is kept for the tagged
     * root, so the progress bar container lands in slot 1 and the progress bar in slot 2, matching
     * the casts in the second constructor.
     */
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.activity_player_content_progressbar_container, 1);
        sViewsWithIds.put(R.id.main_content_progressbar, 2);
    }
    /**
     * Starts with every bit set, so hasPendingBindings reports true even before invalidateAll
     * narrows the value to 1.
     */
    public long mDirtyFlags = -1L;

    public ActivityPlayerBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 3 sizes the array for the root plus the two id-mapped views.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, null, ActivityPlayerBindingImpl.sViewsWithIds));
    }

    public ActivityPlayerBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root, @NonNull Object[] bindings) {
        super(bindingComponent, root, 0
                , (ConstraintLayout) bindings[0]
                , (ConstraintLayout) bindings[1]
                , (ProgressBar) bindings[2]
        );
        // Clearing the tag drops the marker used to find the root. setRootTag then stores this
        // binding on the root so a later bind on the same view can return it, and invalidateAll
        // schedules the first executeBindings.
        this.activityPlayerContent.setTag(null);
        setRootTag(root);
        this.invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            // The flags are cleared under the lock, so hasPendingBindings turns false once this
            // pass ends; there are no expressions to apply.
            this.mDirtyFlags = 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        return variableSet;
    }
}
