/*
 * Reduces diagnostic values to allow-listed screen, tap, HTTP method and endpoint-category names,
 * filtered exception classes, and stack frames from the ru.elmelix.tds package, and collapses
 * unknown screens and errors to OtherActivity or OtherError. httpName builds "METHOD CATEGORY"
 * names that the http branch of validName accepts. owner hashes a server address with a numeric
 * subject into the 64-character lowercase hex key that TsdDiagnosticRecord requires.
 */
package ru.elmelix.tds.core

import java.net.URI
import java.security.MessageDigest
import java.util.UUID

object TsdDiagnosticPrivacy {
    val screens = setOf(
        "OtherActivity", "LoginActivity", "HomeActivity", "PickingActivity", "PickingOrderActivity",
        "PickingSettingsActivity", "ReceivingActivity", "ReceivingV2Activity", "ReceivingSessionActivity",
        "TdsActivity", "PlacementItemsActivity", "PutawayActivity", "MoveActivity", "InventoryActivity",
        "PackingActivity", "ShipoutActivity", "FboShippingActivity", "ArrivalActivity", "NoDealShipmentActivity",
        "FbsScannerActivity", "CameraScanActivity", "TestScanActivity", "UpdateActivity",
        "KizDuplicateActivity", "DesignPreviewActivity", "WorkflowDemoActivity",
    )

    val taps = setOf(
        "tap_accept", "tap_manual_input", "tap_camera", "tap_not_found", "tap_dobor", "tap_manual_done",
        "tap_quantity", "tap_next_order", "tap_pause", "tap_show_all", "tap_settings", "tap_refresh",
        "tap_flush", "tap_open_order", "tap_picking", "tap_receiving", "tap_arrival", "tap_putaway",
        "tap_inventory", "tap_fbo_shipping", "tap_no_deal_shipment", "tap_packing", "tap_shipout",
    )

    val methods = setOf("GET", "POST", "PUT", "PATCH", "DELETE", "OTHER")
    val categories = setOf(
        "OTHER", "AUTH", "FBS_QUEUE", "FBS_PICK_SCAN", "FBS_SHORTAGE", "FBS_DOBOR", "FBS_OTHER",
        "FBO_SHIPPING", "RECEIVING", "PLACEMENT", "PACKING", "INVENTORY", "SETTINGS_PUBLIC",
        "PRINT", "UPDATE",
    )

    /**
     * Each event kind has its own rule, and unknown kinds are refused. An http name must split on
     * single spaces into exactly two parts, so "POST AUTH" passes while "POST  AUTH" gives three
     * parts and fails.
     */
    fun validName(kind: String, name: String): Boolean = when (kind) {
        "action" -> name == "scan_callback" || name in taps
        "presence" -> name == "foreground"
        "lifecycle" -> name in setOf("screen_resume", "screen_pause")
        "http" -> name.split(' ').let { it.size == 2 && it[0] in methods && it[1] in categories }
        "crash" -> name == "uncaught"
        "stall" -> name == "main_loop_delay"
        "overflow" -> name == "spool_overflow"
        else -> false
    }

    /**
     * Null stays null, and any non-null name outside screens becomes OtherActivity.
     */
    fun screen(value: String?): String? = value?.takeIf { it in screens } ?: value?.let { "OtherActivity" }

    /**
     * A name passes if it has at most 96 characters and ends in Exception or Error.
     * java.io.IOException passes, a name ending in Throwable becomes OtherError, and null stays
     * null.
     */
    fun errorClass(value: String?): String? = value
        ?.takeIf { it.length <= 96 && Regex("^(?:(?:java|javax|kotlin|kotlinx|android|ru\\.elmelix\\.tds)\\.)?[A-Za-z_$][A-Za-z0-9_.$]*(?:Exception|Error)$").matches(it) }
        ?: value?.let { "OtherError" }

    /**
     * Filtering happens before take, so the result is the first 12 frames that fit, not the
     * fitting frames among the top 12.
     */
    fun frames(error: Throwable): List<String> = error.stackTrace
        .mapNotNull { element -> "${element.className}.${element.methodName}"
            .takeIf { it.length <= 96 && Regex("^ru\\.elmelix\\.tds\\.[A-Za-z0-9_.$]+$").matches(it) } }
        .take(12)

    /**
     * Disallowed characters become underscores before the cut to 80 characters, and an empty or
     * all-space result falls back to Android.
     */
    fun deviceName(value: String): String = value
        .replace(Regex("[^A-Za-z0-9 ._-]"), "_").take(80).ifBlank { "Android" }

    fun uuid(value: String): Boolean = runCatching {
        // Uppercase hex passes because the input is lowercased first. Input that parses but does
        // not print back identically gives false, and so does a parse error.
        UUID.fromString(value).toString() == value.lowercase()
    }.getOrDefault(false)

    // Hashes the normalized server address together with the subject into a hex owner key.
    fun owner(base: String, subject: String): String? {
        if (!Regex("^[0-9]+$").matches(subject)) return null
        val uri = runCatching { URI(base) }.getOrNull() ?: return null
        // Other schemes, a missing host, credentials, a query or a fragment stop here, so such
        // addresses never produce a key.
        if (uri.scheme !in setOf("https", "http") || uri.host.isNullOrBlank() ||
            uri.userInfo != null || uri.query != null || uri.fragment != null) return null
        val scheme = uri.scheme.lowercase()
        val host = uri.host.lowercase()
        val suffix = if (uri.port == -1) "" else ":${uri.port}"
        val path = uri.normalize().path.orEmpty().trimEnd('/')
        val origin = "$scheme://$host$suffix$path"
        // The newline keeps origin and subject apart in the hashed text.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$origin\n$subject".toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun httpName(method: String, url: String): String? {
        val path = runCatching { URI(url).path }.getOrNull() ?: ""
        // Calls to the diagnostics endpoint itself get no name. An unparsable URL counts as an
        // empty path and ends up as OTHER.
        if (path.endsWith("/api/v1/tsd/diagnostics")) return null
        // First match wins, so /api/v1/fbs/orders/7/pick/scan is FBS_PICK_SCAN, and
        // /api/v1/fbs/packing is PACKING before the FBS_OTHER catch-all is reached.
        val category = when {
            path == "/api/v1/settings/public" -> "SETTINGS_PUBLIC"
            path.startsWith("/api/v1/auth/") ||
                path.startsWith("/api/v1/elmelix/public/auth/") -> "AUTH"
            path.startsWith("/api/v1/fbs/pick/queue") -> "FBS_QUEUE"
            Regex("^/api/v1/fbs/orders/[0-9]+/pick/scan$").matches(path) -> "FBS_PICK_SCAN"
            path.startsWith("/api/v1/fbs/pick/partial-shortage") ||
                path.startsWith("/api/v1/fbs/pick/whole-box-missing") -> "FBS_SHORTAGE"
            path.startsWith("/api/v1/fbs/picking/") && path.contains("/dobor") -> "FBS_DOBOR"
            path.startsWith("/api/v1/fbs/packing") -> "PACKING"
            path.startsWith("/api/v1/fbs/") -> "FBS_OTHER"
            path.startsWith("/api/v1/deal/") || path.startsWith("/api/v1/shipping/") ||
                path.startsWith("/api/v1/shipments/") -> "FBO_SHIPPING"
            path.startsWith("/api/v1/receiving/") || path.startsWith("/api/v1/receiving-v2/") -> "RECEIVING"
            path.startsWith("/api/v1/putaway/") || path.startsWith("/api/v1/storage/") ||
                path.startsWith("/api/v1/placement/") -> "PLACEMENT"
            path.startsWith("/api/v1/packing/") -> "PACKING"
            path.startsWith("/api/v1/inventory/") || path.startsWith("/api/v1/inventory-check/") -> "INVENTORY"
            path.startsWith("/api/v1/print") -> "PRINT"
            path.startsWith("/downloads/") -> "UPDATE"
            else -> "OTHER"
        }
        // get becomes GET, and a method outside the list, such as HEAD, becomes OTHER.
        val verb = method.uppercase().takeIf { it in methods } ?: "OTHER"
        return "$verb $category"
    }
}
