/*
 * Decides on the client whether a living entity is drawn as a beast, with which lineage and
 * gender, and keeps one animation state per entity UUID. beastShapedLineage reads race, human form
 * and bloodline from whichever source fits the entity: a preview player's own fields, a wandering
 * cultivator's fields, the local player's capability data, or ClientRaceFormCache for other
 * players. renderedLineage then lets BeastFormRenderRules weigh that beast shape against void
 * escape, soul state, nascent soul projection and dharma body. Sync packets fill the cache and
 * push animation timing into existing states. States stay in the map until pruneRemoved drops
 * removed owners or logout clears everything.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.BeastFormRenderRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.BeastFormStatePacket;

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

/** Client animation states keyed by entity UUID, so every renderer shares the same animation time. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class BeastFormClient {
    /**
     * Each state remembers the entity instance that owns it, so a different instance with the same
     * UUID gets a fresh state in animationFor rather than inheriting old timing.
     */
    private static final Map<UUID, BeastFormAnimState> ANIMATIONS = new HashMap<>();

    private BeastFormClient() {}

    /** Returns the lineage only when the beast form owns the whole body over the other visual states. */
    @Nullable public static BeastLineage renderedLineage(@Nullable LivingEntity entity) {
        // A null here short-circuits: nothing beast-shaped can own the body, so the peer states
        // are never checked.
        BeastLineage shaped = beastShapedLineage(entity);
        if (shaped == null) return null;
        // The shaped lineage comes back only when wholeBodyOwner answers BEAST_FORM for the
        // current peer states; any other owner gives null, so callers draw that other visual
        // instead.
        return BeastFormRenderRules.wholeBodyOwner(Race.DEMON, false, shaped, voidEscaping(entity),
                soulState(entity), nascentSoulProjection(entity), dharmaBody(entity))
                == BeastFormRenderRules.WholeBodyOwner.BEAST_FORM ? shaped : null;
    }

    /** The raw beast-shaped identity, before peer visual arbitration. */
    @Nullable public static BeastLineage beastShapedLineage(@Nullable LivingEntity entity) {
        // Preview players carry their own beast flag and lineage and never touch the cache or
        // capability.
        if (entity instanceof FatePreviewPlayer preview) return preview.beast ? preview.lineage : null;
        if (entity instanceof WanderingCultivatorEntity npc) {
            return BeastFormRenderRules.isBeastShaped(npc.race(), npc.humanForm(), npc.bloodline())
                    ? npc.bloodline() : null;
        }
        if (entity instanceof Player player) {
            // The local player reads its capability directly; if no data is attached yet, it is
            // treated as not beast-shaped.
            if (player == Minecraft.m_91087_().f_91074_) {
                CultivationData data = CultivationCapability.get(player).orElse(null);
                if (data == null) return null;
                return BeastFormRenderRules.isBeastShaped(data.getRace(), data.isHumanForm(), data.getBloodline())
                        ? data.getBloodline() : null;
            }
            // Other players depend on synced data, so before their first state packet arrives this
            // yields null.
            var entry = ClientRaceFormCache.get(player.m_20148_());
            if (entry == null) return null;
            var lineage = BeastLineage.byId(entry.bloodlineId());
            return BeastFormRenderRules.isBeastShaped(entry.race(), entry.humanForm(), lineage) ? lineage : null;
        }
        return null;
    }

    /** Reuses one animation state per entity and updates it on every call. */
    public static BeastFormAnimState animationFor(LivingEntity entity, BeastLineage lineage) {
        // The stored state is replaced when none exists or it belongs to another entity object;
        // otherwise it is reused so its running animation time carries over between frames and
        // renderers.
        var state = ANIMATIONS.compute(entity.m_20148_(), (uuid, previous) ->
                previous == null || previous.animationOwner() != entity
                        ? new BeastFormAnimState(entity, lineage) : previous);
        // Lineage, gender and tail count are reapplied on every call, so a state created earlier
        // follows the latest synced or local data.
        state.setLineage(lineage);
        state.setMale(renderedAsMale(entity));
        state.setFoxTails(QingqiuTailClient.get(entity).tails());
        var cached = ClientRaceFormCache.get(entity.m_20148_());
        // Server animation timing is applied only when the cache holds an entry for this UUID;
        // without one the state keeps whatever timing it already has.
        if (cached != null) state.acceptServerAnimation(
                cached.animTrack(), cached.animSequence(), cached.animStartGameTime());
        return state;
    }

    /** Renders as male unless the known gender is female. */
    public static boolean renderedAsMale(@Nullable LivingEntity entity) {
        if (entity instanceof FatePreviewPlayer preview) return preview.male();
        if (entity instanceof WanderingCultivatorEntity npc) return npc.isGenderMale();
        if (entity instanceof Player player) {
            if (player == Minecraft.m_91087_().f_91074_) {
                CultivationData data = CultivationCapability.get(player).orElse(null);
                // Only a gender value of 2 gives false; missing capability data counts as male.
                return data == null || data.getGender() != 2;
            }
            var cached = ClientRaceFormCache.get(player.m_20148_());
            // A player with no cache entry yet is drawn as male.
            return cached == null || cached.male();
        }
        // Any other entity type defaults to male.
        return true;
    }

    /**
     * Applies a state packet: stores the player's race, form, gender and animation timing in
     * ClientRaceFormCache, updates a matching beast entity, then forwards the timing to any live
     * animation state.
     */
    public static void onStateSync(BeastFormStatePacket msg) {
        ClientRaceFormCache.put(msg.playerId(), msg.race(), msg.bloodlineId(), msg.humanForm(),
                msg.male(), msg.animTrack(), msg.animSequence(), msg.animStartGameTime());
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // The packet's entity id is resolved in the current client level; when it is a
        // BeastCombatant, the human-form flag is written to its persistent data and its dimensions
        // are refreshed, so the size follows the new form.
        if (level != null && level.m_6815_(msg.entityId()) instanceof BeastCombatant beast) {
            beast.asEntity().getPersistentData().m_128379_("teldavo_cultivation:beast_human_form", msg.humanForm());
            beast.asEntity().m_6210_();
        }
        // Entities without a state yet pick this timing up from the cache on their next
        // animationFor call.
        var state = ANIMATIONS.get(msg.playerId());
        if (state != null) state.acceptServerAnimation(msg.animTrack(), msg.animSequence(), msg.animStartGameTime());
    }

    /**
     * Drops states whose owning entity has been removed; without calls to this, entries stay until
     * logout.
     */
    public static void pruneRemoved() {
        Iterator<Map.Entry<UUID, BeastFormAnimState>> it = ANIMATIONS.entrySet().iterator();
        while (it.hasNext()) if (it.next().getValue().animationOwner().m_213877_()) it.remove();
    }

    public static int trackedAnimationCount() { return ANIMATIONS.size(); }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Both stores are keyed by UUID, so clearing them on logout keeps one world's data from
        // leaking into the next session.
        ANIMATIONS.clear();
        ClientRaceFormCache.clear();
    }

    private static boolean voidEscaping(LivingEntity entity) {
        // Wandering cultivators report their own flags; players are checked against client-side
        // effect registries.
        if (entity instanceof WanderingCultivatorEntity npc) return npc.isNpcVoidEscapeActiveForRendering();
        return entity instanceof Player player && VoidEscapeClientEffects.isInVoidEscape(player);
    }

    private static boolean soulState(LivingEntity entity) {
        if (entity instanceof WanderingCultivatorEntity npc) return npc.isNpcSoulState();
        return ClientSoulRegistry.isSoul(entity.m_20148_());
    }

    private static boolean nascentSoulProjection(LivingEntity entity) {
        // Only players can be suppressed by a nascent soul projection; any other entity gives
        // false.
        return entity instanceof Player && NascentSoulBodyVisualHandler.suppressesDefaultPlayer(entity.m_19879_());
    }

    private static boolean dharmaBody(LivingEntity entity) {
        return DharmaBodyClientEffects.isActive(entity.m_19879_());
    }
}
