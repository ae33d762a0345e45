package com.moengage.plugin.test.coverage

import org.gradle.api.provider.Property

/**
 * The `testCoverage { }` block of the root build script; Gradle creates and implements it.
 */
abstract class TestCoverageExtension {
    /** Lowest changed-lines coverage, in percent, that lets the gate pass. */
    abstract val minChangedLinesCoverage: Property<Double>

    /** Build variant whose source sets count, e.g. `debug` or `freeDebug`. */
    abstract val variant: Property<String>
}
