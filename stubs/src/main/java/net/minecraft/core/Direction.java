// Stand-in for Minecraft's Direction (host enum): the six block faces and their axes.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0, "down"),
    UP(0, 1, 0, "up"),
    NORTH(0, 0, -1, "north"),
    SOUTH(0, 0, 1, "south"),
    WEST(-1, 0, 0, "west"),
    EAST(1, 0, 0, "east");

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final String name;

    Direction(int stepX, int stepY, int stepZ, String name) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.name = name;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public String getName() {
        return name;
    }

    public Axis getAxis() {
        return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z;
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** The direction named {@code name} ("north", ...), or null. */
    public static Direction byName(String name) {
        for (Direction d : values()) if (d.name.equals(name)) return d;
        return null;
    }

    public enum Axis {
        X("x"),
        Y("y"),
        Z("z");

        private final String name;

        Axis(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public boolean isHorizontal() {
            return this != Y;
        }

        public int choose(int x, int y, int z) {
            return switch (this) {
                case X -> x;
                case Y -> y;
                case Z -> z;
            };
        }

        public double choose(double x, double y, double z) {
            return switch (this) {
                case X -> x;
                case Y -> y;
                case Z -> z;
            };
        }
    }
}
