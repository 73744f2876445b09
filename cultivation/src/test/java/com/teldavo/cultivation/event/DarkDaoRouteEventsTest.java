/*
 * Posts Forge events by hand at wandering cultivators that differ only in their foundation dao,
 * then reads what the listeners changed. In the LivingChangeTargetEvent checks, a zombie keeps its
 * new target when the target has a HUMAN foundation and loses it for DEMONIC. It keeps the DEMONIC
 * target again once the zombie's m_6703_ has been given that cultivator. The LivingHurtEvent
 * checks send a soul-path blow to HUMAN and SOUL victims and compare the amounts left after the
 * listeners.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import host.Launcher;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.Test;

/** Demonic and soul foundations: monsters leave a demonic cultivator alone until provoked; a soul foundation dulls soul-path blows. */
class DarkDaoRouteEventsTest {
    /**
     * Morality is fixed at 200 for every cultivator, so the foundation dao is the only thing that
     * differs between them.
     */
    private static WanderingCultivatorEntity cultivator(Launcher host, FoundationDao dao) {
        WanderingCultivatorEntity npc = new WanderingCultivatorEntity(
                new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
        npc.setMorality(200);
        npc.setFoundationDao(dao);
        return npc;
    }

    /**
     * Posts a MOB_TARGET change and returns the event, so callers read getNewTarget as the
     * listeners left it.
     */
    private static LivingChangeTargetEvent retarget(Zombie zombie, WanderingCultivatorEntity npc) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(zombie, npc, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    @Test
    void aMonsterLeavesADemonicCultivatorAloneUntilItIsHurtByIt() {
        Launcher host = TestHost.get();
        Zombie zombie = new Zombie(EntityType.f_20501_, host.level);
        WanderingCultivatorEntity human = cultivator(host, FoundationDao.HUMAN);
        WanderingCultivatorEntity demonic = cultivator(host, FoundationDao.DEMONIC);
        assertSame(human, retarget(zombie, human).getNewTarget());
        assertNull(retarget(zombie, demonic).getNewTarget(), "a demonic foundation is not hunted unprovoked");
        zombie.m_6703_(demonic);
        assertSame(demonic, retarget(zombie, demonic).getNewTarget(), "but one that hurt the monster is fought");
    }

    /**
     * Posts a 20-point hurt whose source is marked by SpellDamageSourceHelper.markSoulPath, and
     * returns the amount left after the listeners.
     */
    private static float soulBlow(WanderingCultivatorEntity victim) {
        LivingHurtEvent blow = new LivingHurtEvent(victim, SpellDamageSourceHelper.markSoulPath(new DamageSource(null, null)), 20.0F);
        MinecraftForge.EVENT_BUS.post(blow);
        return blow.getAmount();
    }

    @Test
    void aSoulFoundationTakesFifteenPercentLessFromSoulPathBlowsThanAHumanOne() {
        Launcher host = TestHost.get();
        float human = soulBlow(cultivator(host, FoundationDao.HUMAN));
        float soul = soulBlow(cultivator(host, FoundationDao.SOUL));
        // Comparing against the human result cancels any reduction both victims share. For
        // example, if the human takes 20, the soul foundation must take 17, within 0.001.
        assertEquals(human * 0.85F, soul, 1.0E-3F);
    }
}
