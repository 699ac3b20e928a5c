/*
 * Serializable Gson-mapped image size that also accepts w and h as keys, and derives a
 * width-to-height ratio and a reduced aspect string.
 */
package com.melvaria.tbxcore.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Size(
    @SerializedName("name")
    val name: String,

    @SerializedName(value = "height", alternate = ["h"])
    val height: Int,

    @SerializedName(value = "width", alternate = ["w"])
    val width: Int,

) : Serializable {

    private var _ratio: Double? = null
    private var _aspectRatio: String? = null
    val ratio: Double get() = _ratio ?: width.toDouble() / height
    val aspectRatio: String get() = _aspectRatio ?: calculateAspectRatio()

    private fun calculateAspectRatio(): String {
        // Reduces by the greatest common divisor: 1920x1080 has gcd 120, giving "16:9"; a 0x0 size
        // gives gcd 0, and the division throws.
        val gcd = gcd(width.toLong(), height.toLong())
        return java.lang.String.format("%s:%s", width / gcd, height / gcd)
    }

    private fun gcd(a: Long, b: Long): Long {
        return if (b == 0L) a else gcd(b, a % b)
    }
}
