@file:JvmName("PatchCoverageCalculatorKt")

package com.moengage.plugin.test.coverage.internal.verification

import kotlin.text.Regex

/** Repo-relative `.kt`/`.java` source files under any `src/<sourceSet>/(java|kotlin)/…` path. */
internal val sourcePathPattern = Regex("""(?:.+?/)?src/([^/]+)/(?:java|kotlin)/(.*)/([^/]+\.(?:kt|java))${'$'}""")

/** `@@ -a,b +c,d @@` — `c` is the new-side start line; a missing `,d` means d == 1. */
internal val hunkHeaderPattern = Regex("""@@ -\d+(?:,\d+)? \+(\d+)(?:,(\d+))? @@""")
