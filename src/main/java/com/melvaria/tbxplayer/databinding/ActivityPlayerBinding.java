/*
 * Gives typed access to the three views of the activity_player layout and offers static entry
 * points that either bind a view that is already inflated or inflate the layout and bind it in one
 * step. Each overload without a component argument reads DataBindingUtil's default component and
 * forwards to the overload that takes one. That overload calls ViewDataBinding.bind or
 * inflateInternal with R.layout.activity_player and casts the result to this type. The class only
 * holds the view references; tracking of pending rebinds is left to its concrete subclass.
 */
package com.melvaria.tbxplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.melvaria.tbxplayer.R;

public abstract class ActivityPlayerBinding extends ViewDataBinding {

    @NonNull

    public final ConstraintLayout activityPlayerContent;

    @NonNull

    public final ConstraintLayout activityPlayerContentProgressbarContainer;

    @NonNull

    public final ProgressBar mainContentProgressbar;

    /**
     * Views are assigned in parameter order. Two parameters share the ConstraintLayout type, so a
     * subclass that swaps them still compiles but hands callers the wrong container.
     */
    public ActivityPlayerBinding(Object _bindingComponent, View _root, int _localFieldCount
            , ConstraintLayout activityPlayerContent
            , ConstraintLayout activityPlayerContentProgressbarContainer
            , ProgressBar mainContentProgressbar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.activityPlayerContent = activityPlayerContent;
        this.activityPlayerContentProgressbarContainer = activityPlayerContentProgressbarContainer;
        this.mainContentProgressbar = mainContentProgressbar;
    }

    @Nullable

    public static ActivityPlayerBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Nullable

    @Deprecated
    public static ActivityPlayerBinding bind(@NonNull View view, @Nullable Object component) {
        // The layout id tells the binding mapper which binding class to build for the view. The
        // cast assumes that class is a subclass of this one.
        return (ActivityPlayerBinding) bind(component, view, R.layout.activity_player);
    }

    @Nullable

    public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Nullable

    public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Nullable

    @Deprecated
    public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // When attachToRoot is true, the inflated layout is added to root. When root is non-null,
        // it also supplies the layout params for the layout's top element.
        return (ActivityPlayerBinding) inflateInternal(inflater, R.layout.activity_player, root, attachToRoot, component);
    }

    @Nullable

    @Deprecated
    public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // With a null parent and attachToRoot false, the inflater has no parent to build layout
        // params from. The layout_ attributes on the layout's root element are therefore not
        // applied until the caller adds the view to a parent.
        return (ActivityPlayerBinding) inflateInternal(inflater, R.layout.activity_player, null, false, component);
    }
}
