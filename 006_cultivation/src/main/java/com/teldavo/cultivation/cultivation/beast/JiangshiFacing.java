/*
 * Decides whether a jiangshi is free to move and turns it to face the way it moved. locomotion
 * requires it to be alive, not riding, not in hurt time, free of seal, grip, held and store flags,
 * past the first 10 ticks of a dodge, and not time-stopped. align acts only when locomotion
 * allows.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.event.TimeStasisHandler;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

/** Turns the jiangshi to face its movement while it is free to move. */
public final class JiangshiFacing {
    private JiangshiFacing() {}
    public static boolean locomotion(final JiangshiEntity body) {
        final CompoundTag tag = body.getPersistentData();
        return body.m_6084_() && !body.m_20159_() && body.f_20916_ == 0
            && !tag.m_128471_("JiangshiSealed173")
            && !tag.m_128441_(JiangshiGrapple.START)
            && !tag.m_128471_("JiangshiHeld173")
            && !tag.m_128403_("JiangshiStoreOwner173")
            && (!tag.m_128441_("JiangshiDodgeStart173")
                || body.m_9236_().m_46467_() - tag.m_128454_("JiangshiDodgeStart173")
                   >= 10L)
            && !TimeStasisHandler.isEntityStopped(body);
    }
    public static void align(final JiangshiEntity body) {
        if (!locomotion(body)) return;
        final double dx = body.m_20185_() - body.f_19854_, dz = body.m_20189_() - body.f_19856_;
        final double movedSq = dx * dx + dz * dz;
        // Ignores horizontal steps under 0.005 blocks (square 0.000025) or over 2 blocks (square
        // 4) since the last tick.
        if (movedSq < 0.000025 || movedSq > 4.0) return;
        // Moving toward +z gives 0 degrees; moving toward -x gives atan2(1, 0), 90 degrees.
        final float desired = (float)Math.toDegrees(Math.atan2(-dx, dz));
        // The body turns at most 60 degrees per call, and the head is then kept within 35 degrees
        // of the new yaw.
        final float yaw = Mth.m_14148_(body.f_20884_, desired, 60.0F);
        body.m_146922_(yaw); body.m_5618_(yaw); body.m_5616_(Mth.m_14094_(body.m_6080_(), yaw, 35.0F));
    }
}
