/*
 * Checks, through the mod's channel, that a maid's owner can open her cultivation menu with an
 * "open" action, and that an auto_consume toggle changes her state only when the packet carries
 * both the open menu's id and the maid's own UUID. The test installs the maid extension, spawns an
 * owned maid and posts a living tick for her. It then reads her state and sends the packets in a
 * fixed order. The finally block undoes the menu, the player's move, the spawn, the bus
 * registration and the access provider.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationMenu;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.compat.maid.tlm.MaidCultivationExtension;
import com.teldavo.cultivation.compat.maid.tlm.TlmMaidBridge;
import host.Launcher;
import java.util.UUID;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import org.junit.jupiter.api.Test;

/** A maid's cultivation panel as her owner's client drives it: "open" opens her menu, a toggle counts only on that open menu. */
class MaidPanelActionPacketTest {
    @Test
    void theOwnerOpensHerPanelAndAToggleCountsOnlyForThatMenuAndThatMaid() {
        Launcher host = TestHost.get();
        // The provider in place before the extension is built; the finally block installs it again
        // so later tests see the same access.
        MaidCultivationAccess.Provider previous = MaidCultivationAccess.provider();
        new MaidCultivationExtension(); // as Touhou Little Maid loads the extension
        // When the level's counter read here plus one is a multiple of 1,200, one tick is run
        // first, so the steps below never begin one tick short of that multiple.
        if ((host.level.m_46467_() + 1) % 1_200 == 0) host.tick(1);
        EntityMaid maid = new EntityMaid(host.level);
        maid.m_6034_(40_040.5, 70, 40.5);
        maid.m_21816_(host.player.m_20148_());
        host.level.m_7967_(maid);
        Vec3 home = host.player.m_20182_();
        try {
            host.player.m_6034_(40_042.5, 70, 40.5);
            // Posted before the state lookup below, so the bridge the extension registered on the
            // bus has handled this maid before her state is read.
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(maid));
            MaidCultivationState state = MaidCultivationAccess.find(maid);
            int id = maid.m_19879_();
            UUID uuid = maid.m_20148_();
            ModNetwork.CHANNEL.sendToServer(new MaidPanelActionPacket(id, uuid, 0, "open", "", 0));
            MaidCultivationMenu menu = assertInstanceOf(MaidCultivationMenu.class, host.player.f_36096_);
            boolean consume = state.autoConsume();
            // Carries the open menu's own id field, so this first toggle is the one expected to
            // flip autoConsume.
            ModNetwork.CHANNEL.sendToServer(new MaidPanelActionPacket(id, uuid, menu.f_38840_, "auto_consume", "", 0));
            assertEquals(!consume, state.autoConsume());
            // One past the open menu's id stands for a menu that is no longer open, so the value
            // must stay as the first toggle left it.
            ModNetwork.CHANNEL.sendToServer(new MaidPanelActionPacket(id, uuid, menu.f_38840_ + 1, "auto_consume", "", 0));
            assertEquals(!consume, state.autoConsume(), "a stale menu's click is dropped");
            // The entity id and the menu id are right, but a fresh random UUID no longer matches
            // the maid, so nothing changes.
            ModNetwork.CHANNEL.sendToServer(new MaidPanelActionPacket(id, UUID.randomUUID(), menu.f_38840_, "auto_consume", "", 0));
            assertEquals(!consume, state.autoConsume(), "an id now worn by another entity is refused");
        } finally {
            host.player.m_6915_();
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            maid.m_146870_();
            host.level.entities().remove(maid);
            // The extension's constructor put this bridge on the global bus; left registered, it
            // would keep handling events in later tests.
            MinecraftForge.EVENT_BUS.unregister(TlmMaidBridge.INSTANCE);
            MaidCultivationAccess.install(previous);
        }
    }
}
