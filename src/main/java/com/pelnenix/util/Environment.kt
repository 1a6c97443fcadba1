/*
 * Names match ignoring case and outer spaces (" qa " gives QA); unknown or null names give null.
 */
package com.pelnenix.util

/** Backend environment named by R.string.cc_environment. */
enum class Environment {
    QA, STAGING, HOTFIX, PRODUCTION;

    companion object {
        @JvmStatic
        fun fromString(name: String?): Environment? = values().firstOrNull { it.name.equals(name?.trim(), true) }
    }
}
