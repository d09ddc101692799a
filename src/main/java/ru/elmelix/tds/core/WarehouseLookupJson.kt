package ru.elmelix.tds.core

interface WarehouseLookupJson {
    /**
     * Returns the fields of one object parsed from raw; values may be null.
     */
    fun objectValue(raw: String): Map<String, Any?>
}
