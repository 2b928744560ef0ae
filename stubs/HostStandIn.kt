// Stand-in for the hosts, Fabric Loader and Cobblemon, which can't be had here; it does their part for this
// mod and no more. As Fabric Loader: reads fabric.mod.json and initializes each main entrypoint. As
// Cobblemon: GraalShowdownUnbundler.attemptUnbundle would leave Showdown in showdown/ under the working
// folder; here the user put it there, so nothing is extracted. As Mixin at that method's TAIL: calls each
// @Inject handler for attemptUnbundle from the mixin config that fabric.mod.json names.

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.lang.invoke.MethodHandles
import net.fabricmc.api.ModInitializer
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.ClassNode
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

private const val UNBUNDLER = "com.cobblemon.mod.common.battles.runner.graal.GraalShowdownUnbundler"
private val loader = ModInitializer::class.java.classLoader

private fun readJson(name: String): JsonObject =
    requireNotNull(loader.getResourceAsStream(name)) { "$name was not found" }
        .reader().use { JsonParser().parse(it).asJsonObject }

// @Mixin is kept in the class file only, so its targets are read from the bytecode, as Mixin does.
private fun targetsOf(mixin: Class<*>): List<*> {
    val node = ClassNode()
    loader.getResourceAsStream(Type.getInternalName(mixin) + ".class")!!.use { ClassReader(it).accept(node, 0) }
    val values = node.invisibleAnnotations.orEmpty().single { it.desc == Type.getDescriptor(Mixin::class.java) }.values
    // Only string targets are read here, while Mixin also accepts classes given as value.
    return values[values.indexOf("targets") + 1] as List<*>
}

// Mixin merges a handler into its target; here the handler runs on a subclass of the abstract mixin.
private fun instanceOf(mixin: Class<*>): Any {
    val superName = Type.getInternalName(mixin)
    val writer = ClassWriter(0)
    writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, "$superName\$Host", null, superName, null)
    writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null).apply {
        visitVarInsn(Opcodes.ALOAD, 0)
        visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false)
        visitInsn(Opcodes.RETURN)
        visitMaxs(1, 1)
    }
    writer.visitEnd()
    val host = MethodHandles.privateLookupIn(mixin, MethodHandles.lookup()).defineClass(writer.toByteArray())
    return host.getConstructor().newInstance()
}

fun main() {
    val mod = readJson("fabric.mod.json")
    // An entry written as an object with a value fails asString here, while Fabric Loader accepts
    // that form.
    for (entrypoint in mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
        (Class.forName(entrypoint.asString).getConstructor().newInstance() as ModInitializer).onInitialize()
    }
    for (configName in mod.getAsJsonArray("mixins")) {
        val config = readJson(configName.asString)
        for (name in config.getAsJsonArray("mixins")) {
            val mixin = Class.forName(config.get("package").asString + "." + name.asString)
            if (UNBUNDLER !in targetsOf(mixin)) continue
            val handlers = mixin.declaredMethods.filter {
                it.getAnnotation(Inject::class.java)?.method?.contains("attemptUnbundle") == true
            }
            if (handlers.isEmpty()) continue
            val target = instanceOf(mixin)
            for (handler in handlers) {
                handler.isAccessible = true
                handler.invoke(target, CallbackInfo("attemptUnbundle", false))
            }
        }
    }
}
