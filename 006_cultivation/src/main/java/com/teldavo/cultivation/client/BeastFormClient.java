/*
 * Decides on the client whether a living entity is drawn as a beast, with which lineage and
 * gender, and keeps one BeastFormAnimState per UUID for it. Sources are checked by entity kind:
 * fate preview player, wandering cultivator NPC, the local player's capability, or
 * ClientRaceFormCache for other players. animationFor refreshes a stored state from these sources
 * on each call. onStateSync writes server packets into the cache, sets persistent-data flags on
 * the loaded entity and forwards animation data to any existing state. pruneRemoved and the logout
 * handler drop stale entries.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastBodyGrowth;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.QingqiuBodySize;
import com.teldavo.cultivation.cultivation.race.BeastFormRenderRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.BeastFormStatePacket;
import com.teldavo.cultivation.qinglong.QinglongBody;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class BeastFormClient {
    /**
     * Keyed by entity UUID; entries leave only through pruneRemoved, logout, or replacement in
     * animationFor.
     */
    private static final Map<UUID, BeastFormAnimState> ANIMATIONS = new HashMap<>();

    private BeastFormClient() {}

    public static @Nullable BeastLineage renderedLineage(@Nullable LivingEntity living) {
        // A beast-shaped entity still renders as a beast only when wholeBodyOwner picks BEAST_FORM
        // given void escape, soul state, nascent soul projection and dharma body; race is always
        // passed as DEMON with a fixed false flag.
        BeastLineage shaped = beastShapedLineage(living);
        if (shaped == null) return null;
        return BeastFormRenderRules.wholeBodyOwner(
                Race.DEMON,
                false,
                shaped,
                voidEscaping(living),
                soulState(living),
                nascentSoulProjection(living),
                dharmaBody(living)) == BeastFormRenderRules.WholeBodyOwner.BEAST_FORM
                ? shaped : null;
    }

    public static @Nullable BeastLineage beastShapedLineage(@Nullable LivingEntity living) {
        // Preview players answer from their own fields, with no capability or cache lookup.
        if (living instanceof FatePreviewPlayer preview) {
            return preview.beast ? preview.lineage : null;
        }
        if (living instanceof WanderingCultivatorEntity npc) {
            return BeastFormRenderRules.isBeastShaped(
                    npc.race(), npc.humanForm(), npc.bloodline()) ? npc.bloodline() : null;
        }
        if (living instanceof Player player) {
            // The local player reads its live capability, and a missing capability yields null.
            if (player == Minecraft.m_91087_().f_91074_) {
                CultivationData data = CultivationCapability.get(player).orElse(null);
                if (data == null) return null;
                return BeastFormRenderRules.isBeastShaped(
                        data.getRace(), data.isHumanForm(), data.getBloodline())
                        ? data.getBloodline() : null;
            }
            // Other players depend on the synced cache, so before their first onStateSync they are
            // never beast-shaped.
            ClientRaceFormCache.Entry entry = ClientRaceFormCache.get(player.m_20148_());
            if (entry == null) return null;
            BeastLineage lineage = BeastLineage.byId(entry.bloodlineId());
            return BeastFormRenderRules.isBeastShaped(
                    entry.race(), entry.humanForm(), lineage) ? lineage : null;
        }
        return null;
    }

    public static BeastFormAnimState animationFor(LivingEntity living, BeastLineage lineage) {
        // The stored state is reused only if it belongs to this same entity object; another entity
        // with the same UUID gets a fresh state.
        BeastFormAnimState state = ANIMATIONS.compute(
                living.m_20148_(), (key, previous) -> previous != null
                        && previous.animationOwner() == living
                        ? previous : new BeastFormAnimState(living, lineage));
        // These setters run on every call, so lineage, gender and tail count track current data;
        // setLineage keeps the clip when the lineage is unchanged.
        state.setLineage(lineage);
        state.setMale(renderedAsMale(living));
        state.setFoxTails(QingqiuTailClient.get(living).tails());
        ClientRaceFormCache.Entry entry = ClientRaceFormCache.get(living.m_20148_());
        // Without a cache entry the state keeps whatever acceptServerAnimation last gave it.
        if (entry != null) {
            state.acceptServerAnimation(
                    entry.animTrack(), entry.animSequence(), entry.animStartGameTime());
        }
        return state;
    }

    public static boolean renderedAsMale(@Nullable LivingEntity living) {
        if (living instanceof FatePreviewPlayer preview) {
            return preview.male();
        }
        if (living instanceof WanderingCultivatorEntity npc) {
            return npc.isGenderMale();
        }
        if (living instanceof Player player) {
            if (player == Minecraft.m_91087_().f_91074_) {
                CultivationData data = CultivationCapability.get(player).orElse(null);
                // Only gender value 2 renders as not male; missing data defaults to male, as do
                // unknown entity kinds below.
                return data == null || data.getGender() != 2;
            }
            ClientRaceFormCache.Entry entry = ClientRaceFormCache.get(player.m_20148_());
            return entry == null || entry.male();
        }
        return true;
    }

    public static float visualHeight(Player player, BeastLineage lineage) {
        if (lineage == BeastLineage.QINGQIU_FOX) {
            return QingqiuBodySize.visualTop(QingqiuTailClient.get(player).tails());
        }
        float height = BeastFormRenderRules.beastHeightBlocks(lineage);
        // Only Qinglong and Baishe scale with body growth; Baishe first replaces the rule height
        // with 1.9, so a growth scale of 2 gives 3.8.
        if (lineage == BeastLineage.QINGLONG || lineage == BeastLineage.BAISHE) {
            if (lineage == BeastLineage.BAISHE) {
                height = 1.9F;
            }
            height *= BeastBodyGrowth.scale(player, lineage);
        }
        return height;
    }

    public static void onStateSync(BeastFormStatePacket msg) {
        // The cache is written first, even when the entity is not loaded in the client level.
        ClientRaceFormCache.put(msg.playerId(), msg.race(), msg.bloodlineId(),
                msg.humanForm(), msg.male(), msg.animTrack(), msg.animSequence(),
                msg.animStartGameTime(), msg.growthStage(), msg.halfForm(), msg.humanSkin());
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null && level.m_6815_(msg.entityId()) instanceof LivingEntity actor) {
            // The qinglong check compares the raw bloodline id string, and only demons not in
            // human form qualify.
            QinglongBody.client(actor, msg.race() == Race.DEMON && !msg.humanForm()
                    && "qinglong".equals(msg.bloodlineId()));
            String key = "teldavo_cultivation:baishe_client_half";
            // m_6210_ runs only when the stored half-form flag actually changes.
            boolean old = actor.getPersistentData().m_128471_(key);
            actor.getPersistentData().m_128379_(key, msg.halfForm());
            if (old != msg.halfForm()) actor.m_6210_();
        }
        // BeastCombatant entities get the human-form flag and m_6210_ on every sync, with no
        // change check.
        if (level != null && level.m_6815_(msg.entityId()) instanceof BeastCombatant beast) {
            beast.asEntity().getPersistentData().m_128379_(
                    "teldavo_cultivation:beast_human_form", msg.humanForm());
            beast.asEntity().m_6210_();
        }
        // Only an already tracked state is updated here; untracked entities pick the data up from
        // the cache on their next animationFor.
        BeastFormAnimState state = ANIMATIONS.get(msg.playerId());
        if (state != null) {
            state.acceptServerAnimation(
                    msg.animTrack(), msg.animSequence(), msg.animStartGameTime());
        }
    }

    public static void pruneRemoved() {
        Iterator<Map.Entry<UUID, BeastFormAnimState>> iterator =
                ANIMATIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, BeastFormAnimState> entry = iterator.next();
            // Removing through the iterator avoids the exception a HashMap throws when it is
            // modified during iteration.
            if (entry.getValue().animationOwner().m_213877_()) iterator.remove();
        }
    }

    public static int trackedAnimationCount() {
        return ANIMATIONS.size();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Both the state map and the race cache are cleared so nothing carries into the next
        // session.
        ANIMATIONS.clear();
        ClientRaceFormCache.clear();
    }

    private static boolean voidEscaping(LivingEntity living) {
        if (living instanceof WanderingCultivatorEntity npc) {
            return npc.isNpcVoidEscapeActiveForRendering();
        }
        // Entities that are neither NPCs nor players never count as void-escaping.
        return living instanceof Player player && VoidEscapeClientEffects.isInVoidEscape(player);
    }

    private static boolean soulState(LivingEntity living) {
        if (living instanceof WanderingCultivatorEntity npc) return npc.isNpcSoulState();
        // Every non-NPC entity, players included, is looked up by UUID in ClientSoulRegistry.
        return ClientSoulRegistry.isSoul(living.m_20148_());
    }

    private static boolean nascentSoulProjection(LivingEntity living) {
        return living instanceof Player
                && NascentSoulBodyVisualHandler.suppressesDefaultPlayer(living.m_19879_());
    }

    private static boolean dharmaBody(LivingEntity living) {
        return DharmaBodyClientEffects.isActive(living.m_19879_());
    }
}
