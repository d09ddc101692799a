package ru.elmelix.tds.core

object DoborRules {
    /** Добор можно предложить, если есть недостача, источник оспорен и заказ в сборке. */
    fun canOffer(shortfall: Int, sourceDisputed: Boolean, orderInAssembly: Boolean): Boolean =
        shortfall > 0 && sourceDisputed && orderInAssembly
}
