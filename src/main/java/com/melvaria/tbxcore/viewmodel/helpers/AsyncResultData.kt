/*
 * Carries a process id and an optional payload; extraData<T>() casts that payload to the reified
 * type T.
 */
package com.melvaria.tbxcore.viewmodel.helpers

open class AsyncResultData(open val processId: Int, open val extraData: Any? = null) {
    inline fun <reified T> extraData(): T {
        return extraData as T
    }
}
