/*
 * Rewrites two Cobblemon Showdown data scripts in place to change battle rules. It edits
 * conditions.js to lower the paralysis chance and add a counted freeze thaw, then edits moves.js
 * to fix Rest's sleep timer. Each edit works on the text between two object-key markers, found by
 * patchRegion, and PatchFailure lets a transform abort cleanly. Every failure is logged and ends
 * the run early. Each edit first checks whether its change is already present, so running it again
 * leaves the text unchanged.
 */
package diax.apschampionsstatus

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

object ShowdownPatcher {
    private val logger = System.getLogger("aps_champions_status")

    fun patch(root: Path) {
        // Returning here happens before any file is read, so nothing is changed.
        if (!Files.isDirectory(root)) {
            logger.log(System.Logger.Level.ERROR, "Cobblemon Showdown directory was not found at {0}; status rules were not changed.", root.toAbsolutePath())
            return
        }

        val conditions = findScript(root, "conditions.js")
        val moves = findScript(root, "moves.js")
        // Both scripts are located before either is read, so a missing file leaves both untouched.
        if (conditions == null || moves == null) {
            logger.log(System.Logger.Level.ERROR, "Could not locate Cobblemon Showdown data/conditions.js and data/moves.js. Status rules were not changed.")
            return
        }
        val original = try {
            Files.readString(conditions, StandardCharsets.UTF_8)
        } catch (exception: IOException) {
            logger.log(System.Logger.Level.ERROR, "Could not read Showdown conditions file: {0}", exception.message)
            return
        }

        // Paralysis: lower the full-paralysis chance from 1 in 4 to 1 in 8.
        val paralyzed = patchRegion(
            original,
            startMarker = "par: {",
            endMarker = "slp: {",
        ) { region ->
            if (Regex("""randomChance\s*\(\s*1\s*,\s*8\s*\)""").containsMatchIn(region)) {
                // The 1-in-8 check is already there, so the block is returned unchanged and a
                // second run does not fail the count below.
                return@patchRegion region
            }
            val oneInFour = Regex("""randomChance\s*\(\s*1\s*,\s*4\s*\)""")
            val count = oneInFour.findAll(region).count()
            // Zero or several matches would make the replacement ambiguous, so the patch is
            // refused.
            if (count != 1) throw PatchFailure("Expected one paralysis 1-in-4 check; found $count")
            oneInFour.replace(region, "randomChance(1, 8)")
        } ?: run {
            logger.log(System.Logger.Level.ERROR, "Could not patch paralysis: expected source block was not found.")
            return
        }

        // Freeze: count move attempts and thaw for sure on the third, otherwise 1 in 4.
        val frozen = patchRegion(
            paralyzed,
            startMarker = "frz: {",
            endMarker = "psn: {",
        ) { region ->
            if (
                region.contains("apsChampionsFreezeTurns >= 3") &&
                Regex("""randomChance\s*\(\s*1\s*,\s*4\s*\)""").containsMatchIn(region)
            ) {
                return@patchRegion region
            }

            // Group 1 keeps the handler header and its defrost early return. The following 1-in-4
            // or 1-in-5 chance test is replaced, so either source variant is accepted.
            val beforeMove = Regex("""(onBeforeMove\(pokemon,\s*target,\s*move\)\s*\{\s*if\s*\(move\.flags\[['"]defrost['"]]\)\s*return;\s*)if\s*\(this\.randomChance\(1,\s*[45]\)\)\s*\{""")
            val count = beforeMove.findAll(region).count()
            if (count != 1) throw PatchFailure("Expected one freeze onBeforeMove chance block; found $count")

            // The counter lives in statusState and is incremented before the test. Attempts 1 and
            // 2 thaw at 25%, and attempt 3 gives a count of 3 and always thaws.
            beforeMove.replace(region) { match ->
                match.groupValues[1] +
                    "pokemon.statusState.apsChampionsFreezeTurns = (pokemon.statusState.apsChampionsFreezeTurns || 0) + 1;\n" +
                    "\t\t\tif (pokemon.statusState.apsChampionsFreezeTurns >= 3 || this.randomChance(1, 4)) {"
            }
        } ?: run {
            logger.log(System.Logger.Level.ERROR, "Could not patch freeze: expected source block was not found.")
            return
        }

        // conditions.js is written before moves.js is even read, so a later Rest failure leaves
        // the status edits on disk.
        try {
            Files.writeString(conditions, frozen, StandardCharsets.UTF_8)
        } catch (exception: IOException) {
            logger.log(System.Logger.Level.ERROR, "Could not write Showdown conditions file: {0}", exception.message)
            return
        }

        val movesText = try {
            Files.readString(moves, StandardCharsets.UTF_8)
        } catch (exception: IOException) {
            logger.log(System.Logger.Level.ERROR, "Could not read Showdown moves file: {0}", exception.message)
            return
        }

        // Rest: set both sleep timer assignments to 3.
        val rested = patchRegion(
            movesText,
            startMarker = "rest: {",
            endMarker = "retaliate: {",
        ) { region ->
            val sleepTimer = Regex("""(\b[A-Za-z_$][A-Za-z0-9_$]*\.statusState\.(?:time|startTime)\s*=\s*)(2|3)(\s*;)""")
            // This collects which timer fields are assigned anywhere in the Rest block. Both time
            // and startTime must appear, or the block layout is not the expected one.
            val timerFields = Regex("""statusState\.(time|startTime)\s*=""").findAll(region).map { it.groupValues[1] }.toSet()
            if ("time" !in timerFields || "startTime" !in timerFields) {
                throw PatchFailure("Rest does not contain both sleep timer assignments")
            }
            // For example, "pokemon.statusState.startTime = 2;" splits into the prefix, "2" and
            // ";", and becomes "... = 3;". A value of 3 is rewritten to itself.
            sleepTimer.replace(region) { match -> match.groupValues[1] + "3" + match.groupValues[3] }
                .also { updated ->
                    val assigned = Regex("""statusState\.(time|startTime)\s*=\s*(\d+)""").findAll(updated).map { it.groupValues[2] }
                    // The sleepTimer pattern only replaces 2 or 3. Any other number, such as "=
                    // 4", survives and is caught by this check.
                    if (assigned.any { it != "3" }) {
                        throw PatchFailure("Rest sleep timer assignments were not safely converted to 3")
                    }
                }
        } ?: run {
            logger.log(System.Logger.Level.ERROR, "Could not patch Rest: expected source block was not found.")
            return
        }

        try {
            Files.writeString(moves, rested, StandardCharsets.UTF_8)
        } catch (exception: IOException) {
            logger.log(System.Logger.Level.ERROR, "Could not write Showdown moves file: {0}", exception.message)
            return
        }

        logger.log(
            System.Logger.Level.INFO,
            "Custom battle rules applied. Paralysis: 12.5%; freeze: 25% chance with guaranteed thaw on the third eligible move attempt; Rest sleep timer: 3.",
        )
    }

    private fun findScript(root: Path, fileName: String): Path? {
        val direct = root.resolve("data").resolve(fileName)
        // The conventional data/ location is tried first, which avoids walking the whole tree.
        if (Files.isRegularFile(direct)) return direct
        return try {
            // The walk is a lazy stream that use closes. The first file with this name inside a
            // directory called "data" is taken, in walk order.
            Files.walk(root).use { paths ->
                paths
                    .filter { Files.isRegularFile(it) && it.fileName.toString() == fileName && it.parent?.fileName?.toString() == "data" }
                    .findFirst()
                    .orElse(null)
            }
        } catch (exception: IOException) {
            logger.log(System.Logger.Level.ERROR, "Could not search Showdown scripts: {0}", exception.message)
            null
        }
    }

    // Transforms the text from startMarker up to endMarker; null if a marker is missing or the transform fails.
    private fun patchRegion(
        content: String,
        startMarker: String,
        endMarker: String,
        transform: (String) -> String,
    ): String? {
        // Only the first occurrence of startMarker is used.
        val start = content.indexOf(startMarker)
        if (start < 0) return null
        // The search begins after the start marker, so the end must follow it. The region runs up
        // to the end marker but does not include it.
        val end = content.indexOf(endMarker, start + startMarker.length)
        if (end < 0) return null
        // Only PatchFailure is turned into null here, and any other exception from the transform
        // propagates.
        val updatedRegion = try {
            transform(content.substring(start, end))
        } catch (failure: PatchFailure) {
            logger.log(System.Logger.Level.ERROR, failure.message)
            return null
        }
        // Text outside the region, including endMarker itself, is kept exactly as it was.
        return content.substring(0, start) + updatedRegion + content.substring(end)
    }

    /**
     * This is private and thrown only by the transforms, so patchRegion can tell a deliberate
     * refusal apart from other errors.
     */
    private class PatchFailure(message: String) : RuntimeException(message)
}
