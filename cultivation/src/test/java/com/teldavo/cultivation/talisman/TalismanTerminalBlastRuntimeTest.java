/*
 * Runs the same throw twice through bystanderLoss, once with only the ice-sword glyph and once
 * with ice sword plus blast. Each run uses its own z row so that the second does not meet anything
 * left from the first. In both runs the target must be hurt, but the bystander beside it must lose
 * nothing without blast and something with it. The player's position is saved before both runs and
 * restored after them.
 */
package com.teldavo.cultivation.talisman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import host.Launcher;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A frost-sword talisman carrying Blast detonates where it strikes; without Blast only the struck body is hurt. */
class TalismanTerminalBlastRuntimeTest {
    /** Throws the talisman at a zombie 8 blocks east; returns how much health the zombie standing beside it lost. */
    private static float bystanderLoss(Launcher host, double z, List<ResourceLocation> glyphs) {
        Zombie target = new Zombie(EntityType.f_20501_, host.level);
        Zombie bystander = new Zombie(EntityType.f_20501_, host.level);
        try {
            // The player is at x 114010.5 with yaw -90, and the zombies placed at x 114018.5 are 8
            // blocks further along x.
            host.player.m_7678_(114_010.5D, 90.0D, z, -90.0F, 0.0F);
            for (Zombie zombie : List.of(target, bystander)) {
                zombie.m_21557_(true);
                zombie.m_20242_(true);
                host.level.m_7967_(zombie);
            }
            // Target and bystander share x and height; the bystander sits 1.5 blocks off along z,
            // outside the target's line but close to where the strike lands.
            target.m_7678_(114_018.5D, 90.0D + host.player.m_20192_() - 1.0D, z, 0.0F, 0.0F);
            bystander.m_7678_(114_018.5D, 90.0D + host.player.m_20192_() - 1.0D, z + 1.5D, 0.0F, 0.0F);
            ItemStack talisman = InscribedTalismanItem.create(TalismanPlan.current(TalismanUseMode.ACTIVE, glyphs));
            host.player.m_21008_(InteractionHand.MAIN_HAND, talisman);
            talisman.m_41720_().m_7203_(host.level, host.player, InteractionHand.MAIN_HAND);
            // The bystander's health is read after the throw and before any tick, so the returned
            // difference covers only the 20 ticks of flight and impact.
            float before = bystander.m_21223_();
            host.tick(20);
            assertTrue(target.m_21223_() < target.m_21233_(), "the frost sword strikes the zombie in its way");
            return before - bystander.m_21223_();
        } finally {
            // Any projectile still in the level is removed, so one that missed cannot carry over
            // into the next run.
            for (Entity entity : host.level.entities()) {
                if (entity instanceof TalismanProjectileEntity) entity.m_146870_();
            }
            target.m_146870_();
            bystander.m_146870_();
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }

    @Test
    void aBlastCarrierDetonatesAtItsContact() {
        Launcher host = TestHost.get();
        Vec3 savedPos = host.player.m_20182_();
        try {
            // The two runs use z 100.5 and 120.5, 20 blocks apart.
            assertEquals(0.0F, bystanderLoss(host, 100.5D, List.of(TalismanGlyphCatalog.ICE_SWORD)));
            assertTrue(bystanderLoss(host, 120.5D, List.of(TalismanGlyphCatalog.ICE_SWORD, TalismanGlyphCatalog.BLAST)) > 0.0F,
                    "the blast at the contact reaches the zombie beside it");
        } finally {
            host.player.m_7678_(savedPos.f_82479_, savedPos.f_82480_, savedPos.f_82481_, 0.0F, 0.0F);
        }
    }
}
