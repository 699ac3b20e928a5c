/*
 * Gives typed access to the language selector dialog's two buttons, tab layout and view pager. It
 * also offers static factories that bind an inflated view or inflate dialog_lang_selector and bind
 * it. Overloads without a component fetch DataBindingUtil's default component and delegate to the
 * component-taking overload. That overload calls ViewDataBinding.bind or inflateInternal and casts
 * the result to this type. The class holds only the view references; its concrete subclass handles
 * rebind tracking.
 */
package com.melvaria.tbxplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melvaria.tbxplayer.R;

public abstract class DialogLangSelectorBinding extends ViewDataBinding {

    @NonNull

    public final Button dialogLangSelectorCancelButton;

    @NonNull

    public final Button dialogLangSelectorOkButton;

    @NonNull

    public final TabLayout dialogLangSelectorTabLayout;

    @NonNull

    public final ViewPager dialogLangSelectorViewPager;

    /**
     * Views are stored in parameter order. The cancel and ok parameters are both Buttons, so a
     * caller that passes them in reverse still compiles but wires each field to the other button.
     */
    public DialogLangSelectorBinding(Object _bindingComponent, View _root, int _localFieldCount
            , Button dialogLangSelectorCancelButton
            , Button dialogLangSelectorOkButton
            , TabLayout dialogLangSelectorTabLayout
            , ViewPager dialogLangSelectorViewPager) {
        super(_bindingComponent, _root, _localFieldCount);
        this.dialogLangSelectorCancelButton = dialogLangSelectorCancelButton;
        this.dialogLangSelectorOkButton = dialogLangSelectorOkButton;
        this.dialogLangSelectorTabLayout = dialogLangSelectorTabLayout;
        this.dialogLangSelectorViewPager = dialogLangSelectorViewPager;
    }

    @Nullable

    public static DialogLangSelectorBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Nullable

    @Deprecated
    public static DialogLangSelectorBinding bind(@NonNull View view, @Nullable Object component) {
        // The layout id selects the binding class the mapper builds for this view. The cast relies
        // on that class extending this one.
        return (DialogLangSelectorBinding) bind(component, view, R.layout.dialog_lang_selector);
    }

    @Nullable

    public static DialogLangSelectorBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Nullable

    public static DialogLangSelectorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Passing a non-null root lets the inflater build layout params for the dialog's top
        // element. attachToRoot decides whether the view is also added to that root.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Nullable

    @Deprecated
    public static DialogLangSelectorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return (DialogLangSelectorBinding) inflateInternal(inflater, R.layout.dialog_lang_selector, root, attachToRoot, component);
    }

    @Nullable

    @Deprecated
    public static DialogLangSelectorBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // The parent is null and attachToRoot is false, so layout_ attributes on the root element
        // are not applied until the view is placed in a parent.
        return (DialogLangSelectorBinding) inflateInternal(inflater, R.layout.dialog_lang_selector, null, false, component);
    }
}
