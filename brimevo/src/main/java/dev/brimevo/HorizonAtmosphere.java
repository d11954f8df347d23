/*
 * Draws a fullscreen horizon-fog pass over the world that blends a cached sky colour into distant
 * pixels, using scene depth, cloud textures and sun or moon direction. Each frame, begin stores
 * the view and projection matrices and decides whether the pass is eligible. terrainRange may set
 * the fog start and end or suspend the pass, and horizonColor caches the colour and the partial
 * tick. finish then runs apply while the pass is still active and afterwards clears the per-frame
 * flags. reload must succeed before anything draws, because eligible returns false while program
 * is 0, and close releases the GL objects.
 */
package dev.brimevo;

import dev.brimevo.compat.DepthShader;
import dev.brimevo.compat.DepthState;
import dev.brimevo.compat.DepthTransport;
import dev.brimevo.compat.Environment;
import dev.brimevo.compat.Framebuffer;
import dev.brimevo.compat.RenderSystem;
import dev.brimevo.compat.ShaderProgram;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

public final class HorizonAtmosphere {
   /**
    * A value of 0 means no linked program. Both reload's failure path and close leave it at 0.
    */
   private static int program;
   private static int vao;
   /**
    * The private depth-texture copy used by the main-world pass. It is allocated at width by
    * height and reallocated when the viewport size changes.
    */
   private static int depth;
   private static int width;
   private static int height;
   /**
    * worldActive is recomputed in each begin and cleared in finish. suspended is set by
    * terrainRange. active() needs the first to be true and the second false.
    */
   private static boolean worldActive;
   private static boolean suspended;
   /**
    * These are written only by terrainRange's non-environmental branch and uploaded as
    * FogInterval. An environmental or ineligible frame keeps the previous values.
    */
   public static float rangeStart;
   public static float rangeEnd;
   private static float red;
   private static float green;
   private static float blue;
   /**
    * The partial tick last passed to horizonColor. apply reuses it for sky angle, moon, rain and
    * thunder.
    */
   private static float frameDelta;
   /**
    * Copied in begin because finish receives no matrices.
    */
   private static final Matrix4f view = new Matrix4f();
   private static final Matrix4f projection = new Matrix4f();
   /**
    * Maps a GL program name to {location of NahrFogMode, last uploaded mode}. The initial -1 is
    * never a valid mode, so the first call always uploads.
    */
   private static final HashMap<Integer, int[]> flags = new HashMap<>();

   /**
    * Requires a linked program, both config switches, a loaded level with a normal sky, no fluid
    * at the camera, and no blindness or darkness on the camera entity. A camera entity that is not
    * a LivingEntity skips the effect checks.
    */
   public static boolean eligible(final Camera camera) {
      Minecraft minecraft = Minecraft.getInstance();
      return program != 0 && WaterConfig.INSTANCE.enabled && WaterConfig.INSTANCE.horizonFog && minecraft.level != null && Environment.normalSky(minecraft.level) && camera.getFluidInCamera() == FogType.NONE && (!(camera.entity() instanceof LivingEntity living) || !living.hasEffect(MobEffects.BLINDNESS) && !living.hasEffect(MobEffects.DARKNESS));
   }

   public static boolean active() {
      return worldActive && !suspended;
   }

   /**
    * suspended is cleared here so that a suspension from the previous frame does not carry over.
    * terrainRange may set it again later in the frame. The matrices are copied with set so that
    * later changes by the caller do not reach finish.
    */
   public static void begin(final Matrix4f v, final Matrix4f p, final Camera camera) {
      Daylighting.inWorld = true;
      Rainbows.update(Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
      worldActive = eligible(camera);
      suspended = false;
      LumaNight.frame();
      view.set(v);
      projection.set(p);
      AtmosphereLighting.frame(camera, v, p);
   }

   public static void finish() {
      // The finally block clears the per-frame flags even if apply or the firefly pass throws.
      // Without it, bindFogUniform would keep reporting an active mode outside world rendering.
      try {
         if (active()) {
            apply(view, projection, true);
         }

         Vec3 cameraPos = Minecraft.getInstance().gameRenderer.mainCamera().position();
         // Fireflies render on every frame that reaches this line, whether or not the horizon pass
         // ran.
         Fireflies.render(view, projection, cameraPos.x, cameraPos.y, cameraPos.z, Double.NaN);
      } finally {
         worldActive = false;
         Daylighting.inWorld = false;
      }
   }

   /**
    * This method does nothing when the pass is ineligible, so suspended keeps its begin value.
    * Environmental fog suspends the pass and leaves the range alone. Otherwise the end is pulled
    * 12 blocks in from distance, with a floor of 24, and both bounds shrink with rain. For
    * distance 192 with no rain, end is 180 and start is 90. With full rain, end is 147.6 and start
    * is about 62.
    */
   public static void terrainRange(final Camera camera, final float distance, final boolean environmental, final float delta) {
      if (eligible(camera)) {
         suspended = environmental;
         if (!environmental) {
            float rain = Minecraft.getInstance().level.getRainLevel(delta);
            float end = Math.max(24.0F, distance - 12.0F) * (1.0F - 0.18F * rain);
            float start = end * (0.5F - 0.08F * rain);
            rangeStart = start;
            rangeEnd = end;
            RenderSystem.setShaderFogStart(start);
            RenderSystem.setShaderFogEnd(end);
         }
      }
   }

   /**
    * The result is cached for apply and also returned in a new array. With SkyColours enabled, the
    * incoming colour is ignored. Otherwise a smoothstep of rain sets how much sky colour replaces
    * the incoming colour. With rain 0, weight is 0.14. With rain 0.5, weight is 0.57. With rain 1,
    * the result is pure sky colour.
    */
   public static float[] horizonColor(final Camera camera, final ClientLevel level, final float delta, final float red, final float green, final float blue) {
      frameDelta = delta;
      if (SkyColours.enabled(level)) {
         Vec3 sky = SkyColours.horizon(level, delta);
         HorizonAtmosphere.red = (float)sky.x;
         HorizonAtmosphere.green = (float)sky.y;
         HorizonAtmosphere.blue = (float)sky.z;
         return new float[]{HorizonAtmosphere.red, HorizonAtmosphere.green, HorizonAtmosphere.blue};
      } else {
         Vec3 sky = Environment.skyColor(level, camera.position(), delta);
         float rain = level.getRainLevel(delta);
         float weather = rain * rain * (3.0F - 2.0F * rain);
         float weight = 0.14F + 0.86F * weather;
         HorizonAtmosphere.red = (float)(red * (1.0F - weight) + sky.x * weight);
         HorizonAtmosphere.green = (float)(green * (1.0F - weight) + sky.y * weight);
         HorizonAtmosphere.blue = (float)(blue * (1.0F - weight) + sky.z * weight);
         return new float[]{HorizonAtmosphere.red, HorizonAtmosphere.green, HorizonAtmosphere.blue};
      }
   }

   /**
    * Mode is 0 when inactive, 1 when active, and 2 when active with airMist. The upload is skipped
    * when the uniform is absent (location -1) or the mode is unchanged for that program.
    * glUniform1f writes to the program that is current, so this relies on shader being bound.
    */
   public static void bindFogUniform(final ShaderProgram shader) {
      AtmosphereLighting.bind(shader);
      int ref = shader.getGlRef();
      if (ref > 0) {
         int[] state = flags.computeIfAbsent(ref, missing -> new int[]{GL20.glGetUniformLocation(missing, "NahrFogMode"), -1});
         int mode = active() ? (WaterConfig.INSTANCE.airMist ? 2 : 1) : 0;
         if (state[0] >= 0 && state[1] != mode) {
            GL20.glUniform1f(state[0], mode);
            state[1] = mode;
         }
      }
   }

   /**
    * The source is adapted by DepthShader before compiling. On failure, the shader object is
    * deleted before throwing, so callers have nothing to clean up.
    */
   private static int compile(final int type, String source) {
      int id = GL20.glCreateShader(type);
      GL20.glShaderSource(id, DepthShader.adapt(source));
      GL20.glCompileShader(id);
      if (GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS) == 0) {
         String error = GL20.glGetShaderInfoLog(id);
         GL20.glDeleteShader(id);
         throw new IllegalStateException(error);
      } else {
         return id;
      }
   }

   /**
    * close runs first, so a failed reload leaves program at 0 and the pass disabled. A missing
    * resource throws from orElseThrow. The two includes are inlined by literal replacement of
    * their import lines.
    */
   public static void reload(final ResourceProvider factory) throws Exception {
      close();

      String fragment;
      try (InputStream stream = factory.getResource(Identifier.fromNamespaceAndPath("minecraft", "shaders/core/nahr_horizon.fsh")).orElseThrow().open()) {
         fragment = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
      }

      try (InputStream stream = factory.getResource(Identifier.fromNamespaceAndPath("minecraft", "shaders/include/nahr_atmosphere.glsl")).orElseThrow().open()) {
         fragment = fragment.replace("#moj_import <nahr_atmosphere.glsl>", new String(stream.readAllBytes(), StandardCharsets.UTF_8));
      }
      try (InputStream stream = factory.getResource(Identifier.fromNamespaceAndPath("minecraft", "shaders/include/nahr_nether.glsl")).orElseThrow().open()) {
         fragment = fragment.replace("#moj_import <nahr_nether.glsl>", new String(stream.readAllBytes(), StandardCharsets.UTF_8));
      }

      // Fullscreen triangle generated from gl_VertexID, no vertex buffer needed.
      int vertex = compile(GL20.GL_VERTEX_SHADER, "#version 150\nvoid main(){vec2 p=vec2((gl_VertexID<<1)&2,gl_VertexID&2);gl_Position=vec4(p*2-1,0,1);}");
      // fragmentId stays 0 if its compile throws. compile has already deleted that shader, so the
      // finally block must skip it.
      int fragmentId = 0;
      try {
         fragmentId = compile(GL20.GL_FRAGMENT_SHADER, fragment);
         program = GL20.glCreateProgram();
         GL20.glAttachShader(program, vertex);
         GL20.glAttachShader(program, fragmentId);
         GL20.glLinkProgram(program);
         if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
            throw new IllegalStateException(GL20.glGetProgramInfoLog(program));
         }

         vao = GL30.glGenVertexArrays();
         BrimeVo.LOG.info("Original horizon atmosphere compiled; render-distance fog and shared sky blend enabled");
      } catch (Exception error) {
         // Releases any program or VAO created before the failure, leaving program at 0, then
         // rethrows.
         close();
         throw error;
      } finally {
         // The vertex shader is deleted whether or not linking succeeded. An attached shader lives
         // on until its program is deleted.
         GL20.glDeleteShader(vertex);
         if (fragmentId != 0) {
            GL20.glDeleteShader(fragmentId);
         }
      }
   }

   /**
    * With environment true, the depth of the current draw framebuffer is copied and depth checking
    * is enabled. With environment false, the main target's depth attachment is used, CheckDepth is
    * 0, and the camera height is mirrored about PlanarRenderer.plane(). State restores the touched
    * GL state on every exit, including the early return.
    */
   public static void apply(final Matrix4f viewMatrix, final Matrix4f projMatrix, final boolean environment) {
      if (active() && program != 0) {
         try (State state = new State()) {
            int viewportWidth = state.viewport[2];
            int viewportHeight = state.viewport[3];
            if (viewportWidth < 1 || viewportHeight < 1) {
               return;
            }

            int sceneDepth = Framebuffer.wrap(Minecraft.getInstance().gameRenderer.mainRenderTarget()).getDepthAttachment();
            if (environment) {
               RenderSystem.activeTexture(GL13.GL_TEXTURE0);
               // The texture is reallocated only on first use or when the viewport size changes.
               // Unpack ensures that no pixel-unpack buffer turns the null data pointer into a
               // buffer offset.
               if (depth == 0 || width != viewportWidth || height != viewportHeight) {
                  if (depth == 0) {
                     depth = GL11.glGenTextures();
                  }

                  RenderSystem.bindTexture(depth);
                  try (Unpack unpack = new Unpack()) {
                     GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL14.GL_DEPTH_COMPONENT24, viewportWidth, viewportHeight, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_UNSIGNED_INT, (ByteBuffer)null);
                  }

                  GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                  GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                  width = viewportWidth;
                  height = viewportHeight;
               }

               DepthState.markCopied(depth, DepthState.reverseFor(state.draw));
               RenderSystem.bindTexture(depth);
               // glCopyTexSubImage2D reads from the read framebuffer, so the read binding is
               // pointed at the draw framebuffer for the copy and restored right after.
               DepthState.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, state.draw);
               if (DepthTransport.REFERENCE || !DepthTransport.supported()) {
                  GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, state.viewport[0], state.viewport[1], viewportWidth, viewportHeight);
               } else {
                  DepthTransport.copy(state.draw, depth, state.viewport[0], state.viewport[1], viewportWidth, viewportHeight);
               }
               DepthState.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, state.read);
               // The shader then samples a snapshot of the depth of the framebuffer it is about to
               // draw into.
               sceneDepth = depth;
            }

            // The fullscreen triangle must not be depth tested, depth written, culled, scissored
            // or clipped. Blending mixes colour by source alpha and keeps the destination alpha
            // (ZERO, ONE).
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDisable(GL30.GL_CLIP_DISTANCE0);
            RenderSystem.enableBlend();
            GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
            RenderSystem.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ZERO, GL11.GL_ONE);
            GL20.glUseProgram(program);
            float cameraY = (float)(environment
               ? Minecraft.getInstance().gameRenderer.mainCamera().position().y
               : 2.0F * PlanarRenderer.plane() - Minecraft.getInstance().gameRenderer.mainCamera().position().y);
            AtmosphereLighting.bind(program, cameraY);
            GL30.glBindVertexArray(vao);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            RenderSystem.bindTexture(sceneDepth);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "SceneDepth"), 0);

            int noise = WaterRenderer.noiseTexture();
            RenderSystem.activeTexture(GL13.GL_TEXTURE1);
            // When no noise texture exists, sceneDepth is bound so the unit is not empty, and
            // HasNoise tells the shader to ignore it. Cloud units 2 and 3 use the same fallback.
            RenderSystem.bindTexture(noise != 0 ? noise : sceneDepth);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "NoiseTex"), 1);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "HasNoise"), noise != 0 ? 1 : 0);

            int cloudColor = AetherReflectionBridge.cloudTexture(!environment, false);
            int cloudDistance = AetherReflectionBridge.cloudTexture(!environment, true);
            RenderSystem.activeTexture(GL13.GL_TEXTURE2);
            RenderSystem.bindTexture(cloudColor != 0 ? cloudColor : sceneDepth);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "CloudColor"), 2);
            if (cloudColor != 0 && WaterConfig.INSTANCE.cloudGodRays) {
               // filterCloud changes the texture bound to the active unit. It must therefore
               // follow the unit-2 bind directly, and State.close restores the filters.
               state.filterCloud(cloudColor);
            }
            RenderSystem.activeTexture(GL13.GL_TEXTURE3);
            RenderSystem.bindTexture(cloudDistance != 0 ? cloudDistance : sceneDepth);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "CloudDistance"), 3);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "HasClouds"), cloudColor != 0 && cloudDistance != 0 ? 1 : 0);
            GL20.glUniform2f(GL20.glGetUniformLocation(program, "FogInterval"), rangeStart, rangeEnd);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "CheckDepth"), environment ? 1 : 0);
            GL20.glUniform3f(GL20.glGetUniformLocation(program, "HorizonColor"), red, green, blue);
            GL20.glUniform4f(GL20.glGetUniformLocation(program, "Viewport"), state.viewport[0], state.viewport[1], viewportWidth, viewportHeight);

            ClientLevel level = Minecraft.getInstance().level;
            // The sky angle is a fraction of a turn. At 0 the direction is (0,1), and at 0.25 it
            // is (-1,0).
            double sunAngle = Environment.skyAngle(level, frameDelta) * Math.PI * 2.0;
            float sunX = (float)-Math.sin(sunAngle);
            float sunY = (float)Math.cos(sunAngle);
            // At night, with the sun below the horizon, the direction is flipped to the opposite
            // side of the sky for the moon.
            boolean moon = LumaNight.weight() > 0.5F && sunY < 0.0F;
            // moonPhase 0 gives 1.0 and moonPhase 4 gives 0.0, following cos(phase·π/4).
            float phase = (float)(0.5 + 0.5 * Math.cos(Environment.moonPhase(level) * Math.PI / 4.0));
            Vector4f sun = new Vector4f(moon ? -sunX : sunX, moon ? -sunY : sunY, 0.0F, 0.0F);
            // Zeroing the translation keeps only the rotation. With w = 0 the sun is a direction,
            // and a resulting w above 0.01 means it lies in front of the camera.
            new Matrix4f(projMatrix).mul(new Matrix4f(viewMatrix).m30(0.0F).m31(0.0F).m32(0.0F)).transform(sun);
            // Strength ramps up with elevation: a y of 0.1 gives half strength, and 0.2 or more
            // gives full strength. It is then scaled down by rain and thunder.
            float rayStrength = WaterConfig.INSTANCE.cloudGodRays && sun.w > 0.01F
               ? WaterConfig.INSTANCE.cloudGodRayStrength * Math.max(0.0F, Math.min(1.0F, (moon ? -sunY : sunY) * 5.0F)) * (1.0F - level.getRainLevel(frameDelta)) * (1.0F - level.getThunderLevel(frameDelta))
               : 0.0F;
            if (moon) {
               // With moonVolumetrics on, cloud rays are zeroed for the moon. Otherwise they scale
               // by 0.75, the phase and the night weight.
               rayStrength *= WaterConfig.INSTANCE.moonVolumetrics ? 0.0F : 0.75F * phase * LumaNight.weight();
            }
            GL20.glUniform1f(GL20.glGetUniformLocation(program, "MoonRayWeight"), moon ? 1.0F : 0.0F);
            GL20.glUniform3f(GL20.glGetUniformLocation(program, "SunDirection"), sunX, sunY, 0.0F);
            // Clip-space x/w and y/w are mapped into 0..1 screen UV. -10 places the point far off
            // screen when it is behind the camera.
            GL20.glUniform2f(GL20.glGetUniformLocation(program, "SunUV"), sun.w > 0.01F ? sun.x / sun.w * 0.5F + 0.5F : -10.0F, sun.w > 0.01F ? sun.y / sun.w * 0.5F + 0.5F : -10.0F);
            GL20.glUniform1f(GL20.glGetUniformLocation(program, "CloudRayStrength"), rayStrength);
            GL20.glUniform1f(GL20.glGetUniformLocation(program, "HorizonRain"), level.getRainLevel(frameDelta));
            GL20.glUniform1f(GL20.glGetUniformLocation(program, "AirMist"), WaterConfig.INSTANCE.airMist ? 1.0F : 0.0F);
            // The same rotation-only product as above, inverted, so the shader can turn screen
            // positions back into view directions.
            Matrix4f inverseRotation = new Matrix4f(projMatrix).mul(new Matrix4f(viewMatrix).m30(0.0F).m31(0.0F).m32(0.0F)).invert();
            try (MemoryStack stack = MemoryStack.stackPush()) {
               GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "InverseVP"), false, inverseRotation.get(stack.mallocFloat(16)));
            }
            WeatherMist.bind(program, environment, frameDelta);
            Rainbows.bind(program, frameDelta);
            // Three vertices with an empty VAO. The positions come from gl_VertexID.
            DepthShader.drawArrays(GL11.GL_TRIANGLES, 0, 3);
         }
      }
   }

   /**
    * Also resets the shared lighting, sky colour and sun disk state. flags is cleared because its
    * cached locations belong to programs that may be deleted here. Zeroing each handle makes a
    * later call skip the deletes.
    */
   public static void close() {
      AtmosphereLighting.reset();
      SkyColours.reset();
      SunDisk.reset();
      worldActive = false;
      flags.clear();
      if (depth != 0) {
         RenderSystem.deleteTexture(depth);
      }

      if (program != 0) {
         GL20.glDeleteProgram(program);
      }

      if (vao != 0) {
         GL30.glDeleteVertexArrays(vao);
      }

      vao = 0;
      height = 0;
      depth = 0;
      width = 0;
      program = 0;
   }

   /** Snapshot of the GL state touched by the horizon pass, restored on close. */
   private static final class State implements AutoCloseable {
      /**
       * Field initialisers run in declaration order before the constructor body, so the active
       * unit is captured before the constructor switches units.
       */
      final int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
      final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
      final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
      final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
      final int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
      final int[] viewport = new int[4];
      /**
       * Covers units 0 to 3, the four units that apply rebinds.
       */
      final int[] textures = new int[4];
      final int[] blendFunc = new int[]{
         GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
         GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA), GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA)
      };
      final int[] equations = new int[]{GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB), GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA)};
      final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
      final boolean mask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
      final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
      final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
      final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
      final boolean clip = GL11.glIsEnabled(GL30.GL_CLIP_DISTANCE0);
      /**
       * Stays 0 unless filterCloud ran, which tells close whether to restore filters.
       */
      int filteredTexture;
      int oldMin;
      int oldMag;

      /**
       * Records and overrides the filters of the texture bound to the active unit.
       */
      void filterCloud(final int texture) {
         filteredTexture = texture;
         oldMin = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER);
         oldMag = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER);
         GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
         GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
      }

      State() {
         GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);

         for (int unit = 0; unit < textures.length; unit++) {
            RenderSystem.activeTexture(GL13.GL_TEXTURE0 + unit);
            textures[unit] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
         }
      }

      @Override
      public void close() {
         // Texture parameters apply to the bound texture, so unit 2 is rebound to the filtered
         // texture before its old filters are restored. The loop below then restores the original
         // bindings.
         if (filteredTexture != 0) {
            RenderSystem.activeTexture(GL13.GL_TEXTURE2);
            RenderSystem.bindTexture(filteredTexture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, oldMin);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, oldMag);
         }

         DepthState.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
         GL20.glUseProgram(program);
         GL30.glBindVertexArray(vao);
         RenderSystem.depthMask(mask);
         if (depth) {
            RenderSystem.enableDepthTest();
         } else {
            RenderSystem.disableDepthTest();
         }

         if (cull) {
            RenderSystem.enableCull();
         } else {
            RenderSystem.disableCull();
         }

         if (blend) {
            RenderSystem.enableBlend();
         } else {
            RenderSystem.disableBlend();
         }

         RenderSystem.blendFuncSeparate(blendFunc[0], blendFunc[1], blendFunc[2], blendFunc[3]);
         GL20.glBlendEquationSeparate(equations[0], equations[1]);
         if (scissor) {
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
         } else {
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
         }

         if (clip) {
            GL11.glEnable(GL30.GL_CLIP_DISTANCE0);
         } else {
            GL11.glDisable(GL30.GL_CLIP_DISTANCE0);
         }

         for (int unit = 0; unit < textures.length; unit++) {
            RenderSystem.activeTexture(GL13.GL_TEXTURE0 + unit);
            RenderSystem.bindTexture(textures[unit]);
         }

         // Runs last because the loop above leaves unit 3 active.
         RenderSystem.activeTexture(active);
      }
   }

   /** Resets pixel-unpack state and the unpack buffer for a texture allocation, restoring both on close. */
   private static final class Unpack implements AutoCloseable {
      /**
       * The values set below are 4 for alignment (index 3) and 0 for the rest.
       */
      final int[] names = new int[]{
         GL11.GL_UNPACK_ROW_LENGTH,
         GL11.GL_UNPACK_SKIP_ROWS,
         GL11.GL_UNPACK_SKIP_PIXELS,
         GL11.GL_UNPACK_ALIGNMENT,
         GL11.GL_UNPACK_SWAP_BYTES
      };
      final int[] values = new int[this.names.length];
      final int pbo = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);

      Unpack() {
         for (int i = 0; i < this.names.length; i++) {
            this.values[i] = GL11.glGetInteger(this.names[i]);
            GL11.glPixelStorei(this.names[i], i == 3 ? 4 : 0);
         }

         // With no unpack buffer bound, a null pointer passed to glTexImage2D means no data.
         GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
      }

      @Override
      public void close() {
         for (int i = 0; i < this.names.length; i++) {
            GL11.glPixelStorei(this.names[i], this.values[i]);
         }

         GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, this.pbo);
      }
   }
}
