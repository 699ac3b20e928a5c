/*
 * Exposes the WebView of fragment_embeddedplayer and one bindable string property, html. getHtml
 * reads the backing field, and setHtml is left to the subclass, which marks the binding dirty and
 * loads the string into the WebView on the next rebind. The static bind and inflate overloads fill
 * in DataBindingUtil's default component when none is given, then resolve
 * R.layout.fragment_embeddedplayer and cast the result to this type.
 */
package com.melvaria.tbxplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.melvaria.tbxplayer.R;

public abstract class FragmentEmbeddedplayerBinding extends ViewDataBinding {

    @NonNull

    public final WebView articleContent;

    /**
     * Returns the field as it stands: null until a value is set.
     */
    @Nullable
    public String getHtml() {
        return this.mHtml;
    }

    public FragmentEmbeddedplayerBinding(Object _bindingComponent, View _root, int _localFieldCount
            , WebView articleContent) {
        super(_bindingComponent, _root, _localFieldCount);
        this.articleContent = articleContent;
    }

    /**
     * Implementations must store the value in mHtml and schedule a rebind. getHtml and the WebView
     * both read that field.
     */
    public abstract void setHtml(@Nullable String html);

    /**
     * The field is public, so assigning it directly skips setHtml. No dirty bit is set, and the
     * WebView keeps its old content until something else invalidates the binding.
     */
    @Nullable
    @Bindable
    public String mHtml;

    @Nullable

    public static FragmentEmbeddedplayerBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Nullable

    @Deprecated
    public static FragmentEmbeddedplayerBinding bind(@NonNull View view, @Nullable Object component) {
        return (FragmentEmbeddedplayerBinding) bind(component, view, R.layout.fragment_embeddedplayer);
    }

    @Nullable

    public static FragmentEmbeddedplayerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Nullable

    public static FragmentEmbeddedplayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Nullable

    @Deprecated
    public static FragmentEmbeddedplayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // attachToRoot adds the inflated view to root; a non-null root also supplies layout params
        // for the layout's top element.
        return (FragmentEmbeddedplayerBinding) inflateInternal(inflater, R.layout.fragment_embeddedplayer, root, attachToRoot, component);
    }

    @Nullable

    @Deprecated
    public static FragmentEmbeddedplayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // Inflating without a parent leaves the root element's layout_ attributes unapplied until
        // the view is added somewhere.
        return (FragmentEmbeddedplayerBinding) inflateInternal(inflater, R.layout.fragment_embeddedplayer, null, false, component);
    }
}
