package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.DemonMaterialDropRules;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.loot.WorldNaturalLoot;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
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
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Rolls technique-manual drops when a qualifying beast combatant dies.
 *
 * <p>Rolled manuals pass through {@link WorldNaturalLoot#deathDrops} and are appended to the event's drop
 * list. Manual rolls are committed exactly once per entity, and {@code doMobLoot} gates them.
 *
 * @see BeastKnowledgeRules
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BeastTechniqueBookDropHandler {
    /** Per-technique drop probability for common (non-boss) demons. */
    public static final double BEAST_MANUAL_DROP_CHANCE = 0.03;

    /** Per-technique drop probability for Xuan Ting, which concentrates more manuals in one kill. */
    public static final double BOSS_MANUAL_DROP_CHANCE = 0.35;
    /** NBT marker showing manuals have already been rolled for this entity. */
    static final String MANUALS_COMMITTED_KEY = "teldavo_cultivation:beast_manual_drops_committed";

    /** Salt mixed into the per-death drop seed. */
    private static final long RNG_SALT = 0x6b3a9d1c5e7f2481L;

    private BeastTechniqueBookDropHandler() {}

    /** Adds rolled manuals to the assembled drop list; runs at the lowest priority. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(victim instanceof BeastCombatant beast)) return;
        if (!(victim.m_9236_() instanceof ServerLevel level)) return;
        // Checked before the marker, so deaths with doMobLoot off leave no marker behind.
        if (!level.m_46469_().m_46207_(GameRules.f_46135_)) return;
        if (!DemonMaterialDropRules.isPotentialMaterialSource(victim)) return;
        // A later drop event for the same entity rolls nothing.
        if (victim.getPersistentData().m_128471_(MANUALS_COMMITTED_KEY)) return;
        Entity resolved = SoulStateHandler.resolveDamageActor(event.getSource());
        LivingEntity attacker = SummonOwnerRules.rulingActor(resolved, level);
        // Only deaths credited to another living actor roll manuals.
        if (attacker == null || attacker == victim) return;
        // Set before rolling, so a roll with no hits still counts as committed.
        victim.getPersistentData().m_128379_(MANUALS_COMMITTED_KEY, true);

        // The seed combines UUID low bits, game time and RNG_SALT by XOR. The same entity dying on
        // the same tick always gets the same rolls.
        RandomSource random = RandomSource.m_216335_(victim.m_20148_().getLeastSignificantBits()
                ^ level.m_46467_() ^ RNG_SALT);
        List<ItemStack> rolled = WorldNaturalLoot.deathDrops(victim,
                rollManuals(knownTechniques(beast), dropChanceFor(victim), random));
        // The sound plays only when at least one manual survived deathDrops.
        if (rolled.isEmpty()) return;
        for (ItemStack stack : rolled) {
            ItemEntity item = new ItemEntity(level, victim.m_20185_(), victim.m_20227_(0.5D), victim.m_20189_(), stack);
            item.m_32060_();
            event.getDrops().add(item);
        }
        level.m_5594_(null, victim.m_20183_(), SoundEvents.f_11887_,
                SoundSource.HOSTILE, 0.8F, 1.1F);
    }

    /**
     * The techniques a beast knows, derived from its realm, UUID and bloodline. A null beast yields an
     * empty list.
     */
    public static List<Technique> knownTechniques(BeastCombatant beast) {
        if (beast == null) return List.of();
        LivingEntity body = beast.asEntity();
        return BeastKnowledgeRules.techniquesFor(beast.getRealm(),
                body.m_20148_().getLeastSignificantBits(), beast.bloodline());
    }

    /** Xuan Ting concentrates its manual loot; all other demons keep the normal scarce chance. */
    public static double dropChanceFor(LivingEntity victim) {
        return BeastCombatant.hasLineage(victim, BeastLineage.XUAN_TING)
                ? BOSS_MANUAL_DROP_CHANCE : BEAST_MANUAL_DROP_CHANCE;
    }

    /**
     * Rolls a manual for each of the beast's known techniques at {@code chance}, returning the ones that hit.
     * Each technique gets its own independent roll, so a beast can yield zero, one, or several.
     */
    public static List<ItemStack> rollManuals(List<Technique> known, double chance, RandomSource random) {
        List<ItemStack> result = new ArrayList<>();
        // Null input or a non-positive chance yields an empty mutable list.
        if (known == null || random == null || chance <= 0.0d) return result;
        for (Technique technique : known) {
            // The negated comparison also skips every roll when chance is NaN. At 0.03 with 10
            // known techniques, about 0.3 manuals are expected per kill.
            if (!(random.m_188500_() < chance)) continue;
            Item item = ModItems.techniqueBookItem(technique);
            // A technique without a book item is logged and skipped. Its roll is already consumed,
            // so later rolls are unaffected.
            if (item == null) {
                TeldavoCultivationMod.LOGGER.error(
                        "Beast manual missing from the registry: {}", technique.id());
                continue;
            }
            result.add(new ItemStack(item));
        }
        return result;
    }

    /** Rolls manuals and passes them through {@link WorldNaturalLoot#newDrops} for the given world. */
    public static List<ItemStack> rollManuals(List<Technique> known, double chance, RandomSource random,
            ResourceKey<Level> world) {
        // This overload filters through newDrops keyed by world, not deathDrops keyed by a victim.
        return WorldNaturalLoot.newDrops(world, rollManuals(known, chance, random));
    }
}
