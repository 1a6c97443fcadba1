package com.pelnenix.bearing.client.eventguide.activityfeed.presentation

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.FeedItem

/** Tells open feed screens that this item's flag changed (local broadcast with its oid and flag). */
fun broadcastFeedItemForFlagResult(item: FeedItem) {
    val intent = Intent("com.pelnenix.feedItemFlagged")
        .putExtra("oid", item.oid)
        .putExtra("flag", item.flag?.toString())
    // A local broadcast reaches only receivers inside this app.
    LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent)
}
