package com.pelnenix.bearing.client.eventguide.model

import com.pelnenix.bearing.client.model.FeedItem

/** What the comments of a feed item are loaded for. */
class CommentValuesModel(var feedItem: FeedItem? = null)
