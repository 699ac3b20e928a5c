package com.melvaria.tbxcore.model.content

/**
 * Tracking settings of a content; no member is read yet.
 */
class Tracking
