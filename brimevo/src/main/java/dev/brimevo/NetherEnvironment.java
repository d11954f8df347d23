/*
 * On each frame, decides whether the Nether atmosphere applies; once per game tick, or at once on
 * a new level, it re-samples biome colours and nearby lava and eases the stored values toward
 * them. fog, bind and the uniform upload read those stored values: bind sends an on flag, the lava
 * heat, and the ambient and fog colours, while range sets shorter fog distances. reset clears the
 * cached uniform locations and all eased state.
 */
package dev.brimevo;

import dev.brimevo.compat.RenderSystem;
import dev.brimevo.compat.ShaderProgram;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL20;

/**
 * Biome-derived atmosphere for the Nether.
 *
 * <p>Blends per-biome fog and ambient colors around the camera, tracks a lava-proximity
 * heat value, and hands both to the shaders as uniforms. It also shortens the fog range.
 */
public final class NetherEnvironment {
    /**
     * Uniform locations per GL program, in the order state, ambient, fog.
     */
    private static final Map<Integer, int[]> locations = new HashMap<>();

    // Per biome: fog color (first three) and ambient color (last three).
    private static final float[][] PALETTE = {
            { .340f, .105f, .047f, .250f, .160f, .115f }, // nether wastes
            { .075f, .245f, .290f, .115f, .205f, .225f }, // soul sand valley
            { .300f, .055f, .095f, .255f, .105f, .125f }, // crimson forest
            { .055f, .220f, .235f, .100f, .205f, .190f }, // warped forest
            { .225f, .205f, .230f, .180f, .165f, .185f } // basalt deltas
    };

    private static final float[] blended = new float[6];
    private static Object world;
    /**
     * The game tick last sampled; Long.MIN_VALUE forces a new sample after reset.
     */
    private static long tick = Long.MIN_VALUE;
    private static boolean active;
    /**
     * Eased lava heat, kept within 0 to 1.
     */
    private static float lava;

    public static void reset() {
        locations.clear();
        world = null;
        tick = Long.MIN_VALUE;
        active = false;
        lava = 0f;
        Arrays.fill(blended, 0f);
    }

    /** Whether the Nether atmosphere applies to this camera. */
    public static boolean eligible(Camera camera) {
        Minecraft minecraft = Minecraft.getInstance();
        // Setting the JVM system property nahr.referenceNether to true turns this off; the effect
        // checks apply only when the camera entity is living.
        return WaterConfig.INSTANCE.enabled
                && WaterConfig.INSTANCE.netherEnvironment
                && !Boolean.getBoolean("nahr.referenceNether")
                && minecraft.level != null
                && minecraft.level.dimension().equals(Level.NETHER)
                && camera.getFluidInCamera() == FogType.NONE
                && (!(camera.entity() instanceof LivingEntity living)
                || (!living.hasEffect(MobEffects.BLINDNESS)
                && !living.hasEffect(MobEffects.DARKNESS)
                && !living.hasEffect(MobEffects.NIGHT_VISION)));
    }

    private static int biome(BlockPos pos) {
        ClientLevel level = Minecraft.getInstance().level;
        Optional<ResourceKey<Biome>> key = level.getBiome(pos).unwrapKey();
        // Biomes with no key, or with any other path, use palette 0.
        String path = key.isPresent() ? key.get().identifier().getPath() : "";
        return switch (path) {
            case "soul_sand_valley" -> 1;
            case "crimson_forest" -> 2;
            case "warped_forest" -> 3;
            case "basalt_deltas" -> 4;
            default -> 0;
        };
    }

    public static void frame() {
        Minecraft minecraft = Minecraft.getInstance();
        active = eligible(minecraft.gameRenderer.mainCamera());
        if (!active) return;

        boolean newWorld = world != minecraft.level;
        world = minecraft.level;
        long gameTime = minecraft.level.getGameTime();
        // Sampling runs once per game tick, but always on the first frame in a new level.
        if (!newWorld && tick == gameTime) return;
        tick = gameTime;

        Vec3 camera = minecraft.gameRenderer.mainCamera().position();
        BlockPos eye = BlockPos.containing(camera);
        float[] target = new float[6];
        float heat = 0f;

        // Trilinear blend of the biome palettes at the eight corners of the 8-block grid
        // cell around the camera; corners in unloaded chunks count as nether wastes.
        int minX = Math.floorDiv(eye.getX(), 8) * 8;
        int minY = Math.floorDiv(eye.getY(), 8) * 8;
        int minZ = Math.floorDiv(eye.getZ(), 8) * 8;
        for (int y = 0; y < 2; ++y) {
            for (int z = 0; z < 2; ++z) {
                for (int x = 0; x < 2; ++x) {
                    // Example: camera x 13.5 gives minX 8 and tx 0.6875, so the x = 1 corners
                    // weigh 0.6875; the eight weights always sum to 1.
                    double tx = (camera.x - minX) / 8.0;
                    double ty = (camera.y - minY) / 8.0;
                    double tz = (camera.z - minZ) / 8.0;
                    float weight = (float) ((x == 0 ? 1.0 - tx : tx)
                            * (y == 0 ? 1.0 - ty : ty)
                            * (z == 0 ? 1.0 - tz : tz));
                    BlockPos sample = new BlockPos(minX + x * 8, minY + y * 8, minZ + z * 8);
                    float[] palette = PALETTE[minecraft.level.hasChunkAt(sample) ? biome(sample) : 0];
                    for (int i = 0; i < 6; ++i) target[i] += palette[i] * weight;
                }
            }
        }

        // Lava heat from a 3x3x3 grid spaced 3 blocks apart and shifted 2 blocks down,
        // each hit weighted by its distance from the center.
        for (int y = -1; y <= 1; ++y) {
            for (int z = -1; z <= 1; ++z) {
                for (int x = -1; x <= 1; ++x) {
                    // The grid samples y offsets of -5, -2 and 1 from the eye block.
                    BlockPos sample = eye.offset(x * 3, y * 3 - 2, z * 3);
                    if (minecraft.level.hasChunkAt(sample)
                            && minecraft.level.getFluidState(sample).is(FluidTags.LAVA)) {
                        // Weights are 1 at the centre, 1/2 across faces, 1/3 across edges and 1/4
                        // at corners, so a grid full of lava sums to 10.
                        heat += 1f / (1 + x * x + y * y + z * z);
                    }
                }
            }
        }

        // Otherwise, each tick moves the values 12% of the remaining gap toward the targets.
        float mix = newWorld ? 1f : .12f; // never inherit another world/dimension's palette
        for (int i = 0; i < 6; ++i) {
            blended[i] += (target[i] - blended[i]) * mix;
        }
        // A single lava sample at the centre gives heat 1 and a target of 0.22; heat of about 4.55
        // saturates at 1.
        float targetLava = Math.min(1f, heat * .22f);
        lava += (targetLava - lava) * mix;
    }

    /**
     * Returns a new array holding the eased fog colour, with lava heat adding to red and green,
     * the same as the fog uniform in bind.
     */
    public static float[] fog(float dayR, float dayG, float dayB) {
        return new float[] { blended[0] + lava * .055f, blended[1] + lava * .012f, blended[2] };
    }

    public static void range(float farPlane) {
        // Far is 76% of the far plane, clamped to 24..112: a plane of 256 gives 112 with start 8,
        // and a plane of 64 gives 48.64 with start about 5.84.
        float far = Math.max(24f, Math.min(farPlane * .76f, 112f));
        RenderSystem.setShaderFogStart(Math.min(8f, far * .12f));
        RenderSystem.setShaderFogEnd(far);
    }

    public static void bind(ShaderProgram shader) {
        int program = shader.getGlRef();
        int[] uniforms = locations.computeIfAbsent(program, handle -> {
            String[] names = { "NahrNetherState", "NahrNetherAmbient", "NahrNetherFog" };
            int[] values = new int[names.length];
            for (int i = 0; i < names.length; ++i) {
                values[i] = GL20.glGetUniformLocation(handle, names[i]);
            }
            return values;
        });
        // Without the state uniform nothing is uploaded; the other two uniforms are optional.
        if (uniforms[0] < 0) return;
        // The on flag also needs Daylighting.inWorld, but lava and the colours are sent even when
        // it is off.
        boolean enabled = active && Daylighting.inWorld;
        GL20.glUniform4f(uniforms[0], enabled ? 1f : 0f, lava, 0f, 0f);
        if (uniforms[1] >= 0) {
            GL20.glUniform3f(uniforms[1], blended[3], blended[4], blended[5]);
        }
        if (uniforms[2] >= 0) {
            GL20.glUniform3f(uniforms[2], blended[0] + lava * .055f, blended[1] + lava * .012f, blended[2]);
        }
    }
}
