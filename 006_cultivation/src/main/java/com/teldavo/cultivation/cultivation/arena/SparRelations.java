/*
 * Applies and later settles social penalties for deaths in a spar match. `relatives` gathers the
 * deceased's master and partner. `penalize` stores a capped pending loss and a favor loss against
 * the killer in each relative's ledger profile. The settle paths then consume those favor entries,
 * and each entry is removed as it is applied.
 */
package com.teldavo.cultivation.cultivation.arena;

import com.teldavo.cultivation.cultivation.NpcFavorabilityHelper;
import com.teldavo.cultivation.cultivation.companion.CompanionLedger;
import com.teldavo.cultivation.cultivation.companion.CompanionSync;
import com.teldavo.cultivation.cultivation.companion.Mentorship;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;

public final class SparRelations {
    /**
     * The master comes first in iteration order. If the master and partner are the same id they
     * are kept once, and absent ones are dropped by the null removal.
     */
    public static Set<UUID> relatives(MinecraftServer server, UUID deceased) {
        LinkedHashSet<UUID> out = new LinkedHashSet<>();
        out.add(Mentorship.get(server).master(deceased));
        out.add(CompanionLedger.get(server).partner(deceased));
        out.remove(null);
        return out;
    }
    public static void penalize(MinecraftServer server, SparLedger.Match match, LivingEntity killer, Set<UUID> relatives) {
        // The match flag makes a repeat call a no-op, and it is set only after every relative has
        // been processed.
        if (match.penalized) return;
        CompanionLedger social = CompanionLedger.get(server);
        for (UUID id : relatives) {
            if (id.equals(killer.m_20148_())) continue;
            CompoundTag profile = social.profile(id);
            CompoundTag receipts = profile.m_128469_("SparDeaths274");
            // A receipt keyed by the match id guards each relative separately, on top of the match
            // flag.
            if (receipts.m_128441_(match.id.toString())) continue;
            receipts.m_128379_(match.id.toString(), true);
            profile.m_128365_("SparDeaths274", receipts);
            CompoundTag pending = profile.m_128469_("Loss244");
            String key = killer.m_20148_().toString();
            // Pending loss grows by 30 per death, capped at 200; for example, 190 becomes min(200,
            // 220) = 200.
            pending.m_128405_(key, Math.min(200, pending.m_128451_(key) + 30));
            profile.m_128365_("Loss244", pending);
            CompoundTag favor = profile.m_128469_("FavorLoss274");
            // The sum is taken as a long, so a stored value near the int limit cannot wrap before
            // the 2,000,000 cap is applied.
            favor.m_128405_(key, (int)Math.min(2_000_000L, favor.m_128451_(key) + 150L));
            profile.m_128365_("FavorLoss274", favor);
            social.putProfile(id, profile);
            LivingEntity recipient = CompanionSync.loaded(server, id);
            // Only a loaded relative is settled now; the others keep the stored entries until
            // `settle` runs for them.
            if (recipient != null) { social.settlePendingLoss(recipient); settleFavor(recipient, killer); }
        }
        match.penalized = true;
        SparLedger.get(server).flush(server);
    }
    /**
     * Runs only when the actor has a pending social loss. It then applies favor loss against each
     * listed killer that is loaded, and skips keys that are not valid UUIDs.
     */
    public static void settle(LivingEntity actor) {
        if (actor.m_20194_() == null) return;
        CompanionLedger social = CompanionLedger.get(actor.m_20194_());
        if (!social.hasPendingSocialLoss(actor.m_20148_())) return;
        social.settlePendingLoss(actor);
        CompoundTag pending = social.profile(actor.m_20148_()).m_128469_("FavorLoss274");
        for (String key : pending.m_128431_()) try {
            LivingEntity target = CompanionSync.loaded(actor.m_20194_(), UUID.fromString(key));
            if (target != null) settleFavor(actor, target);
        } catch (IllegalArgumentException ignored) {}
    }
    /**
     * A wandering cultivator only has its favorability read here. Any other actor has the loss
     * taken and subtracted from the relation's Favor274, clamped by NpcFavorabilityHelper.
     */
    private static void settleFavor(LivingEntity actor, LivingEntity target) {
        if (actor instanceof WanderingCultivatorEntity cultivator) { cultivator.getFavorabilityToward(target); return; }
        CompanionLedger social = CompanionLedger.get(actor.m_20194_());
        int loss = take(actor, target);
        if (loss == 0) return;
        CompoundTag relation = social.relation(actor.m_20148_(), target.m_20148_());
        relation.m_128405_("Favor274", NpcFavorabilityHelper.clamp(relation.m_128451_("Favor274") - loss));
        social.putRelation(actor.m_20148_(), target.m_20148_(), relation);
    }
    /**
     * Returns nativeValue unless the target exists, the level and server guards pass, and spar
     * favor is pending. Otherwise it subtracts the loss (e.g. 40 - 150 = -110 before clamping) and
     * stores the result on the actor, because the entry is now consumed.
     */
    public static int favor(WanderingCultivatorEntity actor, LivingEntity target, int nativeValue) {
        if (target == null || actor.m_9236_().f_46443_ || actor.m_20194_() == null || !actor.m_20194_().m_18695_()
                || !CompanionLedger.get(actor.m_20194_()).hasPendingSparFavor(actor.m_20148_(), target.m_20148_())) return nativeValue;
        int loss = take(actor, target);
        if (loss == 0) return nativeValue;
        int value = NpcFavorabilityHelper.clamp(nativeValue - loss);
        actor.setFavorabilityToward(target, value);
        return value;
    }
    /**
     * Reads and removes the stored loss for this target, returning 0 without writing when none is
     * stored.
     */
    private static int take(LivingEntity actor, LivingEntity target) {
        CompanionLedger social = CompanionLedger.get(actor.m_20194_());
        CompoundTag profile = social.profile(actor.m_20148_());
        CompoundTag pending = profile.m_128469_("FavorLoss274");
        String key = target.m_20148_().toString();
        int loss = pending.m_128451_(key);
        if (loss == 0) return 0;
        pending.m_128473_(key);
        profile.m_128365_("FavorLoss274", pending);
        social.putProfile(actor.m_20148_(), profile);
        return loss;
    }
    private SparRelations() {}
}
