/*
 * Installs silently only when the app is device owner and the system allows it. It gives matching
 * user text and the adb command that makes an app device owner.
 */
package ru.elmelix.tds.core

object UpdateInstallDecision {
    fun silent(isDeviceOwner: Boolean, systemAllowsSilent: Boolean): Boolean =
        isDeviceOwner && systemAllowsSilent

    fun story(isDeviceOwner: Boolean, systemAllowsSilent: Boolean): String =
        if (silent(isDeviceOwner, systemAllowsSilent)) {
            "Прибор служебный: обновление встанет само, подтверждать не нужно."
        } else {
            "Установку подтверждает человек: Android покажет своё окно и спросит «Установить?»."
        }

    /**
     * Only builds the command text; nothing is executed here.
     */
    fun provisionCommand(packageName: String, receiverClass: String): String =
        "adb shell dpm set-device-owner $packageName/$receiverClass"
}
