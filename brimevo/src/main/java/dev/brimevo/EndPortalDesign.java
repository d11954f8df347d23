/*
 * Feeds the end-portal shader a wrapped camera eye, a time phase and a noise texture on texture
 * unit 2. `bind` first restores any texture it bound for the previous owner program, then acts
 * only on the program named rendertype_end_portal. Uniform locations are cached per shader object.
 * `owner` and `previous` record which program holds unit 2 and what was bound there before, so
 * `unbind` can put it back.
 */
package dev.brimevo;

import dev.brimevo.compat.ShaderProgram;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

public final class EndPortalDesign {
	/**
	 * Weak keys let an entry drop once its shader object is no longer referenced.
	 */
	private static final Map<ShaderProgram, int[]> locations = new WeakHashMap<>();
	/**
	 * GL id of the program whose noise binding is waiting to be restored; 0 means none.
	 */
	private static int owner;
	private static int previous;

	public static void bind(ShaderProgram shader) {
		// Runs before the name check, so switching to any program restores unit 2.
		unbind(owner);
		if (!shader.getName().equals("rendertype_end_portal")) return;
		var u = locations.computeIfAbsent(shader, s -> {
			int p = s.getGlRef();
			return new int[]{
					GL20.glGetUniformLocation(p, "NahrEndEye"),
					GL20.glGetUniformLocation(p, "NahrEndPhase"),
					GL20.glGetUniformLocation(p, "NahrEndNoise"),
					GL20.glGetUniformLocation(p, "NahrEndNoiseReady")};
		});
		// Without the eye uniform nothing is set, including the noise; other missing locations
		// stay at -1, which GL ignores in glUniform calls.
		if (u[0] < 0) return;
		var mc = Minecraft.getInstance();
		Vec3 eye = mc.gameRenderer.mainCamera().position();
		// Floor-based wrapping gives [0, 256) even for negative coordinates, e.g. -10 becomes 246.
		GL20.glUniform3f(u[0],
				(float) (eye.x - Math.floor(eye.x / 256.0) * 256.0),
				(float) (eye.y - Math.floor(eye.y / 256.0) * 256.0),
				(float) (eye.z - Math.floor(eye.z / 256.0) * 256.0));
		// Dividing by 20 ticks per second gives seconds; the phase then wraps every 1024 seconds
		// into radians.
		double time = mc.level == null ? 0
				: ((double) mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)) / 20.0;
		GL20.glUniform1f(u[1], (float) ((time % 1024.0) / 1024.0 * Math.PI * 2.0));
		int noise = WaterRenderer.noiseTexture();
		GL20.glUniform1i(u[3], noise != 0 ? 1 : 0);
		// The ready flag is 0 in this case, and nothing is bound.
		if (noise == 0) return;
		// The active unit is saved and restored, and unit 2's prior binding is kept in `previous`,
		// so the switch to unit 2 leaves the rest of the texture state as it was.
		int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		GL13.glActiveTexture(GL13.GL_TEXTURE2);
		previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, noise);
		GL13.glActiveTexture(active);
		owner = shader.getGlRef();
		GL20.glUniform1i(u[2], 2);
	}

	public static void unbind(int program) {
		// Only the program recorded as owner restores unit 2; any other id, or no owner, leaves
		// the binding alone.
		if (owner == 0 || owner != program) return;
		int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		GL13.glActiveTexture(GL13.GL_TEXTURE2);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
		GL13.glActiveTexture(active);
		owner = 0;
	}
}
