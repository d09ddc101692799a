package ru.elmelix.tds.core

/** Хранилище единственного незавершённого намерения выполнить наряд. */
interface HealthIntentStore {
    /** Сохранённое намерение или null. */
    fun load(): HealthPending?

    /** Записать намерение; false, если запись не удалась. */
    fun save(value: HealthPending): Boolean

    /** Удалить намерение, только если сохранено именно [expected]; true, если удалено. */
    fun clear(expected: HealthPending): Boolean
}
