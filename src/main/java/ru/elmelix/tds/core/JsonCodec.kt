package ru.elmelix.tds.core

/** Узкий JSON-адаптер для core. */
interface JsonCodec {
    /** Строка верхнего уровня key или null. */
    fun string(json: String, key: String): String?
    /** Целое значение key или null. */
    fun int(json: String, key: String): Int?
    /** Логическое значение key или null. */
    fun bool(json: String, key: String): Boolean?
    /** Массив объектов верхнего уровня key: каждый объект → его строковые поля. */
    fun objects(json: String, key: String): List<Map<String, String>>
    /** Массив объектов, найденный по пути вложенных ключей. */
    fun pathObjects(json: String, path: List<String>): List<Map<String, String>>
    /** Строковые значения массива, найденного по пути вложенных ключей. */
    fun pathStrings(json: String, path: List<String>): List<String>
    /** Точные поля верхнего уровня; по умолчанию разбираются [StrictJsonFields]. */
    fun exactFields(json: String): Map<String, ExactJsonField>? = StrictJsonFields.parse(json)
    /** Для каждого объекта массива key — его вложенный массив объектов nested. */
    fun nestedArrays(json: String, key: String, nested: String): List<List<Map<String, String>>>
    /** Штрихкоды из ответа. */
    fun barcodes(json: String): List<String>
    /** Массив строк верхнего уровня key. */
    fun arrays(json: String, key: String): List<String>
    /** Объект верхнего уровня key → его строковые поля. */
    fun objectFields(json: String, key: String): Map<String, String>
    /** Поля объекта, найденного по пути вложенных ключей. */
    fun pathFields(json: String, path: List<String>): Map<String, String>
    /** Сериализация значений в JSON-объект. */
    fun obj(values: Map<String, Any?>): String
}
