package com.pelnenix.bearing.client.navigation

import android.net.Uri

/** Kind of link: in-app nx:// screen, PDF on the web, other web page, anything else. */
enum class NavigationType {
    NX, PDF, WEB, OTHER;

    companion object {
        @JvmStatic
        fun of(url: String): NavigationType {
            val uri = Uri.parse(url)
            return when {
                // nx is checked first; any other scheme that is not http(s) is OTHER.
                uri.scheme.equals("nx", true) -> NX
                !isWebUrl(url) -> OTHER
                // Only the path is checked, so a query after .pdf still gives PDF.
                uri.path.orEmpty().endsWith(".pdf", true) -> PDF
                else -> WEB
            }
        }

        @JvmStatic
        fun isWebUrl(url: String) = Uri.parse(url).scheme?.lowercase() in setOf<String?>("http", "https")
    }
}
