/*
 * Fills placeholder tokens in a web URL with URL-encoded values from the current user and opens
 * the result, or asks an unauthenticated user to log in. decorateUrl replaces the fixed user
 * tokens first and then each custom-field token from the user's custom field map. If any token
 * present has no value, the whole result is null, so a URL is never returned with some tokens
 * still unfilled. navigateToUrl decorates only when the user is authenticated, and shows a generic
 * error toast when decoration fails.
 */
package com.pelnenix.bearing.client.navigation

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.access.AccessDialogBuilder
import com.pelnenix.bearing.client.navigation.access.AccessHandler
import com.pelnenix.bearing.client.navigation.access.NavigationHelper

object DynamicLinkHelper {
    /**
     * Tokens are matched as literal text, including the angle brackets.
     */
    private val keys = listOf(
            "<attendee_id>",
            "<first_name>",
            "<last_name>",
            "<email>"
    )

    /**
     * Group 1 captures the field key, so "<custom_field:size>" looks up "size" in the user's
     * custom field map.
     */
    private val customFieldsRegex = "<custom_field:([\\w\\d]+)>".toRegex()

    @JvmStatic
    fun decorateUrl(url: String): String? {
        if (!NavigationType.isWebUrl(url)) {
            return null
        }

        // With no current user, no token can be filled, so even a URL without tokens yields null.
        val currentUser = User.getInstance() ?: return null

        var result = url
        val customFieldsMap = currentUser.customFieldsMap

        keys.filter { result.contains(it) }.forEach { key ->
            var replacement: String? = when (key) {
                "<attendee_id>" -> currentUser.invitationExtRef
                "<first_name>" -> currentUser.firstName
                "<last_name>" -> currentUser.lastName
                "<email>" -> currentUser.registrationEmail
                else -> null
            }

            if (replacement.orEmpty().isEmpty()) {
                return null
            }

            replacement = Uri.encode(replacement!!)

            // Replaces every occurrence of the token, case-sensitively.
            result = result.replace(key, replacement, false)
        }

        // every custom field placeholder must resolve to a value, otherwise the link is unusable
        for (match in customFieldsRegex.findAll(result)) {
            // The map is checked inside the loop, so a URL with no custom tokens passes even when
            // the user has no custom fields.
            if (customFieldsMap == null || customFieldsMap.isEmpty()) {
                return null
            }

            val customFieldValue = customFieldsMap[match.groupValues[1]] ?: return null

            val replacement = Uri.encode(customFieldValue)

            result = result.replace(match.value, replacement, false)
        }

        return result
    }

    @JvmStatic
    fun navigateToUrl(context: Context, url: String) {
        if (TextUtils.isEmpty(url)) {
            return
        }

        val accessHandler = AccessHandler.get(context)
        val activity = accessHandler?.getActivity()
        var dialogBuilder: AccessDialogBuilder? = null

        // Only authenticated users reach decoration; the others get the login dialog below.
        if (AuthenticationHelper.isAuthenticated()) {
            val decoratedUrl = decorateUrl(url)

            if (decoratedUrl.isNullOrEmpty()) {
                // Decoration failed, break gracefully
                AccessHandler.showGenericErrorToast()
            } else {
                activity?.let { NavigationHelper.navigateToUrl(it, decoratedUrl) }
            }
        } else {
            if (accessHandler != null) {
                dialogBuilder = accessHandler.getLoginDialog("nx://home")
            }

            val manager = activity?.supportFragmentManager
            // The dialog appears only when an AccessHandler, its activity and a fragment manager
            // are all available; otherwise nothing happens.
            if (manager != null && dialogBuilder != null) {
                val dialog = dialogBuilder.build()
                dialog?.show(manager, "alertDialog")
            }
        }
    }
}
