package ru.elmelix.tds.core

/**
 * Stores a [ReceivingCommand] as JSON fields. Every property is written, nulls as explicit JSON
 * null and mode as its wire value. Decoding requires exactly these keys and rebuilds through the
 * constructor, so the command's own checks apply; any failure throws.
 */
object ReceivingCommandCodec {
    private val KEYS = setOf(
        "tenantBaseUrl", "actorId", "cabinetScope", "sessionId", "palletId", "locationId",
        "barcode", "qty", "operationId", "productionDate", "shelfLifeMonths", "mode",
    )

    fun fields(command: ReceivingCommand): Map<String, Any?> = linkedMapOf(
        "tenantBaseUrl" to command.tenantBaseUrl,
        "actorId" to command.actorId,
        "cabinetScope" to command.cabinetScope,
        "sessionId" to command.sessionId,
        "palletId" to command.palletId,
        "locationId" to command.locationId,
        "barcode" to command.barcode,
        "qty" to command.qty,
        "operationId" to command.operationId,
        "productionDate" to command.productionDate,
        "shelfLifeMonths" to command.shelfLifeMonths,
        "mode" to command.mode.wire,
    )

    fun encode(command: ReceivingCommand): String = JsonRender.canonicalObj(fields(command))

    fun decode(raw: String): ReceivingCommand =
        decode(StrictJsonFields.parse(raw) ?: throw IllegalArgumentException("Invalid command JSON"))

    fun decode(fields: Map<String, ExactJsonField>): ReceivingCommand {
        require(fields.keys == KEYS) { "Command fields do not match" }
        return ReceivingCommand(
            tenantBaseUrl = fields.exactText("tenantBaseUrl")!!,
            actorId = fields.exactLong("actorId")!!,
            cabinetScope = fields.exactText("cabinetScope")!!,
            sessionId = fields.exactText("sessionId")!!,
            palletId = fields.exactInt("palletId")!!,
            locationId = fields.nullable("locationId") { exactInt(it) },
            barcode = fields.exactText("barcode")!!,
            qty = fields.exactInt("qty")!!,
            operationId = fields.exactText("operationId")!!,
            productionDate = fields.nullable("productionDate") { exactText(it) },
            shelfLifeMonths = fields.nullable("shelfLifeMonths") { exactInt(it) },
            mode = ReceivingCommandMode.entries.single { it.wire == fields.exactText("mode") },
        )
    }

    // An explicit JSON null gives null; any other value must be of the expected kind.
    private fun <T : Any> Map<String, ExactJsonField>.nullable(
        key: String,
        read: Map<String, ExactJsonField>.(String) -> T?,
    ): T? = if (this[key] == ExactJsonField.Null) null else read(key)!!
}
