/*
 * Runs ShowdownPatcher.patch on the showdown directory at the end of the Graal Showdown
 * unbundler's attemptUnbundle method.
 */
package diax.apschampionsstatus.mixin

import diax.apschampionsstatus.ShowdownPatcher
import java.nio.file.Paths
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(targets = ["com.cobblemon.mod.common.battles.runner.graal.GraalShowdownUnbundler"], remap = false)
abstract class GraalShowdownUnbundlerMixin {
    /**
     * TAIL injects before the method's final return, so the patch follows the unbundling work;
     * early returns or thrown exceptions skip it.
     */
    @Inject(method = ["attemptUnbundle"], at = [At("TAIL")], remap = false)
    private fun apsChampionsStatusPatch(ci: CallbackInfo) {
        // This relative path resolves against the process working directory.
        ShowdownPatcher.patch(Paths.get("showdown"))
    }
}
