/*
 * Smooths a player's horizontal heading and speed toward view-relative input on each step, keeping
 * yaw and speed between calls. reset zeroes speed.
 */
package com.teldavo.cultivation.cultivation.beast;

/** 玩家水平航向与速度的平滑积分。 */
public final class BaishePlayerSteering {
    public double yaw;
    public double speed;

    public BaishePlayerSteering(double initialAuthorYaw) { yaw = initialAuthorYaw; }

    public void reset(double authorYaw) { yaw = authorYaw; speed = 0; }

    public record Output(double vx, double vz, double yaw, double speed) {
        /** 相对视角的前向分量，按速度上限归一化。 */
        public double forwardRelativeTo(double viewYaw, double speedCap) {
            // A cap of zero or less yields 0 instead of dividing by it.
            if (speedCap <= 0) return 0;
            return Math.cos(yaw - viewYaw) * Math.min(1, speed / speedCap);
        }

        public double leftRelativeTo(double viewYaw, double speedCap) {
            if (speedCap <= 0) return 0;
            return Math.sin(yaw - viewYaw) * Math.min(1, speed / speedCap);
        }
    }

    public Output step(double forward, double right, double viewYaw, double speedCap,
            double dt) {
        double magnitude = Math.min(1, Math.hypot(forward, right));
        // With no input the target stays the current yaw, so speed decays toward zero without
        // turning.
        double target = magnitude > 1.0E-3
            ? viewYaw + Math.atan2(-right, forward) : yaw;
        double error = wrap(target - yaw);
        // 转身吃速度，输入解除时仍冲出一小段而不是像刚体瞬间刹停。
        double cornering = 1 - 0.15 * Math.min(1, Math.abs(error) / Math.PI);
        double desired = magnitude * speedCap * cornering;
        double lag = magnitude > 1.0E-3 ? 0.12 : 0.09;
        // Exponential approach: dt 0.05 with lag 0.12 closes about a third of the gap.
        speed += (desired - speed) * (1 - Math.exp(-dt / lag));
        if (magnitude > 1.0E-3) {
            // Turn rate in radians per second grows with speed up to 2.4, so at speed 2.6 it is 1.
            double turnRate = Math.min(2.4, speed / 2.6);
            yaw += Math.max(-turnRate * dt, Math.min(turnRate * dt, error));
        }
        return new Output(-Math.sin(yaw) * speed, -Math.cos(yaw) * speed, yaw, speed);
    }

    /**
     * Wraps into the range -π to π.
     */
    static double wrap(double angle) {
        return Math.atan2(Math.sin(angle), Math.cos(angle));
    }
}
