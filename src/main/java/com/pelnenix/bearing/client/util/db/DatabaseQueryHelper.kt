package com.pelnenix.bearing.client.util.db

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType
import com.pelnenix.util.CCLogger

/**
 * Runs transactions and builds LIKE clauses.
 */
object DatabaseQueryHelper {

    /** Commits only when [transaction] returns true; an exception rolls back and gives false. */
    fun executeInTransaction(type: DBContextType, transaction: DBTransaction): Boolean {
        // Without a database the transaction is never run and the result is false.
        val db = StorageManager.getInstance().getDatabase(type) ?: return false
        // The transaction begins outside the try, so endTransaction runs only after a successful
        // begin.
        db.beginTransaction()
        return try {
            transaction.runWithDb(db).also { if (it) db.setTransactionSuccessful() }
        } catch (e: Exception) {
            CCLogger.error("DatabaseQueryHelper", "executeInTransaction", "transaction rolled back", e)
            false
        } finally {
            // This always ends the transaction. Without setTransactionSuccessful the work is
            // rolled back.
            db.endTransaction()
        }
    }

    /** LIKE on the first bound argument, which may be used several times in one statement. */
    @JvmStatic
    fun getSingleBoundedLikeStatement(): String = "LIKE ?1 ESCAPE '\\'"

    /** Wraps the term in % with its own %, _ and \ escaped. */
    @JvmStatic
    fun getBoundedLikeValue(term: String): String =
        "%" + term.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
}
