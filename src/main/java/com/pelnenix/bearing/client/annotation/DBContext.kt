package com.pelnenix.bearing.client.annotation

/**
 * Names the database a model class lives in: the app database or the selected event's database.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class DBContext(val value: DBContextType = DBContextType.EVENT) {
    /**
     * Without a value, the class counts as EVENT. Runtime retention lets reflection read it.
     */
    enum class DBContextType { APP, EVENT }
}
