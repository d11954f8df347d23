/*
 * Renders an End crystal entity as a faceted translucent gem built from a fixed 48-triangle mesh.
 * build lays out the mesh once, and ridges derives thin edge strips from it. Each frame render
 * draws three passes: a shrunken emissive core, a glass shell whose color and alpha follow each
 * face's view angle, and emissive highlights and ridges on top. The glass pass writes each face's
 * highlight strength into a shared array that the highlight pass reads back, so those two loops
 * must stay in that order. render does nothing unless active reports true.
 */
package dev.brimevo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.brimevo.compat.LightTexture;
import dev.brimevo.compat.MultiBufferSource;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3f;

/** Soft custom crystal with a transparent body and restrained cool emissive facets. */
public final class EndCrystalDesign {
    private static final Identifier WHITE = Identifier.fromNamespaceAndPath("brimevo", "textures/end/crystal_white.png");
    /**
     * One triangle whose corners are wound so that its normal points away from the axis point (0,
     * 1.65, 0); index is its position in FACES and keys HIGHLIGHTS.
     */
    public record Face(Vector3f a, Vector3f b, Vector3f c, Vector3f normal, int index) {}
    public static final List<Face> FACES = build();
    /**
     * Incremented once for each crystal that completes render.
     */
    public static long draws;

    /**
     * The normal follows the winding (b-a)×(c-a); if it points towards (0, 1.65, 0), swapping b
     * and c and negating it turns the face outward, whatever order the caller passed.
     */
    private static void face(List<Face> f, Vector3f a, Vector3f b, Vector3f c) {
        Vector3f n = new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a)).normalize();
        Vector3f center = new Vector3f(a).add(b).add(c).div(3F).sub(0, 1.65F, 0);
        if (n.dot(center) < 0) { Vector3f t = b; b = c; c = t; n.negate(); }
        f.add(new Face(new Vector3f(a), new Vector3f(b), new Vector3f(c), n, f.size()));
    }

    private static List<Face> build() {
        ArrayList<Face> faces = new ArrayList<>();
        // Three rings of eight points at 45° steps; row j has radius rr[j] at height yy[j], so the
        // ring at y 1.55 is wider than the base and shoulder rings.
        Vector3f[][] r = new Vector3f[3][8]; float[] rr = {.43F,.74F,.51F}; float[] yy = {.65F,1.55F,2.70F};
        for (int j = 0; j < 3; j++) for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4; r[j][i] = new Vector3f((float) Math.cos(a) * rr[j], yy[j], (float) Math.sin(a) * rr[j]);
        }
        // Each of the eight segments adds six faces in a fixed order: the bottom cap to the point
        // at y .05, two triangles for each of two bands, then the top cap to the tip at y 3.50, so
        // 8 × 6 = 48 faces and index 6i is always segment i's bottom cap.
        for (int i = 0; i < 8; i++) {
            int k = (i + 1) % 8;
            face(faces, new Vector3f(0, .05F, 0), r[0][i], r[0][k]);
            for (int j = 0; j < 2; j++) {
                face(faces, r[j][i], r[j+1][i], r[j+1][k]);
                face(faces, r[j][i], r[j+1][k], r[j][k]);
            }
            face(faces, r[2][i], new Vector3f(0, 3.50F, 0), r[2][k]);
        }
        return List.copyOf(faces);
    }

    /**
     * Setting the system property to true turns the custom crystal off; otherwise EndEnvironment
     * decides from the main camera.
     */
    public static boolean active() {
        return !Boolean.getBoolean("nahr.referenceCrystal") && EndEnvironment.eligible(Minecraft.getInstance().gameRenderer.mainCamera());
    }

    private record Ridge(Vector3f a, Vector3f b, Vector3f c, Vector3f d, Vector3f n) {}
    private static final List<Ridge> RIDGES = ridges();
    // One scratch slot per face; the highlight draw below reads it back within the same frame.
    private static final float[] HIGHLIGHTS = new float[48];

    /**
     * Takes the faces with index % 6 == 0, the eight bottom caps, and turns each edge a–b into a
     * thin quad lifted .003 along the normal and extended .012 towards corner c.
     */
    private static List<Ridge> ridges() {
        ArrayList<Ridge> r = new ArrayList<>();
        for (Face f : FACES) {
            if (f.index % 6 != 0) continue;
            Vector3f a = new Vector3f(f.a).fma(.003F, f.normal), b = new Vector3f(f.b).fma(.003F, f.normal);
            Vector3f inward = new Vector3f(f.c).sub(f.a).normalize().mul(.012F);
            r.add(new Ridge(a, b, new Vector3f(b).add(inward), new Vector3f(a).add(inward), f.normal));
        }
        return List.copyOf(r);
    }

    public static void render(EndCrystal entity, float delta, PoseStack matrices, MultiBufferSource consumers, int light) {
        if (!active()) return;
        matrices.pushPose();
        try {
            // Wrapping at 7200 keeps t small; 7200 is a whole number of 180-tick bob periods and
            // 7200 × .55 = 3960°, exactly 11 turns, so neither motion jumps at the wrap.
            float t = entity.time % 7200 + delta;
            matrices.translate(0, .18 + Math.sin(t * Math.PI / 90) * .055, 0);
            // Shrinks the crystal to 48% when iron bars sit two blocks above its position.
            if (entity.level().getBlockState(entity.blockPosition().above(2)).is(Blocks.IRON_BARS)) matrices.scale(.48F, .48F, .48F);
            matrices.rotateDegrees(Axis.YP, t * .55F);
            // pose is taken before the inner push, so the later passes keep the unscaled
            // transform.
            PoseStack.Pose pose = matrices.last(); VertexConsumer core = consumers.getBuffer(RenderTypes.eyes(WHITE));
            // Scales the core to 18% about y 1.42, so it shrinks towards a point near the
            // crystal's middle and not towards its base.
            matrices.pushPose(); matrices.translate(0, 1.42, 0); matrices.scale(.18F, .18F, .18F); matrices.translate(0, -1.42, 0);
            // Each triangle goes out as a quad whose last corner repeats c, since these buffers
            // take four vertices per primitive.
            for (Face f : FACES) { vertex(core, matrices.last(), f.a, f.normal, .40F,.26F,.76F); vertex(core, matrices.last(), f.b, f.normal, .40F,.26F,.76F); vertex(core, matrices.last(), f.c, f.normal, .40F,.26F,.76F); vertex(core, matrices.last(), f.c, f.normal, .40F,.26F,.76F); }
            matrices.popPose();
            VertexConsumer glass = consumers.getBuffer(RenderTypes.entityTranslucent(WHITE));
            Vector3f view = new Vector3f(), worldN = new Vector3f(), half = new Vector3f();
            for (Face face : FACES) {
                // Moves the face centroid into camera-relative space, where the camera sits at the
                // origin.
                pose.pose().transformPosition(new Vector3f(face.a).add(face.b).add(face.c).div(3F), view);
                // Direction from the face center towards the camera at the origin
                view.negate();
                if (view.lengthSquared() < 1.0E-10F) view.set(0, 0, 1); else view.normalize();
                pose.normal().transform(face.normal, worldN).normalize();
                // The term is 0 for a face seen head-on and rises to 1 at grazing angles; |n·v| =
                // .5 gives .5^5 ≈ .031.
                float fresnel = (float) Math.pow(1 - Math.abs(worldN.dot(view)), 5);
                // Adding the fixed offset (-.30, .60, .70) to the view direction gives the half
                // vector, so the glint moves as the crystal turns against the camera.
                half.set(view).add(-.30F, .60F, .70F).normalize();
                float spec = (float) Math.pow(Math.abs(worldN.dot(half)), 24);
                float red = Math.min(1, .18F + .40F * fresnel + .78F * spec);
                float green = Math.min(1, .13F + .44F * fresnel + .83F * spec);
                float blue = Math.min(1, .40F + .42F * fresnel + .60F * spec);
                // Alpha runs from .15 for a head-on face with no spec up to .81 when fresnel and
                // spec are both 1.
                float alpha = .15F + .38F * fresnel + .28F * spec;
                HIGHLIGHTS[face.index] = .025F + .12F * fresnel + .85F * spec;
                vertex(glass, pose, face.a, face.normal, red, green, blue, alpha); vertex(glass, pose, face.b, face.normal, red, green, blue, alpha); vertex(glass, pose, face.c, face.normal, red, green, blue, alpha); vertex(glass, pose, face.c, face.normal, red, green, blue, alpha);
            }
            VertexConsumer inner = consumers.getBuffer(RenderTypes.eyes(WHITE));
            for (Face f : FACES) {
                // With spec 0, fresnel must exceed about .083 to pass, so a head-on face storing
                // .025 draws nothing.
                float h = HIGHLIGHTS[f.index]; if (h < .035F) continue;
                // Lifting .002 along the normal puts the highlight just outside the glass; the
                // ridges sit at .003, above both.
                Vector3f a = new Vector3f(f.a).fma(.002F, f.normal), b = new Vector3f(f.b).fma(.002F, f.normal), c = new Vector3f(f.c).fma(.002F, f.normal);
                vertex(inner, pose, a, f.normal, h * .82F, h * .87F, h); vertex(inner, pose, b, f.normal, h * .82F, h * .87F, h); vertex(inner, pose, c, f.normal, h * .82F, h * .87F, h); vertex(inner, pose, c, f.normal, h * .82F, h * .87F, h);
            }
            // Ridges are true four-corner quads in a fixed dim violet that does not change with
            // view angle.
            for (Ridge ridge : RIDGES) { vertex(inner, pose, ridge.a, ridge.n, .34F,.22F,.65F); vertex(inner, pose, ridge.b, ridge.n, .34F,.22F,.65F); vertex(inner, pose, ridge.c, ridge.n, .34F,.22F,.65F); vertex(inner, pose, ridge.d, ridge.n, .34F,.22F,.65F); }
            draws++;
        } finally { matrices.popPose(); }
    }

    private static void vertex(VertexConsumer v, PoseStack.Pose e, Vector3f p, Vector3f n, float r, float g, float b) { vertex(v, e, p, n, r, g, b, 1); }
    /**
     * Each vertex samples the texture centre at (.5, .5) with full-bright light and no overlay, so
     * its color comes from the RGBA passed in.
     */
    private static void vertex(VertexConsumer v, PoseStack.Pose e, Vector3f p, Vector3f n, float r, float g, float b, float a) {
        v.addVertex(e.pose(), p.x, p.y, p.z).setColor(r, g, b, a).setUv(.5F,.5F)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(e, n.x, n.y, n.z);
    }
}
