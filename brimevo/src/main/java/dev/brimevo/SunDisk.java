/*
 * Sets the NahrRoundSun uniform on position_tex programs. It is 1 when roundSun is on and the
 * texture bound to unit 0 is the vanilla sun texture, otherwise 0, so other quads drawn with the
 * same program are unaffected. Uniform locations are cached per GL program reference until
 * reset().
 */
package dev.brimevo;

import dev.brimevo.compat.RenderSystem;
import dev.brimevo.compat.ShaderProgram;
import dev.brimevo.compat.Textures;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.lwjgl.opengl.GL20;

public final class SunDisk {
  private static final Identifier SUN =
      Identifier.fromNamespaceAndPath("minecraft", "textures/environment/sun.png");
  private static final Map<Integer, Integer> uniforms = new HashMap<>();

  public static void reset() {
    uniforms.clear();
  }

  public static void apply(ShaderProgram shader) {
    if (!shader.getName().equals("position_tex")) return;
    int location = uniforms.computeIfAbsent(shader.getGlRef(),
        id -> GL20.glGetUniformLocation(id, "NahrRoundSun"));
    if (location < 0) return;
    int sun = Textures.id(Minecraft.getInstance().getTextureManager().getTexture(SUN));
    GL20.glUniform1f(location,
        WaterConfig.INSTANCE.roundSun && RenderSystem.getShaderTexture(0) == sun ? 1f : 0f);
  }
}
