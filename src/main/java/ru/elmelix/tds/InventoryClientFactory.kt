package ru.elmelix.tds

import ru.elmelix.tds.core.InventoryClient

/**
 * Клиент инвентаризации склада для [InventoryActivity]: ядровой
 * [InventoryClient] с HTTP-движком и JSON-парсером.
 */
internal val InventoryClientFactory: () -> InventoryClient = {
    InventoryClient(HttpUrlClient(), AndroidJson())
}
