package com.pelnenix.exception

/** The comments server failed; statusCode is 0 when no HTTP status applies. */
class CommentServerException @JvmOverloads constructor(val statusCode: Int = 0) : Exception("Comment server error $statusCode")
