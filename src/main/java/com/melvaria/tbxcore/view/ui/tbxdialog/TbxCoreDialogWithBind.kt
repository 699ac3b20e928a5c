/*
 * Dialog fragment base that inflates its content through data binding from getLayoutId and makes
 * the fragment the binding's lifecycle owner. It then lets the subclass fill the binding and keeps
 * it in mBinding. On dismiss it restores the host window to full size with sticky immersive flags
 * and clears FLAG_NOT_FOCUSABLE.
 */
package com.melvaria.tbxcore.view.ui.tbxdialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

abstract class TbxCoreDialogWithBind<B : ViewDataBinding> : TbxCoreDialog() {

    protected var mBinding: B? = null

    protected abstract fun getLayoutId(): Int

    protected abstract fun bindContent(binding: B)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // This inflates with the fragment's own layoutInflater, not the inflater parameter, and
        // does not attach to the container, so only the root is returned.
        return DataBindingUtil.inflate<B>(
            layoutInflater, getLayoutId(), container, false
        ).also { binding ->
            binding.lifecycleOwner = this@TbxCoreDialogWithBind
            bindContent(binding)
            // mBinding is set after bindContent, so bindContent must use its parameter rather than
            // mBinding.
            mBinding = binding
        }.root
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        activity?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // These are the same flags that ITbxCoreActivity sets before API 30 for STICKY_IMMERSIVE,
        // without FLAG_LAYOUT_NO_LIMITS.
        activity?.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }
 }
