/*
 * Feeds the html property into the WebView through loadHtmlString, using two dirty bits. setHtml
 * sets 0x1 and invalidateAll sets 0x2. executeBindings copies and clears both under a lock, then
 * reloads the page if either bit was set. A property change therefore turns into at most one load
 * per rebind pass, however many times setHtml ran before it.
 */
package com.melvaria.tbxplayer.databinding;

import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melvaria.tbxcore.extension.WebViewExtensionsKt;
import com.melvaria.tbxplayer.BR;

public class FragmentEmbeddedplayerBindingImpl extends FragmentEmbeddedplayerBinding {

    public long mDirtyFlags = -1L;

    public FragmentEmbeddedplayerBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Two slots hold the root and the WebView; neither included layouts nor id-only views are
        // needed, hence the two nulls.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, null, null));
    }

    public FragmentEmbeddedplayerBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root, @NonNull Object[] bindings) {
        super(bindingComponent, root, 0
                , (WebView) bindings[1]
        );
        // Clears the markers mapBindings used to locate these two views, then setRootTag attaches
        // this binding to the root.
        this.articleContent.setTag(null);
        ((ConstraintLayout) bindings[0]).setTag(null);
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
            // Bit 0x2 stands for the whole binding. After construction the word is 2, so the first
            // executeBindings sees 2 & 0x3 = 2 and loads mHtml, which is still null unless setHtml
            // ran first.
            mDirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        // Copying then clearing under the lock means a setHtml that arrives during the load sets a
        // fresh bit and causes another pass instead of being lost.
        long _dirtyFlags = 0;
        synchronized(this) {
            _dirtyFlags = mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        // Read after the flags are cleared, so the value loaded is at least as new as the change
        // that set the bit.
        java.lang.String html = this.mHtml;
        // reload the web view when the html or the whole binding is dirty
        if ((_dirtyFlags & 0x3L) != 0L) {
            WebViewExtensionsKt.loadHtmlString(this.articleContent, html);
        }
    }

    @Override
    public void setHtml(@Nullable String html) {
        this.mHtml = html;
        synchronized(this) {
            // For example, flags 0 become 1, and the next pass sees 1 & 0x3 = 1 and reloads.
            mDirtyFlags |= 0x1L;
        }
        // Tells registered property-change callbacks that html changed; requestRebind then
        // schedules executeBindings.
        notifyPropertyChanged(BR.html);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (BR.html == variableId) {
            // A non-String value fails the cast with ClassCastException; null passes and clears
            // the property.
            setHtml((String) variable);
        } else {
            // Any other id is reported as not handled.
            variableSet = false;
        }
        return variableSet;
    }
}
