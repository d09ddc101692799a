package ru.elmelix.tds

import org.junit.Test

/** The app's start (see README): the stand-in runs, the launcher activity opens, and what it shows is printed. */
class AppStart : AppTest() {
    @Test
    fun start() = print(screenText(launch(LoginActivity::class.java)))
}
