// Stand-in client's scene file (JSON): the small synthetic world, the camera, what happens on which
// frame, how long to run and where the screenshot goes. The README lists every field.
package standin.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class Scene {
    public String dimension = "overworld";
    /** Biome everywhere; the dimension's own by default. */
    public String biome;
    public long dayTime = 6000;
    public long gameTime = 0;
    public float rain;
    public float thunder;
    /** The integrated server's weather clock: ticks of clear weather left, and ticks until rain starts. */
    public int clearWeatherTime;
    public int rainTime;
    /** The camera (the player's eyes): position, yaw (0 faces +Z, 90 faces -X) and pitch (positive looks down). */
    public double[] camera = {0.5, 70, 0.5};
    public float yaw;
    public float pitch;
    /** The player's motion in blocks per tick (it walks, and the camera with it). */
    public double[] velocity = {0, 0, 0};
    public List<Box> blocks = new ArrayList<>();
    public List<EntitySpec> entities = new ArrayList<>();
    /** Item id the player holds in the main hand. */
    public String held;
    public List<ParticleSpec> particles = new ArrayList<>();
    public List<Event> events = new ArrayList<>();
    public int frames = 1;
    /** Game ticks that pass before each frame after the first (the game ticks 20 times a second, however slow the frames). */
    public int ticksPerFrame = 1;
    /** Where the last frame goes, relative to the run directory. */
    public String png = "screenshot.png";
    public boolean improvedTransparency;

    /** Blocks filling the box from..to (inclusive corners), with optional block state properties. */
    public static final class Box {
        public String block = "minecraft:stone";
        public int[] from;
        public int[] to;
        public Map<String, String> properties = Map.of();

        BlockState state() {
            Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(this.block));
            BlockState state = block.defaultBlockState();
            for (Property<?> property : block.getStateProperties()) {
                String value = properties.get(property.getName());
                if (value != null) state = with(state, property, value);
            }
            return state;
        }

        private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
            return state.setValue(property, property.parse(value));
        }

        List<BlockPos> positions() {
            int[] b = to == null ? from : to;
            List<BlockPos> all = new ArrayList<>();
            for (int x = Math.min(from[0], b[0]); x <= Math.max(from[0], b[0]); x++)
                for (int y = Math.min(from[1], b[1]); y <= Math.max(from[1], b[1]); y++)
                    for (int z = Math.min(from[2], b[2]); z <= Math.max(from[2], b[2]); z++) all.add(new BlockPos(x, y, z));
            return all;
        }
    }

    /** An entity: ender_dragon, end_crystal, enderman or player (a second player), at pos. */
    public static final class EntitySpec {
        public String type;
        public double[] pos;
        public float yaw;
        public float pitch;
        /** Motion in blocks per tick. */
        public double[] velocity = {0, 0, 0};
        public boolean invisible;
        /** The dragon's death animation tick (0 = alive). */
        public int deathTime;
        /** The crystal's beam target block. */
        public int[] beamTarget;
        /** What a living entity holds. */
        public String held;
    }

    /** A particle: portal, end_rod or dragon_breath, at pos with a velocity. */
    public static final class ParticleSpec {
        public String type;
        public double[] pos;
        public double[] velocity = {0, 0, 0};
    }

    /**
     * Something that happens before the given frame is drawn: a key press (GLFW key code), a mouse
     * click, drag or release at GUI coordinates, a scroll, blocks set as the game sets them, a
     * resource reload, new weather, or ticks passing unrendered.
     */
    public static final class Event {
        public int frame;
        public Integer key;
        public double[] click;
        public double[] drag;
        public double[] release;
        public double[] scroll;
        public Box setBlock;
        public boolean reload;
        public Float rain;
        public Float thunder;
        public Integer skyFlash;
        /** Game ticks that pass, unrendered, before this frame (on the client and the server). */
        public int ticks;
    }

    static Scene read(Path file) throws IOException {
        Scene scene = new Gson().fromJson(Files.readString(file), Scene.class);
        return scene == null ? new Scene() : scene;
    }
}
