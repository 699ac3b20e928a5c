/*
 * Concrete binding for dialog_lang_selector. It locates the four id-mapped views plus the root,
 * clears the root's binding tag and stores itself on the root. It keeps a dirty-flag word that
 * only records whether a rebind is pending, because the layout binds no variables.
 */
package com.melvaria.tbxplayer.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melvaria.tbxplayer.R;

public class DialogLangSelectorBindingImpl extends DialogLangSelectorBinding {

    /**
     * Slot numbers match the array from mapBindings: view pager 1, tab layout 2, cancel button 3,
     * ok button 4. The second constructor reorders them as 3, 4, 2, 1 to fit the superclass
     * parameter order.
     */
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.dialog_lang_selector_view_pager, 1);
        sViewsWithIds.put(R.id.dialog_lang_selector_tab_layout, 2);
        sViewsWithIds.put(R.id.dialog_lang_selector_cancel_button, 3);
        sViewsWithIds.put(R.id.dialog_lang_selector_ok_button, 4);
    }
    /**
     * All bits start set, so a pending rebind is reported until executeBindings clears the word;
     * invalidateAll in the constructor sets it to 1 before that.
     */
    public long mDirtyFlags = -1L;

    public DialogLangSelectorBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Five slots hold the root plus the four id-mapped views.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, null, DialogLangSelectorBindingImpl.sViewsWithIds));
    }

    public DialogLangSelectorBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root, @NonNull Object[] bindings) {
        super(bindingComponent, root, 0
                , (Button) bindings[3]
                , (Button) bindings[4]
                , (TabLayout) bindings[2]
                , (ViewPager) bindings[1]
        );
        ((ConstraintLayout) bindings[0]).setTag(null);
        // Stores this binding on the root so a later bind on the same view can find it.
        // invalidateAll then queues the first executeBindings.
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
            // Clearing under the lock is the whole pass; there are no expressions to evaluate.
            this.mDirtyFlags = 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        return variableSet;
    }
}
