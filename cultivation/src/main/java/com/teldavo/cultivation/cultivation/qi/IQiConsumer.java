package com.teldavo.cultivation.cultivation.qi;

import com.teldavo.cultivation.cultivation.QiElement;
import net.minecraft.world.phys.Vec3;

/**
 * Something that draws free Qi orbs to itself (a player, a cultivator NPC, a spirit vein core, a
 * jiangshi coffin). An orb flies to the nearest consumer that still wants Qi and whose attract
 * radius reaches it, then hands its Qi over with {@link #receiveQi}.
 */
public interface IQiConsumer {
    /** Where orbs fly to. */
    Vec3 position();

    /** How far away (blocks) orbs are pulled in. */
    double attractRadius();

    /** False once the consumer is full, so orbs look elsewhere. */
    boolean wantsMore();

    /** Takes an orb's Qi; returns the amount actually gained (0 when nothing was taken). */
    int receiveQi(QiElement element, int amount);
}
