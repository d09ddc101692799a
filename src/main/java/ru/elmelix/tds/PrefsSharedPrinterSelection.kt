/*
 * Keeps each owner's chosen shared printer id in "shared_printer_selection_v1" under
 * "selected_<owner>". SharedPrinterSelection decides what to read and write, and it reaches
 * storage through a SharedPrinterPreference. That preference asks the currentOwner lambda on each
 * save, so a write for an owner who is no longer current is refused. read and select both run
 * under one class-wide lock and turn exceptions into null and false.
 */
package ru.elmelix.tds

import android.content.Context
import ru.elmelix.tds.core.SharedPrinterPreference
import ru.elmelix.tds.core.SharedPrinterSelection

/** Владельческий выбор общего принтера без общей мутации между аккаунтами. */
class PrefsSharedPrinterSelection(
    context: Context,
    private val currentOwner: () -> String?,
) {
    private val prefs =
        context.applicationContext.getSharedPreferences(
            "shared_printer_selection_v1",
            Context.MODE_PRIVATE,
        )

    private val selection =
        SharedPrinterSelection(
            object : SharedPrinterPreference {
                // The lambda is called on every use, so it tracks account changes made after
                // construction.
                override fun currentOwner(): String? = this@PrefsSharedPrinterSelection.currentOwner()

                override fun load(owner: String): String? =
                    prefs.getString("selected_" + owner, null)

                override fun save(
                    owner: String,
                    printerId: String,
                ): Boolean {
                    // An owner "a" while the current owner is "b" returns false and writes
                    // nothing; a null current owner never matches.
                    if (currentOwner() != owner) return false
                    return prefs
                        .edit()
                        .putString("selected_" + owner, printerId)
                        .commit()
                }
            },
        )

    /** Возвращает выбранный принтер владельца или null при ошибке. */
    fun read(owner: String): String? =
        synchronized(LOCK) {
            // An exception from the selection or from the preferences gives null, the same result
            // as having no selection.
            runCatching { selection.read(owner) }.getOrNull()
        }

    /** Значение true означает, что выбор поставлен и сохранён. */
    fun select(
        owner: String,
        printerId: String,
    ): Boolean =
        synchronized(LOCK) {
            // Both a refused save and a thrown exception give false.
            runCatching { selection.select(owner, printerId) }.getOrDefault(false)
        }

    companion object {
        /**
         * This lock lives in the companion object, so separate instances also serialise their
         * reads and selections against each other.
         */
        private val LOCK = Any()
    }
}
