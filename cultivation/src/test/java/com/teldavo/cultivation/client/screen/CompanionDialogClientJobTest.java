/*
 * Summons a Qi Refining cultivator, talks to it from the cultivator screen and checks that the
 * companion dialog screen opened, then runs a test body. Finally closes the dialog, clears the
 * client's dialog state and returns the player. One test walks a chat topic, tracking the dialog's
 * nonce and revision; the other finds a non-empty reason among the dialog's reasons and checks
 * that the screen shows it.
 */
package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.CompanionDialogs;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.CompanionDialogPacket;
import host.Launcher;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/**
 * Talk on the cultivator screen opens the companion dialog; its choice buttons answer and the chat goes on. An
 * unavailable choice shows why.
 */
class CompanionDialogClientJobTest {
    /**
     * A Qi Refining cultivator is summoned beside the player, who talks to it after the ticks given, and the dialog opens;
     * after the body the dialog closes and the player goes back.
     */
    private static void withDialog(int ticks, Consumer<Launcher> body) {
        Launcher host = TestHost.get();
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        try {
            host.player.m_6021_(3.5, 65, 6.5);
            host.run("/summon teldavo_cultivation:wandering_cultivator 3 65 3");
            WanderingCultivatorEntity npc = null;
            for (Entity entity : host.level.m_8583_()) {
                // The highest entity id marks the newest cultivator, the one just summoned.
                if (entity instanceof WanderingCultivatorEntity found && (npc == null || found.m_19879_() > npc.m_19879_())) npc = found;
            }
            npc.setRealm(Realm.QI_REFINING);
            // The ticks before talking are the caller's: the second test waits 10, so its talk is
            // not held back by the first.
            host.run("tick " + ticks);
            host.run("interact " + npc.m_19879_());
            host.run("press screen.teldavo_cultivation.wandering_cultivator.talk");
            host.run("tick 1");
            // Every body may rely on the companion dialog being the open screen.
            assertInstanceOf(CompanionDialogScreen.class, Minecraft.m_91087_().f_91080_, TestHost.output());
            body.accept(host);
        } finally {
            host.run("close");
            // The client's dialog state is cleared, so the next test does not start from this
            // conversation.
            CompanionDialogs.clear();
            host.player.m_6021_(x, y, z);
        }
    }

    @Test
    void aChatTopicIsAnsweredFromTheDialogScreen() {
        withDialog(1, host -> {
            // Kept so later pages can be compared with this menu.
            CompanionDialogPacket menu = CompanionDialogs.current();
            host.run("press companion.chat.topic[companion.chat.daily.title]");
            host.run("tick 1");
            CompanionDialogPacket topic = CompanionDialogs.current();
            // The same nonce with a higher revision shows the same conversation moved on, rather
            // than a new dialog opening.
            assertTrue(topic.nonce().equals(menu.nonce()) && topic.revision() > menu.revision(), "the topic's first page follows: " + TestHost.output());
            // Choice 0 of the topic's root page is pressed, and that answer ends the chat.
            host.run("press companion.chat.daily.root.choice.0");
            host.run("tick 1");
            CompanionDialogPacket after = CompanionDialogs.current();
            assertTrue(after.revision() > topic.revision() && after.body().getString().contains("companion.chat.finished"),
                    "the answer finishes the chat: " + TestHost.output());
        });
    }

    @Test
    void anUnavailableChoiceShowsItsReason() {
        // A talk opens at most once in 10 ticks.
        withDialog(10, host -> {
            host.run("screen");
            String shown = TestHost.output();
            // Empty reasons are skipped, so the first choice that carries a reason is chosen; with
            // none, orElseThrow fails the test.
            Component reason = CompanionDialogs.current().reasons().stream()
                    .filter(r -> !r.getString().isEmpty()).findFirst().orElseThrow();
            // The dump writes displayed text as "text " followed by the string, so the reason must
            // be visible on the screen.
            assertTrue(shown.contains("text " + reason.getString()), shown);
        });
    }
}
