package ru.elmelix.tds

import android.widget.EditText
import ru.elmelix.tds.core.ScanLayout

/** Канонический read-only результат нормализации текущего скан-буфера. */
internal fun EditText.scannedCode(): String = ScanLayout.toLatin(text.toString()).trim()
