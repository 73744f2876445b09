/*
 * Checks that using an explosion talisman from the main hand hurts and pushes a zombie placed just
 * ahead of the player on x, while a zombie much farther along keeps full health and zero motion. A
 * LivingHurtEvent listener on the Forge bus records the damage sources that reach the near zombie.
 * The test uses those records to check that there was exactly one hit, that it is a mod spell, and
 * that the player caused it. The player's position, rotation and persistent data are snapshotted
 * first and restored in the finally block, with the listener unregistered and both zombies
 * discarded, because the TestHost player is shared across tests.
 */
package com.teldavo.cultivation.talisman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import host.Launcher;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.Test;

/**
 * An explosion talisman bursts just ahead of its user: the body standing there is hurt, as a spell of
 * the user's, and thrown back; one beyond reach is not.
 */
class TalismanImmediateExplosionRuntimeTest {
    @Test
    void anExplosionTalismanHurtsAndThrowsBackTheBodyAheadButNotOneOutOfReach() {
        Launcher host = TestHost.get();
        Vec3 savedPos = host.player.m_20182_();
        float yaw = host.player.m_146908_();
        float pitch = host.player.m_146909_();
        // A copy of the persistent tag is taken now; the finally block clears every key and merges
        // this copy back, so state the talisman writes there does not leak into later tests.
        net.minecraft.nbt.CompoundTag persistent = host.player.getPersistentData().m_6426_();
        Zombie near = new Zombie(EntityType.f_20501_, host.level);
        Zombie far = new Zombie(EntityType.f_20501_, host.level);
        List<DamageSource> hits = new ArrayList<>();
        // Filters by identity to the near zombie, so hurt events for the far zombie or anything
        // else in the shared level never count toward the single hit asserted below.
        Consumer<LivingHurtEvent> probe = event -> {
            if (event.getEntity() == near) hits.add(event.getSource());
        };
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LivingHurtEvent.class, probe);
        try {
            host.player.m_7678_(100_100.5D, 90.0D, 100.5D, -90.0F, 0.0F);
            // The same two flags are set on each zombie before it joins the level, so both start
            // alike and differ only in distance.
            for (Zombie zombie : List.of(near, far)) {
                zombie.m_21557_(true);
                zombie.m_20242_(true);
            }
            // Near is 2 blocks from the player along x (100102.5 − 100100.5) and far is 30
            // (100130.5 − 100100.5), both at the player's height of 90.
            near.m_7678_(100_102.5D, 90.0D, 100.5D, 0.0F, 0.0F);
            far.m_7678_(100_130.5D, 90.0D, 100.5D, 0.0F, 0.0F);
            host.level.m_7967_(near);
            host.level.m_7967_(far);
            ItemStack talisman = InscribedTalismanItem.create(TalismanPlan.current(TalismanUseMode.ACTIVE,
                    List.of(TalismanGlyphCatalog.EXPLOSION)));
            host.player.m_21008_(InteractionHand.MAIN_HAND, talisman);
            // The effects are checked straight after this call with no tick in between, so the
            // blast has to act within the use call itself.
            assertEquals(InteractionResult.CONSUME,
                    talisman.m_41720_().m_7203_(host.level, host.player, InteractionHand.MAIN_HAND).m_19089_());
            assertTrue(near.m_21223_() < near.m_21233_(), "the blast hurts the body beside it");
            // A positive x component means the push points away from the player, who stands at
            // lower x than the near zombie.
            assertTrue(near.m_20184_().f_82479_ > 0.0D, "and throws it away from the centre");
            // A single recorded source shows the near zombie was hurt by one event, not
            // repeatedly.
            assertEquals(1, hits.size());
            assertTrue(SpellDamageSourceHelper.isModSpell(hits.get(0)), "the blast counts as the user's spell");
            assertEquals(host.player, hits.get(0).m_7639_());
            // Full health here, together with the zero motion checked next, puts 30 blocks outside
            // the blast's reach.
            assertEquals(far.m_21233_(), far.m_21223_(), "a body beyond twice the blast's power is untouched");
            assertEquals(Vec3.f_82478_, far.m_20184_());
        } finally {
            MinecraftForge.EVENT_BUS.unregister(probe);
            near.m_146870_();
            far.m_146870_();
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            host.player.m_7678_(savedPos.f_82479_, savedPos.f_82480_, savedPos.f_82481_, yaw, pitch);
            // Iterating a copy of the keys avoids changing the key set while walking it; once it
            // is empty, the saved copy is merged back.
            for (String key : List.copyOf(host.player.getPersistentData().m_128431_())) {
                host.player.getPersistentData().m_128473_(key);
            }
            host.player.getPersistentData().m_128391_(persistent);
        }
    }
}
