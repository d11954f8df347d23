/*
 * Tracks nether portal blocks near the player and passes up to eight portal rectangles to the
 * nahr_water and nahr_shadow_resolve shaders. record and changed add or remove cells, up to 1024
 * of them. Once per player tick, frame rescans one nearby chunk every 20 ticks and rechecks up to
 * 32 cells, and it rebuilds the rectangles whenever the dirty flag is set. bind then uploads the
 * time, a camera phase origin, flags, and camera-relative rectangle origins and extents. Setting
 * the nahr.referenceFlatPortal property stops collection and sets count to zero.
 */
package dev.brimevo;

import dev.brimevo.compat.Environment;
import dev.brimevo.compat.ShaderProgram;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL20;

public final class PortalOptics {
    /**
     * LIMIT caps the tracked cells; RECTS caps the rectangles kept and uploaded.
     */
    private static final int LIMIT = 1024, RECTS = 8;
    private static final ConcurrentHashMap<BlockPos, Direction.Axis> cells = new ConcurrentHashMap<>();
    /**
     * Set whenever the cells change; frame clears it when it rebuilds.
     */
    private static final AtomicBoolean dirty = new AtomicBoolean();
    // Uniform locations per shader program id
    private static final Map<Integer, int[]> uniforms = new HashMap<>();
    /**
     * Minimum block corner, the width along X (alongX) or along Z, and the height in blocks.
     */
    private record Rect(int x, int y, int z, int width, int height, boolean alongX) {}
    private static final List<Rect> rectangles = new ArrayList<>();
    /**
     * Level the cells belong to; frame resets everything when the client level changes.
     */
    private static Object world;
    /**
     * tick is the last player tick handled; scan steps through the chunk order; validation is the
     * round-robin cursor for rechecks.
     */
    private static int tick = Integer.MIN_VALUE, scan, validation;
    private static float time;
    private static double cx, cy, cz;
    public static int count;

    public static void reload(){uniforms.clear(); dirty.set(true);}
    public static void reset(){uniforms.clear(); cells.clear(); rectangles.clear(); world=null; tick=Integer.MIN_VALUE; dirty.set(true); count=0;}
    public static void record(BlockState state, BlockPos pos){
        if (Boolean.getBoolean("nahr.referenceFlatPortal") || !state.is(Blocks.NETHER_PORTAL)) return;
        // When full, new positions are ignored but tracked ones can still change axis.
        if (cells.size()>=LIMIT && !cells.containsKey(pos)) return;
        Direction.Axis axis=state.getValue(NetherPortalBlock.AXIS);
        // put returns the previous axis, so the flag is set only for a new cell or a changed axis.
        if (cells.put(pos.immutable(), axis)!=axis) dirty.set(true);
    }
    public static void changed(BlockPos pos, BlockState state){
        if (state.is(Blocks.NETHER_PORTAL)) record(state, pos);
        else if (cells.remove(pos)!=null) dirty.set(true);
    }
    private static boolean valid(BlockPos pos, Direction.Axis axis){
        ClientLevel level=Minecraft.getInstance().level;
        return level!=null&&level.hasChunkAt(pos)&&level.getBlockState(pos).is(Blocks.NETHER_PORTAL)&&level.getBlockState(pos).getValue(NetherPortalBlock.AXIS)==axis;
    }
    public static void frame(){
        if (Boolean.getBoolean("nahr.referenceFlatPortal")) { count=0; return; }
        Minecraft mc=Minecraft.getInstance();
        if (mc.level!=world){reset(); world=mc.level;}
        if (mc.level==null||mc.player==null) return;
        Vec3 eye=mc.gameRenderer.mainCamera().position(); cx=eye.x; cy=eye.y; cz=eye.z;
        // Game time wrapped every 2560 ticks plus the partial tick, in seconds, so it cycles every
        // 128 seconds.
        time=(float)((Math.floorMod(mc.level.getGameTime(),2560L)+mc.getDeltaTracker().getGameTimeDeltaPartialTick(false))/20.0);
        if (tick!=mc.player.tickCount){tick=mc.player.tickCount;
            if (tick%20==0){
                // The order visits the player's chunk first, then edge neighbours, then corners:
                // k=4 gives offset (0,0) and k=3 gives (-1,0). A full 3x3 sweep takes 9 scans, or
                // 180 ticks.
                int k=scan++%9, order[]={4,3,5,1,7,0,2,6,8}; k=order[k]; int x=((int)Math.floor(cx)>>4)+k%3-1,z=((int)Math.floor(cz)>>4)+k/3-1; if(mc.level.hasChunk(x,z)) mc.level.getChunk(x,z).findBlockLightSources((p,s)->record(s,p));
            }
            var list=new ArrayList<Map.Entry<BlockPos,Direction.Axis>>(cells.entrySet());
            // Rechecks up to 32 cells per tick and drops any beyond 128 blocks (16384 = 128²) or
            // no longer a portal with the same axis.
            if(!list.isEmpty()) for(int i=0;i<Math.min(32,list.size());i++){var e=list.get(Math.floorMod(validation++,list.size())); if(e.getKey().distToCenterSqr(eye)>16384||!valid(e.getKey(),e.getValue())){cells.remove(e.getKey());dirty.set(true);} }
            // Forces a rebuild every 20 ticks, after a chunk scan.
            if(tick%20==0)dirty.set(true);
        }
        if(dirty.getAndSet(false))rebuild();
        count=rectangles.size();
    }
    /**
     * Flood-fills same-axis neighbours within the portal plane, up to 441 cells (21x21). A
     * component is kept only if it fills its bounding box exactly. The rectangles are then sorted
     * by distance from the camera to their centres, and the nearest eight are kept.
     */
    private static void rebuild(){
        rectangles.clear(); var left=new HashSet<>(cells.keySet());
        while(!left.isEmpty()){var first=left.iterator().next(); left.remove(first); Direction.Axis axis=cells.get(first); if(axis==null||!valid(first,axis)) continue;
            var q=new ArrayDeque<BlockPos>(); var c=new ArrayList<BlockPos>(); q.add(first); int minA=axis==Direction.Axis.X?first.getX():first.getZ(),maxA=minA,minY=first.getY(),maxY=minY;
            while(!q.isEmpty()&&c.size()<441){var p=q.removeFirst(); if(!valid(p,axis))continue; c.add(p); int a=axis==Direction.Axis.X?p.getX():p.getZ(); minA=Math.min(minA,a); maxA=Math.max(maxA,a); minY=Math.min(minY,p.getY()); maxY=Math.max(maxY,p.getY());
                for(var n:new BlockPos[]{p.above(),p.below(),axis==Direction.Axis.X?p.east():p.south(),axis==Direction.Axis.X?p.west():p.north()}) if(left.contains(n)&&cells.get(n)==axis){left.remove(n);q.addLast(n);} }
            // Example: an L of 3 cells has a 2x2 box of 4, so it is dropped.
            int width=maxA-minA+1,height=maxY-minY+1; if(width*height!=c.size()) continue; rectangles.add(new Rect(axis==Direction.Axis.X?minA:first.getX(),minY,axis==Direction.Axis.X?first.getZ():minA,width,height,axis==Direction.Axis.X));
        }
        rectangles.sort(Comparator.comparingDouble(r->{double x=r.x+(r.alongX?r.width*.5:.5),z=r.z+(r.alongX?.5:r.width*.5);return (x-cx)*(x-cx)+(r.y+r.height*.5-cy)*(r.y+r.height*.5-cy)+(z-cz)*(z-cz);}));
        while(rectangles.size()>RECTS) rectangles.remove(rectangles.size()-1);
    }
    /**
     * Acts only on the two named shaders, caching the uniform locations per GL program id; a
     * location of -1 means the uniform is absent and its upload is skipped.
     */
    public static void bind(ShaderProgram shader){
        String name = shader.getName(); if (!name.equals("nahr_water") && !name.equals("nahr_shadow_resolve")) return;
        int program=shader.getGlRef();
        int[] uniforms=PortalOptics.uniforms.computeIfAbsent(program,id->{String[]n={"PortalTime","PortalPhaseOrigin","PortalCount","PortalOrigins[0]","PortalExtents[0]","PortalEnabled","PortalAirEnabled","PortalAirDebug"};int[]v=new int[n.length];for(int i=0;i<v.length;i++)v[i]=GL20.glGetUniformLocation(id,n[i]);return v;});
        Minecraft mc=Minecraft.getInstance();
        boolean optics=WaterConfig.INSTANCE.enabled&&world==mc.level&&mc.level!=null&&!Boolean.getBoolean("nahr.referenceFlatPortal");
        // The phase origin is the camera position mod 128; Java's % keeps the sign of negative
        // coordinates.
        if(uniforms[0]>=0)GL20.glUniform1f(uniforms[0],time); if(uniforms[1]>=0)GL20.glUniform3f(uniforms[1],(float)(cx%128),(float)(cy%128),(float)(cz%128)); if(uniforms[5]>=0)GL20.glUniform1i(uniforms[5],optics?1:0); if(uniforms[6]>=0)GL20.glUniform1i(uniforms[6],optics&&mc.gameRenderer.mainCamera().getFluidInCamera()==FogType.NONE&&!Boolean.getBoolean("nahr.referencePortalAir")?1:0); if(uniforms[7]>=0)GL20.glUniform1i(uniforms[7],Boolean.getBoolean("nahr.portalAirDebug")?1:0);
        // Sends a count of zero when optics are off, the transmission reference property is set,
        // or the level lacks a normal sky.
        int n=optics&&!Boolean.getBoolean("nahr.referencePortalTransmission")&&Environment.normalSky(mc.level)?rectangles.size():0; if(uniforms[2]>=0)GL20.glUniform1i(uniforms[2],n);
        // Origins are camera-relative, offset by 0.5 on the thin axis to centre them in the block;
        // w is 0 for X-aligned and 1 for Z-aligned portals; the extents use only width and height.
        if(n==0||uniforms[3]<0)return; float[]o=new float[n*4],e=new float[n*4]; for(int i=0;i<n;i++){var r=rectangles.get(i); o[i*4]=(float)(r.x-cx+(r.alongX?0:.5)); o[i*4+1]=(float)(r.y-cy); o[i*4+2]=(float)(r.z-cz+(r.alongX?.5:0)); o[i*4+3]=r.alongX?0f:1f; e[i*4]=r.width;e[i*4+1]=r.height;}
        GL20.glUniform4fv(uniforms[3],o);GL20.glUniform4fv(uniforms[4],e);
    }
}
