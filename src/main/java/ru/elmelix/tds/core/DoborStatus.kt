package ru.elmelix.tds.core

/**
 * @property marker         маркировка целиком
 * @property state          текущая стадия
 * @property terminal       результат подбора уже известен
 * @property applied        подобранная маркировка (если terminal и есть)
 * @property message        сообщение ошибки (если есть)
 * @property networkError   проверка упала из-за сети
 * @property outcome        исход в терминах печати
 * @property routeMissing   упал на маршруте
 * @property bindingMismatch упал на связке владелец×продукт
 */
data class DoborStatus(
    val marker: String,
    val state: String = "",
    val terminal: Boolean = false,
    val applied: List<DoborAllocation> = emptyList(),
    val message: String = "",
    val networkError: Boolean = false,
    val outcome: String = "",
    val routeMissing: Boolean = false,
    val bindingMismatch: Boolean = false
)
