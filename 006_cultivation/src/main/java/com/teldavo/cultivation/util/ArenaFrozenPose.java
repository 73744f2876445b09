/*
 * Gives other code read access to a frozen pose's position and rotation, and write access to its
 * step counters.
 */
package com.teldavo.cultivation.util;

/**
 * 竞技场冻结姿态的访问器。
 */
public interface ArenaFrozenPose {
    int teldavo$poseSteps();

    void teldavo$poseSteps(int v);

    double teldavo$poseX();

    double teldavo$poseY();

    double teldavo$poseZ();

    double teldavo$poseYaw();

    double teldavo$posePitch();

    void teldavo$headSteps(int v);
}
