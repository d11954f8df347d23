/*
 * Picks up to four light sources near the camera, placed light-emitting blocks plus at most one
 * held light. For each one it renders a six-face depth cubemap into one shared depth atlas, which
 * world shaders then sample. Block changes come in through changed(), which updates a bounded
 * candidate map and marks nearby slots dirty. Each frame update() runs discover() (at most once
 * per player tick) and refreshHeld() to assign sources to slots, then redraws dirty faces within a
 * per-frame budget through drawFace() and renderFace(). bind() then uploads the positions, colours
 * and face matrices of fully drawn slots to a given shader; update() returns early until reload()
 * has created the caster program.
 */
package dev.brimevo;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import dev.brimevo.compat.Chunks;
import dev.brimevo.compat.DepthState;
import dev.brimevo.compat.RenderSystem;
import dev.brimevo.compat.ShaderProgram;
import dev.brimevo.compat.SimpleFramebuffer;
import dev.brimevo.compat.TerrainLayer;
import dev.brimevo.compat.VertexBuffer;
import dev.brimevo.mixin.ShadowChunkAccess;
import dev.brimevo.mixin.WorldRendererAccess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** Depth cubemaps for up to four nearby light sources, placed blocks and held items. */
public final class LocalLightShadows {
    /**
     * LIMIT caps how many sources discover() selects and sizes the arrays in bind(); TILE is the
     * pixel side of one cube face in the atlas.
     */
    public static final int LIMIT = 4, TILE = 512;
    private static ShaderProgram caster; private static SimpleFramebuffer atlas;
    /**
     * Candidates are keyed by key(), so at most one source is kept per 2x2x2 block cell; world
     * holds the level the candidates belong to, and discover() clears everything when it changes.
     */
    private static Object world; private static final Map<Long, Source> candidates = new HashMap<>();
    /**
     * Each slot owns a fixed region of the atlas by its index, and bind() uses the same index for
     * its uniform arrays.
     */
    private static final Slot[] slots = {new Slot(), new Slot(), new Slot(), new Slot()};
    /**
     * Set by renderFace() to the position of the light being drawn, for other code to read during
     * that draw.
     */
    static double windX, windY, windZ;
    /**
     * Highest candidate score while the map holds 128 entries; below that it is positive infinity,
     * so add() has nothing to evict.
     */
    private static double worstScore = Double.POSITIVE_INFINITY; private static long worstKey;
    /**
     * scan cycles through the 3x3 chunk neighbourhood, scanTick limits discover() to one run per
     * player tick, and scheduler is the round-robin start slot for face redraws.
     */
    private static int scan, scanTick = Integer.MIN_VALUE, scheduler, frame;
    /**
     * revision counts block changes; count is the number of slots whose six faces are all drawn
     * after update(); facesDrawn counts faces rendered during the current update().
     */
    public static int revision, count, facesDrawn;
    private record Source(BlockPos block, double x, double y, double z, float radius, float sky, float r, float g, float b) {}
    /**
     * ready and dirty are six-bit masks with bit f for cube face f, so 63 means all faces. update
     * is the game tick at which dirty last reached zero. matrix holds one projection-times-view
     * matrix per face, built around the origin, so it depends only on the radius and not on the
     * light's position.
     */
    private static class Slot { Source source; int ready, dirty=63; boolean windCasters; long update; final Matrix4f[] matrix={new Matrix4f(),new Matrix4f(),new Matrix4f(),new Matrix4f(),new Matrix4f(),new Matrix4f()}; }
    /**
     * DIR gives the look direction of faces 0 to 5 (+X, -X, +Y, -Y, +Z, -Z) and UP the matching up
     * vector; the same face index is used for the matrices, the atlas tiles and the dirty bits.
     */
    private static final Vector3f[] DIR={new Vector3f(1,0,0),new Vector3f(-1,0,0),new Vector3f(0,1,0),new Vector3f(0,-1,0),new Vector3f(0,0,1),new Vector3f(0,0,-1)};
    private static final Vector3f[] UP={new Vector3f(0,-1,0),new Vector3f(0,-1,0),new Vector3f(0,0,1),new Vector3f(0,0,-1),new Vector3f(0,-1,0),new Vector3f(0,-1,0)};

    public static void reload(ResourceProvider resources) throws IOException { close(); caster=new ShaderProgram(resources,"nahr_local_shadow",DefaultVertexFormat.BLOCK); }
    /**
     * Besides freeing GPU objects, this empties every slot with all faces dirty and resets
     * scanTick so the next discover() runs at once.
     */
    public static void close(){ if(atlas!=null) atlas.delete(); atlas=null; if(caster!=null) caster.close(); caster=null; candidates.clear(); for(Slot slot:slots){slot.source=null; slot.ready=0; slot.dirty=63;} world=null; count=0; scanTick=Integer.MIN_VALUE; }

    public static void changed(BlockPos pos, BlockState state) {
        revision++; Minecraft client = Minecraft.getInstance(); if(client.level==null) return;
        // A block that stops emitting removes the candidate only if the stored source is that
        // exact block, because neighbouring blocks share a key.
        if(state.getLightEmission()>0) add(pos,state); else { var old=candidates.get(key(pos)); if(old!=null&&old.block.equals(pos)) candidates.remove(key(pos)); recomputeWorst(); }
        // Any slot whose light lies within radius plus two blocks of the changed block's centre
        // redraws all six faces; for a radius 14 light and a change 15 blocks away, 225 < 256, so
        // the slot is marked dirty.
        for(Slot slot:slots) if(slot.source!=null) { double dx=pos.getX()+.5-slot.source.x,dy=pos.getY()+.5-slot.source.y,dz=pos.getZ()+.5-slot.source.z; if(dx*dx+dy*dy+dz*dz<(slot.source.radius+2)*(slot.source.radius+2)) slot.dirty=63; }
    }

    /**
     * Skips blocks more than 32 blocks from the player. Torches raise the light to .72 and wall
     * torches also shift it .22 along their facing. Radius is the emission, at least 2. Score is
     * squared distance over radius squared, lower is better: 8 blocks away with radius 14 gives
     * 64/196≈0.33, a radius 2 light 2 blocks away gives 1. A different block already in the cell
     * wins ties. In a full map a new key must beat worstScore and evicts that entry. Colour comes
     * from id substrings, then the End override, then palette().
     */
    private static void add(BlockPos pos,BlockState state){ Minecraft client=Minecraft.getInstance(); if(client.level==null||client.player==null||pos.distToCenterSqr(client.player.position())>32*32)return; double x=pos.getX()+.5,y=pos.getY()+.5,z=pos.getZ()+.5; Block block=state.getBlock(); if(block instanceof TorchBlock) y=pos.getY()+.72; if(block instanceof WallTorchBlock){Direction d=state.getValue(WallTorchBlock.FACING);x+=d.getStepX()*.22;z+=d.getStepZ()*.22;y=pos.getY()+.72;} float radius=Math.max(2,state.getLightEmission()); long key=key(pos); double score=((x-client.player.getX())*(x-client.player.getX())+(y-client.player.getY())*(y-client.player.getY())+(z-client.player.getZ())*(z-client.player.getZ()))/(radius*radius); var old=candidates.get(key); if(old!=null&&!old.block.equals(pos)&&score(old,client.player.getX(),client.player.getY(),client.player.getZ())<=score) return; if(old==null&&candidates.size()>=128){if(score>=worstScore) return; candidates.remove(worstKey);} float red=1,green=.77f,blue=.48f; String id=net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block).getPath(); if(id.contains("soul")){red=.38f;green=.84f;blue=1f;} else if(id.contains("sea_lantern")){red=.62f;green=.94f;blue=1f;} else if(id.contains("redstone_torch")){red=1f;green=.25f;blue=.15f;} else if(id.contains("verdant_froglight")){red=.58f;green=1f;blue=.52f;} else if(id.contains("pearlescent_froglight")){red=.94f;green=.66f;blue=1f;} else if(id.contains("lava")||id.contains("magma")){red=1f;green=.45f;blue=.12f;} else if(id.contains("shroomlight")){red=1f;green=.58f;blue=.28f;} else if(id.contains("end_rod")){red=.92f;green=.84f;blue=1f;} if(EndEnvironment.eligible(client.gameRenderer.mainCamera())&&(block instanceof net.minecraft.world.level.block.BaseFireBlock||id.contains("end_rod"))){red=.54f;green=.38f;blue=1f;} float[] paint=palette(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block).toString(),red,green,blue); red=paint[0]; green=paint[1]; blue=paint[2]; candidates.put(key,new Source(pos.immutable(),x,y,z,radius,client.level.getBrightness(LightLayer.SKY,pos)/15f,red,green,blue)); if(candidates.size()>=128) recomputeWorst(); }
    /**
     * Arithmetic shifts halve each coordinate, so (3,64,-1) and (2,65,-2) both give (1,32,-1).
     * recomputeWorst() scans every candidate for the highest score and its key, then sets the
     * threshold back to infinity when fewer than 128 remain. score() is squared distance divided
     * by radius squared.
     */
    private static long key(BlockPos p){return BlockPos.asLong(p.getX()>>1,p.getY()>>1,p.getZ()>>1);} private static void recomputeWorst(){Minecraft client=Minecraft.getInstance(); worstScore=-1; if(client.player==null)return; for(var e:candidates.entrySet()){double value=score(e.getValue(),client.player.getX(),client.player.getY(),client.player.getZ()); if(value>worstScore){worstScore=value;worstKey=e.getKey();}} if(candidates.size()<128)worstScore=Double.POSITIVE_INFINITY;} private static double score(Source s,double x,double y,double z){double d=(s.x-x)*(s.x-x)+(s.y-y)*(s.y-y)+(s.z-z)*(s.z-z); return d/(s.radius*s.radius);}

    /**
     * Drops candidates more than 32 blocks away or in unloaded chunks, then rescans one chunk of
     * the 3x3 around the camera (k=0 is offset (-1,-1), k=4 the camera's own chunk), replacing its
     * candidates through add(). Held sources are appended and all are sorted by score. The first
     * four are taken, skipping any within squared distance 2 of one already chosen, so only one
     * held sentinel can pass. Kept slots rebuild matrices and redraw when radius or position
     * (Manhattan over .03) changes, and a new radius clears ready; unselected slots are freed and
     * new sources fill empty ones.
     */
    private static void discover(double x,double y,double z){ Minecraft client = Minecraft.getInstance(); if(world!=client.level){world=client.level;candidates.clear();for(Slot s:slots){s.source=null;s.ready=0;s.dirty=63;}scanTick=Integer.MIN_VALUE;} int tick=client.player.tickCount; if(tick==scanTick)return; scanTick=tick; int cx=(int)Math.floor(x)>>4, cz=(int)Math.floor(z)>>4, k=scan++%9, dx=k%3-1, dz=k/3-1; candidates.values().removeIf(s->s.block.distToLowCornerSqr(x,y,z)>32*32||!client.level.hasChunk(s.block.getX()>>4,s.block.getZ()>>4)); if(client.level.hasChunk(cx+dx,cz+dz)){var chunk=client.level.getChunk(cx+dx,cz+dz); candidates.values().removeIf(s->(s.block.getX()>>4)==cx+dx&&(s.block.getZ()>>4)==cz+dz); recomputeWorst(); chunk.findBlockLightSources(LocalLightShadows::add);} var list=new ArrayList<>(candidates.values()); list.sort(Comparator.comparingDouble(s->score(s,x,y,z))); held(list,x,y,z); list.sort(Comparator.comparingDouble(s->score(s,x,y,z))); var selected=new ArrayList<Source>(); for(var source:list){boolean duplicate=false;for(var chosen:selected)if(source.block.distSqr(chosen.block)<2)duplicate=true;if(!duplicate)selected.add(source);if(selected.size()==LIMIT)break;} var retained=new HashSet<Long>(); for(Slot slot:slots) if(slot.source!=null) { Source matching=null; for(var s:selected) if(s.block.equals(slot.source.block)) matching=s; if(matching!=null){ if(slot.source.radius!=matching.radius||Math.abs(slot.source.x-matching.x)+Math.abs(slot.source.y-matching.y)+Math.abs(slot.source.z-matching.z)>.03){if(slot.source.radius!=matching.radius)slot.ready=0;slot.dirty=63;for(int f=0;f<6;f++)slot.matrix[f].set(new Matrix4f().perspective(1.5707964f,1,.12f,matching.radius)).mul(new Matrix4f().lookAt(new Vector3f(),DIR[f],UP[f]));}slot.source=matching; retained.add(matching.block.asLong());} else {slot.source=null;slot.ready=0;slot.dirty=63;} } for(Source source:selected) if(!retained.contains(source.block.asLong())) for(Slot slot:slots) if(slot.source==null){slot.source=source;slot.ready=0;slot.dirty=63;slot.update=0;for(int f=0;f<6;f++){Matrix4f view=new Matrix4f().lookAt(new Vector3f(), DIR[f],UP[f]); slot.matrix[f].set(new Matrix4f().perspective(1.5707964f,1,.12f,source.radius)).mul(view);} break;}}

    private static final Map<String,float[]> paletteCache=new HashMap<>();
    /**
     * Looks up a configured hex colour for the full registry id, or returns the fallbacks when
     * none is set. Parsed colours are cached by the configured string: "#ffaa00" gives 1, 0.667,
     * 0. A string that fails to parse yields the fallback colour.
     */
    private static float[] palette(String id,float fallbackR,float fallbackG,float fallbackB){ String configured=WaterConfig.INSTANCE.lightColors==null?null:WaterConfig.INSTANCE.lightColors.get(id); if(configured==null)return new float[]{fallbackR,fallbackG,fallbackB}; return paletteCache.computeIfAbsent(configured,value->{try{int rgb=Integer.parseInt(value.replace("#",""),16);return new float[]{((rgb>>16)&255)/255f,((rgb>>8)&255)/255f,(rgb&255)/255f};}catch(RuntimeException ignored){return new float[]{fallbackR,fallbackG,fallbackB};}}); }
    /**
     * Adds one Source per non-empty hand whose item gives light: a BlockItem uses its block's
     * default emission and a lava bucket 15. The light sits .25 below the given point and .32
     * sideways along the camera yaw, positive for the main hand and negative for the offhand. Its
     * block is a sentinel with Y -2048 and X equal to the hand index, which isHeld() and bind()
     * recognise; sky brightness is read at the player's block.
     */
    private static void held(List<Source> list,double x,double y,double z){ if(!WaterConfig.INSTANCE.heldLights) return; Minecraft client=Minecraft.getInstance(); if(client.player==null||client.player.isSpectator()) return; for(int hand=0;hand<2;hand++){ net.minecraft.world.item.ItemStack held=hand==0?client.player.getMainHandItem():client.player.getOffhandItem(); if(held.isEmpty()) continue; var item=held.getItem(); String id=net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item).toString(); int light=item instanceof net.minecraft.world.item.BlockItem blockItem?blockItem.getBlock().defaultBlockState().getLightEmission():id.equals("minecraft:lava_bucket")?15:0; if(light<=0) continue; boolean soul=id.contains("soul"); float[] color=palette(id,soul?.38f:1f,soul?.84f:.77f,soul?1f:.48f); double yaw=Math.toRadians(client.gameRenderer.mainCamera().yRot()); double side=hand==0?.32:-.32, sx=x+Math.cos(yaw)*side, sy=y-.25, sz=z+Math.sin(yaw)*side; BlockPos sentinel=new BlockPos(hand,-2048,0); list.add(new Source(sentinel,sx,sy,sz,light,client.level.getBrightness(LightLayer.SKY,client.player.blockPosition())/15f,color[0],color[1],color[2])); } }
    private static boolean isHeld(Source source){ return source.block.getY()==-2048; }
    /**
     * Runs on every update() so the held light follows the camera each frame. The larger radius
     * wins, the main hand (lower sentinel X) on ties. Held slots not holding the winner are
     * cleared. Without a slot it takes a free one, else evicts the non-held slot scoring worse
     * than the held light; if none is worse, no held shadow is drawn this frame. Any movement
     * redraws all faces, and a radius change also clears ready and rebuilds the matrices.
     */
    private static void refreshHeld(double x,double y,double z){ var heldSources=new ArrayList<Source>(2); held(heldSources,x,y,z); Source chosen=null; for(var source:heldSources) if(chosen==null||source.radius>chosen.radius||(source.radius==chosen.radius&&source.block.getX()<chosen.block.getX())) chosen=source; Slot existing=null; for(Slot slot:slots) if(slot.source!=null&&isHeld(slot.source)){ if(chosen==null||!slot.source.block.equals(chosen.block)){slot.source=null;slot.ready=0;slot.dirty=63;} else existing=slot; } if(chosen==null)return; if(existing==null){ for(Slot slot:slots)if(slot.source==null){existing=slot;break;} if(existing==null){double worst=score(chosen,x,y,z);for(Slot slot:slots)if(!isHeld(slot.source)){double score=score(slot.source,x,y,z);if(score>worst){worst=score;existing=slot;}}} if(existing==null)return; existing.source=null;existing.ready=0;existing.dirty=63;existing.update=0;existing.windCasters=false;} boolean radiusChanged=existing.source==null||existing.source.radius!=chosen.radius; double moveSq=existing.source==null?1:(existing.source.x-chosen.x)*(existing.source.x-chosen.x)+(existing.source.y-chosen.y)*(existing.source.y-chosen.y)+(existing.source.z-chosen.z)*(existing.source.z-chosen.z); if(radiusChanged||moveSq>1.0E-14) { existing.dirty=63; if(radiusChanged){existing.ready=0;for(int face=0;face<6;face++)existing.matrix[face].set(new Matrix4f().perspective(1.5707964f,1,.12f,chosen.radius)).mul(new Matrix4f().lookAt(new Vector3f(),DIR[face],UP[face]));} } existing.source=chosen; }

    public static void update(double cx,double cy,double cz) {
        // The atlas is made on the first frame with a source: 1536 wide is three tiles and TILE*8
        // high is two rows for each of four slots. Its depth texture uses compare mode with LEQUAL
        // and linear filtering so shaders can sample it as a shadow texture; the previous 2D
        // binding is restored afterwards.
        facesDrawn=0; count=0; Minecraft client=Minecraft.getInstance(); var settings=WaterConfig.INSTANCE; if(!settings.localShadows||client.level==null||client.player==null||caster==null)return; discover(cx,cy,cz); refreshHeld(cx,cy,cz); boolean enabled=false; for(Slot slot:slots) if(slot.source!=null) enabled=true; if(!enabled)return; if(atlas==null){atlas=new SimpleFramebuffer(1536,TILE*8,true,false);int previous=GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);RenderSystem.bindTexture(atlas.getDepthAttachment());GL11.glTexParameteri(GL11.GL_TEXTURE_2D,GL14.GL_TEXTURE_COMPARE_MODE,GL30.GL_COMPARE_REF_TO_TEXTURE);GL11.glTexParameteri(GL11.GL_TEXTURE_2D,GL14.GL_TEXTURE_COMPARE_FUNC,GL11.GL_LEQUAL);GL11.glTexParameteri(GL11.GL_TEXTURE_2D,GL11.GL_TEXTURE_MIN_FILTER,GL11.GL_LINEAR);GL11.glTexParameteri(GL11.GL_TEXTURE_2D,GL11.GL_TEXTURE_MAG_FILTER,GL11.GL_LINEAR);RenderSystem.bindTexture(previous);}
        // A fully drawn slot is redrawn after 40 game ticks, when EntityShadowMeshes reports
        // something within radius plus two, or when plant wind is on and its last draw found
        // wind-tagged cutout sections.
        long tick=client.level.getGameTime(); for(Slot slot:slots) { if(slot.source!=null&&slot.dirty==0&&(tick-slot.update>=40||EntityShadowMeshes.near(slot.source.x,slot.source.y,slot.source.z,slot.source.radius+2f)||(settings.plantWind&&slot.windCasters))){slot.dirty=63;slot.windCasters=false;} }
        // Framebuffer bindings, viewport and scissor are saved because drawFace() changes them;
        // the finally block restores them even if drawing throws.
        int drawFramebuffer=GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING), readFramebuffer=GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING); int[] viewport=new int[4],scissor=new int[4]; GL11.glGetIntegerv(GL11.GL_VIEWPORT,viewport); GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX,scissor); boolean scissorEnabled=GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        // A held slot with any dirty face redraws all six faces this frame. Other slots share a
        // budget of six faces if nothing has been drawn yet, else two. Each pick scans from
        // scheduler, takes the first non-held dirty slot and draws its lowest dirty face (dirty
        // 0b110100 draws face 2), then moves scheduler past it so slots take turns.
        try { for(int i=0;i<4;i++) if(slots[i].source!=null&&isHeld(slots[i].source)&&slots[i].dirty!=0) for(int f=0;f<6;f++) drawFace(slots[i],i,f,tick); int budget=facesDrawn==0?6:2; for(int n=0;n<budget;n++){Slot pick=null;int pickIndex=-1;for(int offset=0;offset<4;offset++){int index=(scheduler+offset)%4;if(slots[index].source!=null&&!isHeld(slots[index].source)&&slots[index].dirty!=0){pick=slots[index];pickIndex=index;scheduler=(index+1)%4;break;}}if(pick==null)break;drawFace(pick,pickIndex,Integer.numberOfTrailingZeros(pick.dirty),tick);} }
        finally { DepthState.bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER,drawFramebuffer); DepthState.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER,readFramebuffer); RenderSystem.viewport(viewport[0],viewport[1],viewport[2],viewport[3]); GL11.glScissor(scissor[0],scissor[1],scissor[2],scissor[3]); if(scissorEnabled)GL11.glEnable(GL11.GL_SCISSOR_TEST);else GL11.glDisable(GL11.GL_SCISSOR_TEST);} for(Slot slot:slots)if(slot.source!=null&&slot.ready==63)count++;
    }

    /**
     * Face f of slot s goes to column f%3 and row 2s+f/3, so slot 2 face 4 lands at x 512, y 2560.
     * The scissor keeps the depth clear inside that tile. When the last dirty bit clears, update
     * records the tick used by the 40-tick refresh.
     */
    private static void drawFace(Slot slot,int slotIndex,int face,long tick){ int tileX=(face%3)*TILE, tileY=(slotIndex*2+face/3)*TILE; atlas.beginWrite(false); RenderSystem.viewport(tileX,tileY,TILE,TILE); GL11.glEnable(GL11.GL_SCISSOR_TEST); GL11.glScissor(tileX,tileY,TILE,TILE); GL11.glClearDepth(1); RenderSystem.depthMask(true); GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT); RenderSystem.enableDepthTest(); RenderSystem.disableBlend(); RenderSystem.disableCull(); renderFace(slot,face); slot.ready |= 1<<face; slot.dirty &= ~(1<<face); if(slot.dirty==0) slot.update=tick; facesDrawn++; }

    /**
     * Render sections in the cube of ±radius around the light are visited: x 100.5 with radius 14
     * gives sections 5 to 7. A section is skipped if absent, stored under another origin, empty in
     * the layer or outside the face frustum. Geometry is offset by section origin minus light
     * position to match the light-centred matrix. Alpha cutoffs are 0 solid, .5 cutout-mipped and
     * .1 cutout. The nahr.referenceLocalFaceBinds property binds and uploads the offset per draw.
     * Entity meshes come last, their flag true only for a held light in first person.
     */
    private static void renderFace(Slot slot,int face){ Minecraft client=Minecraft.getInstance(); Source source=slot.source; windX=source.x; windY=source.y; windZ=source.z; ViewArea chunks=((WorldRendererAccess)client.levelRenderer).nahr$chunks(); if(chunks==null)return; Matrix4f projection=new Matrix4f().perspective(1.5707964f,1,.12f,source.radius), view=new Matrix4f().lookAt(new Vector3f(),DIR[face],UP[face]); Frustum frustum=new Frustum(view,projection); frustum.prepare(source.x,source.y,source.z); caster.getUniformOrDefault("LightMat").set(slot.matrix[face]); caster.getUniformOrDefault("SourceBlock").set((float)(source.block.getX()-source.x),(float)(source.block.getY()-source.y),(float)(source.block.getZ()-source.z)); caster.addSampler("Sampler0",client.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS)); boolean perDraw=Boolean.getBoolean("nahr.referenceLocalFaceBinds"); if(!perDraw){caster.getUniformOrDefault("AlphaCutoff").set(new float[]{0f});caster.bind();} try{for(TerrainLayer layer:new TerrainLayer[]{TerrainLayer.getSolid(),TerrainLayer.getCutoutMipped(),TerrainLayer.getCutout()}){caster.getUniformOrDefault("AlphaCutoff").set(new float[]{layer==TerrainLayer.getCutout()?.1f:layer==TerrainLayer.getCutoutMipped()?.5f:0f});if(perDraw)caster.bind(); int minSx=(int)Math.floor(source.x-source.radius)>>4,maxSx=(int)Math.floor(source.x+source.radius)>>4,minSy=(int)Math.floor(source.y-source.radius)>>4,maxSy=(int)Math.floor(source.y+source.radius)>>4,minSz=(int)Math.floor(source.z-source.radius)>>4,maxSz=(int)Math.floor(source.z+source.radius)>>4; for(int sy=minSy;sy<=maxSy;sy++) for(int sz=minSz;sz<=maxSz;sz++) for(int sx=minSx;sx<=maxSx;sx++){BlockPos origin=new BlockPos(sx*16,sy*16,sz*16);var rendered=((ShadowChunkAccess)chunks).nahr$chunk(origin);if(rendered==null||!rendered.getRenderOrigin().equals(origin)||Chunks.data(rendered).isEmpty(layer)||!frustum.isVisible(rendered.getBoundingBox()))continue;if(layer!=TerrainLayer.getSolid()&&TerrainTags.hasWind(origin))slot.windCasters=true;var offset=caster.chunkOffset;if(perDraw){offset.set((float)(origin.getX()-source.x),(float)(origin.getY()-source.y),(float)(origin.getZ()-source.z));offset.upload();}else offset.setBound((float)(origin.getX()-source.x),(float)(origin.getY()-source.y),(float)(origin.getZ()-source.z));var buffer=Chunks.buffer(rendered,layer);buffer.bind();buffer.draw();} if(perDraw)caster.unbind(); VertexBuffer.unbind();} }finally{if(!perDraw)caster.unbind();VertexBuffer.unbind();} EntityShadowMeshes.draw(slot.matrix[face],source.x,source.y,source.z,source.block.getY()==-2048&&client.options.getCameraType().isFirstPerson()); }

    /**
     * Returns 0 while no atlas exists, which bind() replaces with the fallback texture.
     */
    public static int texture(){return atlas==null?0:atlas.getDepthAttachment();}
    /**
     * Data is packed at each slot's index, and only slots with all six faces ready are filled; the
     * rest stay zero with LocalActive 0. Positions are camera-relative with the radius in the
     * fourth component, and each slot takes 96 floats of matrices, six 4x4s written column-major
     * by JOML. LocalHeld is 1 for the held sentinel. With local shadows off, every array stays
     * zero and LocalEnabled is 0.
     */
    public static void bind(ShaderProgram shader,double cx,double cy,double cz,int fallback){ float[] held=new float[4],colour=new float[12],positions=new float[16],sky=new float[4],matrices=new float[96*LIMIT],active=new float[LIMIT]; int ready=0; if(WaterConfig.INSTANCE.localShadows)for(int i=0;i<4;i++){Slot slot=slots[i]; if(slot.source==null||slot.ready!=63)continue; positions[i*4]=(float)(slot.source.x-cx); positions[i*4+1]=(float)(slot.source.y-cy); positions[i*4+2]=(float)(slot.source.z-cz); positions[i*4+3]=slot.source.radius; sky[i]=slot.source.sky; held[i]=slot.source.block.getY()==-2048?1f:0f; colour[i*3]=slot.source.r; colour[i*3+1]=slot.source.g; colour[i*3+2]=slot.source.b; active[i]=1f; for(int f=0;f<6;f++) slot.matrix[f].get(matrices,i*96+f*16); ready++;}
        // The raw GL uniform calls act on the current program, so the shader's program is made
        // current and the previous one is restored in finally.
        int previousProgram=GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM), program=shader.getGlRef(); GL20.glUseProgram(program); try{
            GL20.glUniform1fv(GL20.glGetUniformLocation(program,"LocalHeld"),held); GL20.glUniform3fv(GL20.glGetUniformLocation(program,"LocalColor"),colour); GL20.glUniform1fv(GL20.glGetUniformLocation(program,"LocalActive"),active); GL20.glUniform4fv(GL20.glGetUniformLocation(program,"LocalPosition"),positions); GL20.glUniform1fv(GL20.glGetUniformLocation(program,"LocalSky"),sky); GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program,"LocalMatrices"),false,matrices); }finally{GL20.glUseProgram(previousProgram);} shader.getUniformOrDefault("LocalEnabled").set(ready>0?1:0); shader.addSampler("LocalShadowDepth",texture()!=0?texture():fallback);
    }
}
