/*
 * A JUnit rule that swaps System.out for an in-memory stream during each test and restores the
 * saved stream afterwards. engine() keeps the lines beginning "engine: " and strips that prefix.
 */
package com.sytevio.motivicmidi

import org.junit.rules.ExternalResource
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/**
 * Collects what the stand-ins print on System.out while a test runs.
 */
class OutputLog : ExternalResource() {
    private val out = ByteArrayOutputStream()
    private val original = System.out

    override fun before() = System.setOut(PrintStream(out, true))

    override fun after() = System.setOut(original)

    fun clear() = out.reset()

    /**
     * The engine stand-in's calls, without their "engine: " prefix.
     */
    fun engine() = out.toString().lines().filter { it.startsWith("engine: ") }.map { it.removePrefix("engine: ") }
}
