/*
 * Each call returns a random jitter value from 0 to 500 inclusive.
 */
package ru.elmelix.tds.core

import kotlin.random.Random

internal object ReceivingRetryJitter : () -> Int {
    override fun invoke(): Int = Random.nextInt(501)
}
