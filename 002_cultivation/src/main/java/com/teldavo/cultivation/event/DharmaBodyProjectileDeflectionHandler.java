/*
 * Test hooks for Dharma body projectile interception: deflectForGameTest returns false for every
 * input and clearForGameTest does nothing, so tests see no deflection.
 */
package com.teldavo.cultivation.event;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * 法相身远程拦截的 GameTest 钩子。
 */
public final class DharmaBodyProjectileDeflectionHandler {

    private DharmaBodyProjectileDeflectionHandler() {
    }

    /**
     * GameTest 入口；当前实现从不拦截飞行物。
     */
    public static boolean deflectForGameTest(ServerLevel level, Entity projectile,
                                             ServerPlayer protectedPlayer) {
        return false;
    }

    /**
     * 在连续多个测试之间调用；没有需要清除的状态。
     */
    public static void clearForGameTest() {
    }
}
