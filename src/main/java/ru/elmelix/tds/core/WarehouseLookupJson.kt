package ru.elmelix.tds.core

interface WarehouseLookupJson {
    /**
     * Returns the fields of one object parsed from raw; values may be null. Null when raw is not
     * an object.
     */
    fun objectValue(raw: String): Map<String, Any?>?
}
