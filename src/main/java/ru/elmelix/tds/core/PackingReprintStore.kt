/*
 * Loads an owner's saved reprint request, or null, and saves one; either call may throw
 * JSONException.
 */
package ru.elmelix.tds.core

import org.json.JSONException

interface PackingReprintStore { @Throws(JSONException::class) fun load(owner: String): PackingReprint?; @Throws(JSONException::class) fun save(request: PackingReprint) }
