/*
 * Tests ShowdownPatcher.patch against small Showdown scripts written into a temporary folder. Each
 * test writes conditions.js and moves.js, runs the patch on a root, then compares the file text
 * with expected strings and counts SEVERE records captured through logged. The expected edits
 * halve the paralysis chance, give freeze a turn counter and raise Rest's sleep count from 2 to 3.
 */
package diax.apschampionsstatus

import java.nio.file.Files
import java.nio.file.Path
import java.util.logging.Level
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

private val CONDITIONS = """
export const Conditions = {
	par: {
		onBeforeMove(pokemon) {
			if (this.randomChance(1, 4)) {
				return false;
			}
		},
	},
	slp: {
		name: 'slp',
	},
	frz: {
		onBeforeMove(pokemon, target, move) {
			if (move.flags['defrost']) return;
			if (this.randomChance(1, 5)) {
				pokemon.cureStatus();
				return;
			}
			return false;
		},
	},
	psn: {
		name: 'psn',
	},
};
""".trimStart()

private val MOVES = """
export const Moves = {
	rest: {
		onHit(target) {
			target.statusState.time = 2;
			target.statusState.startTime = 2;
		},
	},
	retaliate: {
		basePower: 70,
	},
};
""".trimStart()

/**
 * Built from CONDITIONS by two exact replacements, so any other change the patcher makes fails the
 * equality checks. With the counter, a frozen Pokémon's third blocked move gives 3 >= 3 and is
 * cured whatever the chance.
 */
private val PATCHED_CONDITIONS = CONDITIONS
    .replace("randomChance(1, 4)", "randomChance(1, 8)")
    .replace(
        "if (this.randomChance(1, 5)) {",
        "pokemon.statusState.apsChampionsFreezeTurns = (pokemon.statusState.apsChampionsFreezeTurns || 0) + 1;\n" +
            "\t\t\tif (pokemon.statusState.apsChampionsFreezeTurns >= 3 || this.randomChance(1, 4)) {",
    )

class ShowdownPatcherTest {
    @TempDir
    lateinit var root: Path

    // Passing null for a script skips writing it, so a test can leave one file missing.
    private fun write(data: Path, conditions: String? = CONDITIONS, moves: String? = MOVES) {
        Files.createDirectories(data)
        conditions?.let { Files.writeString(data.resolve("conditions.js"), it) }
        moves?.let { Files.writeString(data.resolve("moves.js"), it) }
    }

    private fun read(file: Path) = Files.readString(file)

    /** Patches root and returns the errors that were logged. */
    private fun patchErrors(root: Path) = logged { ShowdownPatcher.patch(root) }.filter { it.level == Level.SEVERE }

    @Test
    fun `patches paralysis, freeze and Rest once, keeping all other text`() {
        write(root.resolve("data"))

        // The second run finds the scripts already patched and leaves them as they are.
        repeat(2) {
            ShowdownPatcher.patch(root)
            assertEquals(PATCHED_CONDITIONS, read(root.resolve("data/conditions.js")))
            // Both "= 2;" lines, time and startTime, are expected to become "= 3;".
            assertEquals(MOVES.replace("= 2;", "= 3;"), read(root.resolve("data/moves.js")))
        }
    }

    @Test
    fun `finds the scripts under a nested data folder`() {
        write(root.resolve("sim/data"))

        ShowdownPatcher.patch(root)

        assertEquals(PATCHED_CONDITIONS, read(root.resolve("sim/data/conditions.js")))
    }

    @Test
    fun `a missing folder or script is logged and changes nothing`() {
        val missing = root.resolve("showdown")
        // A root that does not exist gives one error and is not created.
        assertEquals(1, patchErrors(missing).size)
        assertFalse(Files.exists(missing))

        write(root.resolve("data"), moves = null)
        // With moves.js absent, one error is logged and conditions.js keeps its original text.
        assertEquals(1, patchErrors(root).size)
        assertEquals(CONDITIONS, read(root.resolve("data/conditions.js")))
    }

    @Test
    fun `an unexpected paralysis block leaves both scripts as they were`() {
        // Adds a second randomChance(1, 4) call after the paralysis block, so that text occurs
        // twice.
        val twoChecks = CONDITIONS.replace("return false;\n\t\t\t}", "return false;\n\t\t\t}\n\t\t\tthis.randomChance(1, 4);")
        write(root.resolve("data"), conditions = twoChecks)

        assertEquals(2, patchErrors(root).size)

        assertEquals(twoChecks, read(root.resolve("data/conditions.js")))
        // moves.js is untouched too, so an unexpected conditions.js stops the Rest edit as well.
        assertEquals(MOVES, read(root.resolve("data/moves.js")))
    }

    @Test
    fun `an unexpected Rest block leaves moves js as it was while conditions js is patched`() {
        // Two Rest shapes that differ from MOVES: the startTime line removed, and time set to 4.
        // write restores both files each pass, so the second case also starts from unpatched
        // conditions.js.
        for (moves in listOf(MOVES.replace("\t\t\ttarget.statusState.startTime = 2;\n", ""), MOVES.replace("time = 2", "time = 4"))) {
            write(root.resolve("data"), moves = moves)

            assertEquals(2, patchErrors(root).size)

            // Unlike the paralysis case, a bad Rest block does not stop conditions.js from being
            // patched.
            assertEquals(PATCHED_CONDITIONS, read(root.resolve("data/conditions.js")))
            assertEquals(moves, read(root.resolve("data/moves.js")))
        }
    }
}
