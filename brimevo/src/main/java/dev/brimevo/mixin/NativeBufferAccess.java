/*
 * Reads the integer OpenGL object handle held inside a backend GPU buffer.
 */
package dev.brimevo.mixin;

import com.mojang.renderpearl.backend.opengl.GlBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GlBuffer.class)
public interface NativeBufferAccess {
    @Accessor("handle")
    int blazma$id();
}
