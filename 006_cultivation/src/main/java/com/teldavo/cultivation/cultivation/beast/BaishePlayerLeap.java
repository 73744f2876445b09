/*
 * Builds a jump impulse in the author's axes and converts it to per-tick Minecraft velocity.
 */
package com.teldavo.cultivation.cultivation.beast;

/** 跳跃冲量：固定垂直速度，水平速度不低于行走或奔跑速度。 */
public final class BaishePlayerLeap {
    private BaishePlayerLeap() { }

    public record Impulse(double authorXPerSecond, double yPerSecond,
            double authorZPerSecond) {
        /**
         * Dividing by 20 converts per second to per tick, and x and z flip sign between the axis
         * conventions.
         */
        public double minecraftXPerTick() { return -authorXPerSecond / 20.0; }
        public double minecraftYPerTick() { return yPerSecond / 20.0; }
        public double minecraftZPerTick() { return -authorZPerSecond / 20.0; }
    }

    public static Impulse launch(double authorTravelYaw, double currentSpeedBlocksSec,
            boolean sprint) {
        // For example, walking at 5 blocks/s is raised to 8.6. Yaw 0 then gives z -8.6 per second,
        // which is 0.43 per tick in Minecraft, with 0.96 up.
        double speed = Math.max(currentSpeedBlocksSec, sprint ? 10.5 : 8.6);
        return new Impulse(-Math.sin(authorTravelYaw) * speed, 19.2,
            -Math.cos(authorTravelYaw) * speed);
    }
}
