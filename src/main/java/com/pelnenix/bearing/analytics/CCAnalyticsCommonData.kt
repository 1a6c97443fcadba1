package com.pelnenix.bearing.analytics

/** Common "item"/"context" block of a core analytics fact; null fields are left out. */
open class CCAnalyticsCommonData(
    val area: String? = null,
    val type: String? = null,
    val ref: String? = null,
    val extRef: String? = null,
    val extSource: String? = null
) {
    /**
     * Keys come in fixed order and nulls are skipped: area "a" and ref null give {area=a}.
     */
    fun toMap(): Map<String, String> = listOf("area" to area, "type" to type, "ref" to ref, "extRef" to extRef, "extSource" to extSource)
        .mapNotNull { (k, v) -> v?.let { k to it } }.toMap()

    override fun toString() = toMap().toString()
}
