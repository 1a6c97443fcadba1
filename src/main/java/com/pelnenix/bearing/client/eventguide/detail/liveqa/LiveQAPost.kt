/*
 * Builds a question request body: a data object with type questions and the question text as
 * attributes.body.
 */
package com.pelnenix.bearing.client.eventguide.detail.liveqa

import org.json.JSONObject

fun buildJSONBody(question: String): JSONObject {
    val jsonObj = JSONObject()
    val jsonData = JSONObject()
    jsonData.put("type","questions")

    val jsonAttributes = JSONObject()
    jsonAttributes.put("body",question)

    jsonData.put("attributes", jsonAttributes)
    jsonObj.put("data",jsonData)

    return jsonObj
}
