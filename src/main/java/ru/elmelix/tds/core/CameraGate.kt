/*
 * Maps the camera permission state to the next step: launch, request permission, or report denial.
 */
package ru.elmelix.tds.core

object CameraGate {

  fun beforeLaunch(hasPermission: Boolean): CameraStep =
    if (hasPermission) CameraStep.LAUNCH else CameraStep.REQUEST_PERMISSION

  fun afterRequest(granted: Boolean): CameraStep =
    if (granted) CameraStep.LAUNCH else CameraStep.DENIED
}
