package com.example.chessapp.tools

import kotlin.system.exitProcess
import org.junit.runner.JUnitCore

/** Starts the app outside `mvn test`: runs AppLauncher under Robolectric. */
fun main() {
    val result = JUnitCore.runClasses(AppLauncher::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    println("RunApp: " + (if (result.wasSuccessful()) "OK" else "FAILED") + " in ${result.runTime} ms")
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
