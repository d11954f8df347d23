/*
 * Renders the sky for one frame into a given render target. It first sets the shared target and
 * model-view matrix, and restores both on every exit. An eligible End camera with EndSky ready
 * uses the custom End sky. Otherwise it extracts the native sky state, optionally overrides the
 * overworld sky and horizon colours, and runs the native sky renderer redirected to the
 * destination. Texture unit 0's sampler and the native target are restored afterwards, then
 * LumaNight draws on top.
 */
package dev.brimevo.compat;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.brimevo.EndEnvironment;
import dev.brimevo.EndSky;
import dev.brimevo.LumaNight;
import dev.brimevo.SkyColours;
import dev.brimevo.mixin.SkyTargetMixin;
import dev.brimevo.mixin.WorldRendererAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL33;

public final class SkyPass
{
	/**
	 * The target currently being drawn to. The previous value is restored on exit, so nested calls
	 * see the right target.
	 */
	public static RenderTarget target;
	/**
	 * True only while the native sky render call below is running.
	 */
	public static boolean invokingNative;

	public static void render( Matrix4f view, Matrix4f projection, float delta, RenderTarget destination )
	{
		Minecraft mc = Minecraft.getInstance();
		RenderTarget previous = target;
		target = destination;
		Matrix4fStack stack = com.mojang.blaze3d.systems.RenderSystem.getModelViewStack();
		// The view is set on a pushed stack entry. The outer finally pops it, including on the
		// early returns.
		stack.pushMatrix();
		stack.set( view );
		try
		{
			if ( EndEnvironment.eligible( mc.gameRenderer.mainCamera() ) && EndSky.ready() )
			{
				EndSky.render( view, projection );
				return;
			}

			SkyRenderer sky = ( (WorldRendererAccess)mc.levelRenderer ).blazma$sky();
			SkyRenderState state = new SkyRenderState();
			sky.extractRenderState( mc.level, delta, mc.gameRenderer.mainCamera(), state );
			// Dimensions without a skybox draw nothing, and LumaNight is skipped too.
			if ( state.skybox == DimensionType.Skybox.NONE )
			{
				return;
			}
			// Only the RGB of the horizon colour is replaced. The native alpha in w is kept.
			if ( state.skybox == DimensionType.Skybox.OVERWORLD && SkyColours.enabled( mc.level ) )
			{
				Vec3 color = SkyColours.sky( mc.level, delta );
				state.skyColor = new Vector3f( (float)color.x, (float)color.y, (float)color.z );
				Vec3 horizon = SkyColours.horizon( mc.level, delta );
				state.sunriseAndSunsetColor = new Vector4f(
					(float)horizon.x, (float)horizon.y, (float)horizon.z, state.sunriseAndSunsetColor.w() );
			}
			// Sampler unit 0 is saved, because the native sky render can rebind it. The binding is
			// read for the active unit, so unit 0 is made active for the query.
			int active = GL11.glGetInteger( GL13.GL_ACTIVE_TEXTURE );
			GL13.glActiveTexture( GL13.GL_TEXTURE0 );
			int sampler0 = GL11.glGetInteger( GL33.GL_SAMPLER_BINDING );
			GL13.glActiveTexture( active );
			SkyTargetMixin access = (SkyTargetMixin)(Object)sky;
			RenderTarget nativeTarget = access.blazma$target();
			// The native renderer is pointed at the destination for this call only. Its own target
			// is restored in the finally block.
			access.blazma$target( destination );
			invokingNative = true;
			try
			{
				DepthState.nativeSpace();
				GlScope.synchronizeNative();
				sky.render( com.mojang.blaze3d.systems.RenderSystem.getShaderFog(), state );
			}
			finally
			{
				GL33.glBindSampler( 0, sampler0 );
				invokingNative = false;
				access.blazma$target( nativeTarget );
			}
			// The destination is bound for writing again after the native render, before LumaNight
			// draws.
			Framebuffer.wrap( destination ).beginWrite( true );
			LumaNight.render( view, projection, delta );
		}
		finally
		{
			stack.popMatrix();
			target = previous;
		}
	}
}
