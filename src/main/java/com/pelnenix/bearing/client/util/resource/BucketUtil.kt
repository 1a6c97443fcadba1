package com.pelnenix.bearing.client.util.resource

object BucketUtil {
    /**
     * The raw flag plus its percent-encoded forms in both hex cases. For example,
     * ".../%7Bbucket%7D/a.png" becomes ".../thumb/a.png".
     */
    private val flags = listOf("{bucket}", "%7Bbucket%7D", "%7bbucket%7d")

    /** Asset URL -> its thumbnail URL: the {bucket} flag in the URL names the "thumb" bucket. */
    @JvmStatic
    fun parseThumbBucketFlag(url: String): String = flags.fold(url) { u, flag -> u.replace(flag, "thumb") }
}
