/*
 * Maps each terrain layer to its native chunk section layer. CUTOUT_MIPPED has no native
 * counterpart (null), and TRIPWIRE shares TRANSLUCENT. startDrawing installs the terrain shader
 * from PlanarRenderer as the current shader for every layer. endDrawing does nothing.
 */
package dev.brimevo.compat;

import dev.brimevo.PlanarRenderer;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;

public enum TerrainLayer
{
	SOLID( ChunkSectionLayer.SOLID ),
	CUTOUT_MIPPED( null ),
	CUTOUT( ChunkSectionLayer.CUTOUT ),
	TRANSLUCENT( ChunkSectionLayer.TRANSLUCENT ),
	TRIPWIRE( ChunkSectionLayer.TRANSLUCENT );

	public final ChunkSectionLayer nativeLayer;

	TerrainLayer( ChunkSectionLayer layer )
	{
		nativeLayer = layer;
	}

	public static TerrainLayer getSolid()
	{
		return SOLID;
	}

	public static TerrainLayer getCutoutMipped()
	{
		return CUTOUT_MIPPED;
	}

	public static TerrainLayer getCutout()
	{
		return CUTOUT;
	}

	public static TerrainLayer getTranslucent()
	{
		return TRANSLUCENT;
	}

	public void startDrawing()
	{
		// The shader is fetched once, before setShader, and the supplier just returns it.
		ShaderProgram shader = PlanarRenderer.terrain();
		RenderSystem.setShader( () -> shader );
	}

	public void endDrawing()
	{
	}
}
