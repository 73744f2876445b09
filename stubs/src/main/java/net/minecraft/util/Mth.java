// Stand-in for Minecraft's Mth: small math helpers, computed for real.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /** clamp(double) */
    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** hsvToRgb: hue, saturation and value in 0..1 to a packed 0xRRGGBB colour */
    public static int m_14169_(float hue, float saturation, float value) {
        int sector = (int) (hue * 6.0F) % 6;
        float f = hue * 6.0F - (float) Math.floor(hue * 6.0F);
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - f * saturation);
        float t = value * (1.0F - (1.0F - f) * saturation);
        float r, g, b;
        switch (sector) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            default -> { r = value; g = p; b = q; }
        }
        int ri = Math.max(0, Math.min(255, (int) (r * 255.0F)));
        int gi = Math.max(0, Math.min(255, (int) (g * 255.0F)));
        int bi = Math.max(0, Math.min(255, (int) (b * 255.0F)));
        return ri << 16 | gi << 8 | bi;
    }

    /** sin (radians) */
    public static float m_14031_(float radians) {
        return (float) Math.sin(radians);
    }

    /** cos (radians) */
    public static float m_14089_(float radians) {
        return (float) Math.cos(radians);
    }

    /** sqrt */
    public static float m_14116_(float value) {
        return (float) Math.sqrt(value);
    }

    /** invSqrt */
    public static float m_264536_(float value) {
        return (float) (1.0 / Math.sqrt(value));
    }

    /** clamp(float) */
    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp(int) */
    public static int m_14045_(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    /** lerp(float): start + delta * (end - start) */
    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /** lerpInt: start + delta * (end - start), floored */
    public static int m_269140_(float delta, int start, int end) {
        return start + (int) Math.floor(delta * (end - start));
    }

    /** floor(float) */
    public static int m_14143_(float value) {
        return (int) Math.floor(value);
    }

    /** ceil(float) */
    public static int m_14167_(float value) {
        return (int) Math.ceil(value);
    }

    /** positiveModulo(float): a remainder in [0, divisor) */
    public static float m_14091_(float value, float divisor) {
        return ((value % divisor) + divisor) % divisor;
    }

    /** wrapDegrees(float): an angle in [-180, 180) */
    public static float m_14177_(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    /** floor(double) */
    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    /** atan2(y, x) in radians */
    public static double m_14136_(double y, double x) {
        return Math.atan2(y, x);
    }

    /** lerp(double): start + delta * (end - start) */
    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** ceil(double) */
    public static int m_14165_(double value) {
        return (int) Math.ceil(value);
    }

    /** rotLerp: eases from one angle (degrees) to another by delta, going the short way round */
    public static float m_14189_(float delta, float start, float end) {
        float diff = (end - start) % 360.0F;
        if (diff >= 180.0F) diff -= 360.0F;
        if (diff < -180.0F) diff += 360.0F;
        return start + delta * diff;
    }

    /** PI as a float */
    public static final float PI = (float) Math.PI;
    /** HALF_PI as a float */
    public static final float HALF_PI = (float) (Math.PI / 2.0);
    /** a full turn in radians (2 PI), as callers multiply a 0..1 fraction by it */
    public static final float f_14134_ = (float) (Math.PI * 2.0);
    /** a full turn in radians (2 PI), used for angles around a ring */
    public static final float f_184457_ = (float) (Math.PI * 2.0);
    /** a full turn in radians (2 PI), used per coil turn */
    public static final float f_14332_ = (float) (Math.PI * 2.0);
    /** degrees to radians */
    public static final float f_14133_ = (float) (Math.PI / 180.0);
    /** degrees to radians */
    public static final float f_14161_ = (float) (Math.PI / 180.0);
    /** PI as a float (half a turn; sin over 0..1 of it is a positive envelope) */
    public static final float f_14156_ = (float) Math.PI;

    /** wrapDegrees(double): an angle in [-180, 180) */
    public static double m_14175_(double degrees) {
        double wrapped = degrees % 360.0;
        if (wrapped >= 180.0) {
            wrapped -= 360.0;
        }
        if (wrapped < -180.0) {
            wrapped += 360.0;
        }
        return wrapped;
    }

    /** degreesDifference: the signed short way from one angle to another, in [-180, 180) */
    public static float m_14118_(float from, float to) {
        return m_14177_(to - from);
    }

    /** approachDegrees: turns from current toward target by at most maxStep degrees, the short way round */
    public static float m_14148_(float current, float target, float maxStep) {
        float diff = m_14118_(current, target);
        return current + m_14036_(diff, -maxStep, maxStep);
    }

    /** rotateIfNecessary: keeps an angle within maxDiff degrees of the target angle (pulled to the nearer edge) */
    public static float m_14094_(float current, float target, float maxDiff) {
        float diff = m_14118_(target, current);
        float clamped = m_14036_(diff, -maxDiff, maxDiff);
        return diff == clamped ? current : target + clamped;
    }

    /** getSeed(x, y, z): a well-mixed hash of a position */
    public static long m_14130_(int x, int y, int z) {
        long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }

    /** getSeed(pos) */
    public static long m_14057_(net.minecraft.core.Vec3i pos) {
        return m_14130_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** randomBetweenInclusive: a random int in [min, max] */
    public static int m_216271_(RandomSource random, int min, int max) {
        return min + random.m_188503_(max - min + 1);
    }

    /** clamp(int) (readable name) */
    public static int clamp(int value, int min, int max) {
        return m_14045_(value, min, max);
    }

    /** clamp(float) (readable name) */
    public static float clamp(float value, float min, float max) {
        return m_14036_(value, min, max);
    }

    /** clamp(double) (readable name) */
    public static double clamp(double value, double min, double max) {
        return m_14008_(value, min, max);
    }

    /** floor(double) (readable name) */
    public static int floor(double value) {
        return m_14107_(value);
    }

    /** lerp(double) (readable name) */
    public static double lerp(double delta, double start, double end) {
        return m_14139_(delta, start, end);
    }

    /** lerp(float) (readable name) */
    public static float lerp(float delta, float start, float end) {
        return m_14179_(delta, start, end);
    }

    /** degreesDifference (readable name) */
    public static float degreesDifference(float from, float to) {
        return m_14118_(from, to);
    }

    /** nextInt(random, min, max): a random int from min to max inclusive (min when max is below it) */
    public static int m_216287_(RandomSource random, int min, int max) {
        return min >= max ? min : min + random.m_188503_(max - min + 1);
    }

    /** nextInt (readable name) */
    public static int nextInt(RandomSource random, int min, int max) {
        return m_216287_(random, min, max);
    }

    /** createInsecureUUID: a version-4 style UUID drawn from the random source */
    public static java.util.UUID m_216261_(RandomSource random) {
        long most = random.m_188505_() & -61441L | 16384L;
        long least = random.m_188505_() & 4611686018427387903L | Long.MIN_VALUE;
        return new java.util.UUID(most, least);
    }
}
