/*
 * Cultivator NPCs are spawned as Qingqiu foxes: a role, plus a settlement tag in persistent data
 * holding a site number. onVerifiedAttack is then fed a victim and an attacker directly. The
 * victim and the guard sharing the victim's site must defend against the attacker and target it,
 * while a guard of another site stays out. Defence is recorded per attacker, so the same guard is
 * not defending against the stranger. A victim with no settlement raises no defence. The finally
 * block discards every NPC in the spawned list.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.QingqiuRole;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** An attack on a Qingqiu villager calls the foxes of its own settlement to its defence, and only them. */
class QingqiuDefenseHandlerTest {
    /**
     * Every fox built by the helper is added to this list, so the finally block can discard all of
     * them even if an assertion fails partway.
     */
    private final List<WanderingCultivatorEntity> spawned = new ArrayList<>();

    private WanderingCultivatorEntity fox(Launcher host, QingqiuRole role, long site, double x) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.m_6034_(x, 80, 150.5);
        // A NONE role gets neither a Qingqiu identity nor a settlement tag, so the site argument
        // is ignored for it.
        if (role != QingqiuRole.NONE) {
            npc.initializeQingqiuIdentity(role, 1);
            CompoundTag family = new CompoundTag();
            // The site number is stored under Site inside a QingqiuSettlement compound, and foxes
            // are grouped by settlement through this value.
            family.m_128356_("Site", site);
            npc.getPersistentData().m_128365_("QingqiuSettlement", family);
        }
        host.level.m_7967_(npc);
        spawned.add(npc);
        return npc;
    }

    @Test
    void theVictimAndItsSettlementsGuardsTurnOnTheAttackerAndOtherFoxesStayOut() {
        Launcher host = TestHost.get();
        try {
            WanderingCultivatorEntity attacker = fox(host, QingqiuRole.NONE, 0, 19_400.5);
            WanderingCultivatorEntity victim = fox(host, QingqiuRole.RESIDENT, 19_401L, 19_404.5);
            WanderingCultivatorEntity guard = fox(host, QingqiuRole.GUARD, 19_401L, 19_420.5);
            // The stranger is a guard too, so only its site, 77 instead of 19 401, keeps it out.
            WanderingCultivatorEntity stranger = fox(host, QingqiuRole.GUARD, 77L, 19_410.5);
            QingqiuDefenseHandler.onVerifiedAttack(victim, attacker);
            assertTrue(QingqiuDefenseHandler.isDefending(victim, attacker));
            assertTrue(QingqiuDefenseHandler.isDefending(guard, attacker), "the settlement's guard joins");
            // Joining the defence also sets the guard's current target to the attacker.
            assertSame(attacker, guard.m_5448_());
            assertFalse(QingqiuDefenseHandler.isDefending(stranger, attacker), "a fox of another settlement stays out");
            assertFalse(QingqiuDefenseHandler.isDefending(guard, stranger), "the defence is against the attacker only");

            WanderingCultivatorEntity plain = fox(host, QingqiuRole.NONE, 0, 19_430.5);
            QingqiuDefenseHandler.onVerifiedAttack(plain, attacker);
            assertFalse(QingqiuDefenseHandler.isDefending(plain, attacker), "someone outside any settlement raises no alarm");
        } finally {
            spawned.forEach(npc -> npc.m_146870_());
        }
    }
}
