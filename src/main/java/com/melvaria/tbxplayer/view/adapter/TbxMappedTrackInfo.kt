/*
 * Holds a dialog entry's track, group and renderer indices, used to build selection overrides.
 */
package com.melvaria.tbxplayer.view.adapter

class TbxMappedTrackInfo(
    tag: Long,
    label: String,
    val trackIndex: Int,
    val groupIndex: Int,
    val rendererIndex: Int
) : ITbxDialogLangSelectorAdapter.TbxTrackInfo(tag, label)
