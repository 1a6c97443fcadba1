package com.pelnenix.bearing.client.util.requesthandler

import android.os.Parcelable
import com.pelnenix.bearing.client.util.request.Request

/** One step of a chain of responsibility; [successorRequest] is the next handler. */
abstract class RequestHandler : Parcelable {
    var successorRequest: RequestHandler? = null

    abstract fun executeRequest(request: Request)

    /**
     * A null successor ends the chain without error.
     */
    fun runNextRequestHandler(request: Request) {
        successorRequest?.executeRequest(request)
    }
}
