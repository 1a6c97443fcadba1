package com.pelnenix.bearing.net.httpclient

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.util.Environment

object CertificateTransparencyUtil {

    /**
     * Retrieves the list of hosts for the given environment together with the common hosts.
     *
     * @param env the environment name
     * @return a list of hosts for the given environment and common domains
     */
    fun getHosts(env: String): List<String> {
        // An unrecognised environment yields no environment hosts, so only the common hosts are
        // returned.
        val environmentHosts = when (Environment.fromString(env)) {
            Environment.QA -> ApplicationDelegate.getContext().resources.getStringArray(R.array.host_qa)
            Environment.STAGING -> ApplicationDelegate.getContext().resources.getStringArray(R.array.host_staging)
            Environment.HOTFIX -> ApplicationDelegate.getContext().resources.getStringArray(R.array.host_hotfix)
            Environment.PRODUCTION -> ApplicationDelegate.getContext().resources.getStringArray(R.array.host_production)
            else -> arrayOf()
        }
        // Copied to a mutable list because the resource array has a fixed size and cannot be
        // appended to.
        val hostsList: MutableList<String> = environmentHosts.toMutableList()
        val commonHosts = ApplicationDelegate.getContext().resources.getStringArray(R.array.host_common)
        // Common hosts come after the environment hosts, and duplicates across the two arrays are
        // kept.
        hostsList.addAll(commonHosts)
        return hostsList
    }
}
