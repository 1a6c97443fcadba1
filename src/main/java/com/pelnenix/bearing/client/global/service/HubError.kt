package com.pelnenix.bearing.client.global.service

/** Why a backend request failed: an error code, the underlying exception and the server's message. */
data class HubError @JvmOverloads constructor(
    var statusCode: HubErrorCode? = null,
    var exception: Exception? = null,
    var hubErrorMessage: String? = null
) {
    /**
     * statusCode holds one of these, not an HTTP status number.
     */
    enum class HubErrorCode { DEVICE_OFFLINE, UNAUTHORIZED_REQUEST, ITEM_NOT_FOUND, SERVER_ERROR }
}
