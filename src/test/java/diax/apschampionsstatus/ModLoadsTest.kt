/*
 * Checks the mod's resources: the one main entrypoint in fabric.mod.json is built and logs a
 * single load message, and its mixin config names a loadable class.
 */
package diax.apschampionsstatus

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.fabricmc.api.ModInitializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ModLoadsTest {
    private fun json(name: String): JsonObject =
        javaClass.classLoader.getResourceAsStream(name)!!.reader().use { JsonParser().parse(it).asJsonObject }

    @Test
    fun `Fabric creates the main entrypoint that logs the load, and the mixin config names a real class`() {
        val mod = json("fabric.mod.json")
        // single() fails the test unless exactly one entry is listed; the mixins arrays below are
        // held to the same rule.
        val main = mod.getAsJsonObject("entrypoints").getAsJsonArray("main").single().asString
        val entrypoint = Class.forName(main).getConstructor().newInstance() as ModInitializer

        assertEquals(listOf("APS Champions Status loaded"), logged { entrypoint.onInitialize() }.map { it.message })

        val config = json(mod.getAsJsonArray("mixins").single().asString)
        val mixin = config.getAsJsonArray("mixins").single().asString
        // No assertion is needed here: Class.forName throws if the joined package and mixin name
        // match no class.
        Class.forName(config.get("package").asString + "." + mixin)
    }
}
