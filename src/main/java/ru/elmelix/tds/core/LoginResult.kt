/*
 * Closed set of login outcomes: Success carries an access token plus optional tenant slug and base
 * URL, and Failure carries a message.
 */
package ru.elmelix.tds.core

sealed class LoginResult {
    data class Success(val accessToken: String, val tenantSlug: String?, val tenantBaseUrl: String? = null) : LoginResult()
    data class Failure(val message: String) : LoginResult()
}
