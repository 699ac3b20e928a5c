/*
 * Fragment contract whose default back, loading and keyboard calls forward to the host activity
 * and do nothing when getMainActivity returns null.
 */
package com.melvaria.tbxcore.view.ui.tbxfragment

import com.melvaria.tbxcore.view.ui.activity.ITbxCoreActivity

interface ITbxCoreFragment {

    fun getMainActivity(): ITbxCoreActivity?

    fun back() {
        getMainActivity()?.onBackPressed()
    }

    fun showLoading(show: Boolean) {
        getMainActivity()?.showLoading(show)
    }

    fun hideKeyboard() {
        getMainActivity()?.hideKeyboard()
    }

}
