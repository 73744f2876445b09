/*
 * Summons a cultivator, sets up realm, genders and intimacy directly, and starts the companion
 * proposal from its dialog. Each of the four rounds takes the question's category from the dialog
 * body, picks the choice whose text matches a correct fact, and presses it. The player must then
 * be the cultivator's partner and see the success text. Finally undoes the bond and intimacy,
 * restores the position and waits out the dialog cooldown.
 */
package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.CompanionDialogs;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.companion.CompanionFacts;
import com.teldavo.cultivation.cultivation.companion.CompanionLedger;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import host.Launcher;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/** A player proposes to a cultivator from its dialog screen, answers the four questions about it and is bound. */
class CompanionBondClientJobTest {
    /**
     * Captures the lowercase word between "companion.question." and the next dot; a body holding
     * companion.question.abc.2 yields abc.
     */
    private static final Pattern CATEGORY = Pattern.compile("companion\\.question\\.([a-z]+)\\.");

    @Test
    void fourRightAnswersBindTheCultivatorAsCompanion() {
        Launcher host = TestHost.get();
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        CompanionLedger ledger = CompanionLedger.get(host.server);
        // Left null until found, so finally skips the ledger cleanup if the summon never produced
        // a cultivator.
        WanderingCultivatorEntity npc = null;
        try {
            host.player.m_6021_(3.5, 65, 6.5);
            host.run("/summon teldavo_cultivation:wandering_cultivator 3 65 3");
            for (Entity entity : host.level.m_8583_()) {
                // The highest entity id is kept, so the cultivator just summoned wins over any
                // older one still in the level.
                if (entity instanceof WanderingCultivatorEntity found && (npc == null || found.m_19879_() > npc.m_19879_())) npc = found;
            }
            // Set here rather than played (50 intimacy is some fifty gifts): a man and a woman who like each other well enough.
            npc.setRealm(Realm.QI_REFINING);
            npc.setGender(WanderingCultivatorEntity.GENDER_FEMALE);
            CultivationCapability.get(host.player).orElseThrow().setGender(WanderingCultivatorEntity.GENDER_MALE);
            ledger.change(npc, host.player.m_20148_(), 50);
            host.run("tick 1");
            host.run("interact " + npc.m_19879_());
            host.run("press screen.teldavo_cultivation.wandering_cultivator.talk");
            host.run("tick 1");
            host.run("press companion.action.form");
            host.run("tick 1");
            // One round per question, four in all.
            for (int round = 0; round < 4; round++) {
                String body = CompanionDialogs.current().body().getString();
                Matcher category = CATEGORY.matcher(body);
                // The failure message adds the dialog's reasons and output, so a refused proposal
                // shows why.
                assertTrue(category.find(), "a question: " + body + CompanionDialogs.current().reasons().stream().map(Component::getString).toList() + TestHost.output());
                String answer = null;
                // For every correct fact the choices are scanned for a label of the same text; the
                // last match wins. With no match, answer stays null and the press below names no
                // control.
                for (CompanionFacts.Fact fact : CompanionFacts.correct(npc, category.group(1))) {
                    for (Component choice : CompanionDialogs.current().choices()) {
                        if (choice.getString().equals(fact.label().getString())) answer = choice.getString();
                    }
                }
                host.run("press " + answer);
                host.run("tick 1");
            }
            // The ledger must now name this cultivator as the player's partner.
            assertEquals(npc.m_20148_(), ledger.partner(host.player.m_20148_()), TestHost.output());
            assertTrue(CompanionDialogs.current().body().getString().contains("companion.dialogue.success"), TestHost.output());
        } finally {
            host.run("close");
            CompanionDialogs.clear();
            if (npc != null) {
                ledger.separate(host.player.m_20148_(), npc.m_20148_());
                // Subtracting the current intimacy brings it back to zero, whatever the test
                // reached.
                ledger.change(npc, host.player.m_20148_(), -ledger.intimacy(npc, host.player.m_20148_()));
            }
            host.player.m_6021_(x, y, z);
            // A player's dialog opens at most once in 10 ticks: the next test's talk is not held back.
            host.run("tick 10");
        }
    }
}
