/*
 * Checks that a lethal hit on a player with the Qingqiu fox bloodline is absorbed by a tail, not
 * the body. The player is made a Golden Core demon with that bloodline. The test then checks four
 * things: QingqiuTailState's bitmask loses its highest bit, exactly one item tagged with
 * FoxTailSlot drops nearby, the bit returns after REGROW_TICKS calls to the online clock, and
 * trySave refuses once the bloodline is gone. The capability NBT, persistent data, health and
 * position of the shared TestHost player are snapshotted first and restored in the finally block,
 * so other tests get the player back unchanged.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxRules;
import com.teldavo.cultivation.cultivation.beast.QingqiuTailState;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import host.Launcher;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import org.junit.jupiter.api.Test;

/** A fox's tail takes a lethal hit for its body: one tail is severed and dropped, and it regrows with time online. */
class QingqiuTailHandlerTest {
    @Test
    void aLethalHitSeversOneTailWhichDropsAndRegrows() {
        Launcher host = TestHost.get();
        ServerPlayer player = host.player;
        CultivationData data = CultivationCapability.get(player).orElseThrow(IllegalStateException::new);
        // This snapshot is what the finally block deserializes back, undoing the realm, race,
        // bloodline, soul state and identity set below.
        CompoundTag saved = data.serializeNBT();
        CompoundTag persistent = player.getPersistentData().m_6426_();
        float health = player.m_21223_();
        net.minecraft.world.phys.Vec3 home = player.m_20182_();
        try {
            player.m_6034_(6050.5, 70.0, 250.5);
            data.setRealm(Realm.GOLDEN_CORE);
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.QINGQIU_FOX);
            data.setSoulState(false);
            data.setIdentityId("farmer");
            host.tick(1); // a player with an origin has no newcomer protection
            // The stored tail state is removed first so the mask is derived fresh, and the assert
            // below requires that fresh state to have every tail present.
            player.getPersistentData().m_128473_(QingqiuTailState.KEY);
            int tails = QingqiuFoxRules.tails(player);
            // One bit per tail: with 3 tails, full is (1 << 3) - 1 = 0b111, and losing the highest
            // tail leaves full >> 1 = 0b011.
            int full = (1 << tails) - 1;
            assertEquals(full, QingqiuTailState.mask(player));
            // Health is set to 2 so the million-point hit is lethal by any measure; a live player
            // with health left afterwards can only mean a tail took it.
            player.m_21153_(2.0F);
            player.f_19802_ = 0;
            player.m_6469_(host.level.m_269111_().m_269264_(), 1_000_000.0F);
            assertTrue(player.m_6084_() && player.m_21223_() > 0.0F, "the tail took the hit");
            assertEquals(full >> 1, QingqiuTailState.mask(player), "the highest tail is gone");
            // Only item entities whose tag carries FoxTailSlot are counted, so other drops in the
            // 2-block box can't change the size check. The slot value is the index of the severed
            // tail, tails - 1 for the highest.
            List<ItemEntity> drops = host.level.m_6443_(ItemEntity.class, player.m_20191_().m_82400_(2.0D),
                    item -> item.m_32055_().m_41783_() != null && item.m_32055_().m_41783_().m_128441_("FoxTailSlot"));
            assertEquals(1, drops.size());
            assertEquals(tails - 1, drops.get(0).m_32055_().m_41783_().m_128451_("FoxTailSlot"));
            // Clearing the found drops keeps later searches around this shared player from finding
            // them.
            drops.forEach(Entity::m_146870_);
            // The severed tail regrows only with online time.
            for (int i = 0; i < QingqiuFoxRules.REGROW_TICKS; i++) {
                QingqiuTailState.tickOnlineClock(player);
            }
            assertEquals(full, QingqiuTailState.mask(player));
            // Without a fox body nothing is saved.
            data.setBloodline(null);
            // With the bloodline set to null, trySave returns false even though the mask is full
            // again, so the rescue depends on having a fox body.
            assertFalse(QingqiuTailHandler.trySave(player, host.level.m_269111_().m_269264_()));
        } finally {
            data.deserializeNBT(saved);
            // The keys are copied into a list before removal so the loop does not walk the tag's
            // key set while changing it; the saved copy is merged back afterwards.
            for (String key : List.copyOf(player.getPersistentData().m_128431_())) {
                player.getPersistentData().m_128473_(key);
            }
            player.getPersistentData().m_128391_(persistent);
            player.f_19802_ = 0;
            player.m_20095_();
            player.m_21153_(health);
            player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            host.tick(1);
        }
    }
}
