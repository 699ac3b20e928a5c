/*
 * Binds a player fragment layout to four variables (show-artwork flag, artwork image, view model
 * and redirect URL) and to the view model's tbxPlayerParams LiveData. Each setter stores its
 * value, sets one bit in mDirtyFlags and requests a rebind. executeBindings later takes and clears
 * that mask under the lock and updates only the views whose input bits are set. The LiveData is
 * watched as local field 0, and onFieldChange marks bit 0x1 so the next pass reads the params
 * again. Bit 0x20 is part of every mask that executeBindings tests, so invalidateAll, which the
 * constructor calls, makes the first pass apply everything.
 */
package com.melvaria.tbxplayer.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvaria.tbxplayer.BR;
import com.melvaria.tbxplayer.R;

public class FragmentTbxplayerBindingImpl extends FragmentTbxplayerBinding {

    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Maps the ids of views that no expression binds to fixed slots 6–11 of the bindings
        // array, so mapBindings can still place them and they reach the superclass as fields.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.player_view, 6);
        sViewsWithIds.put(R.id.adUiContainer, 7);
        sViewsWithIds.put(R.id.tbx_player_fragment_not_web_view, 8);
        sViewsWithIds.put(R.id.layout_playing_in_cast, 9);
        sViewsWithIds.put(R.id.image_playing_in_cast, 10);
        sViewsWithIds.put(R.id.text_playing_in_cast, 11);
    }

    public FragmentTbxplayerBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The array has 12 slots, 0–11, matching the highest slot (11) in sViewsWithIds; the null
        // means the layout has no included layouts.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, null, sViewsWithIds));
    }
    public FragmentTbxplayerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the local field count: only the tbxPlayerParams LiveData is observed, as field
        // 0. Slots are cast to their view types here, so the order must match the superclass
        // constructor's parameters.
        super(bindingComponent, root, 1
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.webkit.WebView) bindings[5]
            , (android.widget.FrameLayout) bindings[7]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[3]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[9]
            , (com.google.android.exoplayer2.ui.PlayerView) bindings[6]
            , (android.widget.ImageView) bindings[1]
            , (androidx.constraintlayout.widget.Group) bindings[8]
            , (android.widget.TextView) bindings[11]
            );
        // mapBindings found the bound views through their tags; those tags are cleared once the
        // views are held in fields.
        this.FragmentPlayerRootContainer.setTag(null);
        this.TbxWebView.setTag(null);
        this.brandPresence.setTag(null);
        this.ivPlaceholder.setTag(null);
        this.ivRadio.setTag(null);
        this.tbxFragmentPlayerCenteredImage.setTag(null);
        // Links the root view to this binding so the binding can be looked up from the view later.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns instead of OR-ing, because 0x20 alone already passes every mask in
                // executeBindings.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means a pass is pending, including the all-ones start value.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Routes a variable id to its typed setter. It returns false for an id this layout doesn't
     * declare. A value of the wrong type fails the cast with ClassCastException.
     */
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.showArtwork == variableId) {
            setShowArtwork((java.lang.Boolean) variable);
        }
        else if (BR.artworkImage == variableId) {
            setArtworkImage((com.melvaria.tbxcore.model.Image) variable);
        }
        else if (BR.viewModel == variableId) {
            setViewModel((com.melvaria.tbxplayer.viewmodel.TbxPlayerFragmentViewModel) variable);
        }
        else if (BR.redirectUrl == variableId) {
            setRedirectUrl((java.lang.String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Marks bit 0x2, which the 0x22 mask tests, so only the centered image's visibility is redone
     * for this change.
     */
    public void setShowArtwork(@Nullable java.lang.Boolean ShowArtwork) {
        this.mShowArtwork = ShowArtwork;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        // Tells listeners on this binding that the property changed; the view update itself waits
        // for the rebind requested next.
        notifyPropertyChanged(BR.showArtwork);
        super.requestRebind();
    }
    public void setArtworkImage(@Nullable com.melvaria.tbxcore.model.Image ArtworkImage) {
        this.mArtworkImage = ArtworkImage;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.artworkImage);
        super.requestRebind();
    }
    public void setViewModel(@Nullable com.melvaria.tbxplayer.viewmodel.TbxPlayerFragmentViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }
    /**
     * Bit 0x10 is tested only by the 0x30 mask, so a new URL updates the web view and nothing
     * else.
     */
    public void setRedirectUrl(@Nullable java.lang.String RedirectUrl) {
        this.mRedirectUrl = RedirectUrl;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.redirectUrl);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Field 0 is the only observed field; any other id returns false and causes no rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelTbxPlayerParams((androidx.lifecycle.MutableLiveData<com.melvaria.tbxplayer.model.TbxPlayerParams>) object, fieldId);
        }
        return false;
    }
    /**
     * Only a change reported as BR._all marks bit 0x1. Any other field id returns false.
     */
    private boolean onChangeViewModelTbxPlayerParams(androidx.lifecycle.MutableLiveData<com.melvaria.tbxplayer.model.TbxPlayerParams> ViewModelTbxPlayerParams, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }


    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Taking and clearing the mask under the lock means a setter that runs during this pass
        // sets bits for the next pass instead of losing them.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Reads the fields into locals once, so every view in this pass sees the same values even
        // if a setter runs meanwhile.
        java.lang.Boolean showArtwork = mShowArtwork;
        com.melvaria.tbxcore.model.Image artworkImage = mArtworkImage;
        com.melvaria.tbxplayer.viewmodel.TbxPlayerFragmentViewModel viewModel = mViewModel;
        java.lang.String redirectUrl = mRedirectUrl;
        boolean viewModelTbxPlayerParamsIsAudioOnly = false;
        boolean showArtworkBoolean = false;
        java.lang.String viewModelTbxPlayerParamsPlaceHolderImgUrl = null;
        androidx.lifecycle.MutableLiveData<com.melvaria.tbxplayer.model.TbxPlayerParams> viewModelTbxPlayerParams = null;
        com.melvaria.tbxplayer.model.TbxPlayerParams viewModelTbxPlayerParamsValue = null;
        java.lang.String viewModelTbxPlayerParamsNetwork = null;

        // 0x22 is showArtwork (0x2) or a full pass (0x20).
        if ((dirtyFlags & 0x22L) != 0) {



                    // read showArtwork
                    showArtworkBoolean = androidx.databinding.ViewDataBinding.safeUnbox(showArtwork);
        }
        // 0x29 is params (0x1), viewModel (0x8) or a full pass (0x20). For example, setViewModel
        // sets 0x8, and 0x8 & 0x29 = 0x8, so the params are read again.
        if ((dirtyFlags & 0x29L) != 0) {



                if (viewModel != null) {
                    // read viewModel.tbxPlayerParams
                    viewModelTbxPlayerParams = viewModel.getTbxPlayerParams();
                }
                // Points field 0 at the current view model's LiveData, so replacing the view model
                // moves the observation to the new LiveData. With no view model it receives null.
                updateLiveDataRegistration(0, viewModelTbxPlayerParams);


                if (viewModelTbxPlayerParams != null) {
                    // read viewModel.tbxPlayerParams.getValue()
                    viewModelTbxPlayerParamsValue = viewModelTbxPlayerParams.getValue();
                }


                // With no view model, no LiveData or no value, the flag stays false and both
                // strings stay null, and those defaults still go to the views below.
                if (viewModelTbxPlayerParamsValue != null) {
                    // read viewModel.tbxPlayerParams.getValue().isAudioOnly()
                    viewModelTbxPlayerParamsIsAudioOnly = viewModelTbxPlayerParamsValue.isAudioOnly();
                    // read viewModel.tbxPlayerParams.getValue().getNetwork()
                    viewModelTbxPlayerParamsNetwork = viewModelTbxPlayerParamsValue.getNetwork();
                    // read viewModel.tbxPlayerParams.getValue().getPlaceHolderImgUrl()
                    viewModelTbxPlayerParamsPlaceHolderImgUrl = viewModelTbxPlayerParamsValue.getPlaceHolderImgUrl();
                }
        }
        // 0x30 is redirectUrl (0x10) or a full pass (0x20).
        if ((dirtyFlags & 0x30L) != 0) {

            com.melvaria.tbxcore.extension.WebViewExtensionsKt.setRedirectUrl(this.TbxWebView, redirectUrl);
        }
        // The same 0x29 mask as the read above, so these views only get values that were read in
        // this pass.
        if ((dirtyFlags & 0x29L) != 0) {

            com.melvaria.tbxcore.extension.ImageViewBindingExtensionsKt.loadImageUrlGoneIfEmpty(this.brandPresence, viewModelTbxPlayerParamsNetwork);
            com.melvaria.tbxcore.extension.ImageViewBindingExtensionsKt.loadImageUrlGoneIfEmpty(this.ivPlaceholder, viewModelTbxPlayerParamsPlaceHolderImgUrl);
            // ivRadio is given the same placeholder URL as ivPlaceholder, and then the next call
            // sets its visibility from the audio-only flag.
            com.melvaria.tbxcore.extension.ImageViewBindingExtensionsKt.loadImageUrlGoneIfEmpty(this.ivRadio, viewModelTbxPlayerParamsPlaceHolderImgUrl);
            com.melvaria.tbxcore.extension.ViewBindingExtensionsKt.goneIfFalse(this.ivRadio, viewModelTbxPlayerParamsIsAudioOnly);
        }
        // When bits 0x2 and 0x4 are both dirty, this goneIfFalse runs before the goneIfNull below,
        // on the same view.
        if ((dirtyFlags & 0x22L) != 0) {

            com.melvaria.tbxcore.extension.ViewBindingExtensionsKt.goneIfFalse(this.tbxFragmentPlayerCenteredImage, showArtworkBoolean);
        }
        if ((dirtyFlags & 0x24L) != 0) {

            com.melvaria.tbxcore.extension.ViewBindingExtensionsKt.goneIfNull(this.tbxFragmentPlayerCenteredImage, artworkImage);
            // Loads the artwork into the centered image with the PLAYER_AUDIO_ONLY ratio type; a
            // null image still reaches the loader.
            com.melvaria.tbxcore.extension.ImageViewBindingExtensionsKt.loadUnityImageSilently(this.tbxFragmentPlayerCenteredImage, artworkImage, com.melvaria.tbxcore.model.Image.RatioType.PLAYER_AUDIO_ONLY, true, false, true);
        }
    }
    /**
     * Starts with every bit set, so a pass is pending even before the constructor's invalidateAll
     * reduces it to 0x20. Read and write it only while holding the lock on this.
     */
    public  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.tbxPlayerParams
        flag 1 (0x2L): showArtwork
        flag 2 (0x4L): artworkImage
        flag 3 (0x8L): viewModel
        flag 4 (0x10L): redirectUrl
        flag 5 (0x20L): null
    flag mapping end*/
}
