/*
 * Draws a full-screen night sky layer over the existing sky and feeds night tone uniforms to other
 * shader programs. reload builds the GL program by reading a fragment source, textually inlining
 * its includes and linking it with a built-in full-screen vertex shader. close releases the
 * program, the vertex array and the cached uniform locations, and reload calls it first. frame,
 * called each client frame, eases the camera's sky-light value and bumps a revision counter that
 * bindTone uses to upload tone uniforms at most once per frame per program. render saves the GL
 * state it touches, draws one triangle weighted by the night envelope from weight, and restores
 * that state.
 */
package dev.brimevo;

import dev.brimevo.compat.DepthShader;
import dev.brimevo.compat.Environment;
import dev.brimevo.compat.Framebuffer;
import dev.brimevo.compat.NativePasses;
import dev.brimevo.compat.RenderSystem;
import dev.brimevo.compat.ShaderProgram;
import dev.brimevo.compat.SkyPass;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** Night sky pass combining the Luma sky with Nahr meteors. */
public final class LumaNight {
	/**
	 * Linked GL program id, or 0 when not loaded; ready and enabled test this.
	 */
	private static int program;
	private static int vao;
	/** Reference point so frameTimeCounter stays small. */
	private static final long start = System.nanoTime();
	/**
	 * Per GL program: uniform locations for the eight tone names in slots 0 to 7, and in slot 8
	 * the revision last uploaded for that program.
	 */
	private static final Map<Integer, int[]> tones = new HashMap<>();
	/**
	 * Bumped once per frame() so bindTone can tell whether a program already received this frame's
	 * values.
	 */
	private static int revision;
	/**
	 * Smoothed sky light at the camera, scaled to 0..240 (sky light 0..15 times 16); starts at the
	 * full-light value.
	 */
	private static float eye = 240;
	private static long previousTime;
	private static ClientLevel eyeWorld;

	/** Call once per client frame so the terrain tone eases instead of clicking. */
	public static void frame() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		long now = System.nanoTime();
		// The first call after close uses dt 1; later gaps are capped at 0.25 s so a stall does
		// not make the tone jump.
		float dt = previousTime == 0 ? 1 : Math.min(.25F, (now - previousTime) * 1.0e-9F);
		previousTime = now;
		float target = mc.level.getBrightness(LightLayer.SKY,
				mc.gameRenderer.mainCamera().blockPosition()) * 16;
		// On a new or changed world the smoothed value snaps to the target instead of easing from
		// the old world's light.
		if (eyeWorld != mc.level) {
			eyeWorld = mc.level;
			eye = target;
		} else eye += (target - eye) * (1 - (float) Math.exp(-dt * 3));
		revision++;
	}

	public static boolean ready() { return program != 0; }

	public static boolean enabled() {
		Minecraft mc = Minecraft.getInstance();
		// The night pass runs only with a loaded program, both config switches on, a normal sky,
		// the camera outside any fluid, and no blindness or darkness on the player.
		return program != 0 && WaterConfig.INSTANCE.enabled
				&& WaterConfig.INSTANCE.lumaNight && mc.level != null
				&& Environment.normalSky(mc.level)
				&& mc.gameRenderer.mainCamera().getFluidInCamera() == FogType.NONE
				&& (mc.player == null
						|| (!mc.player.hasEffect(MobEffects.BLINDNESS)
								&& !mc.player.hasEffect(MobEffects.DARKNESS)));
	}

	/** One full night envelope: sunset ramps in and sunrise ramps out monotonically. */
	public static float weight() {
		if (!enabled()) return 0;
		Minecraft mc = Minecraft.getInstance();
		// alt is the cosine of the sky angle in full turns, so it falls as the sun goes down and
		// rises again toward sunrise.
		float alt = (float) Math.cos(Environment.skyAngle(mc.level,
				mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)) * Math.PI * 2);
		return 1 - DaylightPalette.smooth(-.18F, .1F, alt);
	}

	public static void bindTone(ShaderProgram shader) {
		// Other programs get tone uniforms only while in the world and while the night weight is
		// above zero.
		if (Daylighting.inWorld && weight() > 0) bindTone(shader.getGlRef());
	}

	private static void bindTone(int shader) {
		Minecraft mc = Minecraft.getInstance();
		if (shader <= 0 || mc.level == null) return;
		// Locations are looked up once per program id and cached until close clears the map.
		int[] uniforms = tones.computeIfAbsent(shader, id -> {
			String[] names = {"NahrNightTime", "NahrNightRain", "NahrNightEye", "NahrNightVision",
					"NahrNightBlindness", "NahrNightDarkness", "NahrNightDarknessLight",
					"NahrNightSubmersion"};
			int[] values = new int[names.length + 1];
			for (int i = 0; i < names.length; i++) values[i] = GL20.glGetUniformLocation(id, names[i]);
			// revision starts at 0, so a 0 in this slot would look already uploaded; the minimum
			// int forces the first upload.
			values[8] = Integer.MIN_VALUE; // force the first upload for each program
			return values;
		});
		// Without the time uniform the program is treated as having no tone support and nothing is
		// uploaded.
		if (uniforms[0] < 0) return;
		/* Upload at most once per frame revision for each program. */
		if (uniforms[8] == revision) return;
		uniforms[8] = revision;
		// Time of day in ticks within a 24000-tick day.
		GL20.glUniform1i(uniforms[0], (int) (mc.level.getOverworldClockTime() % 24000));
		if (uniforms[1] >= 0) GL20.glUniform1f(uniforms[1], mc.level.getRainLevel(mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)));
		// Eye light is sent as an integer pair with the first component fixed at 0.
		if (uniforms[2] >= 0) GL20.glUniform2i(uniforms[2], 0, Math.round(eye));
		// Slots 3 to 6 are written as floats, but only slot 3 can become 1, when the player has
		// night vision; the blindness and darkness slots always get 0.
		for (int i = 3; i < 7; i++) if (uniforms[i] >= 0)
			GL20.glUniform1f(uniforms[i], i == 3 && mc.player != null
					&& mc.player.hasEffect(MobEffects.NIGHT_VISION) ? 1 : 0);
		if (uniforms[7] >= 0) GL20.glUniform1i(uniforms[7],
				mc.gameRenderer.mainCamera().getFluidInCamera() == FogType.WATER ? 1 : 0);
	}

	private static int compile(int type, String source) {
		int s = GL20.glCreateShader(type);
		GL20.glShaderSource(s, DepthShader.adapt(source));
		GL20.glCompileShader(s);
		if (GL20.glGetShaderi(s, GL20.GL_COMPILE_STATUS) == 0) {
			String log = GL20.glGetShaderInfoLog(s);
			GL20.glDeleteShader(s);
			throw new IllegalStateException(log);
		}
		return s;
	}

	public static void reload(ResourceProvider provider) throws Exception {
		// Releases any earlier program first so a reload never leaks it.
		close();
		String shader;
		try (InputStream in = provider.getResource(Identifier.fromNamespaceAndPath(
				"brimevo", "shaders/lumasky_night.fsh")).orElseThrow().open()) {
			shader = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (InputStream in = provider.getResource(Identifier.fromNamespaceAndPath(
				"minecraft", "shaders/include/nahr_luma_night_tone.glsl")).orElseThrow().open()) {
			/* Inline the include in place of its `#moj_import <...>` line. */
			shader = shader.replace("#moj_import <nahr_luma_night_tone.glsl>",
					new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		/* Inline the meteor and nebula includes the same way. */
		for (String name : new String[]{"nahr_meteor.glsl", "meteor_sky.glsl", "nebula_sky.glsl"}) {
			// nahr_ includes come from the minecraft namespace under shaders/include/, the others
			// from brimevo under shaders/.
			String path = name.startsWith("nahr_")
					? "minecraft/shaders/include/" : "brimevo/shaders/";
			// The path prefix up to the first slash is the namespace and the rest plus the file
			// name is the path, for example "minecraft/shaders/include/" gives namespace minecraft
			// and path shaders/include/nahr_meteor.glsl.
			try (InputStream in = provider.getResource(Identifier.fromNamespaceAndPath(
					path.substring(0, path.indexOf('/')), path.substring(path.indexOf('/') + 1) + name))
					.orElseThrow().open()) {
				shader = shader.replace("#moj_import <" + name + ">",
						new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		// Draws one oversized triangle from gl_VertexID with no vertex data: ids 0, 1 and 2 give
		// (-1,-1), (3,-1) and (-1,3), which covers the whole screen.
		int vertex = compile(GL20.GL_VERTEX_SHADER, """
			#version 150
			void main(){vec2 p=vec2((gl_VertexID<<1)&2,gl_VertexID&2);gl_Position=vec4(p*2.-1.,0,1);}""");
		int fragment = 0;
		// The vertex shader is compiled outside this try, so a failure there leaves nothing to
		// release.
		try {
			fragment = compile(GL20.GL_FRAGMENT_SHADER, shader);
			program = GL20.glCreateProgram();
			GL20.glAttachShader(program, vertex);
			GL20.glAttachShader(program, fragment);
			GL20.glLinkProgram(program);
			if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) throw new IllegalStateException(GL20.glGetProgramInfoLog(program));
			vao = GL30.glGenVertexArrays();
			NebulaSky.reload(provider);
			BrimeVo.LOG.info("Night sky ready: preserved sky/stars/moon phases; original Nahr meteor lighting");
		} catch (Exception e) {
			// On any failure, including a failed NebulaSky reload, everything created so far is
			// released before the exception goes on.
			close();
			throw e;
		} finally {
			// Shaders can be deleted once the program is linked or has failed; the finally block
			// releases them on both paths.
			GL20.glDeleteShader(vertex);
			if (fragment != 0) GL20.glDeleteShader(fragment);
		}
	}

	public static void render(Matrix4f modelView, Matrix4f projection, float delta) {
		float night = weight();
		// Weight 0 means disabled or full daylight, so no GL state is touched.
		if (night <= 0) return;
		Minecraft mc = Minecraft.getInstance();
		// Texture unit 7's binding is captured without leaving the active unit changed, so the
		// finally block can put it back after the draw.
		int activeBeforeLuma = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		GL13.glActiveTexture(GL13.GL_TEXTURE7);
		int nebulaBeforeLuma = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		GL13.glActiveTexture(activeBeforeLuma);
		int oldProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		int oldVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
		int[] oldViewport = new int[4];
		GL11.glGetIntegerv(GL11.GL_VIEWPORT, oldViewport);
		boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
		boolean mask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
		boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
		boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
		boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
		boolean clip = GL11.glIsEnabled(GL30.GL_CLIP_DISTANCE0);
		int[] blendFunc = {GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
				GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA), GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA),
				GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB), GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA)};
		try {
			/* The full-screen pass needs no depth or culling and blends over the sky;
			 * the previous state is restored below. */
			RenderSystem.disableDepthTest();
			RenderSystem.depthMask(false);
			RenderSystem.disableCull();
			RenderSystem.enableBlend();
			GL11.glDisable(GL11.GL_SCISSOR_TEST);
			GL11.glDisable(GL30.GL_CLIP_DISTANCE0);
			GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
			// Colour blends by source alpha over the sky while the alpha factors (zero, one) keep
			// the destination alpha unchanged.
			RenderSystem.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ZERO, GL11.GL_ONE);
			GL20.glUseProgram(program);
			GL30.glBindVertexArray(vao);
			float ang = Environment.skyAngle(mc.level, delta) * (float) Math.PI * 2.0F;
			// A sun direction on the unit circle of the sky angle: at angle 0 it points straight
			// up; it is turned into view space by the model-view rotation and pushed out to
			// distance 100.
			Vector3f sun = new Vector3f(-(float) Math.sin(ang), (float) Math.cos(ang), 0);
			new Matrix3f(modelView).transform(sun).mul(100);
			set3("sunPosition", sun.x, sun.y, sun.z);
			// In a pass that draws elsewhere than the main target, the camera height is mirrored:
			// with the plane at 63 and the camera at 70 the shader gets 56.
			Vec3 camera = mc.gameRenderer.mainCamera().position();
			/* Outside the main target (e.g. the reflection pass) the camera height is
			 * mirrored across the reflection plane. */
			set3("cameraPosition", (float) camera.x, (float)
					(SkyPass.target != null && SkyPass.target != NativePasses.mainTarget
							|| GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING)
							!= Framebuffer.wrap(mc.gameRenderer.mainRenderTarget()).fbo
					? 2 * PlanarRenderer.plane() - camera.y : camera.y), (float) camera.z);
			// Uniform locations in this method are looked up by name on every draw rather than
			// cached.
			GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "gbufferProjectionInverse"),
					false, new Matrix4f(projection).invert().get(new float[16]));
			GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "gbufferModelViewInverse"),
					false, new Matrix4f(modelView).invert().get(new float[16]));
			GL20.glUniform4f(GL20.glGetUniformLocation(program, "NightViewport"), oldViewport[0],
					oldViewport[1], oldViewport[2], oldViewport[3]);
			GL20.glUniform1f(GL20.glGetUniformLocation(program, "NightBlend"), night);
			GL20.glUniform1f(GL20.glGetUniformLocation(program, "rainStrength"),
					mc.level.getRainLevel(delta));
			GL20.glUniform1f(GL20.glGetUniformLocation(program, "frameTimeCounter"),
					(float) ((System.nanoTime() - start) * 1.0e-9));
			// worldTime is the tick within the day and worldDay the count of whole 24000-tick
			// days.
			GL20.glUniform1i(GL20.glGetUniformLocation(program, "worldTime"),
					(int) (mc.level.getOverworldClockTime() % 24000));
			GL20.glUniform1i(GL20.glGetUniformLocation(program, "worldDay"),
					(int) (mc.level.getOverworldClockTime() / 24000));
			/* The shader draws the moon according to this phase. */
			GL20.glUniform1i(GL20.glGetUniformLocation(program, "moonPhase"),
					Environment.moonPhase(mc.level));
			// Tone, meteor and nebula uniforms need this program in use, so they come after
			// glUseProgram.
			bindTone(program);
			MeteorEvents.bind(program, true);
			NebulaSky.bind(program, delta);
			// Three vertices from the empty vertex array make the full-screen triangle built by
			// the vertex shader.
			DepthShader.drawArrays(GL11.GL_TRIANGLES, 0, 3);
		} finally {
			// Restores every piece of state captured above, even if a uniform upload or the draw
			// throws.
			GL13.glActiveTexture(GL13.GL_TEXTURE7);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, nebulaBeforeLuma);
			GL13.glActiveTexture(activeBeforeLuma);
			GL20.glUseProgram(oldProgram);
			GL30.glBindVertexArray(oldVao);
			RenderSystem.depthMask(mask);
			if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
			if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
			if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
			RenderSystem.blendFuncSeparate(blendFunc[0], blendFunc[1],
					blendFunc[2], blendFunc[3]);
			GL20.glBlendEquationSeparate(blendFunc[4], blendFunc[5]);
			if (scissor) GL11.glEnable(GL11.GL_SCISSOR_TEST); else GL11.glDisable(GL11.GL_SCISSOR_TEST);
			if (clip) GL11.glEnable(GL30.GL_CLIP_DISTANCE0); else GL11.glDisable(GL30.GL_CLIP_DISTANCE0);
		}
	}

	private static void set3(String name, float a, float b, float c) {
		GL20.glUniform3f(GL20.glGetUniformLocation(program, name), a, b, c);
	}

	public static void close() {
		NebulaSky.close();
		MeteorEvents.resetUniforms();
		tones.clear(); eyeWorld = null; previousTime = 0;
		// Ids are reset to 0 after deletion so ready() turns false and a second close does
		// nothing.
		if (program != 0) GL20.glDeleteProgram(program);
		if (vao != 0) GL30.glDeleteVertexArrays(vao);
		vao = 0; program = 0;
	}
}
