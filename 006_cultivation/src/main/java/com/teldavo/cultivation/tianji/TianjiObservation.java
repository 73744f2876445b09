/*
 * Builds TianjiRecord entries in the server-wide ledger from live entities: players through their
 * cultivation capability data, and cultivator NPCs through the CultivatorLike interface. observe
 * filters out non-server levels, fake players, manufactured summons, and wandering cultivators
 * that are Difu reapers, in soul state, or Tianji envoys with Role 2. It then overwrites name,
 * race, identity, realm text and rank, stage, age, crafting ranks, a strength vector and faction.
 * It stamps the observation tick, resets fallen to -1 and marks the ledger changed. power and
 * realmScore turn realm and tribulations into a comparable number, while equipment and npcAge feed
 * the strength and age fields.
 */
package com.teldavo.cultivation.tianji;

import com.teldavo.cultivation.cultivation.BloodEssenceRules;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.ProgressionState;
import com.teldavo.cultivation.cultivation.PublicCultivationProfile;
import com.teldavo.cultivation.cultivation.realm.QiLayerText;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.cultivation.refining.RefinementData;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.util.SpellBalanceTable;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayer;

/** Server-side snapshots of players and cultivator NPCs into the Tianji ledger. */
public final class TianjiObservation {

    private TianjiObservation() {}

    /**
     * Returns null for every excluded entity. Otherwise it returns the ledger record for the
     * entity's UUID, refreshed in place.
     */
    public static TianjiRecord observe(LivingEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level) || entity instanceof FakePlayer) {
            return null;
        }
        TianjiSavedData ledger = TianjiSavedData.get(level.m_7654_());
        if (entity instanceof ServerPlayer player) return player(player, ledger);
        if (!(entity instanceof CultivatorLike npc) || npc.isManufacturedSummon()) return null;
        if (entity instanceof WanderingCultivatorEntity w
                && (w.isDifuReaper() || w.isNpcSoulState()
                || w.tianjiState().m_128451_("Role") == 2)) {
            return null;
        }
        TianjiRecord r = ledger.ensure(entity.m_20148_());
        r.name = npc.getCultivatorName();
        r.race = npc.race().id();
        r.player = false;
        r.identity = npc.getSectIdentityComponent().m_6881_();
        // An empty sect identity falls back to the beast label for beast combatants and to the
        // entity type's name for everything else.
        if (r.identity.getString().isEmpty()) {
            r.identity = entity instanceof BeastCombatant
                    ? Component.m_237115_("hud.teldavo_cultivation.npc_overhead.identity.beast")
                    : entity.m_6095_().m_20676_();
        }
        r.realm = npc.realmDisplayName().m_6881_().m_130946_(" ").m_7220_(npc.stageDisplayName());
        r.rankRealm = npc.getRealm();
        r.rankTribulations = npc.getLooseImmortalTribulations();
        r.realmPower = power(npc.getRealm(), npc.getLooseImmortalTribulations());
        // In Qi Refining, wandering cultivators report their qi layer and other cultivators report
        // the layer derived from their sub stage. Every other realm uses the sub stage ordinal.
        r.stage = npc.getRealm() == Realm.QI_REFINING
                ? npc instanceof WanderingCultivatorEntity w ? w.qiLayer()
                : ProgressionState.legacyLayer(npc.getSubStage()) : npc.getSubStage().ordinal();
        r.age = npcAge(entity);
        r.alchemyRank = npc.getAlchemyRank().ordinal();
        r.refiningRank = npc.getRefiningRank().ordinal();
        r.strength = stats(entity, npc.maxQi(), npc.getEffectiveZhenyuanAttrs());
        r.faction = npc instanceof WanderingCultivatorEntity w ? w.getSectId() : "";
        net.minecraft.nbt.CompoundTag q = entity.getPersistentData().m_128469_("QingqiuSettlement");
        // A Qingqiu settlement region replaces the sect faction with "qingqiu:", the dimension id
        // and the region number, joined by colons.
        if (q.m_128441_("Region")) r.faction = "qingqiu:"
                + level.m_46472_().m_135782_() + ":" + q.m_128454_("Region");
        r.observed = level.m_7654_().m_129783_().m_46467_();
        r.fallen = -1L;
        ledger.changed();
        return r;
    }

    private static TianjiRecord player(ServerPlayer p, TianjiSavedData ledger) {
        CultivationData d = CultivationCapability.get(p).orElse(null);
        // Players without capability data or a chosen identity produce no record.
        if (d == null || !d.hasChosenIdentity()) return null;
        TianjiRecord r = ledger.ensure(p.m_20148_());
        r.name = p.m_7755_();
        r.player = true;
        r.identity = PublicCultivationProfile.identity(d).m_6881_();
        r.race = d.getRace().id();
        r.age = d.getChronologicalAge();
        r.realm = d.realmDisplayName().m_6881_().m_130946_(" ")
                .m_7220_(d.getRealm() == Realm.QI_REFINING
                ? Component.m_237110_("progression.teldavo_cultivation.qi_layer",
                        QiLayerText.number(d.getQiLayer())) : d.stageDisplayName());
        r.rankRealm = d.getRealm();
        r.rankTribulations = d.getLooseImmortalTribulations();
        r.realmPower = power(d.getRealm(), d.getLooseImmortalTribulations());
        r.stage = d.getRealm() == Realm.QI_REFINING ? d.getQiLayer() : d.getSubStage().ordinal();
        r.alchemyRank = d.getAlchemyRank().ordinal();
        r.refiningRank = d.getRefiningRank().ordinal();
        // The attribute order matters: index 3, spell power, is the value that stats keeps.
        r.strength = stats(p, d.getMaxQi(), new int[]{
                d.getEffectiveAttrConstitution(), d.getEffectiveAttrPhysique(), d.getEffectiveAttrAgility(),
                d.getEffectiveAttrSpellPower(), d.getEffectiveAttrQiSea()
        });
        r.faction = d.getSectId();
        r.observed = p.f_8924_.m_129783_().m_46467_();
        r.fallen = -1L;
        ledger.changed();
        return r;
    }

    public static double power(Realm realm, int tribulations) {
        // Loose Immortals scale by tribulation count. Every other realm uses its base factor with
        // 0 passed as the second argument.
        return realm == Realm.LOOSE_IMMORTAL
                ? SpellBalanceTable.npcImmortalDamageFactor(tribulations)
                : SpellBalanceTable.realmDamageFactor(realm, 0);
    }

    /** Integer order consistent with the displayed realm factor (sub stage is only a tie-breaker). */
    public static long realmScore(Realm realm, int tribulations, long stage) {
        // The power is scaled by one billion and rounded, and the stage is clamped to 0 through
        // 99,999,999 and added. A power of 1.5 with stage 7 gives 1,500,000,007.
        return Math.round(power(realm, tribulations) * 1_000_000_000D)
                + Math.min(99_999_999L, Math.max(0, stage));
    }

    private static double[] stats(LivingEntity e, long qi, int[] zhenyuan) {
        // Each non-empty stack adds 1, plus 100 times its tier ordinal if it has a tier, plus its
        // refinement level. Tier ordinal 2 at refinement 3 adds 204.
        double gear = 0;
        for (ItemStack stack : equipment(e)) {
            ItemTier tier = ArtifactUpgradeRegistry.tierOf(stack.m_41720_());
            if (!stack.m_41619_()) gear += 1 + (tier == null ? 0 : tier.ordinal() * 100) + RefinementData.level(stack);
        }
        // The result is a fixed five-slot vector: qi, two entity values, the fourth zhenyuan
        // attribute (or 0 if the array is shorter), and the gear score.
        return new double[]{qi, e.m_21233_(), zhenyuan.length > 3 ? zhenyuan[3] : 0,
                e.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_), gear};
    }

    public static List<ItemStack> equipment(LivingEntity e) {
        // The list may hold empty stacks, so callers must filter them, as stats does.
        List<ItemStack> stacks = new ArrayList<>();
        e.m_20158_().forEach(stacks::add);
        // Players add four treasure and four accessory slots plus the natal treasure. Wandering
        // cultivators add four treasure slots, eight accessory slots and the natal treasure.
        if (e instanceof ServerPlayer p) CultivationCapability.get(p).ifPresent(d -> {
            for (int i = 0; i < 4; i++) {
                stacks.add(d.getTreasureSlot(i));
                stacks.add(d.getAccessorySlot(i));
            }
            stacks.add(d.getNatalTreasure());
        });
        if (e instanceof WanderingCultivatorEntity w) {
            for (int i = 0; i < 4; i++) stacks.add(w.getCultivationTreasureSlot(i));
            for (int i = 0; i < 8; i++) stacks.add(w.getCultivationAccessorySlot(i));
            stacks.add(w.getCultivationNatalTreasure());
        }
        return stacks;
    }

    public static double npcAge(LivingEntity e) {
        // Returns 0 outside a server level. The age is in years, with every 24000 ticks adding
        // one.
        if (!(e.m_9236_() instanceof ServerLevel level)) return 0;
        net.minecraft.nbt.CompoundTag t = e.getPersistentData();
        long now = level.m_7654_().m_129783_().m_46467_();
        // The first call fixes a baseline in the entity's persistent data: sect bone age for sect
        // members, native age otherwise. Later calls add the elapsed time, so a baseline of 30
        // becomes 32 after 48000 ticks.
        if (!t.m_128441_("TianjiAgeAtBirth")) {
            double initial = e instanceof WanderingCultivatorEntity w && w.hasSectMembership()
                    ? SectSavedData.npcBoneAgeYears(w) : BloodEssenceRules.nativeAge(e);
            t.m_128347_("TianjiAgeAtBirth", initial);
            t.m_128356_("TianjiBirthObserved", now);
        }
        // Clamping at 0 keeps the age from dropping below the baseline if the clock reads earlier
        // than the stored tick.
        return t.m_128459_("TianjiAgeAtBirth") + Math.max(0, now - t.m_128454_("TianjiBirthObserved")) / 24000D;
    }
}
