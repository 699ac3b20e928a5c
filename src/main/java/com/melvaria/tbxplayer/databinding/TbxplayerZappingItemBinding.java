/*
 * Declares the view holder for a zapping list item: two bound views, an image and a title, plus
 * three bindable variables (broadcast, click callback and selected state). The setters are
 * abstract; the concrete subclass stores each value and schedules a rebind. Static inflate and
 * bind helpers create an instance from R.layout.tbxplayer_zapping_item, either by inflating that
 * layout or by attaching to a view already inflated from it.
 */
package com.melvaria.tbxplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.melvaria.tbxcore.model.Broadcast;
import com.melvaria.tbxplayer.R;
import com.melvaria.tbxplayer.view.adapter.TbxZappingBroadCastAdapter;

public abstract class TbxplayerZappingItemBinding extends ViewDataBinding {
  @NonNull
  public final ImageView tbxPlayerZappingImage;

  @NonNull
  public final TextView tbxPlayerZappingTitle;

  /**
   * Read by the subclass's executeBindings and click handler; it changes only through
   * setBroadcast.
   */
  @Bindable
  public Broadcast mBroadcast;

  @Bindable
  public TbxZappingBroadCastAdapter.TbxZappingBroadCastInterface mCallback;

  @Bindable
  public Boolean mSelected;

  /**
   * Only stores the two views; the local field count tells the base class how many observed fields
   * the subclass tracks.
   */
  public TbxplayerZappingItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView tbxPlayerZappingImage, TextView tbxPlayerZappingTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.tbxPlayerZappingImage = tbxPlayerZappingImage;
    this.tbxPlayerZappingTitle = tbxPlayerZappingTitle;
  }

  /**
   * The subclass stores the value in mBroadcast, sets its dirty bit and requests a rebind.
   */
  public abstract void setBroadcast(@Nullable Broadcast broadcast);

  @Nullable
  public Broadcast getBroadcast() {
    return mBroadcast;
  }

  /**
   * The subclass reads this value when a click happens, not when the item is bound.
   */
  public abstract void setCallback(
      @Nullable TbxZappingBroadCastAdapter.TbxZappingBroadCastInterface callback);

  @Nullable
  public TbxZappingBroadCastAdapter.TbxZappingBroadCastInterface getCallback() {
    return mCallback;
  }

  public abstract void setSelected(@Nullable Boolean selected);

  @Nullable
  public Boolean getSelected() {
    return mSelected;
  }

  /**
   * Uses the default binding component for the two-argument overload below.
   */
  @NonNull
  public static TbxplayerZappingItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
   */
  @NonNull
  @Deprecated
  public static TbxplayerZappingItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates the item layout into root; the view is added to root only when attachToRoot is
    // true.
    return ViewDataBinding.<TbxplayerZappingItemBinding>inflateInternal(inflater, R.layout.tbxplayer_zapping_item, root, attachToRoot, component);
  }

  @NonNull
  public static TbxplayerZappingItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater)}
   */
  @NonNull
  @Deprecated
  public static TbxplayerZappingItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and false, so the item view is never attached here.
    return ViewDataBinding.<TbxplayerZappingItemBinding>inflateInternal(inflater, R.layout.tbxplayer_zapping_item, null, false, component);
  }

  /**
   * The view must be the root of a tbxplayer_zapping_item layout.
   */
  public static TbxplayerZappingItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #bind(View)}
   */
  @Deprecated
  public static TbxplayerZappingItemBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the binding found for this layout is of this type.
    return (TbxplayerZappingItemBinding)bind(component, view, R.layout.tbxplayer_zapping_item);
  }
}
