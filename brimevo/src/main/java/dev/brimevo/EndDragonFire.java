/*
 * Attaches shader-drawn fire to an ender dragon: while the model renders, its tail, neck,
 * wing-membrane and jaw poses are captured, turned into at most 22 box volumes, and drawn in one
 * instanced call. Per frame, frame() resets state. Per dragon, begin() opens capture, the part
 * hooks record matrices into shared static arrays, and finish() turns them into volumes. render()
 * later uploads every volume as uniform arrays. reload() loads the wing texture, builds the 64×4
 * contour texture and links the program, and close() frees them. Springs keyed by dragon make tail
 * and wing volumes lag behind world-space motion.
 */
package dev.brimevo;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brimevo.compat.DepthShader;
import dev.brimevo.compat.LightTexture;
import dev.brimevo.compat.MultiBufferSource;
import dev.brimevo.compat.PixelUnpack;
import dev.brimevo.compat.RenderSystem;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

public final class EndDragonFire {
  /**
   * Size of the volume pool shared by all dragons in a frame; begin() only accepts a dragon while
   * 21 slots, a full set, are still free.
   */
  private static final int LIMIT = 22;

  /**
   * Damped spring whose offset trails a target vector; finish() uses its offset to bend a volume.
   */
  public static final class Spring {
    public final Vector3f offset = new Vector3f();
    public final Vector3f velocity = new Vector3f();

    /**
     * Integrates with fixed substeps so the result barely depends on frame rate. A non-finite
     * target or a dt outside [0, 0.25] snaps the spring back to rest instead of integrating a
     * jump.
     */
    public void step(Vector3f target, float dt) {
      if (!target.isFinite() || !Float.isFinite(dt) || dt < 0F || dt > 0.25F) {
        offset.zero();
        velocity.zero();
        return;
      }
      // Substeps run at 120 Hz. For example, dt = 0.05 gives ceil(6) = 6 steps of about 0.00833
      // each, and dt = 0 still runs one zero-length step.
      int steps = Math.max(1, (int) Math.ceil(dt * 120F));
      float h = dt / steps;
      for (int i = 0; i < steps; i++) {
        // Stiffness 81 pulls the velocity toward the target, and exp(-18h) then damps it each
        // substep.
        velocity.fma(h * 81F, new Vector3f(target).sub(offset)).mul((float) Math.exp(-18F * h));
        offset.fma(h, velocity);
        // 0.7225 is 0.85 squared, so the offset never grows longer than 0.85.
        if (offset.lengthSquared() > 0.7225F) offset.normalize(0.85F);
      }
    }
  }

  /**
   * One instance for the shader: pose maps the volume's local box into view space, bend is a
   * view-space sway vector, and phase, kind and row are packed into Info.
   */
  private static final class Volume {
    final Matrix4f pose = new Matrix4f();
    final Vector3f bend = new Vector3f();
    /**
     * Holds span start, span width, contour centre and contour radius; only wing volumes use
     * values other than the full-range default.
     */
    final Vector4f fit = new Vector4f(0F, 1F, 0F, 1F);
    /**
     * kind is 0 for tail, 1 for wing and 2 for mouth; row is the contour texture row, set only for
     * wings.
     */
    float phase, kind, row;
  }
  /**
   * Per-dragon spring state with 11 slots: 0–6 for the tail volumes and 7–10 for the four wing
   * membranes.
   */
  private static final class Motion {
    final Vector3f[] root = new Vector3f[11];
    final Spring[] tip = new Spring[11];
    final double[] time = new double[11];
    Motion() {
      for (int i = 0; i < 11; i++) {
        tip[i] = new Spring();
        // A time of -1 makes the first dt at least 1 second, so the first step() resets instead of
        // reacting to a stale root.
        time[i] = -1D;
      }
    }
  }
  /**
   * Weak keys let the state of unloaded dragons be dropped. frame() also clears the map whenever
   * the client level object changes.
   */
  private static final WeakHashMap<EnderDragon, Motion> motion = new WeakHashMap<>();

  private static final Volume[] volumes = new Volume[LIMIT];
  private static final Matrix4f[] tail = new Matrix4f[7];
  private static final Matrix4f[] wing = new Matrix4f[4];
  /**
   * Per wing slot, in block units: minX, maxX, the membrane's Y, maxZ and minZ.
   */
  private static final float[][] skin = new float[4][5];
  /**
   * The last contour array uploaded to each texture row. It is compared by reference to skip
   * repeated uploads.
   */
  private static final float[][] contour = new float[4][];
  private static final Identifier WHITE =
      Identifier.fromNamespaceAndPath("brimevo", "textures/end/crystal_white.png");
  private static Matrix4f headPose, jawLocal;
  private static EnderDragon current;
  private static int neckCalls, wingMask, program, vao, contourTexture, count;
  private static Object world;
  /**
   * Diagnostic counters: the captured values are reset by frame(), and instances is reset by
   * render().
   */
  public static int tailCaptured, wingCaptured, mouthCaptured, instances;
  public static long draws, checks;

  static {
    for (int i = 0; i < LIMIT; i++) volumes[i] = new Volume();
  }

  /**
   * Fire is skipped during shadow-mesh capture and reflection passes, when eye flames are off, or
   * when the nahr.referenceDragonFire system property is true.
   */
  public static boolean active() {
    return !EntityShadowMeshes.capturing
        && !WaterRenderer.isReflectionPass()
        && EndEyeFlames.active()
        && !Boolean.getBoolean("nahr.referenceDragonFire");
  }

  /**
   * Must run once per frame before any begin(), because it empties the volume pool that finish()
   * fills.
   */
  public static void frame() {
    mouthCaptured = wingCaptured = tailCaptured = instances = count = 0;
    current = null;
    ClientLevel w = Minecraft.getInstance().level;
    if (world != w) {
      motion.clear();
      world = w;
    }
  }

  /**
   * Opens capture for one dragon. Invisible or dying dragons, or a pool without room for 21 more
   * volumes, leave current null, and every hook then returns at once.
   */
  public static void begin(EnderDragon d) {
    // 21 is 7 tail volumes, 4 wings times 3 spans, and 2 mouth volumes.
    current =
        active() && !d.isInvisible() && d.dragonDeathTime == 0 && count + 21 <= LIMIT ? d : null;
    if (current == null) return;
    wingMask = neckCalls = 0;
    jawLocal = headPose = null;
    Arrays.fill(tail, null);
    Arrays.fill(wing, null);
  }

  /**
   * Returns modelview times the part's full pose while leaving the stack as it was, so the
   * caller's later transforms are untouched.
   */
  private static Matrix4f posed(PoseStack s, ModelPart p) {
    s.pushPose();
    p.translateAndRotate(s);
    Matrix4f r = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(s.last().pose());
    s.popPose();
    return r;
  }

  /**
   * Only the first head call per dragon is kept. The jaw is posed on an empty stack, so jawLocal
   * is the jaw's transform relative to the head alone.
   */
  public static void head(PoseStack s, ModelPart head, ModelPart jaw) {
    if (current == null || headPose != null) return;
    headPose = posed(s, head);
    PoseStack local = new PoseStack();
    jaw.translateAndRotate(local);
    jawLocal = new Matrix4f(local.last().pose());
  }

  public static void tailPart(PoseStack s, ModelPart p, int i) {
    if (current == null) return;
    tail[i] = posed(s, p);
    tailCaptured++;
  }

  public static void neck(PoseStack s, ModelPart p) {
    if (current == null) return;
    // Only neck calls 5 to 16 count, shifted to i = 0..11. Even i up to 10 fill tail slots i/2
    // (0..5), i = 11 fills slot 6, and odd i are skipped; for example, the 9th call gives i = 4
    // and slot 2.
    int i = neckCalls++ - 5;
    if (i < 0 || i > 11) return;
    int slot = i == 11 ? 6 : i % 2 == 0 ? i / 2 : -1;
    if (slot >= 0) {
      tail[slot] = posed(s, p);
      tailCaptured++;
    }
  }

  public static void wing(PoseStack s, ModelPart p, ModelPart t, int side) {
    // Each side is captured once per dragon; side must be 0 or 1, because slot = side*2 + 0 or 1
    // indexes four-entry arrays.
    if (current == null || (wingMask & (1 << side)) != 0) return;
    wingMask |= 1 << side;
    p.visit(
        s,
        (pose, path, i, c) -> {
          // Only zero-height cubes, the flat membranes, are taken; every other cube of the wing is
          // ignored.
          if (Math.abs(c.maxY - c.minY) > 1.0E-5) return;
          // The part's own cube, with an empty path, goes to the even slot, and a cube in a child
          // part goes to the odd slot.
          int slot = side * 2 + (path.isEmpty() ? 0 : 1);
          wing[slot] =
              new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.pose());
          skin[slot][0] = c.minX / 16F;
          skin[slot][1] = c.maxX / 16F;
          skin[slot][2] = c.minY / 16F;
          skin[slot][3] = c.maxZ / 16F;
          skin[slot][4] = c.minZ / 16F;
          float[] edge = DragonWingContour.of(c);
          // A different array re-uploads only that texture row, as one 64-float red-channel line,
          // and the prior 2D binding is restored afterwards.
          if (contour[slot] != edge) {
            contour[slot] = edge;
            int old = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, contourTexture);
            try (PixelUnpack unpack = new PixelUnpack()) {
              GL11.glTexSubImage2D(
                  GL11.GL_TEXTURE_2D, 0, 0, slot, 64, 1, GL11.GL_RED, GL11.GL_FLOAT, edge);
            }
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, old);
          }
          wingCaptured++;
        });
  }

  /**
   * Adds a thin glowing strip along the contour edge of one membrane to the eyes buffer, drawn
   * once for each side of the membrane.
   */
  private static void rim(MultiBufferSource provider, int i, float phase) {
    VertexConsumer b = provider.getBuffer(RenderTypes.eyes(WHITE));
    // The inverse modelview cancels the modelview folded into wing[i] at capture, leaving only the
    // model-space pose for the vertex consumer.
    Matrix4f m =
        new Matrix4f(RenderSystem.getModelViewMatrix())
            .invert()
            .mul(wing[i]);
    float[] s = skin[i];
    float[] edge = contour[i];
    for (int k = 0; k < 63; k++) {
      for (int face = 0; face < 2; face++) {
        // A sample at -1 or below means no membrane in that column, so any segment touching one is
        // skipped.
        if (edge[k] <= -1F || edge[k + 1] <= -1F) continue;
        // Vertices sit at sample centres. For k = 0, x0 is minX + width × 0.5/64 and x1 is minX +
        // width × 1.5/64.
        float x0 = s[0] + (s[1] - s[0]) * (k + .5F) / 64F;
        float x1 = s[0] + (s[1] - s[0]) * (k + 1.5F) / 64F;
        // Contour values in [-1, 1] map across the membrane depth.
        float z0 = s[4] + (edge[k] + 1F) * .5F * (s[3] - s[4]) - 0.004F;
        float z1 = s[4] + (edge[k + 1] + 1F) * .5F * (s[3] - s[4]) - 0.004F;
        // The two faces sit 0.002 below and above the membrane so they do not z-fight with it.
        float y = s[2] + (face == 0 ? -.002F : .002F);
        float[][] q = {
          {x0, y, z0 - 0.045F}, {x1, y, z1 - 0.045F}, {x1, y, z1}, {x0, y, z0}
        };
        for (int j = 0; j < 4; j++) {
          // Face 0 walks the quad in reverse order, so each face winds toward its own side.
          float[] a = q[face == 0 ? j : 3 - j];
          // Brightness pulses between 0.7 and 1.0 of the base colour, with the wave shifted along
          // x.
          float pulse = .85F + .15F * (float) Math.sin(phase * 1.6F + a[0] * 3.7F);
          b.addVertex(m, a[0], a[1], a[2])
              .setColor(.095F * pulse, .025F * pulse, .19F * pulse, 1F)
              .setUv(.5F, .5F)
              .setOverlay(OverlayTexture.NO_OVERLAY)
              .setLight(LightTexture.FULL_BRIGHT)
              .setNormal(0F, 1F, 0F);
        }
      }
    }
  }

  /**
   * Turns the captured matrices into volumes, then clears current so later hooks for this dragon
   * do nothing. Wing rims are emitted even when the pool is full.
   */
  public static void finish(MultiBufferSource provider, float delta) {
    if (current == null) return;
    Minecraft mc = Minecraft.getInstance();
    Camera camera = mc.gameRenderer.mainCamera();
    Matrix4f cameraToWorld = new Matrix4f().rotation(camera.rotation());
    // time is in seconds, at 20 ticks per second, including the partial tick.
    Motion state = motion.computeIfAbsent(current, d -> new Motion());
    double time = (current.tickCount + delta) / 20D;
    float phase = (current.tickCount + delta) * .05F;
    // One volume per captured tail segment, bent by a spring that lags world motion.
    for (int i = 0; i < 7 && count < LIMIT; i++) {
      if (tail[i] == null) continue;
      Volume v = volumes[count++];
      Vector3f anchor = new Vector3f(0F, -.36F, 0F);
      // tail[i] already includes modelview, so anchor becomes a view-space point 0.36 below the
      // segment origin.
      tail[i].transformPosition(anchor);
      // Rotating by the camera and adding the camera position gives a world position, so the
      // camera's own turning does not count as motion.
      Vector3f relative = cameraToWorld.transformDirection(new Vector3f(anchor));
      Vector3f absolute =
          new Vector3f(relative).add(
              (float) camera.position().x, (float) camera.position().y, (float) camera.position().z);
      float dt = (float) (time - state.time[i]);
      Vector3f target = new Vector3f();
      if (state.root[i] != null && dt > 0F && dt <= 0.25F) {
        // Target is -0.12 times the world velocity, capped at length 1. For example, moving 0.5 in
        // 0.05 s is 10 per second, which gives 1.2 and is clamped to 1, so the tip swings against
        // the motion.
        target.set(absolute).sub(state.root[i]).mul(-0.12F / dt);
        if (target.lengthSquared() > 1F) target.normalize();
      }
      state.tip[i].step(target, dt);
      state.root[i] = absolute;
      state.time[i] = time;
      Matrix4f worldToCamera = new Matrix4f(cameraToWorld).invert();
      Vector3f bend = worldToCamera.transformDirection(new Vector3f(state.tip[i].offset));
      // The axes come from world X, Y and Z, so tail volumes stay upright in the world whatever
      // the segment's rotation.
      Vector3f x = worldToCamera.transformDirection(new Vector3f(1.6F, 0F, 0F));
      Vector3f y = worldToCamera.transformDirection(new Vector3f(0F, 1.5F, 0F));
      Vector3f z = worldToCamera.transformDirection(new Vector3f(0F, 0F, 1.6F));
      // The volume's centre is raised 1.5 world-up units above the anchor.
      Vector3f center = new Vector3f(anchor).add(y);
      v.pose.identity()
          .setColumn(0, new Vector4f(x, 0F))
          .setColumn(1, new Vector4f(y, 0F))
          .setColumn(2, new Vector4f(z, 0F))
          .setColumn(3, new Vector4f(center, 1F));
      // A constant world-space drift is added to every tail bend.
      Vector3f wind = worldToCamera.transformDirection(new Vector3f(.22F, 0F, .23F));
      v.bend.set(bend).add(wind);
      v.phase = phase + i * 1.73F;
      v.kind = 0F;
      v.fit.set(0F, 1F, 0F, 1F);
    }
    // Each captured wing gets a glowing rim and three volumes spanning its membrane.
    for (int i = 0; i < 4; i++) {
      if (wing[i] == null) continue;
      float[] s = skin[i];
      rim(provider, i, phase);
      // base maps the [-1, 1] box onto the membrane: x spans its width, z spans minZ..maxZ, and y
      // sits 0.388889 below it with a half-height of 0.7.
      float half = (s[1] - s[0]) * .5F;
      Matrix4f base =
          new Matrix4f(wing[i])
              .translate((s[0] + s[1]) * .5F, s[2] - .388889F, (s[3] + s[4]) * .5F)
              .scale(half, .7F, (s[3] - s[4]) * .5F);
      int slot = 7 + i;
      Vector3f anchor = base.getTranslation(new Vector3f());
      Vector3f absolute =
          cameraToWorld
              .transformDirection(new Vector3f(anchor))
              .add((float) camera.position().x, (float) camera.position().y, (float) camera.position().z);
      float dt = (float) (time - state.time[slot]);
      Vector3f target = new Vector3f();
      if (state.root[slot] != null && dt > 0F && dt <= 0.25F) {
        // Wings react half as strongly as the tail, and their target is capped at length 0.15,
        // which is the square root of 0.0225.
        target.set(absolute).sub(state.root[slot]).mul(-0.06F / dt);
        if (target.lengthSquared() > .0225F) target.normalize(.15F);
      }
      state.tip[slot].step(target, dt);
      state.root[slot] = absolute;
      state.time[slot] = time;
      Vector3f tip = new Matrix4f(cameraToWorld).invert().transformDirection(new Vector3f(state.tip[slot].offset));
      // Each third of the span is fitted to the contour range it covers.
      for (int part = 0; part < 3 && count < LIMIT; part++) {
        float low = 1F, high = -1F;
        // Each third reads one extra sample past its bounds: part 0 reads 0–22, part 1 reads 20–43
        // and part 2 reads 41–63.
        for (int k = Math.max(0, part * 64 / 3 - 1); k <= Math.min(63, (part + 1) * 64 / 3 + 1); k++) {
          low = Math.min(low, contour[i][k]);
          high = Math.max(high, contour[i][k]);
        }
        float center = (low + high) * .5F;
        // Half the contour spread plus a 0.22 margin. Since a third with no samples would give a
        // negative spread, the max keeps the radius at 0.22 or more.
        float radius = Math.max(.22F, (high - low) * .5F + .22F);
        Volume v = volumes[count++];
        // x centres of -2/3, 0 and 2/3 with scale 1/3 tile the membrane width. z is in base units,
        // which match the contour's [-1, 1] range.
        v.pose.set(base).translate((part + .5F) * 2F / 3F - 1F, 0F, center).scale(1F / 3F, 1F, radius);
        v.bend.set(tip);
        v.phase = phase + i * .73F;
        v.kind = 1F;
        v.row = i;
        v.fit.set(part / 3F, 1F / 3F, center, radius);
      }
    }
    if (headPose != null && jawLocal != null) {
      // Two volumes, one on each side of the mouth, with side -1 and +1 mirroring x.
      for (int side = -1; side <= 1 && count < LIMIT; side += 2) {
        Vector3f upper = new Vector3f(side * .385F, .245F, -1.22F);
        Vector3f lower =
            jawLocal.transformPosition(new Vector3f(side * .385F, 0F, -.72F));
        Vector3f root = new Vector3f(upper).lerp(lower, .5F);
        // axis points forward, down and outward. x and z are built perpendicular to it and scaled,
        // and y runs 0.43 along it.
        Vector3f axis = new Vector3f(side * .40F, -.40F, -.90F).normalize();
        Vector3f x = new Vector3f(axis).cross(0F, 1F, 0F).normalize().mul(.28F);
        Vector3f z = new Vector3f(x).normalize().cross(axis).normalize().mul(.25F);
        Vector3f y = new Vector3f(axis).mul(.43F);
        Vector3f center = new Vector3f(root).add(y);
        Matrix4f local =
            new Matrix4f()
                .setColumn(0, new Vector4f(x, 0F))
                .setColumn(1, new Vector4f(y, 0F))
                .setColumn(2, new Vector4f(z, 0F))
                .setColumn(3, new Vector4f(center, 1F));
        Volume v = volumes[count++];
        // The local frame is in head space, so headPose carries it into view space.
        v.pose.set(headPose).mul(local);
        v.bend.zero();
        v.phase = phase + (side < 0 ? 0F : 1.7F);
        v.kind = 2F;
        v.fit.set(0F, 1F, 0F, 1F);
        mouthCaptured++;
      }
    }
    current = null;
  }

  /**
   * Throws if the resource is missing; the text is decoded as UTF-8.
   */
  private static String source(ResourceProvider r, String name) throws Exception {
    try (InputStream in =
        r.getResource(Identifier.fromNamespaceAndPath("brimevo", "shaders/" + name))
            .orElseThrow()
            .open()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Source passes through DepthShader.adapt before compiling. On failure the shader is deleted and
   * its info log becomes the exception message.
   */
  private static int compile(int type, String text) {
    int s = GL20.glCreateShader(type);
    GL20.glShaderSource(s, DepthShader.adapt(text));
    GL20.glCompileShader(s);
    if (GL20.glGetShaderi(s, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
      String e = GL20.glGetShaderInfoLog(s);
      GL20.glDeleteShader(s);
      throw new IllegalStateException(e);
    }
    return s;
  }

  /**
   * Always starts from close(), so repeated reloads do not leak GL objects.
   */
  public static void reload(ResourceProvider r) throws Exception {
    close();
    try (InputStream stream =
            r.getResource(
                    Identifier.fromNamespaceAndPath(
                        "brimevo", "textures/end/enderdragon/dragon.png"))
                .orElseThrow()
                .open();
        NativeImage im = NativeImage.read(stream)) {
      DragonWingContour.width = im.getWidth();
      DragonWingContour.height = im.getHeight();
      // Pixels are copied row-major, y × width + x, for DragonWingContour to read.
      DragonWingContour.pixels = new int[im.getWidth() * im.getHeight()];
      for (int y = 0; y < im.getHeight(); y++) {
        for (int x = 0; x < im.getWidth(); x++) {
          DragonWingContour.pixels[y * im.getWidth() + x] = im.getPixel(x, y);
        }
      }
    }
    int old = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
    contourTexture = GL11.glGenTextures();
    GL11.glBindTexture(GL11.GL_TEXTURE_2D, contourTexture);
    // 64 samples by 4 wing rows of 32-bit float, left unfilled until wing() uploads rows; linear
    // filtering and edge clamping then apply when it is sampled.
    GL11.glTexImage2D(
        GL11.GL_TEXTURE_2D, 0, GL30.GL_R32F, 64, 4, 0, GL11.GL_RED, GL11.GL_FLOAT, (ByteBuffer) null);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
    GL11.glBindTexture(GL11.GL_TEXTURE_2D, old);
    int v = compile(GL20.GL_VERTEX_SHADER, source(r, "dragon_fire.vsh"));
    int f = 0;
    try {
      f = compile(GL20.GL_FRAGMENT_SHADER, source(r, "dragon_fire.fsh"));
      program = GL20.glCreateProgram();
      GL20.glAttachShader(program, v);
      GL20.glAttachShader(program, f);
      GL20.glLinkProgram(program);
      if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
        throw new IllegalStateException(GL20.glGetProgramInfoLog(program));
      }
      vao = GL30.glGenVertexArrays();
    } catch (Exception e) {
      close();
      throw e;
    } finally {
      // Shaders are flagged for deletion whatever happens; an attached shader lives on until the
      // program is deleted.
      GL20.glDeleteShader(v);
      if (f != 0) GL20.glDeleteShader(f);
    }
  }

  /**
   * Clearing the contour cache forces every wing row to upload again into the next texture.
   */
  public static void close() {
    if (program != 0) GL20.glDeleteProgram(program);
    if (vao != 0) GL30.glDeleteVertexArrays(vao);
    program = vao = count = 0;
    motion.clear();
    if (contourTexture != 0) GL11.glDeleteTextures(contourTexture);
    contourTexture = 0;
    Arrays.fill(contour, null);
    DragonWingContour.reset();
  }

  /**
   * Draws every queued volume in one instanced call. The depth and noise texture ids must be
   * non-zero, and width and height give the render target size.
   */
  public static void render(Matrix4f projection, int depth, int noise, int width, int height) {
    instances = 0;
    if (!active() || count == 0 || program == 0 || depth == 0 || noise == 0) return;
    // m32 is the view-space z of each volume's centre, so sorting ascending draws the farthest
    // first, as blending needs.
    Arrays.sort(volumes, 0, count, Comparator.comparingDouble(a -> a.pose.m32()));
    // The texture bound on unit 2 is saved here and restored in finally, since the contour texture
    // replaces it.
    int previousActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    GL13.glActiveTexture(GL13.GL_TEXTURE2);
    int previousContour = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
    GL13.glActiveTexture(previousActive);
    try (EndPortalRim.State state = new EndPortalRim.State();
        MemoryStack stack = MemoryStack.stackPush()) {
      GL20.glUseProgram(program);
      GL30.glBindVertexArray(vao);
      // Depth testing and writes are off; scene depth is bound as a texture for the shader
      // instead.
      RenderSystem.disableDepthTest();
      RenderSystem.depthMask(false);
      RenderSystem.enableBlend();
      // Premultiplied alpha blending.
      RenderSystem.blendFuncSeparate(
          GL11.GL_ONE,
          GL11.GL_ONE_MINUS_SRC_ALPHA,
          GL11.GL_ONE,
          GL11.GL_ONE_MINUS_SRC_ALPHA);
      RenderSystem.enableCull();
      // Front faces are culled, so the inner back faces still rasterize when the camera is inside
      // a volume.
      GL11.glCullFace(GL11.GL_FRONT);
      GL11.glDisable(GL11.GL_CLIP_PLANE0);
      GL13.glActiveTexture(GL13.GL_TEXTURE0);
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, depth);
      GL13.glActiveTexture(GL13.GL_TEXTURE1);
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, noise);
      GL13.glActiveTexture(GL13.GL_TEXTURE2);
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, contourTexture);
      GL20.glUniform1i(GL20.glGetUniformLocation(program, "ContourTex"), 2);
      GL20.glUniform1i(GL20.glGetUniformLocation(program, "SceneDepth"), 0);
      GL20.glUniform1i(GL20.glGetUniformLocation(program, "NoiseTex"), 1);
      GL20.glUniform2f(GL20.glGetUniformLocation(program, "TargetSize"), width, height);
      FloatBuffer m = stack.mallocFloat(16);
      projection.get(m);
      GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "Projection"), false, m);
      m.clear();
      new Matrix4f(projection).invert().get(m);
      GL20.glUniformMatrix4fv(
          GL20.glGetUniformLocation(program, "InverseProjection"), false, m);
      FloatBuffer matrices = stack.mallocFloat(count * 16);
      // Absolute-index puts leave the position at 0, so the upload reads exactly count × 16
      // floats.
      for (int i = 0; i < count; i++) volumes[i].pose.get(i * 16, matrices);
      GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "Pose[0]"), false, matrices);
      matrices.clear();
      for (int i = 0; i < count; i++) new Matrix4f(volumes[i].pose).invert().get(i * 16, matrices);
      GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "InversePose[0]"), false, matrices);
      FloatBuffer info = stack.mallocFloat(count * 4);
      for (int i = 0; i < count; i++) {
        info.put(volumes[i].phase).put(volumes[i].kind).put(volumes[i].row).put(0F);
      }
      // Relative puts advance the position, so flip limits the upload to the count entries
      // written.
      info.flip();
      GL20.glUniform4fv(GL20.glGetUniformLocation(program, "Info[0]"), info);
      FloatBuffer bends = stack.mallocFloat(count * 3);
      for (int i = 0; i < count; i++) {
        bends.put(volumes[i].bend.x).put(volumes[i].bend.y).put(volumes[i].bend.z);
      }
      bends.flip();
      GL20.glUniform3fv(GL20.glGetUniformLocation(program, "Bend[0]"), bends);
      FloatBuffer fits = stack.mallocFloat(count * 4);
      for (int i = 0; i < count; i++) {
        fits.put(volumes[i].fit.x).put(volumes[i].fit.y).put(volumes[i].fit.z).put(volumes[i].fit.w);
      }
      fits.flip();
      GL20.glUniform4fv(GL20.glGetUniformLocation(program, "Fit[0]"), fits);
      // 36 vertices, enough for twelve triangles, per volume, drawn from a vertex array with no
      // attributes set up here.
      DepthShader.drawArraysInstanced(GL11.GL_TRIANGLES, 0, 36, count);
      instances = count;
      draws++;
      checks++;
    } finally {
      GL13.glActiveTexture(GL13.GL_TEXTURE2);
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousContour);
      GL13.glActiveTexture(previousActive);
    }
  }
}
