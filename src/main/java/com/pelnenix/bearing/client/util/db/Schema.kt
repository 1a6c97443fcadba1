/*
 * Turns compact table specs into the SQL that creates the app database and each event database.
 * Each spec is a table name followed by its columns in parentheses. statements() gives each column
 * TEXT unless the column carries its own definition, and adds a unique index on oid where the
 * table has one. APP_SCHEMA and EVENT_SCHEMA are built once, in list order, and StorageManager
 * runs them when a database file is first created.
 */
package com.pelnenix.bearing.client.util.db

/*
 * Tables of the app database and of each event database. A bare column name is TEXT; every table
 * with an oid gets a unique index on it.
 */
private val APP_TABLES = listOf(
    "events(oid, name, icon_url, start_date, end_date, start_datetime, end_datetime, time_zone, features, login_required, preview, package_encryption_key, database_url, directory_info_url, appointment_mode, my_schedule_enabled, nax_enabled, badges_enabled, data_center, updated_by, created_at, updated_at)",
    "app_settings(name TEXT PRIMARY KEY, value)"
)

/**
 * Every event database gets all of these tables. event_settings has no oid column, so it is keyed
 * by name and gets no oid index.
 */
private val EVENT_TABLES = listOf(
    "attendees(oid, ident, messaging_id, first_name, last_name, suffix, organization_name, job_title, avatar_url, email, visible_on_attendee_list, created_at, updated_at, updated_by)",
    "people(oid, first_name, last_name, suffix, display_name, title, organization_name, asset_url, featured, position INTEGER)",
    "presenters(oid, person_oid, activity_oid)",
    "tracks(oid, name, color)",
    "tags(oid, name)",
    "taggings(oid, tag_oid, entity_table_name, entity_record_oid)",
    "activities(oid, name, description, start_datetime, end_datetime, location_oid, location_name, track_oid, featured, icon_name, poll_available, session_state, capacity_type, external_source)",
    "locations(oid, name, map_oid)",
    "maps(oid, name, asset_url)",
    "surveys(oid, name, survey_type, survey_caption, survey_url, entity_table_name, entity_record_oid, tag_name)",
    "schedule_items(oid, activity_oid, name, note, location, start_datetime, end_datetime, appointment_type, available_actions, status, registration_status, is_user_updated, updated_by, created_at, updated_at)",
    "schedule_item_invitees(oid, schedule_item_oid, ident, is_organizer, state, updated_by, created_at, updated_at)",
    "reminders(oid, name, start_datetime, fire_date)",
    "notifications(oid, title, message, url, notification_state, received_at, created_at, updated_at, updated_by)",
    "compass_items(oid, share_type, status, entity_table_name, entity_record_oid, title, content, created_at, updated_at, updated_by)",
    "contacts(oid, ident, first_name, last_name, organization_name, job_title, email, avatar_url, status, created_at, updated_at)",
    "launch_items(oid, name, url, position INTEGER)",
    "group_restrictions(oid, entity_table_name, entity_record_oid, group_oid)",
    "user_groups(oid, name)",
    "assets(oid, name, asset_type, asset_url, thumbnail_url, asset_path, entity_table_name, entity_record_oid, position INTEGER)",
    "feed_items(oid, object, flag, created_at, updated_at)",
    "event_settings(name TEXT PRIMARY KEY, value, updated_by)",
    "themes(oid, name, json)",
    "embedded_videos(oid, embedded_url, entity_table_name, entity_record_oid)",
    "virtual_rooms(oid, live_url, live_url_title, access_code, entity_table_name, entity_record_oid)",
    "custom_list_items(oid, name, list_name, url, position INTEGER)",
    "banners(oid, name, asset_url, url, position INTEGER)",
    "beacon_triggers(oid, name, uuid, major, minor)",
    "translations(oid, name, locale, value)",
    "entity_policies(oid, name)",
    "entity_policy_memberships(oid, entity_policy_oid, entity_table_name, entity_record_oid)",
    "organizations(oid, name, description, asset_url, featured)"
)

/**
 * Each spec yields its CREATE TABLE statement followed by its index statement, so the table exists
 * before the index that names it.
 */
private fun statements(tables: List<String>): List<String> = tables.flatMap { table ->
    val name = table.substringBefore('(')
    // Columns must be separated by exactly a comma and a space. The closing parenthesis is dropped
    // before splitting, so the last column comes out bare.
    val columns = table.substringAfter('(').removeSuffix(")").split(", ")
    // A column with a space is taken as a full definition and kept as written. For example
    // tracks(oid, name, color) gives CREATE TABLE tracks(oid TEXT, name TEXT, color TEXT) and then
    // CREATE UNIQUE INDEX tracks_oid ON tracks(oid).
    listOf("CREATE TABLE $name(" + columns.joinToString(", ") { if (' ' in it) it else "$it TEXT" } + ")") +
        (if ("oid" in columns) listOf("CREATE UNIQUE INDEX ${name}_oid ON $name(oid)") else emptyList())
}

internal val APP_SCHEMA = statements(APP_TABLES)
internal val EVENT_SCHEMA = statements(EVENT_TABLES)
