/*
 * Builds or refreshes a TianjiRecord in the server's ledger from a living entity. observe drops
 * entities outside a ServerLevel, fake players, non-cultivators, manufactured summons and excluded
 * wanderers. It then hands players to player() or fills the record itself from CultivatorLike
 * accessors. Both paths set name, identity, realm text, realmPower from power(), stage, crafting
 * ranks and a five-value strength array from stats(), which scores gear gathered by equipment().
 * Each path stamps observed with the current tick, resets fallen to -1 and calls ledger.changed()
 * before returning the record. realmScore packs power and stage into one sortable long, and npcAge
 * stores a birth age in persistent data the first time it runs.
 */
package com.teldavo.cultivation.tianji;

import com.teldavo.cultivation.cultivation.BloodEssenceRules;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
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

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayer;

/** Records observed players and cultivator NPCs into the Tianji ledger. */
public final class TianjiObservation {
    private TianjiObservation() {}

    /**
     * Returns null for anything not recorded; otherwise returns the record that ledger.ensure
     * gives for the entity's UUID, with its fields overwritten in place.
     */
    public static TianjiRecord observe(LivingEntity entity) {
        // Client-side entities and fake players never produce a record.
        if (!(entity.m_9236_() instanceof ServerLevel level)
                || entity instanceof FakePlayer) return null;
        TianjiSavedData ledger = TianjiSavedData.get(level.m_7654_());
        if (entity instanceof ServerPlayer player) return player(player, ledger);
        if (!(entity instanceof CultivatorLike npc) || npc.isManufacturedSummon()) return null;
        // Difu reapers, soul-state NPCs and role 2 are kept off the roster.
        if (entity instanceof WanderingCultivatorEntity w && (
                w.isDifuReaper()
                        || w.isNpcSoulState()
                        || w.tianjiState().m_128451_("Role") == 2)) return null;
        // The pills and artifacts counts are not set on this path, so an existing record keeps
        // whatever values it already had.
        TianjiRecord r = ledger.ensure(entity.m_20148_());
        r.name = npc.getCultivatorName(); r.race = npc.race().id(); r.player = false;
        r.identity = npc.getSectIdentityComponent().m_6881_();
        // An empty sect identity falls back to the beast label for BeastCombatant entities and to
        // the entity type's description for others.
        if (r.identity.getString().isEmpty()) r.identity = entity instanceof BeastCombatant ?
                Component.m_237115_("hud.teldavo_cultivation.npc_overhead.identity.beast") :
                entity.m_6095_().m_20676_();
        r.realm = npc.realmDisplayName().m_6881_().m_130946_(" ").m_7220_(npc.stageDisplayName());
        r.realmPower = power(npc.getRealm(), npc.getLooseImmortalTribulations());
        // In Qi Refining a wanderer's stage is its qi layer; every other case uses the sub-stage
        // ordinal.
        r.stage = npc.getRealm() == Realm.QI_REFINING && npc instanceof WanderingCultivatorEntity w ?
                w.qiLayer() : npc.getSubStage().ordinal();
        r.age = npcAge(entity); r.alchemyRank = npc.getAlchemyRank().ordinal();
        r.refiningRank = npc.getRefiningRank().ordinal();
        r.strength = stats(entity, npc.maxQi(), npc.getEffectiveZhenyuanAttrs());
        r.faction = npc instanceof WanderingCultivatorEntity w ? w.getSectId() : "";
        // Qingqiu settlers are keyed by dimension and region.
        CompoundTag q = entity.getPersistentData().m_128469_("QingqiuSettlement");
        // A saved settlement Region replaces any sect id set just above, so a settler is filed
        // under its region.
        if (q.m_128441_("Region")) r.faction = "qingqiu:"
                + level.m_46472_().m_135782_() + ":" + q.m_128454_("Region");
        // Resetting fallen to -1 marks the cultivator as alive again, even if an earlier
        // observation recorded a fall.
        r.observed = level.m_7654_().m_129783_().m_46467_(); r.fallen = -1L;
        ledger.changed(); return r;
    }

    /**
     * Player counterpart of the NPC path in observe, reading every value from the player's
     * CultivationData instead of entity accessors.
     */
    private static TianjiRecord player(ServerPlayer p, TianjiSavedData ledger) {
        CultivationData d = CultivationCapability.get(p).orElse(null);
        // Only players who have chosen an identity are recorded.
        if (d == null || !d.hasChosenIdentity()) return null;

        TianjiRecord r = ledger.ensure(p.m_20148_());
        r.name = p.m_7755_(); r.player = true;
        r.identity = PublicCultivationProfile.identity(d).m_6881_();
        r.race = d.getRace().id(); r.age = d.getChronologicalAge();
        // Qi Refining shows the numbered qi layer after the realm name; other realms show the
        // sub-stage name.
        r.realm = d.realmDisplayName().m_6881_().m_130946_(" ").m_7220_(d.getRealm() == Realm.QI_REFINING
                ? Component.m_237110_("progression.teldavo_cultivation.qi_layer",
                QiLayerText.number(d.getQiLayer())) : d.getSubStage().displayName());
        r.realmPower = power(d.getRealm(), d.getLooseImmortalTribulations());
        r.stage = d.getRealm() == Realm.QI_REFINING ? d.getQiLayer() : d.getSubStage().ordinal();
        r.alchemyRank = d.getAlchemyRank().ordinal(); r.refiningRank = d.getRefiningRank().ordinal();
        // The attribute order places spell power at index 3, which is the only index stats reads.
        r.strength = stats(p, d.getMaxQi(), new int[]{
                d.getEffectiveAttrConstitution(), d.getEffectiveAttrPhysique(), d.getEffectiveAttrAgility(),
                d.getEffectiveAttrSpellPower(), d.getEffectiveAttrQiSea()});
        r.faction = d.getSectId(); r.observed = p.f_8924_.m_129783_().m_46467_(); r.fallen = -1L;
        ledger.changed(); return r;
    }

    /**
     * Only Loose Immortals scale with their tribulation count; every other realm ignores
     * tribulations and uses the realm factor at 0.
     */
    public static double power(Realm realm, int tribulations) {
        return realm == Realm.LOOSE_IMMORTAL
                ? SpellBalanceTable.npcImmortalDamageFactor(tribulations)
                : SpellBalanceTable.realmDamageFactor(realm, 0);
    }

    /**
     * Power is scaled by a billion and the stage, clamped to 0..99,999,999, is added. A power of
     * 1.5 at stage 3 gives 1,500,000,003. Powers that differ by at least 0.1 therefore always
     * outrank any stage.
     */
    public static long realmScore(Realm realm, int tribulations, long stage) {
        return Math.round(power(realm, tribulations) * 1_000_000_000D)
                + Math.min(99_999_999L, Math.max(0L, stage));
    }

    /**
     * Returns qi, m_21233_, spell power, the f_22284_ attribute and a gear score, in that order;
     * POWER compares these indices in turn.
     */
    private static double[] stats(LivingEntity e, long qi, int[] z) {
        double gear = 0;
        for (ItemStack s : equipment(e)) {
            ItemTier tier = ArtifactUpgradeRegistry.tierOf(s.m_41720_());
            // Each non-empty stack adds 1, plus 100 per tier ordinal, plus its refinement level. A
            // tier-2 artifact refined to 3 adds 204, and an untiered plain item adds 1.
            if (!s.m_41619_()) gear += 1 + (tier == null ? 0 : tier.ordinal() * 100) + RefinementData.level(s);
        }
        // Index 3 of the zhenyuan attributes is spell power.
        return new double[]{qi, e.m_21233_(), z.length > 3 ? z[3] : 0,
                e.m_21133_(Attributes.f_22284_), gear};
    }

    /** Every cultivation equipment slot convertible to a stack. */
    public static List<ItemStack> equipment(LivingEntity e) {
        // Empty stacks stay in the list; stats skips them with its emptiness check.
        List<ItemStack> stacks = new ArrayList<>();
        e.m_20158_().forEach(stacks::add);
        // Players add four treasure slots, four accessory slots and the natal treasure.
        if (e instanceof ServerPlayer p) CultivationCapability.get(p).ifPresent(d -> {
            for (int i = 0; i < 4; i++) { stacks.add(d.getTreasureSlot(i)); stacks.add(d.getAccessorySlot(i)); }
            stacks.add(d.getNatalTreasure());
        });
        if (e instanceof WanderingCultivatorEntity w) {
            // Wanderers add four treasure slots, eight accessory slots and their natal treasure.
            for (int i = 0; i < 4; i++) stacks.add(w.getCultivationTreasureSlot(i));
            for (int i = 0; i < 8; i++) stacks.add(w.getCultivationAccessorySlot(i));
            stacks.add(w.getCultivationNatalTreasure());
        }
        return stacks;
    }

    /**
     * Returns 0 off the server; otherwise returns the stored birth age plus elapsed days counted
     * as years.
     */
    public static double npcAge(LivingEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return 0;
        CompoundTag t = entity.getPersistentData(); long now = level.m_7654_().m_129783_().m_46467_();
        // The birth age is recorded once, on first observation.
        if (!t.m_128441_("TianjiAgeAtBirth")) {
            // Sect members start from their sect's bone age; everyone else starts from
            // BloodEssenceRules.nativeAge.
            double initial = entity instanceof WanderingCultivatorEntity w && w.hasSectMembership() ?
                    SectSavedData.npcBoneAgeYears(w) : BloodEssenceRules.nativeAge(entity);
            t.m_128347_("TianjiAgeAtBirth", initial); t.m_128356_("TianjiBirthObserved", now);
        }
        // Elapsed ticks divided by 24000, the length of a day, add one per day. A birth age of 30
        // read 48000 ticks after the stamp gives 32.0. The max keeps the result from shrinking if
        // the tick count goes backwards.
        return t.m_128459_("TianjiAgeAtBirth") + Math.max(0, now - t.m_128454_("TianjiBirthObserved")) / 24000.0;
    }
}
