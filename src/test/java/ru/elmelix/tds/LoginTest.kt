package ru.elmelix.tds

import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {
    @Test
    fun signsInWithCabinetAndEmailCode() {
        val home = signIn()
        waitForText(home, "acme")
        assertTrue(Session(home).isLoggedIn)
    }
}
