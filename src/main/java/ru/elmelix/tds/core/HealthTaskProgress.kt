/*
 * Tracks one owner's scans for a HealthTask as an immutable value: scan returns a copy with the
 * source, then the product when required, then the target filled in, ready checks all three
 * against the task's code lists, and prompt names the next scan.
 */
package ru.elmelix.tds.core

data class HealthTaskProgress(
    val owner: String,
    val task: HealthTask,
    val scannedSource: String = "",
    val scannedProduct: String = "",
    val scannedTarget: String = "",
) {
    /**
     * Each filled slot must also be in its task list, so ready stays false until the source and
     * target are set, plus the product when requiresProductScan is true.
     */
    val ready: Boolean
        get() = scannedSource.isNotEmpty() &&
            scannedSource in task.sourceScanCodes &&
            (!task.requiresProductScan || (scannedProduct.isNotEmpty() && scannedProduct in task.productScanCodes)) &&
            scannedTarget.isNotEmpty() &&
            scannedTarget in task.targetScanCodes

    fun scan(raw: String): HealthTaskProgress {
        val code = raw.trim()
        // Whitespace-only input is not a scan and leaves the progress unchanged.
        if (code.isEmpty()) return this
        // Branches are tried in order and each slot is filled at most once; a target code scanned
        // before any source matches nothing and returns this unchanged.
        return when {
            scannedSource.isEmpty() && code in task.sourceScanCodes -> copy(scannedSource = code)
            scannedSource.isNotEmpty() && scannedProduct.isEmpty() && code in task.productScanCodes -> copy(scannedProduct = code)
            scannedSource.isNotEmpty() && (!task.requiresProductScan || scannedProduct.isNotEmpty()) && code in task.targetScanCodes ->
                copy(scannedTarget = code)
            else -> this
        }
    }

    val prompt: String
        get() = when {
            scannedSource.isEmpty() -> "Отсканируйте короб ${task.boxBarcode}"
            task.requiresProductScan && scannedProduct.isEmpty() -> "Отсканируйте товар"
            scannedTarget.isEmpty() -> if (task.kind == "source_transfer") {
                "Отсканируйте короб назначения ${task.targetBarcode.ifBlank { task.targetScanCodes.joinToString(" / ") }} · ячейка ${task.to}"
            } else {
                "Отсканируйте ячейку ${task.targetBarcode.ifBlank { task.targetScanCodes.joinToString(" / ") }}"
            }
            else -> "Место подтверждено сканами. Подтвердите фактическое выполнение"
        }
}
