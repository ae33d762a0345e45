/*
 * Fails the build when too few of the lines changed by a patch are covered by tests.
 * `configureFrom` fills the task's properties from the root project's `patchFile` Gradle property,
 * the extension settings and the Kover XML report path. It also makes the task depend on
 * `koverXmlReport` so the report exists before `verify` runs. `verify` passes the report, the diff
 * text and the variant to `PatchCoverageCalculator`, then compares the resulting percentage
 * against the threshold.
 */
package com.moengage.plugin.test.coverage.internal.verification

import com.moengage.plugin.test.coverage.TestCoverageExtension
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.UntrackedTask

/**
 * Being untracked, the task is never considered up to date and runs on every invocation.
 */
@UntrackedTask(because = "gates a CI-provided patch file, not a build-produced input")
internal abstract class PrCoverageCheckTask : DefaultTask() {

    @get:InputFile
    @get:PathSensitive(PathSensitivity.NONE)
    internal abstract val patchFile: RegularFileProperty

    @get:Input
    internal abstract val minChangedLinesCoverage: Property<Double>

    @get:Input
    internal abstract val variant: Property<String>

    /**
     * The report is not a tracked input, so only the `dependsOn` below orders its creation before
     * this task.
     */
    @get:Internal
    internal abstract val xmlReport: RegularFileProperty

    internal fun configureFrom(rootProject: Project, extension: TestCoverageExtension) {
        // The path given with `-PpatchFile` is resolved against the root project directory;
        // without it the property stays unset.
        patchFile.set(
            rootProject.providers.gradleProperty("patchFile")
                .map { rootProject.layout.projectDirectory.file(it) }
        )
        minChangedLinesCoverage.set(extension.minChangedLinesCoverage)
        variant.set(extension.variant)
        xmlReport.set(rootProject.layout.buildDirectory.file("reports/kover/report.xml"))
        dependsOn(rootProject.tasks.named("koverXmlReport"))
    }

    @TaskAction
    internal fun verify() {
        val result = PatchCoverageCalculator.calculate(
            xmlReport = xmlReport.get().asFile,
            unifiedDiff = patchFile.get().asFile.readText(),
            variant = variant.get()
        )

        val percentage = result.percentage
        // A null percentage means the diff touched no coverable lines, so the gate passes rather
        // than dividing by zero.
        if (percentage == null) {
            logger.lifecycle("Changed-lines coverage: n/a — no coverable lines changed, gate passed")
            return
        }

        val threshold = minChangedLinesCoverage.get()
        val summary =
            "Changed-lines coverage: ${"%.1f%%".format(percentage)} " +
                    "(${result.coveredLines}/${result.totalLines} covered), " +
                    "required ≥ ${"%.0f%%".format(threshold)}"
        // For example, 7 of 10 lines covered gives 70.0%, which fails an 80% threshold; exactly
        // equal passes.
        if (percentage < threshold) throw GradleException(summary)
        logger.lifecycle(summary)
    }
}
