/*
 * Draws underwater sunlight shafts as additive screen-space quads into a half-resolution
 * floating-point framebuffer, and also holds a caustic mesh path that feeds per-cell beam data to
 * a compute or instanced shader. Each render call first resamples water-surface source points on a
 * fine near grid and a coarse far grid, then casts sun-occlusion and refracted rays for a rotating
 * subset of them, then projects each lit beam to a clipped screen rectangle and emits one quad for
 * it. Photon objects live across frames and keep cached refraction directions and ray lengths tied
 * to collisionRevision, which geometry changes, chunk loads, a level change and close all bump.
 * reload must run before render can draw, and texture() gives the target's color attachment only
 * after a render that reached its draw call.
 */
package dev.brimevo;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import dev.brimevo.compat.BufferRenderer;
import dev.brimevo.compat.DepthState;
import dev.brimevo.compat.RenderSystem;
import dev.brimevo.compat.ShaderProgram;
import dev.brimevo.compat.SimpleFramebuffer;
import dev.brimevo.compat.Tesselator;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

/**
 * All state is static, so reload, render, renderMesh and close share one set of caches, grids and
 * GL objects.
 */
public final class PhotonWaterRenderer {
    /**
     * render re-reads these from the nahr.* system properties on every call; each one switches a
     * fast path to its plainer equivalent in refract, updateLengths, opticalDirection, bounds,
     * vertex or the emission culling.
     */
    static boolean referenceVertices, referenceCollision, referenceMath, referenceOptics, referenceBounds, referenceEmission;

    /**
     * Wall-clock milliseconds of the last render's source sampling, ray casting and quad building
     * phases.
     */
    public static double lastSourcesMs, lastCollisionMs, lastBeamPrepMs;
    /**
     * Maps a column key BlockPos.asLong(x,0,z) to the lowest height a sun ray may cross there;
     * Integer.MIN_VALUE marks a column not yet computed.
     */
    private static final Long2IntOpenHashMap skyBounds = new Long2IntOpenHashMap();
    /**
     * collisionRevision is bumped on every geometry change; skyBoundsRevision and each
     * Photon.cachedRevision are compared with it to drop stale caches.
     */
    private static long skyBoundsRevision = Long.MIN_VALUE, collisionRevision;
    /**
     * While this set is non-empty, both the open-sky shortcut and the per-photon length cache are
     * bypassed.
     */
    private static final Set<BlockPos> movingPistons = new HashSet<>();
    /**
     * STEP is the near-grid cell size in blocks, and the far grid uses four times it; RADIUS is
     * the base beam half-width before upward widening, scale and spread are applied.
     */
    private static final float STEP = 0.55F, RADIUS = 0.55F, BOUNDS_RADIUS = 1.1F;
    /**
     * An immutable copy is stored because callers may pass a mutable position; removal relies on
     * BlockPos equality, so any position object with the same coordinates removes the entry.
     */
    public static void geometryChanged(BlockPos pos, BlockState state) {
        geometryChanged();
        if (state.is(Blocks.MOVING_PISTON)) movingPistons.add(pos.immutable());
        else movingPistons.remove(pos);
    }
    /**
     * The revision is bumped even for a null chunk; piston entities already in the chunk are
     * registered so caching stays off until updateLengths sees them finish.
     */
    public static void chunkLoaded(LevelChunk chunk) {
        geometryChanged();
        if (chunk == null) return;
        for (Map.Entry<BlockPos, BlockEntity> e : chunk.getBlockEntities().entrySet()) if (e.getValue() instanceof PistonMovingBlockEntity) movingPistons.add(e.getKey().immutable());
    }
    public static void geometryChanged() { collisionRevision++; }

    /**
     * One jittered sample point on a water surface, plus the caches that let it skip refraction
     * and ray casting when nothing relevant has changed.
     */
    private static class Photon {
        /**
         * opticalTime starts as NaN, which compares unequal to any time, so the first
         * opticalDirection call always computes.
         */
        Vec3 source, cachedRayDirection, opticalEncoded, opticalNormalized, opticalSun; boolean meshSourceAvailable; float opticalTime = Float.NaN;
        float length, weight = 1, offsetX, offsetZ, spread = 1;
        /**
         * The cached* fields form the key of the ray-length cache in updateLengths; cachedLength
         * is reused only when every one of them matches.
         */
        long cachedRevision = Long.MIN_VALUE; int cachedDirection, cachedFallDistance; float cachedLength; long cachedFeet; boolean cachedDescending; Item cachedHand, cachedBoots;
        /**
         * 1 for near-grid samples and 4 for far-grid samples; it multiplies both the cell size and
         * the beam radius.
         */
        int scale = 1;
        int gx, gz;
        Photon(Vec3 p) { source = p; }
    }
    /**
     * Row-major cell arrays, indexed as gz*43+gx for the near grid and (z+44)*89+x+44 for the far
     * grid; empty cells stay null.
     */
    private static final Photon[] grid = new Photon[43*43], farGrid = new Photon[89*89];
    private static ShaderProgram meshShader; private static int meshTexture, farMeshTexture, meshVao;
    /**
     * farGridX, farGridZ, gridX and gridZ are world coordinates of the unjittered centre of each
     * grid's first cell; emissionX and emissionZ hold the camera position after it is shifted to
     * the water surface.
     */
    private static double farGridX, farGridZ, emissionX, emissionZ, gridX, gridZ;
    /**
     * Sized for the larger 89x89 patch at four floats per cell; the 43x43 patch uses only its
     * front part.
     */
    private static final FloatBuffer meshData = BufferUtils.createFloatBuffer(89*89*4);
    private static final ArrayList<Photon> photons = new ArrayList<>();
    private static ShaderProgram shader;
    private static SimpleFramebuffer target;
    /**
     * world, bx and bz record the level and 2-block camera cell of the last resample; cursor and
     * farCursor walk the near and far sublists round-robin across frames.
     */
    private static Object world; private static int bx, bz, cursor, farCursor, nearCount;
    private static int drawn; private static long updated;
    private static int farDrawn; private static double farthestDrawn;
    public static void startFrame() { ready = false; drawn = 0; }
    private static boolean ready, failed;
    public static boolean ready() { return ready; }
    public static int count() { return drawn; }
    /**
     * Returns 0 unless the current frame's render reached its draw, so callers never sample a
     * stale or half-written target.
     */
    public static int texture() { return ready ? target.getColorAttachment() : 0; }

    /**
     * Releasing everything first lets reload run repeatedly; clearing failed lets a pass that
     * threw earlier run again with the new shaders.
     */
    public static void reload(ResourceProvider resources) throws IOException {
        close();
        shader = new ShaderProgram(resources, "nahr_photon_beams", DefaultVertexFormat.BLOCK); meshShader = new ShaderProgram(resources, "nahr_caustic_mesh", DefaultVertexFormat.POSITION_TEX); ComputeCaustics.reload(resources); failed = false;
    }

    // eta is the air-to-water refractive index ratio
    public static Vec3 refract(Vec3 sun, Vec3 normal) {
        // Vector form of Snell's law with incident i = -sun and cos = n.i. For a sun straight
        // overhead and a flat normal, cos = -1 and factor = -0.7502+1 = 0.2498, so y =
        // -0.7502-0.2498 = -1 and the ray goes straight down. The max(0, ...) keeps the root real
        // if rounding makes its argument slightly negative.
        if (referenceMath) { Vec3 incident=sun.scale(-1); double eta=1/1.333, cos=normal.dot(incident); return incident.scale(eta).subtract(normal.scale(eta*cos+Math.sqrt(Math.max(0,1-eta*eta*(1-cos*cos))))).normalize(); }
        // Same formula with the vector maths inlined; a result shorter than 1e-4 is returned as
        // ZERO instead of being divided by a near-zero length.
        double ix=-sun.x, iy=-sun.y, iz=-sun.z, eta=1/1.333, cos=normal.x*ix+normal.y*iy+normal.z*iz, factor=eta*cos+Math.sqrt(Math.max(0,1-eta*eta*(1-cos*cos))); double x=ix*eta-normal.x*factor, y=iy*eta-normal.y*factor, z=iz*eta-normal.z*factor, length=Math.sqrt(x*x+y*y+z*z); return length < 1.0e-4 ? Vec3.ZERO : new Vec3(x/length,y/length,z/length);
    }
    /**
     * Rounds each component to a multiple of 1/127, for example 0.5 to 64/127 = 0.5039, so the
     * result is generally not unit length and callers normalise it separately.
     */
    private static Vec3 packedDirection(Vec3 d) { return new Vec3(Math.round(d.x*127)/127.0, Math.round(d.y*127)/127.0, Math.round(d.z*127)/127.0); }

    /**
     * Pattern 2 reads the shared normal field; the other two build a height of three sine waves
     * and return (-dh/dx, 1, -dh/dz) normalised. In pattern 1 the amplitudes are 0.055, 0.04 and
     * 0.025, so 0.06325 = 0.055*1.15; in the default pattern they are 0.015, 0.012 and 0.01, so
     * 0.0555 = 0.015*3.7. The phase expressions must match PhaseOrigin in renderMeshPatch.
     */
    private static Vec3 normal(double x, double z, float t) {
        if (WaterConfig.INSTANCE.causticPattern == 2) return WaterNormalField.normal(x, z, t);
        if (WaterConfig.INSTANCE.causticPattern == 1) {
            double a=1.15*x+0.45*z+t*0.24, b=-0.65*x+1.37*z-t*0.19, c=0.42*x-0.95*z+t*0.14;
            double dx=0.06325*Math.cos(a)-0.04*0.65*Math.cos(b)+0.0105*Math.cos(c);
            double dz=0.02475*Math.cos(a)+0.04*1.37*Math.cos(b)-0.02375*Math.cos(c);
            return new Vec3(-dx,1,-dz).normalize();
        }
        double a = 3.7 * x + 2.1 * z + t * 0.55, b = -2.6 * x + 4.8 * z - t * 0.7, c = 4.2 * x - 3.4 * z + t * 0.31;
        double dx = 0.0555 * Math.cos(a) - 0.012 * 2.6 * Math.cos(b) + 0.042 * Math.cos(c);
        double dz = 0.0315 * Math.cos(a) + 0.0576 * Math.cos(b) - 0.034 * Math.cos(c);
        return new Vec3(-dx, 1, -dz).normalize();
    }

    /**
     * Integer mix of x, z and salt whose low 24 bits give a value in [0,1). It is deterministic,
     * so a cell resampled later yields exactly the same jitter and source, which is what lets
     * sources find the retained Photon by equal position.
     */
    private static double noise(int x, int z, int salt) {long h=(x*0x9E3779B9L^z*0x85EBCA6BL^salt)&0xffffffffL; h^=h>>>16; h=h*0x7FEB352DL&0xffffffffL; h^=h>>>15; h=h*0x846CA68BL&0xffffffffL; h^=h>>>16; return (h&0xffffffL)/16777216.0;}
    private static Photon sample(int ix, int iz, int scale){
        // Cell size h is 0.55 for scale 1 and 2.2 for scale 4; the jitter spans ±0.24h around the
        // cell centre (ix+0.5)h.
        ClientLevel w = Minecraft.getInstance().level; double h=STEP*scale; double ox=(noise(ix,iz,scale*17)-.5)*.48*h, oz=(noise(ix,iz,scale*31)-.5)*.48*h; double x=(ix+.5)*h+ox, z=(iz+.5)*h+oz;
        // Yields no photon when the chunk is not loaded or the top block of the WORLD_SURFACE
        // column is not a water source block.
        int wx=(int)Math.floor(x),wz=(int)Math.floor(z); if(!w.getChunkSource().hasChunk(wx>>4,wz>>4)) return null; int top=w.getHeight(Heightmap.Types.WORLD_SURFACE,wx,wz)-1; BlockPos p=new BlockPos(wx,top,wz); FluidState f=w.getFluidState(p); if(!f.is(FluidTags.WATER) || !f.isSource()) return null;
        // The source sits 0.025 below the fluid surface height. Spread is in [0.85, 1.15] and
        // rounded to 1/128 steps, so vertex can carry it exactly as a byte of at most 147.
        Photon ph=new Photon(new Vec3(x,top+f.getHeight(w,p)-.025,z)); ph.scale=scale; ph.offsetX=(float)ox; ph.offsetZ=(float)oz; ph.spread=Math.round((.85+.3*noise(ix,iz,scale*53))*128.0)/128f; return ph;
    }
    private static void sources(Vec3 camera, Vec3 sun) {
        // Finds the water surface above the camera: the column's top fluid height if that top
        // block is water, otherwise a walk up through water from the camera's block to the first
        // non-water block. Above water this gives a surface at or below the camera, and travel
        // below becomes 0.
        ClientLevel w = Minecraft.getInstance().level; int cameraX=(int)Math.floor(camera.x),cameraZ=(int)Math.floor(camera.z); int cameraTop=w.getHeight(Heightmap.Types.WORLD_SURFACE,cameraX,cameraZ)-1; BlockPos topPos=new BlockPos(cameraX,cameraTop,cameraZ); FluidState topFluid=w.getFluidState(topPos); double surface=topFluid.is(FluidTags.WATER)?cameraTop+topFluid.getHeight(w,topPos):camera.y; if(surface<=camera.y){ var bp=new BlockPos.MutableBlockPos(cameraX,(int)Math.floor(camera.y),cameraZ); while(bp.getY()<w.getMaxY() && w.getFluidState(bp).is(FluidTags.WATER)) bp.move(0,1,0); surface=bp.getY(); }
        // Moves the sampling centre back along the refracted overhead ray up to the surface. Under
        // a vertical sun, 4 blocks below the surface, travel = 4 and only y changes; a slanted sun
        // also shifts x and z toward the sun. The 0.1 floor bounds travel for grazing rays.
        Vec3 central = refract(sun, new Vec3(0, 1, 0)); double travel = Math.max(0, (surface - camera.y) / Math.max(.1, -central.y)); camera = camera.subtract(central.scale(travel));
        Minecraft mc = Minecraft.getInstance(); int x = (int) Math.floor(camera.x / 2), z = (int) Math.floor(camera.z / 2); long now = System.nanoTime();
        // Resamples only when the level changes, the shifted camera enters another 2-block cell,
        // or a second has passed; a level change also clears the photons and invalidates every
        // cache.
        if (world == mc.level && bx == x && bz == z && now - updated < 1_000_000_000L) return; if (world != mc.level) {photons.clear();collisionRevision++;} world = mc.level; bx = x; bz = z; updated = now;
        // Old lengths are keyed by the source position at 0.01-block precision, and old Photon
        // objects by exact position, so retained photons keep their caches and a new photon at a
        // matching spot starts from the previous length instead of 0.
        HashMap<BlockPos, Float> previous = new HashMap<>(); HashMap<Vec3, Photon> previousPhotons = new HashMap<>(); for (var p:photons) { previous.put(BlockPos.containing(p.source.scale(100)), p.length); previousPhotons.put(p.source,p); } photons.clear(); Arrays.fill(grid,null); Arrays.fill(farGrid,null); emissionX=camera.x; emissionZ=camera.z;
        // The grid spans cells cx-21 to cx+21 on each axis, about ±11.5 blocks, wide enough for
        // the weight fade that ends at 11.
        int cx=(int)Math.floor(camera.x/STEP), cz=(int)Math.floor(camera.z/STEP); gridX=(cx-21+.5)*STEP; gridZ=(cz-21+.5)*STEP;
        for(int dz=-21;dz<=21;dz++) for(int dx=-21;dx<=21;dx++){
            Photon p=sample(cx+dx,cz+dz,1); if(p==null)continue;
            // A retained object is reused only with the same scale. Near weight fades from 1 at
            // Chebyshev distance 8 to 0 at 11, while far photons fade in over the same range, so
            // at distance 9.5 both weigh 0.5.
            Photon retained=previousPhotons.get(p.source);if(retained!=null&&retained.scale==p.scale)p=retained; p.weight=1-smooth(8,11,Math.max(Math.abs(p.source.x-camera.x),Math.abs(p.source.z-camera.z))); p.gx=dx+21;p.gz=dz+21;grid[p.gz*43+p.gx]=p;p.length=previous.getOrDefault(BlockPos.containing(p.source.scale(100)),0f); photons.add(p);
        } nearCount=photons.size();
        // 2.2f equals STEP*4 exactly, because scaling a float by four is exact in binary, so this
        // origin lines up with the cells sample(...,4) produces; the 89-cell grid reaches about
        // ±97 blocks.
        double h=2.2f; int fx=(int)Math.floor(camera.x/h),fz=(int)Math.floor(camera.z/h); farGridX=(fx-44+.5)*h; farGridZ=(fz-44+.5)*h;
        // Far weight fades in between 8 and 11 and out between 80 and 96.
        for(int z2=-44;z2<=44;z2++) for(int x2=-44;x2<=44;x2++){Photon ph=sample(fx+x2,fz+z2,4); if(ph==null)continue;Photon retained=previousPhotons.get(ph.source);if(retained!=null&&retained.scale==ph.scale)ph=retained; double r=Math.max(Math.abs(ph.source.x-camera.x),Math.abs(ph.source.z-camera.z)); ph.weight=smooth(8,11,r)*(1-smooth(80,96,r));farGrid[(z2+44)*89+x2+44]=ph;ph.length=previous.getOrDefault(BlockPos.containing(ph.source.scale(100)),0f);photons.add(ph);}
    }
    /**
     * Hermite smoothstep: 0 at or below a, 1 at or above b, 3t²-2t³ in between.
     */
    private static float smooth(float a, float b, double x){float t=(float)Math.max(0,Math.min(1,(x-a)/(b-a)));return t*t*(3-2*t);}

    /**
     * Proves without a clip that the sun segment from 0.08 to 40 along the sun direction, as cast
     * in updateLengths, clears every column. It only applies when the sun is above the horizon,
     * has no z component, so the ray stays in one z row, and no pistons are moving.
     */
    private static boolean certifiedOpenSky(Photon p, Vec3 sun) {
        ClientLevel level = Minecraft.getInstance().level; if (sun.y <= 0 || sun.z != 0 || !movingPistons.isEmpty()) return false;
        // The cache is rebuilt after any geometry change and is cleared when it passes 32768
        // columns so it cannot grow without bound.
        if (skyBoundsRevision != collisionRevision || skyBounds.size() > 32_768) { skyBounds.clear(); skyBounds.defaultReturnValue(Integer.MIN_VALUE); skyBoundsRevision = collisionRevision; }
        // first and last are the x columns under the segment's two ends; the loop below walks
        // every column between them in either direction.
        int z = (int) Math.floor(p.source.z), first = (int) Math.floor(p.source.x + sun.x * .08), last = (int) Math.floor(p.source.x + sun.x * 40);
        for (int x = Math.min(first, last); x <= Math.max(first, last); x++) {
            // An unloaded column cannot be proven open, so the caller falls back to a real clip.
            if (!level.getChunkSource().hasChunk(x >> 4, z >> 4)) return false;
            long key = BlockPos.asLong(x, 0, z); int ceiling = skyBounds.get(key);
            // Columns topped by two water blocks may be crossed from the water block down, so a
            // beam can start inside its own water; any other column needs the ray a full block
            // above its highest block.
            if (ceiling == Integer.MIN_VALUE) { int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z); boolean water = level.getBlockState(new BlockPos(x, top - 1, z)).is(Blocks.WATER) && level.getBlockState(new BlockPos(x, top - 2, z)).is(Blocks.WATER); ceiling = water ? top - 1 : top + 1; skyBounds.put(key, ceiling); }
            // entry is the ray parameter where the ray enters this column, never less than the
            // 0.08 start. Because sun.y > 0 the ray only rises, so its height at entry is its
            // lowest point in the column.
            double entry = .08; if (sun.x > 0) entry = Math.max(entry, (x - p.source.x) / sun.x); else if (sun.x < 0) entry = Math.max(entry, (x + 1 - p.source.x) / sun.x);
            if (p.source.y + sun.y * entry - 1e-7 < ceiling) return false;
        } return true;
    }

    /**
     * Recomputes only when the time or sun changes (sun compared by value), keeping the quantised
     * direction for vertices and a normalised copy for ray casts and geometry.
     */
    private static Vec3 opticalDirection(Photon p, Vec3 sun, float time) {
        if (referenceOptics || p.opticalEncoded == null || p.opticalTime != time || !sun.equals(p.opticalSun)) {
            p.opticalEncoded = packedDirection(refract(sun, normal(p.source.x, p.source.z, time)));
            p.opticalNormalized = p.opticalEncoded.normalize(); p.opticalTime = time; p.opticalSun = sun;
        }
        return p.opticalEncoded;
    }

    /**
     * Casts rays for at most 384 near and 256 far photons per call, continuing where the last call
     * stopped. A photon whose sun path is blocked gets length 0; otherwise its length is the
     * distance along the refracted ray to the first collider, or to below the world floor.
     */
    private static void updateLengths(Vec3 sun, float t) {
        Minecraft mc = Minecraft.getInstance();
        int nearBudget = Math.min(384, nearCount), farCount = photons.size() - nearCount, count = nearBudget + Math.min(256, farCount);
        // Dropping finished pistons first lets caching resume as soon as no moving piston block
        // remains.
        movingPistons.removeIf(p -> !mc.level.getBlockState(p).is(Blocks.MOVING_PISTON));
        for(int i=0;i<count;i++){
            // Cursors are bounds-checked before each use, so they stay valid after a resample
            // shrinks either sublist.
            Photon p; if(i<nearBudget){if(cursor>=nearCount)cursor=0;p=photons.get(cursor++);}else{if(farCursor>=farCount)farCursor=0;p=photons.get(nearCount+farCursor++);}
            opticalDirection(p, sun, t); Vec3 d=p.opticalNormalized; BlockHitResult hit;
            // The clip runs only when the shortcut cannot prove open sky, or when reference
            // collision forces it; fluids are ignored, so water never blocks the sun.
            if((referenceCollision || !certifiedOpenSky(p, sun)) && (hit=mc.level.clip(new ClipContext(p.source.add(sun.scale(.08)),p.source.add(sun.scale(40)),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,mc.player))).getType()!=HitResult.Type.MISS){p.length=0;continue;}
            // Long enough for the ray to pass below the world floor. Source y 62.9, minimum y -64
            // and d.y -0.9 give (62.9+64+1)/0.9 ≈ 142.1 blocks.
            double reach=Math.max(0,(p.source.y-mc.level.getMinY()+1)/Math.max(.1,-d.y));
            // The clip uses mc.player as the collision context, whose shape checks can depend on
            // the player's foot height, descending state, fall distance, held item and boots, so
            // all of them join the cache key next to the direction.
            int directionKey=((int)Math.round(d.x*32767)&0xffff)^Integer.rotateLeft((int)Math.round(d.y*32767),11)^Integer.rotateLeft((int)Math.round(d.z*32767),22); long feet=Double.doubleToLongBits(mc.player.getBoundingBox().minY); boolean descending=mc.player.isDescending(); int fallDistance=Float.floatToIntBits((float)mc.player.fallDistance);
            Item hand=mc.player.getMainHandItem().getItem(), boots=mc.player.getItemBySlot(EquipmentSlot.FEET).getItem();
            // A hit needs an exact match of every key field, so any change in geometry revision,
            // direction or player state forces a new clip.
            if(movingPistons.isEmpty() && !referenceCollision && p.cachedHand==hand && p.cachedBoots==boots && p.cachedRevision==collisionRevision && p.cachedDirection==directionKey && p.cachedFeet==feet && p.cachedFallDistance==fallDistance && p.cachedDescending==descending && d.equals(p.cachedRayDirection)) {p.length=p.cachedLength; continue;}
            Vec3 end=p.source.add(d.scale(reach));
            // The 0.02 pull-back keeps the beam end just in front of the surface it hits; a miss
            // uses the full reach.
            hit=mc.level.clip(new ClipContext(p.source,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,mc.player)); p.length=(float)(hit.getType()==HitResult.Type.MISS?reach:Math.max(0,p.source.distanceTo(hit.getLocation())-.02)); p.cachedRevision=collisionRevision; p.cachedDirection=directionKey; p.cachedFeet=feet; p.cachedFallDistance=fallDistance; p.cachedDescending=descending; p.cachedLength=p.length; p.cachedRayDirection=d; p.cachedHand=hand; p.cachedBoots=boots;
        }
    }

    private static boolean behindCamera(Vec3 source, Vec3 camera, float length, float radius, Matrix4f view) {
        // Only exact affine views with modest scale are tested here; anything else is left to the GPU.
        if(view.m03()!=0||view.m13()!=0||view.m23()!=0||view.m33()!=1||length>=65_536||Math.abs(view.m02())>2||Math.abs(view.m12())>2||Math.abs(view.m22())>2)return false;
        // Float offsets are bounded below so the float maths stays within range before the depth
        // test.
        float nx=(float)(source.x-camera.x),ny=(float)(source.y-camera.y),nz=(float)(source.z-camera.z);
        if(Math.abs(nx)>65_536||Math.abs(ny)>65_536||Math.abs(nz)>65_536)return false;
        // In view space the camera looks down -z, so a positive z is behind it. worldRadius bounds
        // how far view z can move along any beam of this length in any direction, using the sum of
        // the absolute z-row coefficients, plus the quad radius; a beam is culled only when its
        // nearest possible point is still more than 1 unit behind.
        double transformedZ=(double)view.m02()*nx+(double)view.m12()*ny+(double)view.m22()*nz+view.m32(), worldRadius=(double)length*(Math.abs(view.m02())+Math.abs(view.m12())+Math.abs(view.m22()))+radius;
        return Double.isFinite(transformedZ) && Double.isFinite(worldRadius) && transformedZ - worldRadius > 1;
    }

    /**
     * Returns the clamped NDC rectangle {left, bottom, right, top} around two radius cubes at the
     * segment ends, whose convex hull contains every point within radius of the segment. Starting
     * with left > right makes an untouched box empty, which the caller rejects.
     */
    private static float[] bounds(Vec3 a, Vec3 b, Matrix4f view, Matrix4f projection, float radius){
        float left=2,right=-2,bottom=2,top=-2;
        Vector3f av=view.transformPosition(new Vector3f((float)a.x,(float)a.y,(float)a.z)), bv=view.transformPosition(new Vector3f((float)b.x,(float)b.y,(float)b.z));
        // Both ends lie at or behind the near cutoff, so an inverted box is returned and the beam
        // is skipped.
        if (av.z - radius >= -.05 && bv.z - radius >= -.05) return new float[]{1,1,-1,-1};
        // The general path covers any projection that is not a plain perspective, with w = -z and
        // no shear or offset terms, or whose scale terms are not positive.
        if(referenceBounds || projection.m03()!=0||projection.m13()!=0||projection.m23()!=-1||projection.m33()!=0||projection.m10()!=0||projection.m20()!=0||projection.m30()!=0||projection.m01()!=0||projection.m21()!=0||projection.m31()!=0||!(projection.m00()>0)||!(projection.m11()>0)){
        for(Vector3f e:new Vector3f[]{av,bv})for(int k=0;k<8;k++){
            // Each cube corner is clamped to z ≤ -0.05 so w stays positive and the divide cannot
            // flip signs.
            float x=e.x+((k&1)==0?-radius:radius), y=e.y+((k&2)==0?-radius:radius), z=e.z+((k&4)==0?-radius:radius); z=Math.min(z,-.05f);
            float w=projection.m03()*x+projection.m13()*y+projection.m23()*z+projection.m33();
            float px=(projection.m00()*x+projection.m10()*y+projection.m20()*z+projection.m30())/w, py=(projection.m01()*x+projection.m11()*y+projection.m21()*z+projection.m31())/w;
            left=Math.min(left,px); right=Math.max(right,px); bottom=Math.min(bottom,py); top=Math.max(top,py);
        }
        return new float[] {Math.max(-1,left),Math.max(-1,bottom),Math.min(1,right),Math.min(1,top)};
        }
        // For a plain perspective x' = m00*x/(-z), so per end only the near and far z faces and
        // the ±radius x and y extents are needed, the same corners the general path visits.
        for (Vector3f e : new Vector3f[]{av,bv}) for (int iz=0;iz<2;iz++) {
            float z=Math.min(e.z+(iz==0?-radius:radius),-.05f), w=-z;
            float x0=(projection.m00()*(e.x-radius))/w,x1=(projection.m00()*(e.x+radius))/w;
            float y0=(projection.m11()*(e.y-radius))/w,y1=(projection.m11()*(e.y+radius))/w;
            left=Math.min(left,Math.min(x0,x1)); right=Math.max(right,Math.max(x0,x1));
            bottom=Math.min(bottom,Math.min(y0,y1)); top=Math.max(top,Math.max(y0,y1));
        }
        return new float[] {Math.max(-1,left),Math.max(-1,bottom),Math.min(1,right),Math.min(1,top)};
    }

    public static void render(Matrix4f view, Matrix4f projection, int depth, int width, int height, float time, float daylight, float angle) {
        referenceVertices = Boolean.getBoolean("nahr.referenceVertices"); referenceCollision = Boolean.getBoolean("nahr.referenceCollision"); referenceMath = Boolean.getBoolean("nahr.referenceMath"); referenceOptics = Boolean.getBoolean("nahr.referenceOptics"); referenceBounds = Boolean.getBoolean("nahr.referenceBounds"); referenceEmission = Boolean.getBoolean("nahr.referenceEmission");
        // Counters reset before the early returns, so count() reports 0 for a skipped frame.
        ready = false; farDrawn = 0; drawn = 0; farthestDrawn = 0; if (failed || shader == null || WaterConfig.INSTANCE.waterLightStrength <= 0 || daylight <= 0) return;
        Minecraft mc = Minecraft.getInstance(); Vec3 camera = mc.gameRenderer.mainCamera().position();
        // angle 0 puts the sun overhead; under 0.08 elevation the frame is skipped before any GL
        // state is touched.
        Vec3 sun = new Vec3(-Math.sin(angle), Math.cos(angle), 0); if (sun.y < .08) return;
        int oldDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING), oldRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        // Every binding and flag changed below is captured here and restored in the finally block,
        // even when the pass throws.
        int[] vp = new int[4]; GL11.glGetIntegerv(GL11.GL_VIEWPORT, vp); int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE); RenderSystem.activeTexture(GL13.GL_TEXTURE0); int tex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D); boolean test = GL11.glIsEnabled(GL11.GL_DEPTH_TEST), blend = GL11.glIsEnabled(GL11.GL_BLEND), cull = GL11.glIsEnabled(GL11.GL_CULL_FACE), mask=GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK); int src=GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), dst=GL11.glGetInteger(GL14.GL_BLEND_DST_RGB), sa=GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA), da=GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA); ShaderProgram previous = RenderSystem.getShader();
        try {
            // t, the time scaled by wave speed, drives both ray casting and beam directions, so
            // cached directions match between the two.
            long cpuStart=System.nanoTime(); sources(camera, sun); lastSourcesMs=(System.nanoTime()-cpuStart)*1.0e-6; float t=time*WaterConfig.INSTANCE.waveSpeed;
            cpuStart=System.nanoTime(); updateLengths(sun, t); lastCollisionMs=(System.nanoTime()-cpuStart)*1.0e-6;
            // Half-resolution target; it is resized only when the rounded size changes.
            int w=Math.max(1,width/2),h=Math.max(1,height/2); boolean allocate = target == null || target.textureWidth != w || target.textureHeight != h; if(target==null)target=new SimpleFramebuffer(w,h,false,false); else if(allocate)target.resize(w,h,false);
            // Re-specifies the colour attachment as RGBA16F with no data. The pixel unpack buffer
            // is unbound meanwhile, since with a buffer bound the null pointer would be read as an
            // offset into it.
            if(allocate){ int unpack=GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING); GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER,0); try{RenderSystem.bindTexture(target.getColorAttachment()); GL11.glTexImage2D(GL11.GL_TEXTURE_2D,0,GL30.GL_RGBA16F,w,h,0,GL11.GL_RGBA,GL11.GL_FLOAT,(ByteBuffer)null);}finally{GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER,unpack);} }
            // Cleared to transparent black so the ONE/ONE blending below simply sums beam light.
            target.setTexFilter(GL11.GL_LINEAR); target.setClearColor(0,0,0,0); target.clear(false); target.beginWrite(true);
            // viewUp is the vertical part of the view's forward direction. It is mapped through a
            // smoothstep from 0.25 to 0.75 and scaled by the smoothing setting, widening beams up
            // to twice RADIUS; at viewUp 0.5 with smoothing 1 the radius is 0.825.
            float viewUp=new Matrix4f(view).invert().transformDirection(new Vector3f(0,0,-1)).normalize().y; float upBlend=Math.max(0,Math.min(1,(viewUp-.25f)/.5f)); upBlend=upBlend*upBlend*(3-2*upBlend)*WaterConfig.INSTANCE.upwardRaySmoothing; float radius=RADIUS+RADIUS*upBlend;
            shader.getUniformOrDefault("ViewUpward").set(new float[]{viewUp});
            // Power scales with beam cross-section RADIUS², sun height, light strength and
            // daylight; the shader receives the base RADIUS, not the widened one.
            shader.addSampler("SceneDepth",depth); shader.getUniformOrDefault("InvProjMat").set(new Matrix4f(projection).invert()); shader.getUniformOrDefault("InvViewMat").set(new Matrix4f(view).invert()); shader.getUniformOrDefault("TargetSize").set(w,h); shader.getUniformOrDefault("Radius").set(new float[]{RADIUS}); shader.getUniformOrDefault("UpwardSmoothing").set(new float[]{WaterConfig.INSTANCE.upwardRaySmoothing}); shader.getUniformOrDefault("Power").set(new float[]{(float)(RADIUS*RADIUS*sun.y*.98D)*WaterConfig.INSTANCE.waterLightStrength*daylight});
            RenderSystem.disableDepthTest(); RenderSystem.depthMask(false); RenderSystem.disableCull(); RenderSystem.enableBlend(); RenderSystem.blendFuncSeparate(GL11.GL_ONE,GL11.GL_ONE,GL11.GL_ONE,GL11.GL_ONE); RenderSystem.setShader(() -> shader);
            // BLOCK-format quads whose fields carry per-beam data; see vertex.
            BufferBuilder builder = Tesselator.getInstance().begin(PrimitiveTopology.QUADS,DefaultVertexFormat.BLOCK); long prepStart=System.nanoTime();
            for(Photon p:photons){
                // Any photon with length of at least 0.15 is marked for the mesh pass even if
                // culled here. Width grows with scale and spread; a weight that rounds to byte 0,
                // or a beam wholly behind the camera, is skipped unless reference emission is on.
                if(p.length<.15)continue;p.meshSourceAvailable=true;float r=radius*p.scale*p.spread+.005f;if(!referenceEmission&&(Math.round(p.weight*255)==0||behindCamera(p.source,camera,p.length, r,view)))continue;
                // The repeated weight test drops zero-weight beams in reference emission mode
                // after their direction has been refreshed.
                Vec3 encoded = opticalDirection(p, sun, t), d=p.opticalNormalized; if(Math.round(p.weight*255)==0)continue;
                // Camera-relative endpoints keep float precision far from the world origin.
                Vec3 a=p.source.subtract(camera), b=a.add(d.scale(p.length));
                float[]box=bounds(a,b,view,projection,r); if(box[0]>=box[2]||box[1]>=box[3])continue;
                // Corners go bottom-left, bottom-right, top-right, top-left with identical
                // per-beam data; far beams also feed the far-draw counter and the farthest
                // distance.
                vertex(builder,box[0],box[1],a,encoded,p.length,p.scale,p.weight,p.spread);vertex(builder,box[2],box[1],a,encoded,p.length,p.scale,p.weight,p.spread);vertex(builder,box[2],box[3],a,encoded,p.length,p.scale,p.weight,p.spread);vertex(builder,box[0],box[3],a,encoded,p.length,p.scale,p.weight,p.spread);drawn++; if(p.scale>1){farDrawn++;farthestDrawn=Math.max(farthestDrawn,Math.max(Math.abs(a.x),Math.abs(a.z)));}
            }
            lastBeamPrepMs=(System.nanoTime()-prepStart)*1.0e-6;
            // build yields null when no quad was added; ready is still set, so an empty but
            // cleared target is valid output.
            MeshData mesh = builder.build(); if (mesh != null) BufferRenderer.drawWithGlobalProgram(mesh); ready = true;
        } catch (Exception e) { failed = true; BrimeVo.LOG.error("Photon water pass disabled", e); }
        finally { DepthState.bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER,oldDraw); DepthState.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER,oldRead); RenderSystem.viewport(vp[0],vp[1],vp[2],vp[3]); RenderSystem.activeTexture(GL13.GL_TEXTURE0); RenderSystem.bindTexture(tex); RenderSystem.activeTexture(active); RenderSystem.setShader(() -> previous); RenderSystem.depthMask(mask); RenderSystem.blendFuncSeparate(src,dst,sa,da); if(test)RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest(); if(blend)RenderSystem.enableBlend(); else RenderSystem.disableBlend(); if(cull)RenderSystem.enableCull(); else RenderSystem.disableCull(); }
    }

    /**
     * Position holds NDC x and y with camera-relative z; colour holds scale, weight*255,
     * spread*128 and 255; uv holds relative x and y; uv2 holds z*256 in the low 16 bits and
     * length*32, capped at 32767 (about 1024 blocks), in the high bits. A length of 142.1 encodes
     * as 4547.
     */
    private static void vertex(BufferBuilder b,float x,float y,Vec3 a,Vec3 d,float length,int scale,float weight,float spread){
        if(referenceVertices){b.addVertex(x,y,(float)a.z).setColor(scale,Math.round(weight*255),Math.round(spread*128),255).setUv((float)a.x,(float)a.y).setUv2((int)Math.round(a.z*256),Math.min(Short.MAX_VALUE,Math.round(length*32))).setNormal((float)(d.x*1.00001),(float)(d.y*1.00001),(float)(d.z*1.00001));return;}
        // The same layout written in one call, with colour packed as ARGB and the two uv2 halves
        // packed into one int; a negative z keeps only its 16-bit two's-complement value.
        int red=scale,green=Math.round(weight*255),blue=Math.round(spread*128); int low=(int)Math.round(a.z*256),high=Math.min(Short.MAX_VALUE,Math.round(length*32)); b.addVertex(x,y,(float)a.z,0xff000000|(red<<16)|(green<<8)|blue,(float)a.x,(float)a.y,0,low&0xffff|(high&0xffff)<<16,(float)(d.x*1.00001),(float)(d.y*1.00001),(float)(d.z*1.00001));
    }
    /**
     * Draws the near then the far patch between ComputeCaustics.begin and finish, which writes
     * into the beam target; end runs even if a patch throws.
     */
    private static void renderMesh(Vec3 camera, Matrix4f view, Matrix4f projection, int depth, int w, int h, Vec3 sun, float daylight, float time) {
        try{ComputeCaustics.begin(w,h);renderMeshPatch(camera,view,projection,depth,w,h,sun,daylight,time,grid,43,gridX,gridZ,STEP,false);renderMeshPatch(camera,view,projection,depth,w,h,sun,daylight,time,farGrid,89,farGridX,farGridZ,2.2f,true);ComputeCaustics.finish(target.getColorAttachment(),depth,w,h);}finally{ComputeCaustics.end();}
    }
    /**
     * Uploads one RGBA32F texel per cell (height relative to the camera, length, jitter x, jitter
     * z) as a size-by-size texture on unit 1, then draws the patch. Empty or unusable cells are
     * all zeros.
     */
    private static void renderMeshPatch(Vec3 camera, Matrix4f view, Matrix4f projection, int depth, int w, int h, Vec3 sun, float daylight, float time,Photon[] patch,int size,double originX,double originZ,float spacing,boolean far) {
        // The patch arrays are row-major by z then x, matching texture rows; flip prepares the
        // buffer for upload.
        meshData.clear(); for(Photon p:patch) if(p==null||p.length<.15||!p.meshSourceAvailable) meshData.put(0).put(0).put(0).put(0); else meshData.put((float)(p.source.y-camera.y)).put(p.length).put(p.offsetX).put(p.offsetZ); meshData.flip();
        int oldActive=GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE); RenderSystem.activeTexture(GL13.GL_TEXTURE1); int oldData=GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int unpack=GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING),row=GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH),skipRows=GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS),skipPixels=GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS),alignment=GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        // Unpack settings are reset so the tightly packed float rows are read as written; the old
        // values are restored in the finally block.
        try{GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER,0);GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH,0);GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS,0);GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS,0);GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT,4);
        // Each patch gets its own texture, allocated at the size of its first upload and then
        // updated in place, so a patch's size must stay the same; nearest filtering keeps cell
        // values unblended.
        int texture=far?farMeshTexture:meshTexture;boolean allocate=texture==0;if(allocate){texture=GL11.glGenTextures();if(far)farMeshTexture=texture;else meshTexture=texture;}RenderSystem.bindTexture(texture);GL11.glTexParameteri(GL11.GL_TEXTURE_2D,GL11.GL_TEXTURE_MIN_FILTER,GL11.GL_NEAREST);GL11.glTexParameteri(GL11.GL_TEXTURE_2D,GL11.GL_TEXTURE_MAG_FILTER,GL11.GL_NEAREST);if(allocate)GL11.glTexImage2D(GL11.GL_TEXTURE_2D,0,GL30.GL_RGBA32F,size,size,0,GL11.GL_RGBA,GL11.GL_FLOAT,meshData);else GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D,0,0,0,size,size,GL11.GL_RGBA,GL11.GL_FLOAT,meshData);RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        // SourceOrigin and EmissionCenter are passed relative to the camera, matching the
        // camera-relative beam geometry.
        meshShader.addSampler("SceneDepth",depth);meshShader.addSampler("SourceData",texture);meshShader.addSampler("NormalTex",WaterNormalField.texture());meshShader.getUniformOrDefault("InvProjMat").set(new Matrix4f(projection).invert());meshShader.getUniformOrDefault("InvViewMat").set(new Matrix4f(view).invert());meshShader.getUniformOrDefault("TargetSize").set(w,h);meshShader.getUniformOrDefault("SourceOrigin").set((float)(originX-camera.x),(float)(originZ-camera.z));meshShader.getUniformOrDefault("Step").set(new float[]{spacing});meshShader.getUniformOrDefault("GridSize").set(size);meshShader.getUniformOrDefault("FarPatch").set(far?1:0);meshShader.getUniformOrDefault("EmissionCenter").set((float)(emissionX-camera.x),(float)(emissionZ-camera.z));meshShader.getUniformOrDefault("BeamView").set(view);meshShader.getUniformOrDefault("BeamProjection").set(projection);meshShader.getUniformOrDefault("SunDirection").set((float)sun.x,(float)sun.y,(float)sun.z);
        meshShader.getUniformOrDefault("OpticalAmplitude").set(new float[]{1});
        // PhaseOrigin holds the three wave phases of normal() at the patch origin, reduced modulo
        // 2π so the float stays precise; the coefficients follow pattern 1 or the default pattern
        // and must change together with normal().
        double[] uv0=WaterNormalField.origin(originX,originZ,time,false),uv1=WaterNormalField.origin(originX,originZ,time,true);meshShader.getUniformOrDefault("NormalBlend").set(new float[]{WaterNormalField.blend(time)});meshShader.getUniformOrDefault("NormalOriginA").set((float)uv0[0],(float)uv0[1]);meshShader.getUniformOrDefault("NormalOriginB").set((float)uv1[0],(float)uv1[1]);meshShader.getUniformOrDefault("OpticalPattern").set(WaterConfig.INSTANCE.causticPattern);meshShader.getUniformOrDefault("PhaseOrigin").set(WaterConfig.INSTANCE.causticPattern==1?(float)((1.15*originX+.45*originZ+time*.24)%(Math.PI*2)):(float)((3.7*originX+2.1*originZ+time*.55)%(Math.PI*2)),WaterConfig.INSTANCE.causticPattern==1?(float)((-.65*originX+1.37*originZ-time*.19)%(Math.PI*2)):(float)((-2.6*originX+4.8*originZ-time*.7)%(Math.PI*2)),WaterConfig.INSTANCE.causticPattern==1?(float)((.42*originX-.95*originZ+time*.14)%(Math.PI*2)):(float)((4.2*originX-3.4*originZ+time*.31)%(Math.PI*2)));
        // Same scaling as the beam pass but without the RADIUS² factor.
        meshShader.getUniformOrDefault("Power").set(new float[]{(float)(sun.y*0.98D)*WaterConfig.INSTANCE.waterLightStrength*daylight});
        // When ComputeCaustics.submit does not take the draw, the fallback draws a 4-vertex strip
        // for 18 instances per cell pair, for example 42*42*18 = 31752 instances for the near
        // patch.
        RenderSystem.setShader(() -> meshShader);int oldVao=GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);if(meshVao==0)meshVao=GL30.glGenVertexArrays();try{meshShader.bind();GL30.glBindVertexArray(meshVao);if(!ComputeCaustics.submit(meshShader,size))GL31.glDrawArraysInstanced(GL11.GL_TRIANGLE_STRIP,0,4,(size-1)*(size-1)*18);}finally{meshShader.unbind();GL30.glBindVertexArray(oldVao);} }
        finally{GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER,unpack);GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH,row);GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS,skipRows);GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS,skipPixels);GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT,alignment);RenderSystem.activeTexture(GL13.GL_TEXTURE1);RenderSystem.bindTexture(oldData);RenderSystem.activeTexture(oldActive);}
    }

    /**
     * Deletes each GL object only when present and zeroes its handle, so repeated calls do nothing
     * further; bumping collisionRevision makes any length cached by a Photon still held elsewhere
     * stale.
     */
    public static void close(){
        ComputeCaustics.close();ready=false;drawn=0;photons.clear();Arrays.fill(grid,null);Arrays.fill(farGrid,null);world=null;updated=0;skyBounds.clear();skyBoundsRevision=Long.MIN_VALUE;movingPistons.clear();collisionRevision++;nearCount=0;farCursor=0;cursor=0;if(target!=null){target.delete();target=null;}if(shader!=null){shader.close();shader=null;}if(meshShader!=null){meshShader.close();meshShader=null;}if(meshTexture!=0){RenderSystem.deleteTexture(meshTexture);meshTexture=0;}if(farMeshTexture!=0){RenderSystem.deleteTexture(farMeshTexture);farMeshTexture=0;}if(meshVao!=0){GL30.glDeleteVertexArrays(meshVao);meshVao=0;}
    }

}
