/*
 * Checks that a player of one sect striking an NPC of another costs the pair 5 favour, that a
 * quick second hit adds no further cost, and that once the pair is allied the hit is refused. The
 * diplomacy state is saved first and reloaded in finally, so later tests on the shared host start
 * from the old state.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

class SectDiplomacyEventsTest {
    @Test
    void aBlowAtAnotherSectCostsFavourOncePerIncidentAndAlliesCannotStrikeEachOther() {
        Launcher host = TestHost.get();
        SectSavedData sects = SectSavedData.get(host.level);
        SectSavedData.SectRecord own = sects.createIsolatedGeneratedSectForGameTest(host.level, 14071L, BlockPos.f_121853_, false, 32);
        SectSavedData.SectRecord other = sects.createIsolatedGeneratedSectForGameTest(host.level, 14072L, BlockPos.f_121853_, false, 32);
        // A bare anonymous Mob is enough to act as the other sect's NPC member; it is placed and
        // added to the level before it is registered.
        Mob outsider = new Mob(new EntityType<Mob>(), host.level) {
        };
        outsider.m_6034_(14080.0D, 64.0D, 80.0D);
        host.level.m_7967_(outsider);
        CompoundTag diplomacy = sects.diplomacy.save();
        try {
            assertTrue(sects.joinPlayer(host.player, own.id, SectRole.OUTER_DISCIPLE));
            sects.registerNpcMember(outsider, other.id, SectRole.OUTER_DISCIPLE, BlockPos.f_121853_, null, null, null);
            // Favour is read before the first hit, so the drop of exactly 5 holds whatever the
            // pair's starting value is.
            int favour = sects.diplomaticFavor(own.id, other.id);
            assertTrue(outsider.m_6469_(new DamageSource(null, host.player), 1.0F));
            assertEquals(favour - 5, sects.diplomaticFavor(own.id, other.id));
            // This hit comes in the same tick as the first, inside the same incident window, so
            // favour must not move again.
            outsider.m_6469_(new DamageSource(null, host.player), 1.0F);
            assertEquals(favour - 5, sects.diplomaticFavor(own.id, other.id), "one incident per pair per 200 ticks");

            CompoundTag allied = sects.diplomacy.save();
            CompoundTag pair = new CompoundTag();
            pair.m_128379_("Allied", true);
            CompoundTag pairs = allied.m_128469_("Pairs");
            // Pair keys put the lexicographically smaller id first, so ids "a" and "b" give "a|b"
            // in either order.
            pairs.m_128365_(own.id.compareTo(other.id) < 0 ? own.id + "|" + other.id : other.id + "|" + own.id, pair);
            allied.m_128365_("Pairs", pairs);
            sects.diplomacy.load(allied);
            float health = outsider.m_21223_();
            assertFalse(outsider.m_6469_(new DamageSource(null, host.player), 1.0F), "allies' members cannot be struck");
            // Equal health before and after shows that the refused hit did no damage.
            assertEquals(health, outsider.m_21223_());
        } finally {
            sects.diplomacy.load(diplomacy);
            sects.removeMember(host.player.m_20148_());
            sects.removeMember(outsider.m_20148_());
            outsider.m_146870_();
        }
    }
}
