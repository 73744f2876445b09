/*
 * Posts a LivingChangeTargetEvent on the Forge bus for a zombie turning on wandering cultivators,
 * then reads getNewTarget to see whether the listeners kept or cleared the target. A cultivator at
 * morality 200 is kept as a target. One at -500 is cleared until it has itself taken the zombie as
 * its target, and once in the soul state it is cleared again.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import host.Launcher;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import org.junit.jupiter.api.Test;

/** Monsters hunt righteous cultivators, but leave an evil one alone unless it is attacking them. */
class MobTargetEventsTest {
    /**
     * The EntityType is built inline from the constructor reference, so no registered type is
     * needed to make the NPC.
     */
    private static WanderingCultivatorEntity cultivator(Launcher host, int morality) {
        WanderingCultivatorEntity npc = new WanderingCultivatorEntity(
                new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
        npc.setMorality(morality);
        return npc;
    }

    /**
     * The event is returned after posting so the caller can see what the listeners left as the new
     * target.
     */
    private static LivingChangeTargetEvent retarget(Zombie zombie, WanderingCultivatorEntity npc) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(zombie, npc, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    @Test
    void aMonsterMayTurnOnARighteousCultivatorButOnAnEvilOneOnlyWhenItIsAttacked() {
        Launcher host = TestHost.get();
        Zombie zombie = new Zombie(EntityType.f_20501_, host.level);
        WanderingCultivatorEntity righteous = cultivator(host, 200);
        WanderingCultivatorEntity evil = cultivator(host, -500);
        assertSame(righteous, retarget(zombie, righteous).getNewTarget());
        assertNull(retarget(zombie, evil).getNewTarget(), "an evil cultivator is not hunted");
        // An evil cultivator turns only on a monster that provoked him (his truce with monsters).
        evil.m_6703_(zombie);
        // Both calls point the evil cultivator at the zombie before the same retarget is asked
        // again.
        evil.m_6710_(zombie);
        assertSame(evil, retarget(zombie, evil).getNewTarget(), "but one attacking the monster may be fought back");
        evil.enterNpcSoulState();
        assertNull(retarget(zombie, evil).getNewTarget(), "a soul is never a target");
        // The soul entered above is untracked so it is not left over for later tests.
        WanderingCultivatorEntity.untrackNpcSoul(evil);
    }
}
