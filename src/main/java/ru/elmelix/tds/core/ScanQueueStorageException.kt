package ru.elmelix.tds.core

/** The stored queue could not be verified; stored data is kept. */
class ScanQueueStorageException : IllegalStateException(
    "Очередь не удалось проверить. Сохранённые данные не удалены; требуется сверка",
)
