// Stand-in for Fabric Loader's entry point interface, which no registry serves: only what the mod calls.
package net.fabricmc.api

interface ModInitializer {
    fun onInitialize()
}
