/*
 * Dialog fragment base that stores the New Relic trace handed to it and forwards keyboard hiding
 * to the host activity.
 */
package com.melvaria.tbxcore.view.ui.tbxdialog

import android.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import com.newrelic.agent.android.api.v2.TraceFieldInterface
import com.newrelic.agent.android.tracing.Trace
import com.melvaria.tbxcore.view.ui.activity.ITbxCoreActivity

open class TbxCoreDialog : AppCompatDialogFragment(), TraceFieldInterface {

    private var _alertDialog: AlertDialog? = null

    @JvmField
    var _nr_trace: Trace? = null

    // Trace set by the New Relic agent
    override fun _nr_setTrace(trace: Trace?) {
        _nr_trace = trace
    }

    /**
     * This is an unchecked cast, so it throws when the dialog is detached or the host does not
     * implement ITbxCoreActivity.
     */
    protected open val mainActivity: ITbxCoreActivity
        get() = activity as ITbxCoreActivity

    /**
     * Loading only hides the keyboard here.
     */
    open fun showLoading(show: Boolean) {
        hideKeyboard()
    }

    fun hideKeyboard() {
        mainActivity.hideKeyboard()
    }
 }
