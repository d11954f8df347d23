// Stand-in for Minecraft's SkyRenderState (host class): what SkyRenderer.extractRenderState fills for one frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.level.dimension.DimensionType;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class SkyRenderState {
    public DimensionType.Skybox skybox = DimensionType.Skybox.NONE;
    public Vector3f skyColor = new Vector3f();
    /** RGB tint of the sunrise/sunset glow; w is its strength. */
    public Vector4f sunriseAndSunsetColor = new Vector4f();
    /** Sun angle in degrees (0 = noon, 180 = midnight). */
    public float sunAngle;
    /** 1 in clear weather, less in rain. */
    public float rainBrightness = 1.0f;

    public SkyRenderState() {}
}
