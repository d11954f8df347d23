// Stand-in for Minecraft's EnderDragonRenderer (host class): submits the dragon model and the crystals' healing beams.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.monster.dragon.EnderDragonModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EnderDragonRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import org.joml.Vector3f;

public class EnderDragonRenderer extends EntityRenderer<EnderDragon, EnderDragonRenderState> {
    public static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/enderdragon/dragon.png");
    public static final Identifier CRYSTAL_BEAM = Identifier.withDefaultNamespace("textures/entity/end_crystal/end_crystal_beam.png");

    private final EnderDragonModel model;

    public EnderDragonRenderer(EnderDragonModel model) {
        this.model = model;
    }

    @Override
    public EnderDragonRenderState createRenderState() { return new EnderDragonRenderState(); }

    @Override
    public void extractRenderState(EnderDragon dragon, EnderDragonRenderState state, float partialTick) {
        super.extractRenderState(dragon, state, partialTick);
        state.yRot = dragon.getYRot();
        // Derived from age here, unlike Minecraft, which interpolates the dragon's own flap time;
        // at 50 ticks of age this gives 5.
        state.flapTime = state.ageInTicks * 0.1f;
        state.deathTime = dragon.dragonDeathTime > 0 ? dragon.dragonDeathTime + partialTick : 0f;
        // Always false in this stub, unlike Minecraft, which turns the red hurt overlay on while
        // the dragon's hurtTime is above zero.
        state.hasRedOverlay = false;
        EndCrystal crystal = dragon.nearestCrystal;
        state.hasBeam = crystal != null;
        if (crystal != null) {
            state.beamOffsetX = (float) (crystal.getX() - state.x);
            state.beamOffsetY = (float) (crystal.getY() - state.y);
            state.beamOffsetZ = (float) (crystal.getZ() - state.z);
        }
    }

    /** Model space is y-down and 1/16 scale, so the model is flipped and lifted as living entities are. */
    @Override
    public void submit(EnderDragonRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.rotateDegrees(Axis.YP, 180f - state.yRot);
        poseStack.scale(-1f, -1f, 1f);
        poseStack.translate(0.0, -1.501, 0.0);
        // Only the model is submitted, unlike Minecraft, which also draws the dragon's glowing
        // eyes and, while it dies, the dissolve and light rays.
        collector.submitModel(model, state, poseStack, TEXTURE, state.lightCoords, OverlayTexture.NO_OVERLAY, -1);
        poseStack.popPose();
        if (state.hasBeam)
            submitCrystalBeams(state.beamOffsetX, state.beamOffsetY, state.beamOffsetZ, state.ageInTicks, poseStack,
                    collector, state.lightCoords);
    }

    /** An eight-sided beam from the pose origin to (x, y, z), its texture scrolling with time. */
    public static void submitCrystalBeams(float x, float y, float z, float time, PoseStack poseStack,
                                          SubmitNodeCollector collector, int light) {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        if (length < 1.0e-4f) return;
        Vector3f dir = new Vector3f(x, y, z).div(length);
        Vector3f a = Math.abs(dir.y) < 0.99f ? new Vector3f(0, 1, 0).cross(dir).normalize() : new Vector3f(1, 0, 0).cross(dir).normalize();
        Vector3f b = new Vector3f(dir).cross(a).normalize();
        float radius = 0.75f;
        float v0 = -time * 0.01f;
        float v1 = v0 + length / 32f;
        collector.submitCustomGeometry(poseStack, RenderTypes.entityCutoutNoCull(CRYSTAL_BEAM), (pose, consumer) -> {
            for (int i = 0; i < 8; i++) {
                float a0 = (float) (i * Math.PI / 4), a1 = (float) ((i + 1) * Math.PI / 4);
                Vector3f r0 = new Vector3f(a).mul((float) Math.cos(a0) * radius).add(new Vector3f(b).mul((float) Math.sin(a0) * radius));
                Vector3f r1 = new Vector3f(a).mul((float) Math.cos(a1) * radius).add(new Vector3f(b).mul((float) Math.sin(a1) * radius));
                Vector3f n = new Vector3f(r0).add(r1).normalize();
                corner(consumer, pose, r0, i / 8f, v0, light, n);
                corner(consumer, pose, r1, (i + 1) / 8f, v0, light, n);
                corner(consumer, pose, new Vector3f(r1).add(x, y, z), (i + 1) / 8f, v1, light, n);
                corner(consumer, pose, new Vector3f(r0).add(x, y, z), i / 8f, v1, light, n);
            }
        });
    }

    private static void corner(VertexConsumer consumer, PoseStack.Pose pose, Vector3f p, float u, float v, int light, Vector3f n) {
        consumer.addVertex(pose.pose(), p.x, p.y, p.z).setColor(0xFFFFFFFF).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, n.x, n.y, n.z);
    }
}
