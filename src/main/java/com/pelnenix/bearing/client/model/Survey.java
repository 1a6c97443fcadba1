package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** A survey or poll linked to an entity directly or through a tag name (table surveys). */
@DatabaseTable(tableName = "surveys")
public class Survey extends SyncObject {
    public enum SurveyType { POLLING, STANDARD }

    /** Surveys of that type for the session: linked to it or to one of its tags. */
    public static List<Survey> getRelatedSurveys(Session session, Set<String> tagNames, SurveyType type) {
        List<String> args = new ArrayList<>();
        // Argument order must follow the placeholders: type, table, oid, then the tags.
        args.add(type.toString());
        args.add(session.getTableName());
        args.add(session.getOid());
        String tags = "";
        if (tagNames != null && !tagNames.isEmpty()) {
            // One ? per tag keeps the names out of the SQL text, so three tags give IN (?,?,?).
            // With no tags, only direct links match.
            tags = " OR tag_name IN (" + TextUtils.join(",", java.util.Collections.nCopies(tagNames.size(), "?")) + ")";
            args.addAll(tagNames);
        }
        // Sorted by name, ignoring case.
        return findByCriteria(Survey.class, "survey_type = ? AND ((entity_table_name = ? AND entity_record_oid = ?)" + tags + ")",
                args.toArray(new String[0]), "name COLLATE NOCASE ASC");
    }

    public String getName() {
        return getAsString("name");
    }

    public String getSurveyType() {
        return getAsString("survey_type");
    }

    public String getSurveyCaption() {
        return getAsString("survey_caption");
    }

    public String getSurveyUrl() {
        return getAsString("survey_url");
    }
}
