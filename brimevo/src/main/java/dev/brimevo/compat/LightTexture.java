/*
 * Holds one shared packed light constant, 0xF000F0.
 */
package dev.brimevo.compat;

public final class LightTexture {
	public static final int FULL_BRIGHT = 0xF000F0;
}
