package com.moengage.plugin.test.coverage.internal

/**
 * Source sets whose code the variant compiles: `main`, the variant and each camel-case word of it,
 * so `freeDebug` gives main, free, debug and freeDebug.
 */
internal fun variantSourceSets(variant: String): Set<String> =
    setOf("main", variant) +
        variant.split(Regex("(?=[A-Z])")).map { it.replaceFirstChar(Char::lowercaseChar) }
