/*
 * Checks that the Moontide Veil cuts projectile damage for its Jiaoren caster by
 * MOONTIDE_VEIL_PROJECTILE_REDUCTION and leaves blow damage as it is. The jiaoren casts the veil
 * and the host ticks to the torrent release plus five. Then, with its qi drained, hurt posts two
 * 10-damage events on the event bus, one from a blow and one from an arrow. The arrow's result is
 * compared with the blow's.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.Test;

/** Inside its Moontide Veil a Jiaoren takes three tenths less from projectiles, and nothing less from blows. */
class JiaorenDivineArtsTest {
    /**
     * Posts a hurt event of 10 on the Forge bus and returns the amount left after the listeners
     * run, without applying it to the entity.
     */
    private static float hurt(JiaorenEntity beast, net.minecraft.world.damagesource.DamageSource source) {
        LivingHurtEvent event = new LivingHurtEvent(beast, source, 10.0F);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getAmount();
    }

    @Test
    void theVeilSoftensArrowsForItsCaster() {
        Launcher host = TestHost.get();
        // Keeps the jiaoren's and the enemy's blocks loaded; they are two blocks apart along x.
        TestHost.keepLoaded(host.level, new BlockPos(90_600, 70, 90), new BlockPos(90_602, 70, 90));
        JiaorenEntity beast = ModEntities.JIAOREN.get().m_20615_(host.level);
        Zombie enemy = EntityType.f_20501_.m_20615_(host.level);
        try {
            beast.m_21557_(true);
            beast.m_7678_(90_600.5, 70, 90.5, 0.0F, 0.0F);
            beast.setInnateRealmOverrideForGameTest(Realm.NASCENT_SOUL);
            beast.m_146762_(0);
            host.level.m_7967_(beast);
            beast.syncCultivationForGameTest();
            beast.restoreQi(beast.getMaxQi());
            enemy.m_6034_(90_602.5, 70, 90.5);
            host.level.m_7967_(enemy);
            assertTrue(BeastSpellCaster.tryCast(beast, Spell.MOONTIDE_VEIL));
            // The wait depends on the caster's gender through torrentReleaseTick, with 5 extra
            // ticks.
            host.tick(JiaorenDivineArts.torrentReleaseTick(beast.isGenderMale()) + 5);
            assertEquals(1, JiaorenDivineArts.activeVeilsForGameTest(beast), "the veil is up");
            beast.drainQi(beast.getCurrentQi()); // with no qi its personal spirit shield does not take the hits
            float blow = hurt(beast, host.level.m_269111_().m_269333_(enemy));
            float shot = hurt(beast, host.level.m_269111_().m_269418_(new Arrow(host.level, enemy), enemy));
            // The blow is the baseline: e.g. with a blow of 10 and a reduction of 0.3, the arrow
            // must come out at 7, within 1.0E-3.
            assertEquals(blow * (1.0F - JiaorenDivineArts.MOONTIDE_VEIL_PROJECTILE_REDUCTION), shot, 1.0E-3F);
        } finally {
            beast.m_146870_();
            enemy.m_146870_();
            host.tick(200);
        }
    }
}
