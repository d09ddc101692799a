/*
 * Enumerates the steps of a camera launch flow, permission request included.
 */
package ru.elmelix.tds.core

enum class CameraStep {
    LAUNCH,
    REQUEST_PERMISSION,
    DENIED,
}
