/*
 * Grants cultivation advancements for realms and thresholds reached by players and by their maid
 * companions. reached turns cultivation data into a set of progress ids. Players are checked every
 * 20 ticks against thresholds only. Maids record everything in a history tag they keep, and that
 * history is replayed as advancements to the owner whenever the owner is online. award grants
 * every remaining criterion of an advancement, so repeated calls are harmless.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 为玩家及其女仆同伴达到的境界发放进度。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class CompanionRealmAdvancements {
    private CompanionRealmAdvancements() {}

    /**
     * Thresholds on the highest qi layer ever reached, not the current one.
     */
    private static final long[] QI = {14L,50L,100L,500L,1000L,5000L,10000L};
    /**
     * Thresholds on the loose-immortal tribulation count, checked only while the realm is
     * LOOSE_IMMORTAL.
     */
    private static final int[] LOOSE = {1,6,9,15,18,24,27,33,36,42,45,51,54,60,63,69,72,78,81};
    private static final String HISTORY = "RealmAdvancements363";

    /**
     * The LinkedHashSet removes duplicates and keeps the order. For example, a highest qi layer of
     * 600 yields qi_layer_14, 50, 100 and 500. A loose immortal at 10 tribulations adds loose_1,
     * loose_6 and loose_9. The realm id itself is added only when major is true and the realm is
     * not MORTAL.
     */
    public static Set<String> reached(CultivationData data, boolean major) {
        Set<String> ids = new LinkedHashSet<>();
        if (major && data.getRealm() != Realm.MORTAL) ids.add(data.getRealm().id());
        long highest = data.progression().highestQiLayer();
        for (long layer : QI) if (highest >= layer) ids.add("qi_layer_" + layer);
        if (data.getRealm() == Realm.LOOSE_IMMORTAL) {
            for (int count : LOOSE) if (data.getLooseImmortalTribulations() >= count) ids.add("loose_" + count);
        }
        return ids;
    }

    public static void updatePlayer(ServerPlayer player, CultivationData data) {
        // Players pass major as false, so only qi and loose thresholds are awarded on this path.
        for (String id : reached(data, false)) award(player, "realms/" + id);
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 20 != 0) return;
        CultivationCapability.get(player).ifPresent(data -> updatePlayer(player, data));
    }

    public static void updateMaid(LivingEntity maid, MaidCultivationState state) {
        if (maid.m_9236_().f_46443_
                || maid.m_20194_() == null
                || state.owner() == null) return;
        CompoundTag history = state.progressState().m_128469_(HISTORY);
        // Flags are only ever set to true here, so a later demotion does not erase what the maid
        // once reached.
        for (String id : reached(state.data(), true)) history.m_128379_(id, true);
        state.progressState().m_128365_(HISTORY, history);
        // 主人不在线时只记录历史，等以后主人在线时再发放。
        ServerPlayer owner = maid.m_20194_().m_6846_().m_11259_(state.owner());
        if (owner == null) return;
        // Replays the whole history on every call; award skips advancements that are already
        // complete.
        for (Realm realm : Realm.values()) {
            if (realm != Realm.MORTAL && history.m_128471_(realm.id())) {
                award(owner, "maid_realms/" + realm.id());
            }
        }
        for (long layer : QI) if (history.m_128471_("qi_layer_" + layer)) {
            award(owner, "maid_realms/qi_layer_" + layer);
        }
        for (int count : LOOSE) if (history.m_128471_("loose_" + count)) {
            award(owner, "maid_realms/loose_" + count);
        }
    }

    private static void award(ServerPlayer player, String path) {
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(
                new ResourceLocation("teldavo_cultivation", path));
        // An unknown advancement id is skipped.
        if (advancement == null) return;
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        // Returns early when m_8193_ is true; otherwise each criterion from m_8219_ is granted.
        if (progress.m_8193_()) return;
        for (String criterion : progress.m_8219_()) {
            player.m_8960_().m_135988_(advancement, criterion);
        }
    }
}
