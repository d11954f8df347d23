/*
 * Builds two extra textures the size of the block atlas, one of normal maps and one of specular
 * maps, by copying each sprite's _n and _s images into the sprite's place in the atlas. reset
 * marks them for rebuild and frame then builds them once, saving and restoring the texture and
 * pixel unpack state it changes. bind, called with a shader in use, puts the two textures on units
 * 10 and 11 and points the shader's samplers at them; unbind, or the next bind, restores whatever
 * was on those units. owner records which program did the binding so only that program's unbind
 * undoes it.
 */
package dev.brimevo;

import com.mojang.blaze3d.platform.NativeImage;

import dev.brimevo.compat.ShaderProgram;
import dev.brimevo.compat.Textures;
import dev.brimevo.mixin.MaterialAtlasAccess;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;

/** Builds normal and specular companion atlases for the block atlas from _n/_s textures. */
public final class MaterialAtlas {
	private static final Map<Integer, int[]> locations = new HashMap<>();
	/**
	 * owner is the program that last bound the maps, or 0; previousNormal and previousSpecular
	 * hold the textures that were on units 10 and 11 before that bind.
	 */
	private static int owner, previousNormal, previousSpecular;
	private static boolean dirty = true;
	private static int normal, specular;
	/**
	 * Number of sprites that had a normal or specular map; 0 means the maps are off.
	 */
	public static int mapped;

	public static void reset() {
		// Restore any bound maps before deleting them.
		unbind(owner);
		// Cached uniform locations are dropped and the next frame() rebuilds both textures.
		locations.clear(); dirty = true;
		if (normal != 0) GL11.glDeleteTextures(normal);
		if (specular != 0) GL11.glDeleteTextures(specular);
		normal = specular = mapped = 0;
	}

	/** Builds the companion atlases once after each reset. */
	public static void frame() {
		if (!dirty) return;
		// Cleared before any work so a failed or empty build is not retried every frame.
		dirty = false;
		Minecraft mc = Minecraft.getInstance();
		AbstractTexture texture = mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
		if (!(texture instanceof TextureAtlas atlas))
			return;
		Map<Identifier, TextureAtlasSprite> sprites = ((MaterialAtlasAccess) atlas).nahr$sprites();
		var resources = mc.getResourceManager();
		var maps = new ArrayList<TextureAtlasSprite>();
		for (TextureAtlasSprite sprite : sprites.values()) {
			Identifier id = sprite.contents().name();
			if (resources.getResource(path(id, "_s")).isPresent()
					|| resources.getResource(path(id, "_n")).isPresent()) maps.add(sprite);
		}
		// With no material maps no textures are made and mapped stays 0.
		if (maps.isEmpty()) return;
		int oldActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
		int oldTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		int oldUnpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
		/* Use default unpack state and no pixel buffer for the client-memory uploads;
		 * the previous state is restored afterwards. */
		int[] unpackState = {GL11.GL_UNPACK_ROW_LENGTH, GL11.GL_UNPACK_SKIP_ROWS, GL11.GL_UNPACK_SKIP_PIXELS, GL11.GL_UNPACK_ALIGNMENT, GL11.GL_UNPACK_SWAP_BYTES};
		int[] oldUnpackState = new int[unpackState.length];
		for (int i = 0; i < unpackState.length; i++) {
			oldUnpackState[i] = GL11.glGetInteger(unpackState[i]);
			// Each unpack parameter is set to 0 except alignment, which gets its default of 4.
			GL11.glPixelStorei(unpackState[i], i == 3 ? 4 : 0);
		}
		GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
		try {
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, Textures.id(atlas));
			// The companion textures take the block atlas's level 0 size, so sprite coordinates
			// map one to one.
			int w = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
			int h = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
			/* Sprites without material maps stay fully transparent. */
			try (NativeImage normalPx = new NativeImage(w, h, true);
					NativeImage specularPx = new NativeImage(w, h, true)) {
				normalPx.fillRect(0, 0, w, h, 0);
				specularPx.fillRect(0, 0, w, h, 0);
				for (var sprite : maps) {
					Identifier id = sprite.contents().name();
					int sw = sprite.contents().width(), sh = sprite.contents().height();
					for (int which = 0; which < 2; which++) { // 0 normal, 1 specular
						var resource = resources.getResource(path(id, which == 0 ? "_n" : "_s"));
						if (resource.isEmpty()) continue;
						try (InputStream in = resource.get().open();
								NativeImage original = NativeImage.read(in)) {
							// The map must share the sprite's aspect ratio: a 32x32 map on a 16x16
							// sprite passes, while a 16x64 strip on the same sprite fails (16*16
							// versus 64*16).
							if (original.getWidth() * sh != original.getHeight() * sw) {
								BrimeVo.LOG.warn("Animated/aspect-mismatched material map skipped: {}", id);
								continue;
							}
							var target = which == 0 ? normalPx : specularPx;
							for (int y = 0; y < sh; y++) for (int x = 0; x < sw; x++) {
								// Nearest sampling scales the map to the sprite: with a 32-pixel
								// map on a 16-pixel sprite, sprite x 5 reads map x 10.
								int sourcePixel = original.getPixel(x * original.getWidth() / sw,
										y * original.getHeight() / sh);
								// Normal pixels keep their RGB and get a top byte of 0x55.
								if (which == 0) sourcePixel = (sourcePixel & 0x00FF_FFFF) | 0x5500_0000;
								else {
									// The normal map is handled first, so here the normal pixel
									// may already carry 0x55; ORing in 0xAA gives 0xFF when both
									// maps exist, and 0xAA when only the specular map does.
									int existing = normalPx.getPixel(sprite.getX() + x, sprite.getY() + y);
									normalPx.setPixel(sprite.getX() + x, sprite.getY() + y,
											(existing & 0x00FF_FFFF) | (((existing >>> 24) | 0xAA) << 24));
								}
								target.setPixel(sprite.getX() + x, sprite.getY() + y, sourcePixel);
							}
						} catch (Exception e) { BrimeVo.LOG.warn("Material map could not be loaded: {}", id, e); }
					}
				}
				normal = upload(normalPx);
				specular = upload(specularPx);
				mapped = maps.size();
				BrimeVo.LOG.info("Material companion atlases loaded: {} sprites, {}x{}",
						mapped, w, h);
			}
		} catch (Exception e) {
			// reset() sets dirty again, so it is cleared once more to stop a rebuild on every
			// frame after a failure.
			reset(); dirty = false;
			BrimeVo.LOG.error("Material maps disabled; procedural response retained", e);
		} finally {
			GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, oldUnpack);
			for (int i = 0; i < unpackState.length; i++) GL11.glPixelStorei(unpackState[i], oldUnpackState[i]);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, oldTexture);
			GL13.glActiveTexture(oldActiveTexture);
		}
	}

	private static Identifier path(Identifier id, String suffix) {
		return Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/" + id.getPath() + suffix + ".png");
	}

	private static int upload(NativeImage image) {
		int id = GL11.glGenTextures();
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
		// Allocates RGBA8 storage first, then Textures.upload fills it from the image.
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, image.getWidth(), image.getHeight(),
				0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
		Textures.upload(image);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
		return id;
	}

	public static void bind(ShaderProgram shader) {
		// Whatever an earlier program bound is restored before this program decides whether to
		// bind.
		unbind(owner);
		int program = shader.getGlRef();
		int[] u = locations.computeIfAbsent(program, id -> new int[]{
				GL20.glGetUniformLocation(id, "NahrMapsEnabled"),
				GL20.glGetUniformLocation(id, "NahrNormalMap"),
				GL20.glGetUniformLocation(id, "NahrSpecularMap")});
		// A program without the enable uniform gets nothing bound and does not become owner.
		if (u[0] < 0) return;
		boolean use = mapped > 0 && WaterConfig.INSTANCE.materialResponse
				&& WaterConfig.INSTANCE.enabled;
		// glUniform calls apply to the program in use, so the caller must have this shader bound.
		GL20.glUniform1i(u[0], use ? 1 : 0);
		if (!use) return;
		int previousUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		GL13.glActiveTexture(GL13.GL_TEXTURE0 + 10);
		previousNormal = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, normal);
		GL13.glActiveTexture(GL13.GL_TEXTURE0 + 11);
		previousSpecular = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, specular);
		GL13.glActiveTexture(previousUnit);
		// Recorded only after both units are bound, so unbind restores exactly what this call
		// replaced.
		owner = program;
		GL20.glUniform1i(u[1], 10); GL20.glUniform1i(u[2], 11);
	}

	/** Restores texture units 10 and 11 if the given program bound the maps. */
	public static void unbind(int program) {
		// Calls from any other program, or when nothing is bound, change nothing.
		if (owner == 0 || owner != program) return;
		int previousUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		GL13.glActiveTexture(GL13.GL_TEXTURE0 + 10);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousNormal);
		GL13.glActiveTexture(GL13.GL_TEXTURE0 + 11);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousSpecular);
		GL13.glActiveTexture(previousUnit);
		owner = 0;
	}
}
