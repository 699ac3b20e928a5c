/*
 * Fragment base that stores the New Relic trace and finds its host through a safe cast.
 */
package com.melvaria.tbxcore.view.ui.tbxfragment

import androidx.fragment.app.Fragment
import com.newrelic.agent.android.api.v2.TraceFieldInterface
import com.newrelic.agent.android.tracing.Trace
import com.melvaria.tbxcore.view.ui.activity.ITbxCoreActivity

open class TbxCoreFragment : Fragment(), ITbxCoreFragment, TraceFieldInterface {

    @JvmField
    var _nr_trace: Trace? = null

    // Trace set by the New Relic agent
    override fun _nr_setTrace(trace: Trace?) {
        _nr_trace = trace
    }

    override fun getMainActivity(): ITbxCoreActivity? {
        // A host that does not implement ITbxCoreActivity gives null, so the forwarding calls do
        // nothing.
        return activity as? ITbxCoreActivity
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the loading indicator and keyboard so they do not outlive the fragment.
        showLoading(false)
        hideKeyboard()
    }
}
