package com.melvaria.tbxcore.model.unity.api

/**
 * The answer to a tracking post; its body is not read.
 */
class UnityEventsResponse
