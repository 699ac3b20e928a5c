/*
 * Resolves user-visible strings for each StrName and lets callers replace the default resources.
 * The lookup order starts with a resource id registered in overrideStringResIdAvailable, which is
 * skipped when missing. Next comes a literal set through overrideStrNameWithString, and last the
 * enum's own resId. The formatting variant follows the same order, passing override text to
 * String.format and the default to Resources.getString.
 */
package com.melvaria.tbxplayer.manager

import android.content.Context
import android.content.res.Resources
import java.util.EnumMap

object ResStringsManager {

    private val overrideStrings = EnumMap<StrName, String>(StrName::class.java)
    var overrideStringResIdAvailable = EnumMap<StrName, Int>(StrName::class.java)

    private fun resolveResOverride(context: Context, name: StrName): String? {
        // A negative registered id, such as -1, skips the resource override and falls through to
        // the next source.
        return overrideStringResIdAvailable[name]?.takeIf {
            it > -1
        }?.let {
            try {
                context.resources.getString(it)
            } catch (e: Resources.NotFoundException) {
                null
            }
        }
    }

    internal fun getResId(strName: StrName): Int = strName.resId

    fun getString(context: Context, strName: StrName): String =
            resolveResOverride(context, strName)
                    ?: overrideStrings[strName]
                    ?: context.resources.getString(strName.resId)

    fun getString(context: Context, strName: StrName, vararg formatArgs: Any?): String =
            (resolveResOverride(context, strName)
                    ?: overrideStrings[strName])?.let {
                        String.format(it, *formatArgs)
                    } ?: context.resources.getString(strName.resId, *formatArgs)

    fun overrideStrNameWithString(strName: StrName, string: String) {
        overrideStrings[strName] = string
    }
}
