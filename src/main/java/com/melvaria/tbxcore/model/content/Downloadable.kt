package com.melvaria.tbxcore.model.content

/**
 * Download settings of a content; no member is read yet.
 */
class Downloadable
