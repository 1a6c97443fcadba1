package com.pelnenix.util.analytics

/** Where in the app a tracked action happened. */
enum class TrackedParameterContext {
    EVENT_DIRECTORY_CONTEXT_SEARCH, EVENT_DIRECTORY_CONTEXT_CURRENT_AND_FUTURE, EVENT_DIRECTORY_CONTEXT_PAST,
    ACTION_CONTEXT_DETAIL, ACTION_CONTEXT_SCHEDULE_VIEW, ACTION_CONTEXT_NAX_EVENT_GUIDE;

    /**
     * These values are sent lowercase, so ACTION_CONTEXT_DETAIL is tracked as
     * "action_context_detail". Renaming a constant changes the tracked value.
     */
    override fun toString() = name.lowercase()
}

enum class TrackedActionType {
    EVENT_PAGE_VIEWED;

    /**
     * Tracked as "event_page_viewed".
     */
    override fun toString() = name.lowercase()
}

enum class TrackedParameterType {
    VIEW_TYPE_LIST, VIEW_TITLE;

    /**
     * Tracked as "view_type_list" and "view_title".
     */
    override fun toString() = name.lowercase()
}

/** Parameters of a tracked action. */
class TrackedParameterMap : HashMap<TrackedParameterType, Any?>()
