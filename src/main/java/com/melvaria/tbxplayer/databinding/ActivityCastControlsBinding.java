/*
 * Declares the binding for the activity_cast_controls layout: one final field per view with an id,
 * plus the bindable CastControlsViewModel held in mViewModel. The constructor fills these fields
 * once, and ActivityCastControlsBindingImpl calls it with views picked out of the inflated tree.
 * The static inflate methods create the view tree from R.layout.activity_cast_controls, and the
 * bind methods wrap a tree that is already inflated. Both hand off to the data-binding runtime,
 * which builds the implementation through the module's layout mapper.
 */
package com.melvaria.tbxplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.melvaria.tbxplayer.R;
import com.melvaria.tbxplayer.viemodel.CastControlsViewModel;
import com.melvaria.tbxplayer.view.ui.widget.SeekBarWithAdBreaks;

/**
 * Fields are public and final, so callers can reach any view directly but cannot replace it after
 * construction.
 */
public abstract class ActivityCastControlsBinding extends ViewDataBinding {
  @NonNull
  public final ImageView actCastControlsBtnAudioSubs;

  @NonNull
  public final ImageView actCastControlsBtnMute;

  @NonNull
  public final ImageView actCastControlsBtnPlay;

  @NonNull
  public final ConstraintLayout actCastControlsContainer;

  @NonNull
  public final ImageView actCastControlsContentImage;

  @NonNull
  public final ProgressBar actCastControlsLoading;

  @NonNull
  public final TextView actCastControlsReceiverName;

  /**
   * The volume control uses the same seek bar class as the stream position bar.
   */
  @NonNull
  public final SeekBarWithAdBreaks actCastControlsSeekbarVolume;

  @NonNull
  public final TextView actCastControlsStreamDuration;

  @NonNull
  public final TextView actCastControlsStreamPosition;

  @NonNull
  public final SeekBarWithAdBreaks actCastControlsStreamPositionSeekBar;

  @NonNull
  public final Toolbar actCastControlsToolbar;

  @NonNull
  public final TextView actCastSeasonEpisode;

  @NonNull
  public final TextView actCastTitle;

  @NonNull
  public final ImageView brandPresence;

  @NonNull
  public final CardView cardViewContentImage;

  @NonNull
  public final TextView castDisconnectButton;

  /**
   * Read by getViewModel and by the subclass during binding; setViewModel in the subclass writes
   * it and schedules a rebind.
   */
  @Bindable
  public CastControlsViewModel mViewModel;

  /**
   * _localFieldCount is the number of observable sources the subclass can watch;
   * ActivityCastControlsBindingImpl passes 7, one for each LiveData it registers.
   */
  public ActivityCastControlsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView actCastControlsBtnAudioSubs, ImageView actCastControlsBtnMute,
      ImageView actCastControlsBtnPlay, ConstraintLayout actCastControlsContainer,
      ImageView actCastControlsContentImage, ProgressBar actCastControlsLoading,
      TextView actCastControlsReceiverName, SeekBarWithAdBreaks actCastControlsSeekbarVolume,
      TextView actCastControlsStreamDuration, TextView actCastControlsStreamPosition,
      SeekBarWithAdBreaks actCastControlsStreamPositionSeekBar, Toolbar actCastControlsToolbar,
      TextView actCastSeasonEpisode, TextView actCastTitle, ImageView brandPresence,
      CardView cardViewContentImage, TextView castDisconnectButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.actCastControlsBtnAudioSubs = actCastControlsBtnAudioSubs;
    this.actCastControlsBtnMute = actCastControlsBtnMute;
    this.actCastControlsBtnPlay = actCastControlsBtnPlay;
    this.actCastControlsContainer = actCastControlsContainer;
    this.actCastControlsContentImage = actCastControlsContentImage;
    this.actCastControlsLoading = actCastControlsLoading;
    this.actCastControlsReceiverName = actCastControlsReceiverName;
    this.actCastControlsSeekbarVolume = actCastControlsSeekbarVolume;
    this.actCastControlsStreamDuration = actCastControlsStreamDuration;
    this.actCastControlsStreamPosition = actCastControlsStreamPosition;
    this.actCastControlsStreamPositionSeekBar = actCastControlsStreamPositionSeekBar;
    this.actCastControlsToolbar = actCastControlsToolbar;
    this.actCastSeasonEpisode = actCastSeasonEpisode;
    this.actCastTitle = actCastTitle;
    this.brandPresence = brandPresence;
    this.cardViewContentImage = cardViewContentImage;
    this.castDisconnectButton = castDisconnectButton;
  }

  /**
   * Abstract so that the generated subclass can set its dirty flag and request a rebind when the
   * model changes.
   */
  public abstract void setViewModel(@Nullable CastControlsViewModel viewModel);

  @Nullable
  public CastControlsViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * Uses the default component, with no parent and nothing attached.
   */
  @NonNull
  public static ActivityCastControlsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityCastControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null root and attachToRoot false leave the new view tree detached, so the caller must add
    // it to a window or parent.
    return ViewDataBinding.<ActivityCastControlsBinding>inflateInternal(inflater, R.layout.activity_cast_controls, null, false, component);
  }

  @NonNull
  public static ActivityCastControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // A non-null root lets the layout params of the top element resolve against it; attachToRoot
    // decides whether the tree is also added to it.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityCastControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityCastControlsBinding>inflateInternal(inflater, R.layout.activity_cast_controls, root, attachToRoot, component);
  }

  /**
   * Wraps a view that was already inflated from activity_cast_controls.
   */
  @NonNull
  public static ActivityCastControlsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityCastControlsBinding bind(@NonNull View view, @Nullable Object component) {
    // The runtime routes this call through DataBinderMapperImpl.getDataBinder, so a view whose tag
    // is not layout/activity_cast_controls_0 causes an IllegalArgumentException.
    return (ActivityCastControlsBinding)bind(component, view, R.layout.activity_cast_controls);
  }
}
