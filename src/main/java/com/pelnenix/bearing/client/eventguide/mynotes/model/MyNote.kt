package com.pelnenix.bearing.client.eventguide.mynotes.model

import com.pelnenix.bearing.client.model.CompassItem

/** A note (a CompassItem) with the name of the item it is attached to. */
class MyNote(val compassItem: CompassItem, val name: String?)
