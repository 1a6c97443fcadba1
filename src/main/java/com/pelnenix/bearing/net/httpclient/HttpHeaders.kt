package com.pelnenix.bearing.net.httpclient

import java.util.TreeMap

/** Response headers by name (case-insensitive), each with all of its values. */
class HttpHeaders : TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER) {
    /**
     * Keys compare without case, so get("content-type") finds "Content-Type".
     */
    companion object {
        /** Value of the PelneNix-Release request header: the backend API release the app speaks. */
        const val PELNENIX_RELEASE_VALUE = "3"
    }
}
