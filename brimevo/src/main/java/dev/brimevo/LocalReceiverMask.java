/*
 * Attaches an RGBA8 texture as colour attachment 1 of the main render target for a capture window.
 * Shaders whose nahrLocalLight output is at location 1 can then write to that texture. begin
 * recreates the texture when the target size or framebuffer changes, then attaches and clears it,
 * but only when some effect needs it and the legacy property is unset. bind sets draw buffers and
 * the NahrLocalReceiverEnabled uniform for each shader. end detaches the texture. bindResolve
 * afterwards gives the texture, or a fallback, to a later shader along with a ready flag.
 */
package dev.brimevo;

import dev.brimevo.compat.DepthState;
import dev.brimevo.compat.Framebuffer;
import dev.brimevo.compat.ShaderProgram;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

import static org.lwjgl.opengl.GL11.GL_COLOR;
import static org.lwjgl.opengl.GL11.GL_NEAREST;
import static org.lwjgl.opengl.GL11.GL_RGBA;
import static org.lwjgl.opengl.GL11.GL_RGBA8;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glDeleteTextures;
import static org.lwjgl.opengl.GL11.glDrawBuffer;
import static org.lwjgl.opengl.GL11.glGenTextures;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glTexImage2D;
import static org.lwjgl.opengl.GL11.glTexParameteri;
import static org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE;
import static org.lwjgl.opengl.GL20.glDrawBuffers;
import static org.lwjgl.opengl.GL20.glGetUniformLocation;
import static org.lwjgl.opengl.GL20.glUniform1i;
import static org.lwjgl.opengl.GL30.GL_COLOR_ATTACHMENT0;
import static org.lwjgl.opengl.GL30.GL_COLOR_ATTACHMENT1;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_COMPLETE;
import static org.lwjgl.opengl.GL30.glCheckFramebufferStatus;
import static org.lwjgl.opengl.GL30.glClearBufferfv;
import static org.lwjgl.opengl.GL30.glFramebufferTexture2D;
import static org.lwjgl.opengl.GL30.glGetFragDataLocation;

/**
 * Captures effect-receiver coverage into a second colour attachment of the main render target.
 * Skipped when the legacy black-patch renderer is selected through the nahr.blackPatchLegacy property.
 */
public final class LocalReceiverMask {
   /**
    * The texture is tied to the size and framebuffer recorded beside it. A change in any of them
    * recreates it.
    */
   private static int texture;
   private static int width;
   private static int height;
   private static int framebuffer;
   /**
    * capturing is true only between a successful begin and end. ready survives end, so bindResolve
    * can still use the texture, until the next begin or reset.
    */
   private static boolean capturing;
   private static boolean ready;
   /**
    * Maps a program name to its NahrLocalReceiverEnabled location, or -1 when the program does not
    * write nahrLocalLight at location 1.
    */
   private static final Map<Integer, Integer> outputs = new HashMap<>();

   public static void reset() {
      // The texture is detached from the framebuffer before it is deleted. Zeroing framebuffer
      // forces reallocation on the next begin.
      end();
      if (texture != 0) glDeleteTextures(texture);
      texture = 0;
      framebuffer = 0;
      height = 0;
      width = 0;
      ready = false;
      outputs.clear();
   }

   public static void begin() {
      // Both flags are cleared first, so any early return or throw leaves bindResolve on its
      // fallback.
      end();
      ready = false;
      capturing = false;
      Minecraft minecraft = Minecraft.getInstance();
      if (!WaterConfig.INSTANCE.enabled
         || (!WaterConfig.INSTANCE.ambientOcclusion
            && !(WaterConfig.INSTANCE.localShadows && LocalLightShadows.count > 0)
            && !(WaterConfig.INSTANCE.sunShadows && Daylighting.weight() > 0.0F)
            && !(WaterConfig.INSTANCE.moonShadows && LumaNight.weight() > 0.0F))
         || Boolean.getBoolean("nahr.blackPatchLegacy")) return;
      Framebuffer target = Framebuffer.wrap(minecraft.gameRenderer.mainRenderTarget());
      if (target.textureWidth < 1 || target.textureHeight < 1) return;
      // Restored in the finally block, including when the incompleteness check throws.
      int oldDraw = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
      int oldTexture = glGetInteger(GL_TEXTURE_BINDING_2D);
      try {
         DepthState.bindFramebuffer(GL_DRAW_FRAMEBUFFER, target.fbo);
         if (texture == 0 || width != target.textureWidth || height != target.textureHeight || framebuffer != target.fbo) {
            if (texture != 0) glDeleteTextures(texture);
            texture = glGenTextures();
            glBindTexture(GL_TEXTURE_2D, texture);
            width = target.textureWidth;
            height = target.textureHeight;
            framebuffer = target.fbo;
            glTexImage2D(
               GL_TEXTURE_2D,
               0,
               GL_RGBA8,
               width,
               height,
               0,
               GL_RGBA,
               GL_UNSIGNED_BYTE,
               (ByteBuffer)null
            );
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
         }
         glFramebufferTexture2D(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT1, GL_TEXTURE_2D, texture, 0);
         if (glCheckFramebufferStatus(GL_DRAW_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Local receiver framebuffer incomplete");
         }
         glDrawBuffers(new int[] { GL_COLOR_ATTACHMENT0, GL_COLOR_ATTACHMENT1 });
         // Index 1 refers to the second entry of the draw-buffer list, which is why both
         // attachments are enabled just before the clear. Switching back to colour 0 keeps other
         // draws off the mask until bind enables it.
         glClearBufferfv(GL_COLOR, 1, new float[] { 0.0F, 0.0F, 0.0F, 0.0F });
         glDrawBuffer(GL_COLOR_ATTACHMENT0);
         ready = true;
         capturing = true;
      } finally {
         glBindTexture(GL_TEXTURE_2D, oldTexture);
         DepthState.bindFramebuffer(GL_DRAW_FRAMEBUFFER, oldDraw);
      }
   }

   /** Routes ordinary Minecraft geometry to colour 0 and effect geometry to colour 1. */
   public static void bind(ShaderProgram shader) {
      int location = outputs
         .computeIfAbsent(
            shader.getGlRef(),
            id -> glGetFragDataLocation(id, "nahrLocalLight") == 1
               ? glGetUniformLocation(id, "NahrLocalReceiverEnabled")
               : -1
         );
      if (!capturing) {
         if (location >= 0) glUniform1i(location, 0);
         return;
      }
      boolean target = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING) == framebuffer;
      // Sends 1 when local shadows have lights, 2 for any other capture, and 0 when a different
      // framebuffer is bound.
      if (location >= 0) glUniform1i(location, target ? (WaterConfig.INSTANCE.localShadows && LocalLightShadows.count > 0 ? 1 : 2) : 0);
      if (!target) return;
      if (location >= 0) {
         glDrawBuffers(new int[] { GL_COLOR_ATTACHMENT0, GL_COLOR_ATTACHMENT1 });
      } else {
         glDrawBuffer(GL_COLOR_ATTACHMENT0);
      }
   }

   /**
    * Attachment changes apply to the bound framebuffer, so the target is bound to detach the
    * texture and the previous binding is then restored.
    */
   public static void end() {
      if (!capturing) return;
      int old = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
      DepthState.bindFramebuffer(GL_DRAW_FRAMEBUFFER, framebuffer);
      glDrawBuffer(GL_COLOR_ATTACHMENT0);
      glFramebufferTexture2D(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT1, GL_TEXTURE_2D, 0, 0);
      DepthState.bindFramebuffer(GL_DRAW_FRAMEBUFFER, old);
      capturing = false;
   }

   public static void bindResolve(ShaderProgram shader, int fallback) {
      shader.addSampler("LocalReceiver", ready ? texture : fallback);
      // The legacy property reports 2, whatever the value of ready.
      shader.getUniformOrDefault("LocalReceiverReady").set(Boolean.getBoolean("nahr.blackPatchLegacy") ? 2 : (ready ? 1 : 0));
   }
}
