/*
 * Sorts blocks into kind codes and rewrites the alpha of fully opaque terrain vertices into a
 * per-kind marker value. wrap() picks the kind, including overrides that apply only in the End,
 * records sections holding swaying plants in windSections, and returns a Tagged consumer that
 * computes the marker per vertex. output() applies the same tagging to the quad-output path: it
 * routes each vertex through Tagged into a TagColors sink and swaps the result into the quad
 * instance. hasWind() queries the section set and prune() trims it. Both tables are concurrent
 * collections, so more than one thread may read and fill them.
 */
package dev.brimevo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brimevo.mixin.WorldRendererAccess;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.block.BlockQuadOutput;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndPortalFrameBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.joml.Vector3fc;

public final class TerrainTags {
  /**
   * Keys are section origins as BlockPos longs, i.e. block coordinates with the low four bits
   * cleared.
   */
  private static final Set<Long> windSections = ConcurrentHashMap.newKeySet();

  public static void clearWind() {
    windSections.clear();
  }

  public static boolean hasWind(BlockPos origin) {
    return windSections.contains(origin.asLong());
  }

  public static void prune() {
    // Below 8192 entries nothing is pruned; with no level every entry goes; with no ViewArea the
    // set is left alone.
    if (windSections.size() < 8192) return;
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null) {
      clearWind();
      return;
    }
    ViewArea storage = ((WorldRendererAccess) mc.levelRenderer).nahr$chunks();
    if (storage == null) return;
    HashSet<Long> resident = new HashSet<>();
    for (SectionRenderDispatcher.RenderSection section : storage.sections) {
      resident.add(section.getRenderOrigin().asLong());
    }
    // Keeps only the origins of sections the renderer currently holds.
    windSections.removeIf(key -> !resident.contains(key));
  }

  // 0 = untagged; 1 = leaves; 2 = other vegetation; 3 = metal blocks; 4 = polished/smooth blocks;
  // 5 = wood; 6 = stone-like; 7 = grass and ferns;
  // 8 = Nether portal; 9 = fire;
  // 10 = End portal frame (only tagged when it holds an eye);
  // 11 = End stone; 12 = obsidian/bedrock/dragon egg; 13 = purpur;
  // 14 = chorus.
  private static final ConcurrentHashMap<Block, Integer> kinds = new ConcurrentHashMap<>();

  public static int kind(Block type) {
    // The result is cached per Block, so this chain runs once per block type. Order matters: the
    // four grass and fern blocks are tested before the general vegetation check, and "polished_"
    // and smooth_stone come before the "stone" substring. So polished_blackstone is 4,
    // smooth_stone 4, stone_bricks 6 and oak_planks 5.
    return kinds.computeIfAbsent(type, block -> {
      if (block == Blocks.END_PORTAL_FRAME) return 10;
      if (block == Blocks.NETHER_PORTAL) return 8;
      if (block instanceof BaseFireBlock) return 9;
      if (block instanceof LeavesBlock) return 1;
      if (block == Blocks.SHORT_GRASS || block == Blocks.TALL_GRASS || block == Blocks.FERN
          || block == Blocks.LARGE_FERN) return 7;
      if (block instanceof VegetationBlock) return 2;
      String id = BuiltInRegistries.BLOCK.getKey(block).getPath();
      if (id.equals("iron_block") || id.equals("gold_block") || id.equals("copper_block")
          || id.equals("netherite_block")
          || id.equals("cut_copper") || id.equals("lightning_rod")) return 3;
      if (id.startsWith("polished_") || id.equals("smooth_stone") || id.equals("quartz_block")
          || id.equals("diamond_block") || id.equals("emerald_block")) return 4;
      if (id.contains("planks") || id.endsWith("_log") || id.endsWith("_wood")
          || id.contains("bamboo_block")) return 5;
      if (id.contains("stone") || id.contains("deepslate") || id.contains("terracotta")
          || id.equals("sand") || id.equals("gravel") || id.endsWith("_bricks")) return 6;
      return 0;
    });
  }

  public static VertexConsumer wrap(VertexConsumer target, BlockState state, BlockPos pos) {
    int kind = kind(state.getBlock());
    Minecraft mc = Minecraft.getInstance();
    // Kinds 11 to 14 are assigned only here, in the End, and override the cached kind; end stone
    // bricks would otherwise be 6.
    if (mc.level != null && mc.level.dimension().equals(Level.END)) {
      Block block = state.getBlock();
      String blockId = BuiltInRegistries.BLOCK.getKey(block).getPath();
      if (block == Blocks.END_STONE || block == Blocks.END_STONE_BRICKS
          || blockId.startsWith("end_stone_brick_")) {
        kind = 11;
      } else if (block == Blocks.OBSIDIAN || block == Blocks.CRYING_OBSIDIAN
          || block == Blocks.DRAGON_EGG || block == Blocks.BEDROCK) {
        kind = 12;
      } else if (blockId.startsWith("purpur")) {
        kind = 13;
      } else if (block == Blocks.CHORUS_PLANT || block == Blocks.CHORUS_FLOWER) {
        kind = 14;
      }
    }
    // An End portal frame without an eye passes through untagged.
    if (kind == 10 && !state.getValue(EndPortalFrameBlock.HAS_EYE)) return target;
    if (kind == 8) PortalOptics.record(state, pos);
    if (kind == 0) return target;
    // Vegetation holding a fluid stays untagged.
    if (!state.getFluidState().isEmpty() && (kind <= 2 || kind == 7)) return target;
    // Section origin with the low four bits cleared, e.g. (-3, 70, 17) becomes (-16, 64, 16).
    if (kind <= 2 || kind == 7) {
      windSections.add(new BlockPos(pos.getX() & ~15, pos.getY() & ~15, pos.getZ() & ~15).asLong());
    }
    boolean upper = state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
        && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER;
    // base is the block's height within its section and is used to weight vertices by height.
    return new Tagged(target, kind, pos.getY() & 15, upper);
  }

  public static BlockQuadOutput output(BlockQuadOutput original, BlockState state, BlockPos pos) {
    TagColors sink = new TagColors();
    VertexConsumer tagged = wrap(sink, state, pos);
    // If wrap returned no Tagged (kind 0, an eyeless frame, or a plant in fluid), the original
    // output is used as is.
    if (!(tagged instanceof Tagged tag)) return original;
    return (x, y, z, quad, instance) -> {
      // Eye detection runs per quad, so only the eye sprite receives marker 244.
      tag.eyeQuad = tag.kind == 10
          && Tagged.EYE_SPRITE.equals(quad.materialInfo().sprite().contents().name());
      int c0 = instance.getColor(0), c1 = instance.getColor(1), c2 = instance.getColor(2),
          c3 = instance.getColor(3);
      for (int i = 0; i < 4; i++) {
        Vector3fc v = quad.position(i);
        // Tagged passes the vertex colour with its marker alpha into sink; that tagged colour
        // temporarily replaces the instance colour for the original output.
        tagged.addVertex(x + v.x(), y + v.y(), z + v.z());
        // addVertex must come first, because it sets the height weight that setColor reads.
        tagged.setColor(instance.getColor(i));
        instance.setColor(i, sink.color);
      }
      try {
        original.put(x, y, z, quad, instance);
      } finally {
        // Restoring the saved colours in finally leaves the caller's instance unchanged even if
        // the original output throws.
        instance.setColor(0, c0);
        instance.setColor(1, c1);
        instance.setColor(2, c2);
        instance.setColor(3, c3);
      }
    };
  }

  /**
   * Sink that records only the last colour, packed as ARGB; every other vertex attribute is
   * dropped.
   */
  private static class TagColors implements VertexConsumer {
    int color;

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
      return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
      color = (a << 24) | (r << 16) | (g << 8) | b;
      return this;
    }

    @Override
    public VertexConsumer setColor(int c) {
      color = c;
      return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
      return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
      return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
      return this;
    }

    public VertexConsumer setUv3(float u, float v) {
      return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
      return this;
    }

    @Override
    public VertexConsumer setLineWidth(float w) {
      return this;
    }
  }

  /**
   * Forwards vertices to target and replaces the alpha of opaque vertices with a marker for its
   * kind; weight and eyeQuad are per-vertex and per-quad state that must be set before setColor
   * runs.
   */
  private static class Tagged implements VertexConsumer {
    final VertexConsumer target;
    final int kind;
    final int base;
    final boolean upper;
    int weight;
    boolean eyeQuad;
    private static final Identifier EYE_SPRITE =
        Identifier.fromNamespaceAndPath("minecraft", "block/end_portal_frame_eye");

    @Override
    public void putBlockBakedQuad(
        float x, float y, float z, BakedQuad quad, QuadInstance instance) {
      // eyeQuad is set for this quad only and restored afterwards, so later calls start from the
      // prior value.
      boolean previous = eyeQuad;
      eyeQuad = kind == 10
          && EYE_SPRITE.equals(quad.materialInfo().sprite().contents().name());
      try {
        VertexConsumer.super.putBlockBakedQuad(x, y, z, quad, instance);
      } finally {
        eyeQuad = previous;
      }
    }

    @Override
    public void putBakedQuad(
        PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
      boolean previous = eyeQuad;
      eyeQuad = kind == 10
          && EYE_SPRITE.equals(quad.materialInfo().sprite().contents().name());
      try {
        VertexConsumer.super.putBakedQuad(pose, quad, instance);
      } finally {
        eyeQuad = previous;
      }
    }

    Tagged(VertexConsumer downstream, int tagKind, int base, boolean upper) {
      this.target = downstream;
      this.kind = tagKind;
      this.base = base;
      this.upper = upper;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
      // Leaves weigh 15. Other plants and grass weigh 15 in an upper half; otherwise the weight is
      // the vertex height above base, clamped to [0,1], times 15. So a bottom vertex gets 0 and
      // one half a block up gets round(7.5)=8. Other kinds use 0.
      weight = kind == 1 ? 15
          : kind == 2 || kind == 7
              ? (upper ? 15 : Math.round(Math.max(0f, Math.min(1f, y - base)) * 15f)) : 0;
      target.addVertex(x, y, z);
      return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
      // Markers: kinds 11-14 give 243-240, eye quads 244, other frame faces 255, fire 245, portal
      // 247, grass 208+weight (208-223), leaves 250, other plants 224+weight, metal 252, polished
      // 251, wood 249, stone-like 248. E.g. a plant vertex with weight 8 gets 232.
      int marker = kind >= 11 ? 254 - kind
          : kind == 10 ? eyeQuad ? 244 : 255
              : kind == 9 ? 245 :
              kind == 8 ? 247 : kind == 7 ? 208 + weight
                  : kind == 1 ? 250 : kind == 2 || kind == 7 ? 224 + weight
                  : kind == 3 ? 252 : kind == 4 ? 251
                      : kind == 5 ? 249 : 248;
      // Only fully opaque vertices carry the marker in their alpha.
      target.setColor(r, g, b, a == 255 ? marker : a);
      return this;
    }

    @Override
    public VertexConsumer setColor(int c) {
      // Unpacks ARGB with alpha in the top byte, matching the packing in TagColors.
      return setColor((c >>> 16) & 255, (c >>> 8) & 255, c & 255, c >>> 24);
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
      target.setUv(u, v);
      return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
      target.setUv1(u, v);
      return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
      target.setUv2(u, v);
      return this;
    }

    public VertexConsumer setUv3(float u, float v) {
      return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
      target.setNormal(x, y, z);
      return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
      target.setLineWidth(width);
      return this;
    }
  }
}
