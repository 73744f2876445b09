package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.DemonMaterialDropRules;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Drops technique manuals from slain beasts: every technique the beast knows is rolled independently. The known set is computed live
 * from {@link BeastKnowledgeRules}.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BeastTechniqueBookDropHandler {

    /** Per-manual drop chance for an ordinary beast. */
    public static final double BEAST_MANUAL_DROP_CHANCE = 0.03D;

    /** Per-manual drop chance for a Xuan Ting beast. */
    public static final double BOSS_MANUAL_DROP_CHANCE = 0.35D;

    /** Marks a victim whose manual drops have already been rolled. */
    static final String MANUALS_COMMITTED_KEY = "teldavo_cultivation:beast_manual_drops_committed";

    /**
     * Fixed salt in the drop seed. Changing it changes which manuals a given victim drops at a
     * given tick.
     */
    private static final long RNG_SALT = 0x6b3a9d1c5e7f2481L;

    private BeastTechniqueBookDropHandler() {
    }

    /**
     * LOWEST priority, so other normal-priority handlers run first. If the event was cancelled
     * earlier, this handler does not run.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(victim instanceof BeastCombatant beast)) {
            return;
        }
        if (!(victim.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // No manuals when the checked game rule is off.
        if (!level.m_46469_().m_46207_(GameRules.f_46135_)) {
            return;
        }

        if (!DemonMaterialDropRules.isPotentialMaterialSource(victim)) {
            return;
        }

        // A victim already marked has rolled its manuals; skipping it keeps one death from
        // dropping twice.
        if (victim.getPersistentData().m_128471_(MANUALS_COMMITTED_KEY)) {
            return;
        }

        // The credited attacker comes from the damage source, then passes through summon
        // ownership.
        Entity resolved = SoulStateHandler.resolveDamageActor(event.getSource());
        LivingEntity attacker = SummonOwnerRules.rulingActor(resolved, level);
        // No manuals without an attacker, or when the victim killed itself.
        if (attacker == null || attacker == victim) {
            return;
        }

        // Mark before rolling so the same death never rolls twice.
        victim.getPersistentData().m_128379_(MANUALS_COMMITTED_KEY, true);

        // Seed = UUID low bits XOR game time XOR salt. The same victim dying at the same game time
        // always gets the same rolls.
        RandomSource random = RandomSource.m_216335_(
                victim.m_20148_().getLeastSignificantBits() ^ level.m_46467_() ^ RNG_SALT);
        List<ItemStack> rolled = rollManuals(knownTechniques(beast),
                dropChanceFor(victim), random);
        if (rolled.isEmpty()) {
            return;
        }

        for (ItemStack stack : rolled) {
            ItemEntity item = new ItemEntity(level, victim.m_20185_(), victim.m_20227_(0.5D), victim.m_20189_(), stack);
            item.m_32060_();
            event.getDrops().add(item);
        }

        // One sound per death with at least one manual, however many dropped.
        level.m_5594_(null, victim.m_20183_(), SoundEvents.f_11887_, SoundSource.HOSTILE,
                0.8F, 1.1F);
    }

    /**
     * The techniques this beast knows, recomputed from its realm, UUID and bloodline.
     */
    public static List<Technique> knownTechniques(BeastCombatant beast) {
        // A null beast knows nothing.
        if (beast == null) {
            return List.of();
        }
        LivingEntity body = beast.asEntity();
        // Uses the same UUID low bits as the drop seed, so a beast's known set stays stable for
        // its whole life.
        return BeastKnowledgeRules.techniquesFor(beast.getRealm(),
                body.m_20148_().getLeastSignificantBits(), beast.bloodline());
    }

    /**
     * The per-manual chance: higher for Xuan Ting beasts.
     */
    public static double dropChanceFor(LivingEntity victim) {
        // With four known techniques, an ordinary beast drops nothing with chance 0.97^4 ≈ 0.885,
        // about 11.5% for at least one. At 35%, nothing drops with chance 0.65^4 ≈ 0.179.
        return BeastCombatant.hasLineage(victim, BeastLineage.XUAN_TING)
                ? BOSS_MANUAL_DROP_CHANCE : BEAST_MANUAL_DROP_CHANCE;
    }

    /**
     * One independent roll per technique; missing manual items are logged and skipped.
     */
    public static List<ItemStack> rollManuals(List<Technique> known, double dropChance, RandomSource random) {
        List<ItemStack> result = new ArrayList<>();
        // Null inputs or a chance of zero or less roll nothing.
        if (known == null || random == null || dropChance <= 0.0D) {
            return result;
        }

        for (Technique technique : known) {
            // Every technique consumes one draw, even when its item is missing, so list order
            // fixes the outcome for a seed. A chance of 1.0 or more always drops.
            if (!(random.m_188500_() < dropChance)) {
                continue;
            }
            Item item = ModItems.techniqueBookItem(technique);
            // A missing item skips only that manual; the rest still roll.
            if (item == null) {
                TeldavoCultivationMod.LOGGER.error(
                        "Beast manual missing from the registry: {}", technique.id());
                continue;
            }
            result.add(new ItemStack(item));
        }
        return result;
    }
}
