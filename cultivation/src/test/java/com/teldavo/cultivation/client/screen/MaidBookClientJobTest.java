package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.client.animation.gecko.magic.MagicCastingAnimationManager;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.compat.maid.CompanionCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationService;
import com.teldavo.cultivation.compat.maid.tlm.MaidCultivationExtension;
import com.teldavo.cultivation.compat.maid.tlm.TlmMaidBridge;
import com.teldavo.cultivation.cultivation.CultivationData;
import host.Launcher;
import java.util.function.BiConsumer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import org.junit.jupiter.api.Test;

/**
 * On a maid's book the controls act on the maid (through MaidBookActionPacket), and her own screens open from it; the
 * book shows the ages her lifespan packet brings.
 */
class MaidBookClientJobTest {
    /**
     * A maid of the player's set beside him and ticked once, so that her cultivation data is there; after the body she goes,
     * the player goes back, and the maid bridge and provider are set back.
     */
    private static void withMaid(BiConsumer<Launcher, EntityMaid> body) {
        Launcher host = TestHost.get();
        MaidCultivationAccess.Provider previous = MaidCultivationAccess.provider();
        new MaidCultivationExtension().registerMagicCastingAnimation(new MagicCastingAnimationManager());
        EntityMaid maid = new EntityMaid(host.level);
        maid.m_6034_(40_060.5, 70, 60.5);
        maid.m_21816_(host.player.m_20148_());
        host.level.m_7967_(maid);
        Vec3 home = host.player.m_20182_();
        try {
            host.player.m_6034_(40_062.5, 70, 60.5);
            host.run("tick 1");
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(maid));
            body.accept(host, maid);
        } finally {
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            maid.m_146870_();
            host.level.entities().remove(maid);
            MinecraftForge.EVENT_BUS.unregister(TlmMaidBridge.INSTANCE);
            MaidCultivationAccess.install(previous);
        }
    }

    @Test
    void theMaidsBookSpendsHerZhenyuanAndOpensHerScreens() {
        withMaid((host, maid) -> {
            try {
                CultivationData data = CompanionCultivationAccess.find(maid).data();
                data.addUnallocatedZhenyuan(1);
                int constitution = data.getAttrConstitution();
                MaidCultivationService.open(host.player, maid);
                TestHost.output();
                host.run("press screen.teldavo_cultivation.cultivation.spend_zhenyuan.constitution");
                host.run("tick 1");
                host.run("press screen.teldavo_cultivation.cultivation.maid_feeding");
                String out = TestHost.output();
                assertEquals(constitution + 1, data.getAttrConstitution(), out);
                assertTrue(out.contains("screen " + MaidFeedingScreen.class.getName()), out);
            } finally {
                // The feeding screen goes back to the maid's book, which closes her menu.
                host.run("close");
                host.run("close");
                host.player.m_6915_();
            }
        });
    }

    @Test
    void theMaidsBookShowsTheBoneAgeHerLifespanPacketBrings() {
        withMaid((host, maid) -> {
            try {
                MaidCultivationService.open(host.player, maid);
                host.run("tick 21");
                // Only her ages change now, so the menu sends them alone (SyncLifespanPacket) within 10 ticks.
                CompanionCultivationAccess.find(maid).data().setBoneAge(42.5D);
                host.run("tick 11");
                TestHost.output();
                host.run("screen");
                String out = TestHost.output();
                assertTrue(out.contains("text screen.teldavo_cultivation.attr.bone_age[42]\n"), out);
            } finally {
                host.run("close");
            }
        });
    }
}
