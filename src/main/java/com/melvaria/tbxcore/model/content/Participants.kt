/*
 * Holds the people credited on a content item, as Gson-mapped name lists.
 */
package com.melvaria.tbxcore.model.content

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * Every list defaults to empty, so a missing JSON key gives an empty list.
 */
data class Participants(
    @SerializedName("authors")
    val authors: ArrayList<String> = ArrayList(),
    @SerializedName("cast")
    val cast: ArrayList<String> = ArrayList(),
    @SerializedName("director")
    val director: ArrayList<String> = ArrayList(),
    @SerializedName("writer")
    val writer: ArrayList<String> = ArrayList()
)
