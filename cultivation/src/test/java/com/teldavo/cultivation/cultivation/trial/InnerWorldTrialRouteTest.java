package com.teldavo.cultivation.cultivation.trial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationDifficulty;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.RequestBreakthroughPacket;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A breakthrough asked for at the Golden Core peak enters BREAK-02 (shatter the core), at the Soul Formation peak BREAK-04 (comprehend the void). */
class InnerWorldTrialRouteTest {
    @Test
    void goldenCoreAndSoulFormationPeaksEnterTheirInnerWorldTrials() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        String forced = ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.get();
        boolean listed = host.level.entities().contains(host.player);
        Vec3 home = host.player.m_20182_();
        int age = host.player.f_19797_;
        try {
            ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.set("");
            data.setIdentityId("farmer");
            data.setCultivationDifficulty(CultivationDifficulty.EASY);
            // The Nascent breakthrough pill eaten at the Golden Core is the ticket into BREAK-02.
            data.setRealm(Realm.GOLDEN_CORE);
            host.run("use teldavo_cultivation:nascent_breakthrough_pill");
            host.run("tick 40");
            assertEquals(InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL, enter(host, data, Realm.GOLDEN_CORE));
            // The human world stops at Soul Formation; the Lingjie world lets it go on.
            host.player.m_8999_(host.server.m_129880_(ModDimensions.LINGJIE), 0.5D, 80.0D, 0.5D, 0.0F, 0.0F);
            host.player.m_150109_().m_36054_(new ItemStack(ModItems.VOID_CRYSTAL.get()));
            assertEquals(InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM, enter(host, data, Realm.SOUL_FORMATION));
        } finally {
            leave(host);
            host.player.m_8999_(host.level, home.f_82479_, home.f_82480_, home.f_82481_, 0.0F, 0.0F);
            if (!listed) {
                host.level.entities().remove(host.player); // the host ticks its player apart from the level's entities
                host.player.f_19797_ = age;
            }
            ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.set(forced);
            data.deserializeNBT(saved);
        }
    }

    /** Asks for the breakthrough at the realm's peak; the trial of the session it entered, then back out. */
    private static InnerWorldTrialType enter(Launcher host, CultivationData data, Realm realm) {
        data.setRealm(realm);
        data.setSubStage(SubStage.PEAK);
        data.setCultivationProgress(data.getMaxCultivation());
        ModNetwork.CHANNEL.sendToServer(new RequestBreakthroughPacket());
        for (int i = 0; i < 30000 && InnerWorldPreparation.pending(host.player.m_20148_()); i++) {
            host.tick(1);
        }
        InnerWorldTrialType trial = InnerWorldSessionData.read(host.player).map(InnerWorldSessionData.Session::trial).orElse(null);
        leave(host);
        return trial;
    }

    private static void leave(Launcher host) {
        if (host.player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
            InnerWorldTrialManager.failTrial(host.player);
        }
        for (int i = 0; i < 30000 && InnerWorldPreparation.hasJob(host.player.m_20148_()); i++) {
            host.tick(1);
        }
        host.tick(1);
        host.player.m_21219_(); // the failed trial's dao-heart wound
    }
}
