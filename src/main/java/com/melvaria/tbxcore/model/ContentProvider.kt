/*
 * A source of content, shown by its name and brand image.
 */
package com.melvaria.tbxcore.model

interface ContentProvider {
    val brandPresenceImage: Image?
    val name: String?
}
