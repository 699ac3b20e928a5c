/*
 * True when the text contains at least one of the values; an empty array gives false.
 */
package com.melvaria.tbxcore.extension

fun CharSequence.containsSomeOf(values: Array<CharSequence>, ignoreCase: Boolean = false): Boolean =
    values.any { contains(it, ignoreCase) }
