/*
 * Keeps shared render state in static fields and forwards fixed-function style calls straight to
 * OpenGL through LWJGL. The current shader, shader colour, fog colour, fog range and shape, and
 * the two light directions are only stored here. ShaderProgram.bind reads the light directions
 * back through setupShaderLights, and other readers fetch the rest through the getters. The
 * getters for arrays and matrices return the live objects, so a caller that writes into one
 * changes the shared state for everyone. The GL calls need a thread with a current GL context.
 */
package dev.brimevo.compat;

import com.mojang.renderpearl.api.textures.GpuTexture;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;

public final class RenderSystem
{
	private static ShaderProgram shader;
	/**
	 * RGBA shader colour, which starts as opaque white. setShaderColor overwrites its four entries
	 * in place, so the array handed out by getShaderColor stays valid.
	 */
	private static final float[] color = { 1.0F, 1.0F, 1.0F, 1.0F };
	private static final float[] fog = { 0.0F, 0.0F, 0.0F, 1.0F };
	/**
	 * The fog range starts at 0 to 256 and keeps whatever the last setter stored. Nothing here
	 * checks that start is below end.
	 */
	private static float start;
	private static float end = 256.0F;
	private static FogShape shape = FogShape.SPHERE;
	/**
	 * View and projection are public, mutable shared matrices. getModelViewMatrix returns the view
	 * matrix itself, not a copy.
	 */
	public static final Matrix4f view = new Matrix4f();
	public static final Matrix4f projection = new Matrix4f();
	private static final Matrix4f texture = new Matrix4f();
	private static final Vector3f light0 = new Vector3f();
	private static final Vector3f light1 = new Vector3f();

	public static void assertOnRenderThread()
	{
		com.mojang.blaze3d.systems.RenderSystem.assertOnRenderThread();
	}

	/**
	 * Takes the GL enum, such as GL_TEXTURE0 + n, not a plain index. getShaderTexture takes a
	 * plain index instead.
	 */
	public static void activeTexture( int unit )
	{
		GL13.glActiveTexture( unit );
	}

	public static void bindTexture( int textureId )
	{
		GL11.glBindTexture( GL11.GL_TEXTURE_2D, textureId );
	}

	public static void bindTexture( GpuTexture texture )
	{
		bindTexture( Textures.id( texture ) );
	}

	/**
	 * The id is dropped from Textures first, so nothing there still maps the name once GL frees
	 * it.
	 */
	public static void deleteTexture( int textureId )
	{
		Textures.forget( textureId );
		GL11.glDeleteTextures( textureId );
	}

	public static void enableBlend()
	{
		GL11.glEnable( GL11.GL_BLEND );
	}

	public static void disableBlend()
	{
		GL11.glDisable( GL11.GL_BLEND );
	}

	public static void enableDepthTest()
	{
		GL11.glEnable( GL11.GL_DEPTH_TEST );
	}

	public static void disableDepthTest()
	{
		GL11.glDisable( GL11.GL_DEPTH_TEST );
	}

	public static void enableCull()
	{
		GL11.glEnable( GL11.GL_CULL_FACE );
	}

	public static void disableCull()
	{
		GL11.glDisable( GL11.GL_CULL_FACE );
	}

	public static void depthMask( boolean mask )
	{
		GL11.glDepthMask( mask );
	}

	public static void colorMask( boolean r, boolean g, boolean b, boolean a )
	{
		GL11.glColorMask( r, g, b, a );
	}

	public static void viewport( int x, int y, int width, int height )
	{
		GL11.glViewport( x, y, width, height );
	}

	public static void clearColor( float r, float g, float b, float a )
	{
		GL11.glClearColor( r, g, b, a );
	}

	public static void blendFuncSeparate( int srcRgb, int dstRgb, int srcAlpha, int dstAlpha )
	{
		GL14.glBlendFuncSeparate( srcRgb, dstRgb, srcAlpha, dstAlpha );
	}

	public static Matrix4f getModelViewMatrix()
	{
		return view;
	}

	public static Matrix4f getTextureMatrix()
	{
		return texture;
	}

	public static ShaderProgram getShader()
	{
		return shader;
	}

	/**
	 * The supplier is called once, right away, and only the program it returns is stored. A null
	 * result clears the current shader.
	 */
	public static void setShader( Supplier<ShaderProgram> supplier )
	{
		shader = supplier.get();
	}

	public static float[] getShaderColor()
	{
		return color;
	}

	public static void setShaderColor( float r, float g, float b, float a )
	{
		color[0] = r;
		color[1] = g;
		color[2] = b;
		color[3] = a;
	}

	public static float[] getShaderFogColor()
	{
		return fog;
	}

	public static void setShaderFogColor( float r, float g, float b, float a )
	{
		fog[0] = r;
		fog[1] = g;
		fog[2] = b;
		fog[3] = a;
	}

	public static float getShaderFogStart()
	{
		return start;
	}

	public static float getShaderFogEnd()
	{
		return end;
	}

	public static void setShaderFogStart( float value )
	{
		start = value;
	}

	public static void setShaderFogEnd( float value )
	{
		end = value;
	}

	public static FogShape getShaderFogShape()
	{
		return shape;
	}

	public static void setShaderFogShape( FogShape value )
	{
		shape = value;
	}

	/**
	 * Always returns full glint strength.
	 */
	public static float getShaderGlintAlpha()
	{
		return 1.0F;
	}

	/**
	 * The game time is folded into the range [0, 1). For example, a game time of 30000 gives 30000
	 * % 24000 = 6000, and 6000 / 24000 = 0.25. With no client level the result is 0.
	 */
	public static float getShaderGameTime()
	{
		ClientLevel level = Minecraft.getInstance().level;
		return level == null ? 0.0F : level.getGameTime() % 24000L / 24000.0F;
	}

	/**
	 * Takes a plain unit index. For unit 2 it queries GL_TEXTURE0 + 2. The previously active unit
	 * is read first and restored afterwards, so the query leaves the GL state as it found it.
	 */
	public static int getShaderTexture( int unit )
	{
		int old = GL11.glGetInteger( GL13.GL_ACTIVE_TEXTURE );
		GL13.glActiveTexture( GL13.GL_TEXTURE0 + unit );
		int bound = GL11.glGetInteger( GL11.GL_TEXTURE_BINDING_2D );
		GL13.glActiveTexture( old );
		return bound;
	}

	/**
	 * Copies the components, so later changes to the caller's vectors have no effect until this is
	 * called again.
	 */
	public static void levelLights( Vector3f direction0, Vector3f direction1 )
	{
		light0.set( direction0 );
		light1.set( direction1 );
	}

	/**
	 * Missing light uniforms are created on demand as float uniforms by getUniformOrDefault, so
	 * this works for any program.
	 */
	public static void setupShaderLights( ShaderProgram program )
	{
		program.getUniformOrDefault( "Light0_Direction" ).set( light0 );
		program.getUniformOrDefault( "Light1_Direction" ).set( light1 );
	}
}
