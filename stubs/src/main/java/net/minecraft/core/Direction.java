// Stand-in for Minecraft's Direction: the six block faces.
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST;

    /** The three coordinate axes. */
    public enum Axis {
        X, Y, Z;

        /** isHorizontal */
        public boolean m_122479_() {
            return this != Y;
        }

        /** isVertical */
        public boolean m_122478_() {
            return this == Y;
        }
    }

    /** getStepX */
    public int m_122429_() {
        return this == EAST ? 1 : this == WEST ? -1 : 0;
    }

    /** getStepY */
    public int m_122430_() {
        return this == UP ? 1 : this == DOWN ? -1 : 0;
    }

    /** getStepZ */
    public int m_122431_() {
        return this == SOUTH ? 1 : this == NORTH ? -1 : 0;
    }

    /** getNormal: the unit step toward this face */
    public Vec3i m_122436_() {
        return new Vec3i(m_122429_(), m_122430_(), m_122431_());
    }

    /** getOpposite */
    public Direction m_122424_() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** getClockWise: turned a quarter right seen from above (north, east, south, west) */
    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    /** getCounterClockWise */
    public Direction m_122428_() {
        return switch (this) {
            case NORTH -> WEST;
            case WEST -> SOUTH;
            case SOUTH -> EAST;
            case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    /** fromDelta: the face for a unit step, or null when the step is not one */
    public static Direction m_122378_(int x, int y, int z) {
        for (Direction d : values()) {
            if (d.m_122429_() == x && d.m_122430_() == y && d.m_122431_() == z) {
                return d;
            }
        }
        return null;
    }

    /** The horizontal and vertical groups of faces. */
    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);

        private final Direction[] faces;

        Plane(Direction... faces) {
            this.faces = faces;
        }

        /** getRandomDirection */
        public Direction m_235690_(net.minecraft.util.RandomSource random) {
            return faces[random.m_188503_(faces.length)];
        }

        @Override
        public java.util.Iterator<Direction> iterator() {
            return java.util.Arrays.asList(faces).iterator();
        }
    }

    /** getAxis */
    public Axis m_122434_() {
        return switch (this) {
            case DOWN, UP -> Axis.Y;
            case NORTH, SOUTH -> Axis.Z;
            default -> Axis.X;
        };
    }

    /** getNearest: the direction closest to the vector. */
    public static Direction m_122366_(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = -Double.MAX_VALUE;
        for (Direction d : values()) {
            double dot = x * d.m_122429_() + y * d.m_122430_() + z * d.m_122431_();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    /** toYRot: the yaw (degrees) of facing this way: south 0, west 90, north 180, east 270 (vertical 0) */
    public float m_122435_() {
        return switch (this) {
            case SOUTH -> 0.0F;
            case WEST -> 90.0F;
            case NORTH -> 180.0F;
            case EAST -> 270.0F;
            default -> 0.0F;
        };
    }

    /** get2DDataValue: the horizontal index (south 0, west 1, north 2, east 3; up and down -1) */
    public int m_122416_() {
        return switch (this) {
            case SOUTH -> 0;
            case WEST -> 1;
            case NORTH -> 2;
            case EAST -> 3;
            default -> -1;
        };
    }

    /** from2DDataValue: the horizontal direction of the index (taken modulo 4) */
    public static Direction m_122407_(int value) {
        return switch (Math.floorMod(value, 4)) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }

    /** Which way along its axis a face points. */
    public enum AxisDirection {
        POSITIVE, NEGATIVE
    }

    /** getAxisDirection: positive for up, south and east */
    public AxisDirection m_122421_() {
        return this == UP || this == SOUTH || this == EAST ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE;
    }

    /** get(axisDirection, axis): the face on that axis pointing that way */
    public static Direction m_122390_(AxisDirection axisDirection, Axis axis) {
        for (Direction d : values()) {
            if (d.m_122434_() == axis && d.m_122421_() == axisDirection) {
                return d;
            }
        }
        throw new IllegalArgumentException("No direction for " + axisDirection + " " + axis);
    }

    /** get3DDataValue: the index 0..5 (down, up, north, south, west, east) */
    public int m_122411_() {
        return ordinal();
    }

    /** from3DDataValue: the face of the index (taken modulo 6) */
    public static Direction m_122376_(int value) {
        return values()[Math.floorMod(value, 6)];
    }

    /** getName: the lower-case name ("north") */
    public String m_122433_() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /** byName: the face of the lower-case name, or null */
    public static Direction m_122402_(String name) {
        if (name == null) {
            return null;
        }
        for (Direction d : values()) {
            if (d.m_122433_().equals(name.toLowerCase(java.util.Locale.ROOT))) {
                return d;
            }
        }
        return null;
    }

    /** fromYRot: the horizontal face nearest a yaw in degrees (inverse of {@link #m_122435_}) */
    public static Direction m_122364_(double yaw) {
        return m_122407_((int) Math.floor(yaw / 90.0 + 0.5) & 3);
    }

    /** getNearest(x, y, z) for float components */
    public static Direction m_122372_(float x, float y, float z) {
        return m_122366_(x, y, z);
    }

    /** getStepX (readable name) */
    public int getStepX() {
        return m_122429_();
    }

    /** getStepZ (readable name) */
    public int getStepZ() {
        return m_122431_();
    }

    /** toYRot (readable name) */
    public float toYRot() {
        return m_122435_();
    }

    /** getClockWise (readable name) */
    public Direction getClockWise() {
        return m_122427_();
    }

    /** getCounterClockWise (readable name) */
    public Direction getCounterClockWise() {
        return m_122428_();
    }
}
