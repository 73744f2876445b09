/*
 * Uses the host's player to fire a fireball talisman at a zombie eight blocks ahead and follows
 * the one TalismanProjectileEntity that appears. The player's position, rotation and persistent
 * data are saved first and restored in finally, because the shared host player carries over to
 * later tests. The test checks that using the item returns CONSUME and that exactly one projectile
 * exists. That projectile must then move along x with z held at 350.5, and within twenty more
 * ticks be gone no more than one block past the zombie.
 */
package com.teldavo.cultivation.entity.talisman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The talisman fireball flies along the aim and bursts on the first body in its way. */
class TalismanProjectileEntityTest {
    /**
     * Scans every entity in the level on each call and skips projectiles for which m_213877_ is
     * true, the same check used below to tell that the fireball burst. finally reuses it to
     * discard any that are left.
     */
    private static List<TalismanProjectileEntity> projectiles(Launcher host) {
        List<TalismanProjectileEntity> found = new ArrayList<>();
        for (Entity entity : host.level.entities()) {
            if (entity instanceof TalismanProjectileEntity projectile && !projectile.m_213877_()) {
                found.add(projectile);
            }
        }
        return found;
    }

    @Test
    void aFireballTalismanFliesAlongTheAimAndBurstsOnTheZombieAhead() {
        Launcher host = TestHost.get();
        Vec3 savedPos = host.player.m_20182_();
        float yaw = host.player.m_146908_();
        float pitch = host.player.m_146909_();
        // The tag taken here is what finally hands back after clearing every persistent key of the
        // player.
        CompoundTag persistent = host.player.getPersistentData().m_6426_();
        Zombie zombie = new Zombie(EntityType.f_20501_, host.level);
        try {
            // With this rotation the zombie is placed 8 blocks further along +x (4368.5 − 4360.5),
            // and the projectile is checked for movement toward higher x.
            host.player.m_7678_(4360.5D, 90.0D, 350.5D, -90.0F, 0.0F);
            zombie.m_21557_(true);
            zombie.m_20242_(true);
            zombie.m_7678_(4368.5D, 90.0D + host.player.m_20192_() - 1.0D, 350.5D, 0.0F, 0.0F);
            host.level.m_7967_(zombie);
            ItemStack fireball = InscribedTalismanItem.create(TalismanPlan.current(TalismanUseMode.ACTIVE,
                    List.of(TalismanGlyphCatalog.FIREBALL)));
            host.player.m_21008_(InteractionHand.MAIN_HAND, fireball);
            assertEquals(InteractionResult.CONSUME,
                    fireball.m_41720_().m_7203_(host.level, host.player, InteractionHand.MAIN_HAND).m_19089_());
            assertEquals(1, projectiles(host).size());
            TalismanProjectileEntity flying = projectiles(host).get(0);
            double launchX = flying.m_20185_();
            host.tick(3);
            // More than 2 blocks past the launch x after three ticks.
            assertTrue(flying.m_20185_() > launchX + 2.0D, "the fireball flies along the aim");
            assertEquals(350.5D, flying.m_20189_(), 1.0E-3D);
            host.tick(20);
            assertTrue(flying.m_213877_(), "it bursts on the zombie instead of flying on");
            // Its last x is below the zombie's x plus one, so it stopped at the zombie rather than
            // passing through.
            assertTrue(flying.m_20185_() < zombie.m_20185_() + 1.0D);
        } finally {
            projectiles(host).forEach(Entity::m_146870_);
            zombie.m_146870_();
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            host.player.m_7678_(savedPos.f_82479_, savedPos.f_82480_, savedPos.f_82481_, yaw, pitch);
            // List.copyOf fixes the keys first, so removing them inside the loop does not change
            // the collection being iterated.
            for (String key : List.copyOf(host.player.getPersistentData().m_128431_())) {
                host.player.getPersistentData().m_128473_(key);
            }
            host.player.getPersistentData().m_128391_(persistent);
        }
    }
}
