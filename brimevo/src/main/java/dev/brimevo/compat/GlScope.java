/*
 * Snapshots a broad set of OpenGL state when constructed and puts it back on close, so it is used
 * with try-with-resources around raw GL work on the thread that owns the current context. Field
 * initializers read most values before the constructor body runs. The constructor then unbinds the
 * pixel pack and unpack buffers and the sampler on every texture unit from 0 to 15. close writes
 * the saved values straight to GL. It then calls synchronizeNative so GlStateManager's cache
 * agrees with GL, and finally restores indexed blend state, clear depth and the DepthState logical
 * depth function.
 */
package dev.brimevo.compat;

import com.mojang.renderpearl.backend.opengl.GlStateManager;
import com.mojang.renderpearl.frontend.FrontendCommandEncoder;

import dev.brimevo.mixin.NativeEncoderAccess;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.ARBClipControl;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

//OPENGL ONLY
public final class GlScope implements AutoCloseable {
    /**
     * The logical depth function is kept apart from the GL depth function and handed back to
     * DepthState on close. Indexed blend state is captured only when improved transparency is on;
     * otherwise the field is null and close skips it.
     */
    private final int logicalDepthFunction = DepthState.logicalFunction(); private final IndexedBlendState indexedBlend = indexedNeeded()?new IndexedBlendState():null;
    /**
     * Returns false while the client or its game renderer does not exist yet, so no indexed state
     * is captured then.
     */
    private static boolean indexedNeeded(){ var mc = Minecraft.getInstance(); return mc != null && mc.gameRenderer != null && mc.gameRenderer.useImprovedTransparency(); }
    /**
     * Without ARB_clip_control these fall back to a lower-left origin and negative-one-to-one
     * depth. close also skips glClipControl in that case, so the fallbacks are never applied.
     */
    private final int clipOrigin = GL.getCapabilities().GL_ARB_clip_control ? GL11.glGetInteger(ARBClipControl.GL_CLIP_ORIGIN) : ARBClipControl.GL_LOWER_LEFT, clipDepth = GL.getCapabilities().GL_ARB_clip_control ? GL11.glGetInteger(ARBClipControl.GL_CLIP_DEPTH_MODE) : ARBClipControl.GL_NEGATIVE_ONE_TO_ONE;
    private final double clearDepth = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);
    private final double[] depthRange = new double[2];
    /**
     * Field initializers run before the constructor body, so the pack and unpack bindings and the
     * active texture unit are read here, before the constructor changes them.
     */
    private final int unpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING),pack = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING),program=GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM),vao=GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING),array=GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING),draw=GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING),read=GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING),active=GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE),front=GL11.glGetInteger(GL11.GL_FRONT_FACE),depthFunction=GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
    private final boolean blend=GL11.glIsEnabled(GL11.GL_BLEND),depth=GL11.glIsEnabled(GL11.GL_DEPTH_TEST),cull=GL11.glIsEnabled(GL11.GL_CULL_FACE),scissor=GL11.glIsEnabled(GL11.GL_SCISSOR_TEST),mask=GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    private final int[] viewport=new int[4],textures=new int[16],samplers=new int[16];
    private final int srcRgb=GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB),dstRgb=GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),srcA=GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA),dstA=GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
    public GlScope(){
        // With no pixel buffer bound, pixel transfer calls inside the scope take client memory
        // pointers rather than buffer offsets.
        GL11.glGetDoublev(GL11.GL_DEPTH_RANGE,depthRange); GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER,0); GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER,0); GL11.glGetIntegerv(GL11.GL_VIEWPORT,viewport);
        // Each unit is made active to read its 2D texture and sampler. Unbinding the sampler lets
        // the texture's own parameters apply inside the scope. The loop leaves unit 15 active,
        // hence the reset to the saved unit right after.
        for(int i=0;i<16;i++){ GL13.glActiveTexture(GL13.GL_TEXTURE0+i); textures[i]=GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D); samplers[i]=GL11.glGetInteger(GL33.GL_SAMPLER_BINDING); GL33.glBindSampler(i,0); }
        GL13.glActiveTexture(active);
    }
    private static void state(int cap,boolean enabled){ if(enabled)GL11.glEnable(cap); else GL11.glDisable(cap); }
    /**
     * Snapshots whatever GL state is live now and replays it through GlStateManager. The final GL
     * values equal the snapshot, so the net effect is to bring the manager's cache in line with
     * GL.
     */
    public static void synchronizeNative(){new NativeState().restore();}
    @Override
    public void close(){
        if(GL.getCapabilities().GL_ARB_clip_control) ARBClipControl.glClipControl(clipOrigin,clipDepth); GL11.glDepthRange(depthRange[0],depthRange[1]); GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER,unpack); GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER,pack);
        // Textures and samplers bind to the active unit, so each unit is activated in turn, and
        // the saved active unit is reselected only after the loop.
        for(int i=0;i<16;i++){GL13.glActiveTexture(GL13.GL_TEXTURE0+i);GL11.glBindTexture(GL11.GL_TEXTURE_2D,textures[i]);GL33.glBindSampler(i,samplers[i]);}GL13.glActiveTexture(active); GL20.glUseProgram(program); GL30.glBindVertexArray(vao); GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER,array); GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER,draw); GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER,read); GL11.glViewport(viewport[0],viewport[1],viewport[2],viewport[3]); GL14.glBlendFuncSeparate(srcRgb,dstRgb,srcA,dstA); GL11.glDepthMask(mask); GL11.glDepthFunc(depthFunction); GL11.glFrontFace(front);
        // Synchronizing after the raw restore makes GlStateManager cache the restored values.
        // Indexed blend runs after that because synchronizeNative toggles blend on draw buffer 0,
        // and the per-buffer value should be the last one applied there.
        state(GL11.GL_BLEND,blend); state(GL11.GL_DEPTH_TEST,depth); state(GL11.GL_CULL_FACE,cull); state(GL11.GL_SCISSOR_TEST,scissor); synchronizeNative(); if(indexedBlend!=null)indexedBlend.restore(); GL11.glClearDepth(clearDepth); DepthState.logicalFunction(logicalDepthFunction); DepthState.invalidate();
    }
    private static final class NativeState {
        final int active=GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE),program=GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM),vao=GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING),draw=GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING),read=GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        final int[] textures=new int[16],vp=new int[4];
        final boolean depth=GL11.glIsEnabled(GL11.GL_DEPTH_TEST),blend=GL11.glIsEnabled(GL11.GL_BLEND),cull=GL11.glIsEnabled(GL11.GL_CULL_FACE),mask=GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        final int func=GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        final int srcRgb=GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB),dstRgb=GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),srcA=GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA),dstA=GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        NativeState(){
            GL11.glGetIntegerv(GL11.GL_VIEWPORT,vp);
            for(int i=0;i<16;i++){GL13.glActiveTexture(GL13.GL_TEXTURE0+i);textures[i]=GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);} GL13.glActiveTexture(active);
        }
        // Each value is first set to something different so the cached state manager is forced to re-issue the real value.
        @SuppressWarnings({"resource","MagicConstant"})
        void restore(){
            var encoder=((NativeEncoderAccess)((FrontendCommandEncoder)(Object)com.mojang.blaze3d.systems.RenderSystem.getDevice().createCommandEncoder()).backend());
            encoder.blazma$program(null); encoder.blazma$pipeline(null);
            // Only units 0 to 11 are replayed here. Activating unit (i+1)%12 before unit i makes
            // the cached unit differ; for example, i=11 activates unit 0 and then unit 11. Binding
            // texture 0 first does the same for the texture.
            for(int i=0;i<12;i++){GlStateManager._activeTexture(GL13.GL_TEXTURE0+((i+1)%12));GlStateManager._activeTexture(GL13.GL_TEXTURE0+i);GlStateManager._bindTexture(0);GlStateManager._bindTexture(textures[i]);}
            GlStateManager._activeTexture(active);GlStateManager._glUseProgram(0);GlStateManager._glUseProgram(program);
            GlStateManager._glBindVertexArray(0);GlStateManager._glBindVertexArray(vao);GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER,0);GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER,0);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER,draw);GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER,read);GlStateManager._viewport(0,0,1,1);GlStateManager._viewport(vp[0],vp[1],vp[2],vp[3]);
            // Depth test, blend and cull are always enabled first and disabled again only when the
            // snapshot had them off, so the final call differs from the one before it.
            GlStateManager._depthMask(!mask);GlStateManager._depthMask(mask);GlStateManager._depthFunc(GL11.GL_ALWAYS);GlStateManager._depthFunc(func);GlStateManager._enableDepthTest();if(!depth)GlStateManager._disableDepthTest();
            GlStateManager._enableBlend(0);if(!blend)GlStateManager._disableBlend(0);GlStateManager._enableCull();if(!cull)GlStateManager._disableCull();
            GlStateManager._blendFuncSeparate(GL11.GL_ONE,GL11.GL_ZERO,GL11.GL_ONE,GL11.GL_ZERO);
            GlStateManager._blendFuncSeparate(srcRgb,dstRgb,srcA,dstA);
        }
    }
}
