/*
 * Three tests of the Water Prison. In the first, the player is imprisoned by a zombie and drinks
 * milk, which must lift both the effect and the imprisoned state. In the second, a lightning bolt
 * placed at the sphere centre breaks a prison holding a zombie and leaves the captive's health
 * unchanged. In the third, a prison with doubled duration is still active after 150 ticks. Each
 * test discards the prison and zombies it made in its finally block.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.registry.ModEffects;
import host.Launcher;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** A player held in a Water Prison may still drink milk to the end, and the milk frees him; a real lightning bolt breaks the prison. */
class WaterPrisonEntityTest {
    @Test
    void milkDrunkInThePrisonCuresIt() {
        Launcher host = TestHost.get();
        Vec3 home = host.player.m_20182_();
        Zombie caster = EntityType.f_20501_.m_20615_(host.level);
        WaterPrisonEntity prison = null;
        try {
            // The player is moved away from other tests' regions; the caster zombie stands 5
            // blocks along +x.
            host.player.m_6034_(136_900.5, 70, 300.5);
            caster.m_21557_(true);
            caster.m_6034_(136_905.5, 70, 300.5);
            host.level.m_7967_(caster);
            // The 1688 argument is passed the same way in all three tests.
            prison = new WaterPrisonEntity(host.level, caster, host.player, 1688);
            // Adding the prison must succeed, and the handler must then report the player as
            // imprisoned.
            assertTrue(host.level.m_7967_(prison));
            assertTrue(WaterPrisonHandler.isImprisoned(host.player));
            // Uses the item by its registry key in string form; the 40 ticks that follow let the
            // drink finish and its cure apply.
            host.use(ForgeRegistries.ITEMS.getKey(Items.f_42455_).toString());
            host.tick(40);
            assertFalse(host.player.m_21023_(ModEffects.WATER_PRISON.get()), "the milk cures the prison's hold");
            assertFalse(WaterPrisonHandler.isImprisoned(host.player));
        } finally {
            if (prison != null) prison.m_146870_();
            caster.m_146870_();
            // Empties the main hand, since the use may leave an item there.
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            host.tick(1);
        }
    }
    @Test
    void aRealLightningBoltBreaksThePrisonAtDoubleDamageAndSparesTheCaptive() {
        Launcher host = TestHost.get();
        Zombie caster = EntityType.f_20501_.m_20615_(host.level);
        Zombie captive = EntityType.f_20501_.m_20615_(host.level);
        net.minecraft.world.entity.LightningBolt bolt = EntityType.f_20465_.m_20615_(host.level);
        WaterPrisonEntity prison = null;
        try {
            caster.m_21557_(true);
            captive.m_21557_(true);
            caster.m_6034_(188_700.5, 70, 0.5);
            captive.m_6034_(188_705.5, 70, 0.5);
            host.level.m_7967_(caster);
            host.level.m_7967_(captive);
            prison = new WaterPrisonEntity(host.level, caster, captive, 1688);
            assertTrue(host.level.m_7967_(prison));
            float health = captive.m_21223_();
            // The bolt is given 45 damage and placed exactly at the sphere's centre so it strikes
            // the prison itself.
            bolt.setDamage(45.0F);
            Vec3 at = prison.sphereCenter();
            bolt.m_6027_(at.f_82479_, at.f_82480_, at.f_82481_);
            host.level.m_7967_(bolt);
            // Three ticks let the bolt act and the prison process the break.
            host.tick(3);
            assertEquals(WaterPrisonEntity.ReleaseReason.LIGHTNING_BROKEN, prison.releaseReason());
            // The captive's health must equal its value from before the strike.
            assertEquals(health, captive.m_21223_());
        } finally {
            if (prison != null) prison.m_146870_();
            bolt.m_146870_();
            caster.m_146870_();
            captive.m_146870_();
        }
    }

    @Test
    void aDoubledPrisonOutlastsTheBaseDurationAgainstItsCaptivesStruggle() {
        Launcher host = TestHost.get();
        Zombie caster = EntityType.f_20501_.m_20615_(host.level);
        Zombie captive = EntityType.f_20501_.m_20615_(host.level);
        WaterPrisonEntity prison = null;
        try {
            caster.m_21557_(true);
            captive.m_21557_(true);
            // Max health and health are raised to 500 so the captive lives through the 150 ticks
            // while struggling inside.
            captive.m_21051_(Attributes.f_22276_).m_22100_(500.0D);
            captive.m_21153_(500.0F);
            caster.m_6034_(188_800.5, 70, 0.5);
            captive.m_6034_(188_805.5, 70, 0.5);
            host.level.m_7967_(caster);
            host.level.m_7967_(captive);
            prison = new WaterPrisonEntity(host.level, caster, captive, 1688);
            // Doubles the duration; the assertion message gives the doubled length as 240 ticks,
            // so 150 lies past the base length but short of the doubled one.
            prison.setDurationMultiplier(2);
            assertTrue(host.level.m_7967_(prison));
            host.tick(150);
            assertTrue(prison.isPrisonActive(), "a prison of 240 ticks still holds at 150");
        } finally {
            if (prison != null) prison.m_146870_();
            caster.m_146870_();
            captive.m_146870_();
        }
    }
}
