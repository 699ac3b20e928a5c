/*
 * Fills a zapping list item from a broadcast: its first image goes to the image view and its
 * network name to the title. The selected flag is applied to the root FrameLayout. A click
 * listener is attached to the root on a full pass only. A click runs _internalCallbackOnClick,
 * which reads the current broadcast and callback at that moment and passes the broadcast on. No
 * observable fields are tracked, so rebinds happen only through the three setters or
 * invalidateAll.
 */
package com.melvaria.tbxplayer.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvaria.tbxplayer.BR;

/**
 * Implementing Listener lets the shared click listener call back into _internalCallbackOnClick.
 */
public class TbxplayerZappingItemBindingImpl extends TbxplayerZappingItemBinding implements com.melvaria.tbxplayer.generated.callback.OnClickListener.Listener {

    @NonNull
    public final android.widget.FrameLayout mboundView0;
    /**
     * Built with source id 1; the handler below ignores the source id because only this one
     * listener exists.
     */
    public final com.melvaria.tbxplayer.generated.callback.OnClickListener mCallback1;

    public TbxplayerZappingItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Three slots (root, title, image) with no id map and no included layouts.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, null));
    }
    public TbxplayerZappingItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 local field count means onFieldChange is never used to mark bits.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.tbxPlayerZappingImage.setTag(null);
        this.tbxPlayerZappingTitle.setTag(null);
        setRootTag(root);
        // Made before invalidateAll, so the first pass, which tests bit 0x8, has a listener to
        // attach.
        mCallback1 = new com.melvaria.tbxplayer.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is in every mask in executeBindings, so this forces a full pass.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.broadcast == variableId) {
            setBroadcast((com.melvaria.tbxcore.model.Broadcast) variable);
        }
        else if (BR.callback == variableId) {
            setCallback((com.melvaria.tbxplayer.view.adapter.TbxZappingBroadCastAdapter.TbxZappingBroadCastInterface) variable);
        }
        else if (BR.selected == variableId) {
            setSelected((java.lang.Boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Bit 0x1 is tested by the 0x9 mask, so image and title are refreshed.
     */
    public void setBroadcast(@Nullable com.melvaria.tbxcore.model.Broadcast Broadcast) {
        this.mBroadcast = Broadcast;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.broadcast);
        super.requestRebind();
    }
    /**
     * Bit 0x2 is in no mask, so a new callback causes no view update; the click handler reads
     * mCallback when the click happens.
     */
    public void setCallback(@Nullable com.melvaria.tbxplayer.view.adapter.TbxZappingBroadCastAdapter.TbxZappingBroadCastInterface Callback) {
        this.mCallback = Callback;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.callback);
        super.requestRebind();
    }
    public void setSelected(@Nullable java.lang.Boolean Selected) {
        this.mSelected = Selected;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.selected);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // There are no observed fields, so no change is ever claimed.
        return false;
    }


    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Clearing under the lock keeps setter calls made during this pass for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.melvaria.tbxcore.model.Broadcast broadcast = mBroadcast;
        java.lang.Boolean selected = mSelected;
        com.melvaria.tbxcore.model.Image broadcastFirstImage = null;
        java.lang.String broadcastNetworkName = null;

        // 0x9 is broadcast (0x1) or a full pass (0x8); a null broadcast leaves both values null.
        if ((dirtyFlags & 0x9L) != 0) {



                if (broadcast != null) {
                    // read broadcast.getFirstImage()
                    broadcastFirstImage = broadcast.getFirstImage();
                    // read broadcast.getNetworkName()
                    broadcastNetworkName = broadcast.getNetworkName();
                }
        }
        // The listener is attached only on a full pass, because it reads current values on each
        // click and never needs replacing.
        if ((dirtyFlags & 0x8L) != 0) {

            this.mboundView0.setOnClickListener(mCallback1);
        }
        // 0xc is selected (0x4) or a full pass (0x8); a null Boolean is passed on unchanged.
        if ((dirtyFlags & 0xcL) != 0) {

            com.melvaria.tbxcore.extension.ViewBindingExtensionsKt.setSelected(this.mboundView0, selected);
        }
        if ((dirtyFlags & 0x9L) != 0) {

            // With no broadcast, the image loader and the title both receive null.
            com.melvaria.tbxcore.extension.ImageViewBindingExtensionsKt.loadImage(this.tbxPlayerZappingImage, broadcastFirstImage);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tbxPlayerZappingTitle, broadcastNetworkName);
        }
    }
    /**
     * Reads mBroadcast and mCallback when the click happens, so the latest values are used. With
     * no callback the click does nothing; a null broadcast is still passed to the callback.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // broadcast
        com.melvaria.tbxcore.model.Broadcast broadcast = mBroadcast;
        // callback != null
        boolean callbackJavaLangObjectNull = false;
        // callback
        com.melvaria.tbxplayer.view.adapter.TbxZappingBroadCastAdapter.TbxZappingBroadCastInterface callback = mCallback;



        callbackJavaLangObjectNull = (callback) != (null);
        if (callbackJavaLangObjectNull) {


            callback.selectedBroadCast(broadcast);
        }
    }
    /**
     * Starts with all bits set, so a pass is pending until the first executeBindings. Guard it
     * with the lock on this.
     */
    public  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): broadcast
        flag 1 (0x2L): callback
        flag 2 (0x4L): selected
        flag 3 (0x8L): null
    flag mapping end*/
}
