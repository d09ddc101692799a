package ru.elmelix.tds.core

/** A queue write could not be confirmed. */
class ScanQueueWriteException : IllegalStateException(
    "Сохранение не подтверждено. Повторите сохранение исходного скана",
)
