/*
 * Setter-only accessors that overwrite the OpenGL command encoder's remembered last program and
 * last pipeline. The target class is named by a string rather than a class literal.
 */
package dev.brimevo.mixin;

import com.mojang.renderpearl.backend.opengl.GlProgram;
import com.mojang.renderpearl.backend.opengl.GlRenderPipeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "com.mojang.renderpearl.backend.opengl.GlCommandEncoder")
public interface NativeEncoderAccess {
    @Accessor("lastProgram")
    void blazma$program(GlProgram program);

    @Accessor("lastPipeline")
    void blazma$pipeline(GlRenderPipeline pipeline);
}
