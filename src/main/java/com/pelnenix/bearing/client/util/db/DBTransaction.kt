package com.pelnenix.bearing.client.util.db

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder

/** Work run inside one database transaction; returning true commits it. */
fun interface DBTransaction {
    /**
     * Returning false or throwing rolls back everything done in the transaction.
     */
    fun runWithDb(db: SQLiteDatabaseHolder): Boolean
}
