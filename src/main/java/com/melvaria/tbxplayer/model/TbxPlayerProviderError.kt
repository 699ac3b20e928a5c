/*
 * Failure kinds the provider can report when fetching content: token, access, geo, device,
 * connection, content and entitlement problems.
 */
package com.melvaria.tbxplayer.model

enum class TbxPlayerProviderError {
    JWT_INVALID,
    JWT_EXPIRED,
    FORBIDDEN_CONTENT,
    NO_CONNECTION,
    USER_GEO_BLOCK_CAN_NOT_PLAY,
    DEVICE_LOGOUT,
    USER_NO_HAS_ACCESS_URN,
    DEVICE_CONCURRENCE_MAX_REACHED,
    CONTENT_ERROR,
    ENTITLEMENT_ERROR,
    UNKNOWN
}
