/*
 * Gives typed access to twelve views of fragment_tbxplayer and declares four bindable variables:
 * an artwork image, a redirect URL, a show-artwork flag and a TbxPlayerFragmentViewModel. Each
 * variable has a getter that returns its public backing field and an abstract setter, so how a
 * value reaches the views is decided by the subclass. The static bind and inflate overloads fill
 * in DataBindingUtil's default component when none is passed. They then resolve
 * R.layout.fragment_tbxplayer through ViewDataBinding.bind or inflateInternal and cast the result.
 */
package com.melvaria.tbxplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.exoplayer2.ui.PlayerView;
import com.melvaria.tbxcore.model.Image;
import com.melvaria.tbxplayer.R;
import com.melvaria.tbxplayer.viewmodel.TbxPlayerFragmentViewModel;

public abstract class FragmentTbxplayerBinding extends ViewDataBinding {

    @NonNull

    public final ConstraintLayout FragmentPlayerRootContainer;

    @NonNull

    public final WebView TbxWebView;

    @NonNull

    public final FrameLayout adUiContainer;

    @NonNull

    public final ImageView brandPresence;

    @NonNull

    public final ImageView imagePlayingInCast;

    @NonNull

    public final ImageView ivPlaceholder;

    @NonNull

    public final ImageView ivRadio;

    @NonNull

    public final ConstraintLayout layoutPlayingInCast;

    @NonNull

    public final PlayerView playerView;

    @NonNull

    public final ImageView tbxFragmentPlayerCenteredImage;

    /**
     * A ConstraintLayout Group applies its visibility to every view it references. Setting
     * visibility on this field overrides the visibility set on those views one by one.
     */
    @NonNull

    public final Group tbxPlayerFragmentNotWebView;

    @NonNull

    public final TextView textPlayingInCast;

    /**
     * Fields are assigned strictly in parameter order. Five parameters are ImageViews and two are
     * ConstraintLayouts, so a subclass that passes same-typed views in the wrong order compiles
     * and silently swaps them.
     */
    public FragmentTbxplayerBinding(Object _bindingComponent, View _root, int _localFieldCount
            , ConstraintLayout FragmentPlayerRootContainer
            , WebView TbxWebView
            , FrameLayout adUiContainer
            , ImageView brandPresence
            , ImageView imagePlayingInCast
            , ImageView ivPlaceholder
            , ImageView ivRadio
            , ConstraintLayout layoutPlayingInCast
            , PlayerView playerView
            , ImageView tbxFragmentPlayerCenteredImage
            , Group tbxPlayerFragmentNotWebView
            , TextView textPlayingInCast) {
        super(_bindingComponent, _root, _localFieldCount);
        this.FragmentPlayerRootContainer = FragmentPlayerRootContainer;
        this.TbxWebView = TbxWebView;
        this.adUiContainer = adUiContainer;
        this.brandPresence = brandPresence;
        this.imagePlayingInCast = imagePlayingInCast;
        this.ivPlaceholder = ivPlaceholder;
        this.ivRadio = ivRadio;
        this.layoutPlayingInCast = layoutPlayingInCast;
        this.playerView = playerView;
        this.tbxFragmentPlayerCenteredImage = tbxFragmentPlayerCenteredImage;
        this.tbxPlayerFragmentNotWebView = tbxPlayerFragmentNotWebView;
        this.textPlayingInCast = textPlayingInCast;
    }

    /**
     * Abstract: the subclass decides how the image is stored and when the views refresh.
     */
    public abstract void setArtworkImage(@Nullable Image artworkImage);

    @Nullable
    public Image getArtworkImage() {
        return this.mArtworkImage;
    }

    /**
     * Abstract like the other setters; getRedirectUrl reads back whatever the implementation
     * stored in mRedirectUrl.
     */
    public abstract void setRedirectUrl(@Nullable String redirectUrl);

    @Nullable
    public String getRedirectUrl() {
        return this.mRedirectUrl;
    }

    /**
     * The flag is a boxed Boolean, so null is a third state besides true and false. Code that
     * unboxes getShowArtwork without a null check throws NullPointerException.
     */
    public abstract void setShowArtwork(@Nullable Boolean showArtwork);

    @Nullable
    public Boolean getShowArtwork() {
        return this.mShowArtwork;
    }

    public abstract void setViewModel(@Nullable TbxPlayerFragmentViewModel viewModel);

    /**
     * Returns null until a view model has been set.
     */
    @Nullable
    public TbxPlayerFragmentViewModel getViewModel() {
        return this.mViewModel;
    }

    /**
     * These fields are public. Writing one directly skips its setter, so whatever the setter would
     * trigger does not happen.
     */
    @Nullable
    @Bindable
    public Image mArtworkImage;

    @Nullable
    @Bindable
    public String mRedirectUrl;

    @Nullable
    @Bindable
    public Boolean mShowArtwork;

    @Nullable
    @Bindable
    public TbxPlayerFragmentViewModel mViewModel;

    @Nullable

    public static FragmentTbxplayerBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Nullable

    @Deprecated
    public static FragmentTbxplayerBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast assumes the mapper's binding class for this layout id extends this type.
        return (FragmentTbxplayerBinding) bind(component, view, R.layout.fragment_tbxplayer);
    }

    @Nullable

    public static FragmentTbxplayerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Nullable

    public static FragmentTbxplayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // A non-null root supplies layout params for the layout's top element; attachToRoot also
        // adds the view to it.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Nullable

    @Deprecated
    public static FragmentTbxplayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return (FragmentTbxplayerBinding) inflateInternal(inflater, R.layout.fragment_tbxplayer, root, attachToRoot, component);
    }

    @Nullable

    @Deprecated
    public static FragmentTbxplayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // With a null parent, the root element's layout_ attributes stay unapplied until the
        // caller adds the view to a parent.
        return (FragmentTbxplayerBinding) inflateInternal(inflater, R.layout.fragment_tbxplayer, null, false, component);
    }
}
