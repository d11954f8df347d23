/*
 * Keeps the inverse of the view rotation in a float array and uploads it as IViewRotMat to any
 * shader that declares that uniform. Uniform locations are cached per ShaderProgram in a weak map.
 * Until frame is first called, the identity matrix is uploaded.
 */
package dev.brimevo;

import dev.brimevo.compat.ShaderProgram;

import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20;

/** Supplies the inverse view rotation matrix uniform expected by shaders. */
public final class RenderCompat21 {
	private static final Matrix3f inverseView = new Matrix3f();
	private static final float[] values = new float[9];
	private static final Map<ShaderProgram, Integer> locations = new WeakHashMap<>();
	static { inverseView.get(values); }
	/**
	 * Setting a Matrix3f from the Matrix4f keeps only the upper-left 3 × 3, which drops the
	 * translation.
	 */
	public static void frame(Matrix4f view) { inverseView.set(view).invert().get(values); }
	/**
	 * A missing uniform's location of -1 is cached too, and then skipped.
	 */
	public static void bind(ShaderProgram shader) { int location = locations.computeIfAbsent(shader, s -> GL20.glGetUniformLocation(s.getGlRef(), "IViewRotMat")); if (location >= 0) GL20.glUniformMatrix3fv(location, false, values); }
}
