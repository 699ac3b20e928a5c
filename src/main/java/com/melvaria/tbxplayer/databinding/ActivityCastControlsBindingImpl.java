/*
 * Binds the LiveData values of CastControlsViewModel to the cast-control views and sends three
 * button clicks back to the model. Each watched LiveData has a local slot from 0 to 6 and a
 * matching dirty bit 1<<slot. A change sets its bit through onFieldChange, setViewModel sets 0x80
 * and invalidateAll sets 0x100, and each of these then requests a rebind. executeBindings takes
 * and clears the bits under the lock, re-reads and re-registers only the LiveData whose masks
 * match, and updates only the views those masks cover. Clicks arrive through the generated
 * OnClickListener with a source id and are dispatched in _internalCallbackOnClick.
 */
package com.melvaria.tbxplayer.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.MutableLiveData;

import com.melvaria.tbxcore.extension.ImageViewBindingExtensionsKt;
import com.melvaria.tbxcore.extension.ViewBindingExtensionsKt;
import com.melvaria.tbxcore.model.Image;
import com.melvaria.tbxcore.model.ImageSet;
import com.melvaria.tbxcore.model.tbxCast.CastCustomData;
import com.melvaria.tbxplayer.BR;
import com.melvaria.tbxplayer.R;
import com.melvaria.tbxplayer.generated.callback.OnClickListener;
import com.melvaria.tbxplayer.viemodel.CastControlsViewModel;
import com.melvaria.tbxplayer.view.ui.widget.SeekBarWithAdBreaks;

public class ActivityCastControlsBindingImpl extends ActivityCastControlsBinding implements OnClickListener.Listener {

    /**
     * Views with an id but no binding expression get slots 7 to 16 in the bindings array; slots 0
     * to 6 are the tagged views that carry expressions.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.act_cast_controls_toolbar, 7);
        sViewsWithIds.put(R.id.act_cast_title, 8);
        sViewsWithIds.put(R.id.act_cast_season_episode, 9);
        sViewsWithIds.put(R.id.card_view_content_image, 10);
        sViewsWithIds.put(R.id.act_cast_controls_seekbar_volume, 11);
        sViewsWithIds.put(R.id.act_cast_controls_btn_play, 12);
        sViewsWithIds.put(R.id.act_cast_controls_stream_position, 13);
        sViewsWithIds.put(R.id.act_cast_controls_receiver_name, 14);
        sViewsWithIds.put(R.id.act_cast_controls_loading, 15);
        sViewsWithIds.put(R.id.cast_disconnect_button, 16);
    }
    // listeners
    public final OnClickListener mCallback4;
    /**
     * Source id 3, attached to the stream duration text; a click ends in onTouchStreamDuration.
     */
    public final OnClickListener mCallback5;
    /**
     * Source id 2, attached to the audio/subtitle button; a click ends in subtitleButtonTouch.
     * mCallback4 uses source id 1 for the mute button and onTouchVolumeBtn.
     */
    public final OnClickListener mCallback3;

    public ActivityCastControlsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Collects the 17 views into an array indexed by slot, using the tagged views and
        // sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 17, null, sViewsWithIds));
    }
    public ActivityCastControlsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 7 is the number of LiveData slots, 0 to 6; each cast below picks a view by the same
        // slot index that mapBindings used.
        super(bindingComponent, root, 7
            , (ImageView) bindings[4]
            , (ImageView) bindings[3]
            , (ImageView) bindings[12]
            , (ConstraintLayout) bindings[0]
            , (ImageView) bindings[1]
            , (ProgressBar) bindings[15]
            , (TextView) bindings[14]
            , (SeekBarWithAdBreaks) bindings[11]
            , (TextView) bindings[6]
            , (TextView) bindings[13]
            , (SeekBarWithAdBreaks) bindings[5]
            , (Toolbar) bindings[7]
            , (TextView) bindings[9]
            , (TextView) bindings[8]
            , (ImageView) bindings[2]
            , (CardView) bindings[10]
            , (TextView) bindings[16]
            );
        // These tags existed only so mapBindings could locate the views, so they are cleared once
        // the fields hold the views.
        this.actCastControlsBtnAudioSubs.setTag(null);
        this.actCastControlsBtnMute.setTag(null);
        this.actCastControlsContainer.setTag(null);
        this.actCastControlsContentImage.setTag(null);
        this.actCastControlsStreamDuration.setTag(null);
        this.actCastControlsStreamPositionSeekBar.setTag(null);
        this.brandPresence.setTag(null);
        // Attaches this binding to the root view so the runtime can find it again from that view.
        setRootTag(root);
        // listeners
        mCallback4 = new OnClickListener(this, 1);
        mCallback5 = new OnClickListener(this, 3);
        mCallback3 = new OnClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning rather than OR-ing is enough, because every update mask in
                // executeBindings includes 0x100, so this single bit reruns all sections.
                mDirtyFlags = 0x100L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, including one not yet consumed by executeBindings, counts as pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only BR.viewModel (8) is handled; any other id leaves the binding unchanged and returns
     * false.
     */
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setViewModel((CastControlsViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable CastControlsViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x80 is part of every update mask, so a new model re-reads and re-registers all
            // seven LiveData.
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(BR.viewModel);
        // Schedules executeBindings instead of running it now, so several changes can merge into
        // one pass.
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateLiveDataRegistration, and each case sets bit
        // 1<<slot; for example, isMuted in slot 6 sets 0x40. A true result asks for a rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelIsLive((MutableLiveData<Boolean>) object, fieldId);
            case 1 :
                return onChangeViewModelMediaSeekBarMediaEnable((MutableLiveData<Boolean>) object, fieldId);
            case 2 :
                return onChangeViewModelBrandPresenceImageUrl((MutableLiveData<String>) object, fieldId);
            case 3 :
                return onChangeViewModelHasCatchup((MutableLiveData<Boolean>) object, fieldId);
            case 4 :
                return onChangeViewModelCastCustomContent((MutableLiveData<CastCustomData>) object, fieldId);
            case 5 :
                return onChangeViewModelIsSubActive((MutableLiveData<Boolean>) object, fieldId);
            case 6 :
                return onChangeViewModelIsMuted((MutableLiveData<Boolean>) object, fieldId);
        }
        return false;
    }
    /**
     * Only a change reported as BR._all sets the bit; any other field id is ignored and returns
     * false.
     */
    private boolean onChangeViewModelIsLive(MutableLiveData<Boolean> ViewModelIsLive, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelMediaSeekBarMediaEnable(MutableLiveData<Boolean> ViewModelMediaSeekBarMediaEnable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelBrandPresenceImageUrl(MutableLiveData<String> ViewModelBrandPresenceImageUrl, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelHasCatchup(MutableLiveData<Boolean> ViewModelHasCatchup, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelCastCustomContent(MutableLiveData<CastCustomData> ViewModelCastCustomContent, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelIsSubActive(MutableLiveData<Boolean> ViewModelIsSubActive, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelIsMuted(MutableLiveData<Boolean> ViewModelIsMuted, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void executeBindings() {
        // The bits are read and cleared inside one lock, so a change that arrives while views are
        // being updated sets fresh bits for the next pass rather than being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean viewModelIsLive = false;
        CastControlsViewModel viewModel = mViewModel;
        boolean viewModelMediaSeekBarMediaEnable = false;
        Boolean viewModelIsSubActive = null;
        boolean notViewModelIsMuted = false;
        Image viewModelCastCustomContentImageSetPoster = null;
        String viewModelBrandPresenceImageUrl = null;
        boolean notViewModelHasCatchup = false;
        boolean viewModelIsLiveNotViewModelHasCatchup = false;

        // 0x1ff covers bits 0 to 8, that is every input; without any of them only the hasCatchup
        // block and the final view updates can still run.
        if ((dirtyFlags & 0x1ffL) != 0) {
        // The mask 0x189 combines isLive, hasCatchup, the model and invalidateAll, because the
        // seek bar visibility depends on both LiveData values.
        if ((dirtyFlags & 0x189L) != 0) {
                    MutableLiveData<Boolean> viewModelIsLive1 = null;
                    if (viewModel != null) {
                        // read viewModel.isLive
                        viewModelIsLive1 = viewModel.isLive();
                    }
                    // Swaps the observer in slot 0 to the current LiveData, so changes to it call
                    // onChangeViewModelIsLive; a null model registers null.
                    updateLiveDataRegistration(0, viewModelIsLive1);

                    // read safeUnbox(viewModel.isLive.getValue())
                    viewModelIsLive = ViewDataBinding.safeUnbox(viewModelIsLive1 != null ? viewModelIsLive1.getValue() : null);
            // Records which branch of the isLive ternary is live: 0x400 when true, 0x200 when
            // false. Only the true branch needs hasCatchup, so it is read below only when 0x400 is
            // set.
            if((dirtyFlags & 0x189L) != 0) {
                if(viewModelIsLive) {
                        dirtyFlags |= 0x400L;
                }
                else {
                        dirtyFlags |= 0x200L;
                }
            }
        }
        // With no model, or a LiveData holding null, safeUnbox gives false, which disables the
        // position seek bar.
        if ((dirtyFlags & 0x182L) != 0) {

                    MutableLiveData<Boolean> viewModelMediaSeekBarMediaEnable1 = null;
                    if (viewModel != null) {
                        // read viewModel.mediaSeekBarMediaEnable
                        viewModelMediaSeekBarMediaEnable1 = viewModel.getMediaSeekBarMediaEnable();
                    }
                    updateLiveDataRegistration(1, viewModelMediaSeekBarMediaEnable1);

                    // read safeUnbox(viewModel.mediaSeekBarMediaEnable.getValue())
                    viewModelMediaSeekBarMediaEnable = ViewDataBinding.safeUnbox(viewModelMediaSeekBarMediaEnable1 != null ? viewModelMediaSeekBarMediaEnable1.getValue() : null);
            }
        if ((dirtyFlags & 0x184L) != 0) {

                    MutableLiveData<String> viewModelBrandPresenceImageUrl1 = null;
                    if (viewModel != null) {
                        // read viewModel.brandPresenceImageUrl
                        viewModelBrandPresenceImageUrl1 = viewModel.getBrandPresenceImageUrl();
                    }
                    updateLiveDataRegistration(2, viewModelBrandPresenceImageUrl1);
                // A missing model or LiveData leaves the URL null, and that null is still passed
                // to loadImageUrlGoneIfEmpty below.
                if (viewModelBrandPresenceImageUrl1 != null) {
                    // read viewModel.brandPresenceImageUrl.getValue()
                    viewModelBrandPresenceImageUrl = viewModelBrandPresenceImageUrl1.getValue();
                }
            }
        if ((dirtyFlags & 0x190L) != 0) {

                    MutableLiveData<CastCustomData> viewModelCastCustomContent1 = null;
                    CastCustomData viewModelCastCustomContentGetValue = null;
                    ImageSet viewModelCastCustomContentImageSet = null;
                    if (viewModel != null) {
                        // read viewModel.castCustomContent
                        viewModelCastCustomContent1 = viewModel.getCastCustomContent();
                    }
                    updateLiveDataRegistration(4, viewModelCastCustomContent1);
                if (viewModelCastCustomContent1 != null) {
                    // read viewModel.castCustomContent.getValue()
                    viewModelCastCustomContentGetValue = viewModelCastCustomContent1.getValue();
                }


                // Each step of model, custom content, image set and poster stops at the first
                // null, leaving the poster null for both image calls below.
                if (viewModelCastCustomContentGetValue != null) {
                    // read viewModel.castCustomContent.getValue().getImageSet()
                    viewModelCastCustomContentImageSet = viewModelCastCustomContentGetValue.getImageSet();
                }


                if (viewModelCastCustomContentImageSet != null) {
                    // read viewModel.castCustomContent.getValue().getImageSet().getPoster()
                    viewModelCastCustomContentImageSetPoster = viewModelCastCustomContentImageSet.getPoster();
                }
            }
        // The value stays a Boolean and may be null; it is passed as is to setSelected.
        if ((dirtyFlags & 0x1a0L) != 0) {

                    MutableLiveData<Boolean> viewModelIsSubActive1 = null;
                    if (viewModel != null) {
                        // read viewModel.isSubActive
                        viewModelIsSubActive1 = viewModel.isSubActive();
                    }
                    updateLiveDataRegistration(5, viewModelIsSubActive1);
                if (viewModelIsSubActive1 != null) {
                    // read viewModel.isSubActive.getValue()
                    viewModelIsSubActive = viewModelIsSubActive1.getValue();
                }
            }
        // The value is inverted: a muted model gives false, so the mute button is shown as
        // selected only while sound is on.
        if ((dirtyFlags & 0x1c0L) != 0) {

                    MutableLiveData<Boolean> viewModelIsMuted = null;
                    if (viewModel != null) {
                        // read viewModel.isMuted
                        viewModelIsMuted = viewModel.isMuted();
                    }
                    updateLiveDataRegistration(6, viewModelIsMuted);

                    // read !safeUnbox(viewModel.isMuted.getValue())
                    notViewModelIsMuted = !ViewDataBinding.safeUnbox(viewModelIsMuted != null ? viewModelIsMuted.getValue() : null);
            }
        }
        // Runs only after isLive read true in this same pass; when isLive is false, hasCatchup is
        // neither read nor re-registered.
        if ((dirtyFlags & 0x400L) != 0) {

                    MutableLiveData<Boolean> viewModelHasCatchup1 = null;
                    if (viewModel != null) {
                        // read viewModel.hasCatchup
                        viewModelHasCatchup1 = viewModel.getHasCatchup();
                    }
                    updateLiveDataRegistration(3, viewModelHasCatchup1);

                    // read !safeUnbox(viewModel.hasCatchup.getValue())
                    notViewModelHasCatchup = !ViewDataBinding.safeUnbox(viewModelHasCatchup1 != null ? viewModelHasCatchup1.getValue() : null);
            }
        // batch finished
        if ((dirtyFlags & 0x189L) != 0) {

                // read safeUnbox(viewModel.isLive.getValue()) ? !safeUnbox(viewModel.hasCatchup.getValue()) : false
                viewModelIsLiveNotViewModelHasCatchup = viewModelIsLive ? notViewModelHasCatchup : false;
        }
        // This runs only after invalidateAll, which is why the click listeners and the constant
        // visibility call are set once per full rebind.
        if ((dirtyFlags & 0x100L) != 0) {

                this.actCastControlsBtnAudioSubs.setOnClickListener(mCallback3);
                ViewBindingExtensionsKt.invisibleIfFalse(this.actCastControlsBtnAudioSubs, true);
                this.actCastControlsBtnMute.setOnClickListener(mCallback4);
                this.actCastControlsStreamDuration.setOnClickListener(mCallback5);
        }
        // A change to isSubActive or to the model refreshes the subtitle button state.
        if ((dirtyFlags & 0x1a0L) != 0) {

                ViewBindingExtensionsKt.setSelected(this.actCastControlsBtnAudioSubs, viewModelIsSubActive);
        }
        if ((dirtyFlags & 0x1c0L) != 0) {

                ViewBindingExtensionsKt.setSelected(this.actCastControlsBtnMute, notViewModelIsMuted);
        }
        if ((dirtyFlags & 0x190L) != 0) {

                ViewBindingExtensionsKt.goneIfNull(this.actCastControlsContentImage, viewModelCastCustomContentImageSetPoster);
                ImageViewBindingExtensionsKt.loadUnityImage(this.actCastControlsContentImage, viewModelCastCustomContentImageSetPoster, Image.RatioType.CAST_POSTER, false, false);
        }
        if ((dirtyFlags & 0x182L) != 0) {

                // Enables the stream position seek bar when mediaSeekBarMediaEnable is true; a
                // null value gives false.
                this.actCastControlsStreamPositionSeekBar.setEnabled(viewModelMediaSeekBarMediaEnable);
        }
        if ((dirtyFlags & 0x189L) != 0) {

                // Passes true only for a live stream without catch-up. For example, isLive true
                // and hasCatchup false gives true; isLive true and hasCatchup true gives false;
                // isLive false always gives false.
                ViewBindingExtensionsKt.invisibleIfTrue(this.actCastControlsStreamPositionSeekBar, viewModelIsLiveNotViewModelHasCatchup);
        }
        if ((dirtyFlags & 0x184L) != 0) {

                // Passes the brand URL, which may be null when the model or its LiveData is
                // missing.
                ImageViewBindingExtensionsKt.loadImageUrlGoneIfEmpty(this.brandPresence, viewModelBrandPresenceImageUrl);
        }
    }
    // Callback Stub Methods
    @Override
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // viewModel
        CastControlsViewModel viewModel = mViewModel;

        // Source ids match those given to the OnClickListener instances in the constructor; a
        // click with no model set does nothing.
        switch(sourceId) {
            case 3: {
                boolean viewModelNotNull = viewModel != null;
                if (viewModelNotNull) {
                    viewModel.onTouchStreamDuration();
                }
                break;
            }
            case 2: {
                boolean viewModelNotNull = viewModel != null;
                if (viewModelNotNull) {
                    viewModel.subtitleButtonTouch();
                }
                break;
            }
            case 1: {
                boolean viewModelNotNull = viewModel != null;
                if (viewModelNotNull) {
                    viewModel.onTouchVolumeBtn();
                }
                break;
            }
        }
    }
    // dirty flag
    public long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.isLive
        flag 1 (0x2L): viewModel.mediaSeekBarMediaEnable
        flag 2 (0x4L): viewModel.brandPresenceImageUrl
        flag 3 (0x8L): viewModel.hasCatchup
        flag 4 (0x10L): viewModel.castCustomContent
        flag 5 (0x20L): viewModel.isSubActive
        flag 6 (0x40L): viewModel.isMuted
        flag 7 (0x80L): viewModel
        flag 8 (0x100L): invalidateAll
        flag 9 (0x200L): safeUnbox(viewModel.isLive.getValue()) ? ... : false (false branch)
        flag 10 (0x400L): safeUnbox(viewModel.isLive.getValue()) ? !safeUnbox(viewModel.hasCatchup.getValue()) : ... (true branch)
    flag mapping end*/
}
