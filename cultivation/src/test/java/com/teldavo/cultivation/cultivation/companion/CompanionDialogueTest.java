/*
 * Drives the companion dialogue over ModNetwork inside one process. With FMLEnvironment.dist set
 * to CLIENT, the pages sent back are expected to land in CompanionDialogs, and the test reads the
 * current one. It checks that a request opens the menu and that an unavailable choice or a stale
 * revision leaves the page unchanged. A valid answer must bring a page with the same nonce and a
 * higher revision, and -1 must end the talk. The finally block restores the distribution, the
 * client cache, the entity and the player's position, because the host is shared.
 */
package com.teldavo.cultivation.cultivation.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.CompanionDialogs;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.CompanionAnswerPacket;
import com.teldavo.cultivation.network.CompanionDialogPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.RequestCompanionDialogPacket;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import org.junit.jupiter.api.Test;

/** Talking to a cultivator: the request opens a page of choices, answers go to the page they name. */
class CompanionDialogueTest {
    /**
     * Returns the 1-based position of the first choice whose text starts with key, which is the
     * numbering answers use, so list index 2 gives answer 3. Throws when nothing matches, so a
     * missing key fails the test with the offered choices listed.
     */
    private static int position(CompanionDialogPacket page, String key) {
        List<Component> choices = page.choices();
        for (int i = 0; i < choices.size(); i++) {
            if (choices.get(i).getString().startsWith(key)) return i + 1;
        }
        throw new AssertionError(key + " not offered: " + choices);
    }

    @Test
    void aRequestOpensTheMenuAndOnlyAnAvailableAnswerToTheLatestPageMovesIt() {
        Launcher host = TestHost.get();
        Dist before = FMLEnvironment.dist;
        Vec3 home = host.player.m_20182_();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            // The cultivator and the player are placed two blocks apart on x before the request is
            // sent.
            npc.m_6034_(38300.5, 64, 300.5);
            npc.setRealm(Realm.QI_REFINING);
            host.level.m_7967_(npc);
            host.player.m_6021_(38302.5, 64, 300.5);
            // Set to CLIENT before any packet goes out, so the replies reach the CompanionDialogs
            // cache the test reads; the original value is kept in before.
            FMLEnvironment.dist = Dist.CLIENT;
            CompanionDialogs.clear();

            ModNetwork.TAOTIE_CHANNEL.sendToServer(new RequestCompanionDialogPacket(npc.m_19879_(), npc.m_20148_()));
            CompanionDialogPacket menu = CompanionDialogs.current();
            assertNotNull(menu, "the cultivator's menu reaches the client");
            assertEquals(npc.m_19879_(), menu.entityId());
            int form = position(menu, "companion.action.form");
            // reasons runs parallel to choices, and a non-empty reason marks that choice as
            // unavailable.
            assertFalse(menu.reasons().get(form - 1).getString().isEmpty(), "a stranger cannot be bound yet");
            ModNetwork.TAOTIE_CHANNEL.sendToServer(new CompanionAnswerPacket(menu.nonce(), menu.revision(), form));
            // assertSame rather than assertEquals: the page must be the very object already held,
            // which means no new page arrived.
            assertSame(menu, CompanionDialogs.current(), "an unavailable choice is ignored");

            int chat = position(menu, "companion.chat.topic");
            // revision - 1 stands for an answer to an earlier page, which must be dropped even
            // though the choice itself is valid.
            ModNetwork.TAOTIE_CHANNEL.sendToServer(new CompanionAnswerPacket(menu.nonce(), menu.revision() - 1, chat));
            assertSame(menu, CompanionDialogs.current(), "an answer to an older page is dropped");
            ModNetwork.TAOTIE_CHANNEL.sendToServer(new CompanionAnswerPacket(menu.nonce(), menu.revision(), chat));
            CompanionDialogPacket next = CompanionDialogs.current();
            assertEquals(menu.nonce(), next.nonce());
            assertTrue(next.revision() > menu.revision(), "the chosen topic sends the next page");

            ModNetwork.TAOTIE_CHANNEL.sendToServer(new CompanionAnswerPacket(next.nonce(), next.revision(), -1));
            assertFalse(CompanionDialogue.talkingTo(npc), "-1 ends the conversation");
        } finally {
            FMLEnvironment.dist = before;
            CompanionDialogs.clear();
            npc.m_146870_();
            host.player.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
        }
    }
}
