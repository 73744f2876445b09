/*
 * Fires a fireball talisman, splits its projectile with TalismanExecutor.splitFireball, and
 * resolves an impact for each of the three children at the same point. A Forge listener meanwhile
 * records the volume of each matching sound event near that point. The listener is added only
 * after the split, so sounds from the launch and the split are never recorded. The test expects
 * exactly one recorded cue, at volume 0.8. The finally block unregisters the listener, discards
 * the spawned projectiles and restores the player's hand and position.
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
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;
import org.junit.jupiter.api.Test;

/** A talisman fireball's blast sounds as one quiet explosion cue, even when its split children land together. */
class QuietTalismanExplosionTest {
    @Test
    void splitFireballChildrenLandingTogetherSoundOneQuietCue() {
        Launcher host = TestHost.get();
        Vec3 savedPos = host.player.m_20182_();
        List<Entity> spawned = new ArrayList<>();
        List<Float> cues = new ArrayList<>();
        Vec3 impact = new Vec3(96_210.5D, 90.0D, 130.5D);
        // The probe keeps only events whose sound holder is SoundEvents.f_11913_ and whose
        // position is within 16.0 of impact by m_82557_, and it records each one's original
        // volume.
        Consumer<PlayLevelSoundEvent.AtPosition> probe = event -> {
            if (event.getSound() != null && event.getSound().m_203334_() == SoundEvents.f_11913_
                    && event.getPosition().m_82557_(impact) <= 16.0D) cues.add(event.getOriginalVolume());
        };
        try {
            // The player is moved far from other tests' positions, and impact lies 10 blocks from
            // this spot along x.
            host.player.m_7678_(96_200.5D, 90.0D, 130.5D, -90.0F, 0.0F);
            ItemStack fireball = InscribedTalismanItem.create(TalismanPlan.current(TalismanUseMode.ACTIVE,
                    List.of(TalismanGlyphCatalog.FIREBALL)));
            host.player.m_21008_(InteractionHand.MAIN_HAND, fireball);
            fireball.m_41720_().m_7203_(host.level, host.player, InteractionHand.MAIN_HAND);
            TalismanProjectileEntity root = null;
            // root ends up as the last live TalismanProjectileEntity in the level, so any leftover
            // projectile from another test could be picked instead.
            for (Entity entity : host.level.entities()) {
                if (entity instanceof TalismanProjectileEntity projectile && !entity.m_213877_()) root = projectile;
            }
            spawned.add(root);
            assertEquals(TalismanExecutor.SplitResult.SUCCESS, TalismanExecutor.splitFireball(root, 0));
            TalismanProjectileEntity parent = root;
            // Children are found within 8 of root by sharing root's soundGroupId, and root itself
            // is excluded.
            List<TalismanProjectileEntity> children = host.level.m_6443_(TalismanProjectileEntity.class,
                    root.m_20191_().m_82400_(8.0D), child -> child != parent && child.soundGroupId().equals(parent.soundGroupId()));
            spawned.addAll(children);
            assertEquals(3, children.size());
            MinecraftForge.EVENT_BUS.addListener(net.minecraftforge.eventbus.api.EventPriority.NORMAL, false, PlayLevelSoundEvent.AtPosition.class, probe);
            for (TalismanProjectileEntity child : children) {
                // Each of the three children resolves at the same point, which gives three chances
                // for a cue while only one is expected.
                assertTrue(TalismanExecutor.resolveFireballImpact(child, impact));
            }
            // A list of exactly one 0.8F value fails both when a second cue is played and when the
            // volume differs.
            assertEquals(List.of(0.8F), cues, "one shared cue, at the quiet volume");
        } finally {
            MinecraftForge.EVENT_BUS.unregister(probe);
            // The null check covers a failure in which no projectile was found and root stayed
            // null.
            spawned.forEach(entity -> { if (entity != null) entity.m_146870_(); });
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            host.player.m_7678_(savedPos.f_82479_, savedPos.f_82480_, savedPos.f_82481_, 0.0F, 0.0F);
        }
    }
}
