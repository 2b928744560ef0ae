/*
 * Writes one informational line to the "aps_champions_status" logger when the mod is initialized.
 */
package diax.apschampionsstatus

import net.fabricmc.api.ModInitializer

class ApsChampionsStatus : ModInitializer {
    override fun onInitialize() {
        System.getLogger("aps_champions_status").log(
            System.Logger.Level.INFO,
            "APS Champions Status loaded",
        )
    }
}
