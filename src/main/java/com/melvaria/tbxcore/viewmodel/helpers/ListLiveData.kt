/*
 * Keeps a private backing list and publishes each change as an action and item pair, so observers
 * see single adds, removes and clears rather than the whole list. Items are matched only through
 * the supplied isSameItem predicate, never through equals.
 */
package com.melvaria.tbxcore.viewmodel.helpers

import androidx.lifecycle.MutableLiveData

@Suppress("MemberVisibilityCanBePrivate")
class ListLiveData<T>(var isSameItem: (t1: T, t2: T) -> Boolean) : MutableLiveData<Pair<ListLiveData.Action, T?>>() {
    enum class Action { ADD, REMOVE, CLEAR }

    private val completeList = arrayListOf<T>()

    override fun setValue(t: Pair<Action, T?>?) {
        // A null value acts like a CLEAR: the list is emptied and observers receive CLEAR paired
        // with null.
        if (t == null) {
            completeList.clear()
            super.setValue(Action.CLEAR to null)
        } else {
            when (t.first) {
                Action.ADD ->
                    t.second?.let {
                        // A duplicate add is dropped without emitting anything. For example, if
                        // isSameItem compares ids and an item with id 3 is already present, adding
                        // another item with id 3 leaves the list and observers unchanged. A null
                        // item is ignored as well.
                        completeList.firstOrNull { item -> isSameItem(item, it) }
                                ?: run {
                                    completeList.add(it)
                                    super.setValue(t)
                                }
                    }
                Action.REMOVE ->
                    if (!completeList.isNullOrEmpty())
                        t.second?.let { itemToRemove ->
                            completeList.indexOfFirst { item -> isSameItem(item, itemToRemove) }
                                    .also {
                                        // indexOfFirst returns -1 when nothing matches, so
                                        // removing a missing item changes nothing and emits
                                        // nothing.
                                        if (it > -1 && it < completeList.size) {
                                            completeList.removeAt(it)
                                            super.setValue(t)
                                        }
                                    }
                        }
                Action.CLEAR -> {
                    completeList.clear()
                    super.setValue(t)
                }
            }
        }
    }

    fun setValue(action: Action, item: T?) = setValue(action to item)

    fun clearList() = setValue(Action.CLEAR, null)

    /**
     * The getter hands out the backing list itself, and the setter replaces its contents without
     * notifying observers.
     */
    var currentList: ArrayList<T>
        get() = completeList
        set(list) {
            completeList.clear()
            list.forEach { completeList.add(it) }
        }

}
