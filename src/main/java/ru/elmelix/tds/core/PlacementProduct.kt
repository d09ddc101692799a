/*
 * Product record whose fields all have defaults, so an instance can be built empty.
 */
package ru.elmelix.tds.core

data class PlacementProduct(
    val id: String = "",
    val clientId: Int? = null,
    val name: String = "",
    val article: String = "",
    val barcode: String = "",
    val volumePerUnit: Double = 0.0,
) {
    /**
     * Only id, name and article are checked; barcode, clientId and volumePerUnit are ignored.
     */
    val empty get() = id.isBlank() && name.isBlank() && article.isBlank()
}
