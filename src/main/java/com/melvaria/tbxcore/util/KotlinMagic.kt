package com.melvaria.tbxcore.util

/**
 * let over several values: the block runs only when none of them is null, and its result is
 * returned; otherwise null.
 */
object KotlinMagic {

    /**
     * Inline, so the block can return from the caller; a null from block looks the same as a null
     * argument.
     */
    inline fun <A : Any, B : Any, R> let(a: A?, b: B?, block: (A, B) -> R): R? =
        if (a != null && b != null) block(a, b) else null

    inline fun <A : Any, B : Any, C : Any, R> let(a: A?, b: B?, c: C?, block: (A, B, C) -> R): R? =
        if (a != null && b != null && c != null) block(a, b, c) else null

    inline fun <A : Any, B : Any, C : Any, D : Any, R> letIfNotNull(
        a: A?, b: B?, c: C?, d: D?, block: (A, B, C, D) -> R
    ): R? = if (a != null && b != null && c != null && d != null) block(a, b, c, d) else null
}
