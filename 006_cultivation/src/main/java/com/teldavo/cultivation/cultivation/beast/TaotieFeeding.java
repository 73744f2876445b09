/*
 * Decides which bodies feed like a taotie, values each meal and applies the gains. grant routes by
 * body type: players get progress, stage chance, evolution and attributes, then spell learning and
 * a client sync. Wandering cultivators delegate, and taotie entities update their BeastCapability
 * data. tryAdvance rolls a beast breakthrough by building a temporary CultivationData and reusing
 * BreakthroughChance, with a 1200 cooldown kept in persistent data. Event handlers cancel
 * aggression toward MowuTargets.ignored targets, grant meals for finished edible items and, every
 * 20th tick, re-teach arts or try an advance.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.block.BoneRemainsBlock;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.BreakthroughChance;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationDifficulty;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.TaotieEntity;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.registry.ModBlocks;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.block.AbstractSkullBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shared rules for taotie feeding: meals from corpses, bones, living blocks
 * and food, and the gains and breakthroughs they grant.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TaotieFeeding {
    /**
     * grant passes chanceTenths to taotie.addChance, evolution to addEvolution and attributes to
     * the two attribute gains. cultivation becomes progress or qi.
     */
    public record Meal(int cultivation, int chanceTenths, int attributes, int evolution) {}
    public static final Meal LOW_CORPSE = new Meal(80, 8, 1, 8);
    public static final Meal HIGH_CORPSE = new Meal(8_000, 400, 8, 80);
    public static final Meal BONE = new Meal(40, 4, 1, 1);
    public static final Meal IMMORTAL_BONE = new Meal(8_000, 320, 8, 80);
    public static final Meal LIFE = new Meal(1, 1, 0, 0);

    /**
     * Both the plain and the king lineage count as the taotie family.
     */
    public static boolean family(BeastLineage lineage) {
        return lineage == BeastLineage.TAOTIE || lineage == BeastLineage.TAOTIE_KING;
    }
    /** Whether the body carries the taotie bloodline and feeds like a taotie. */
    public static boolean applies(LivingEntity body) {
        // Players must have a race with a bloodline and a family lineage and not be in soul state.
        // Without the capability the result is false.
        if (body instanceof Player player) return CultivationCapability.get(player)
                .map(d -> d.getRace().hasBloodline() && family(d.getBloodline()) && !d.isSoulState()).orElse(false);
        return body instanceof CultivatorLike cultivator && family(cultivator.bloodline());
    }
    public static boolean blocksNaturalCultivation(CultivationData d) {
        // A demon taotie may cultivate naturally only in human form at NASCENT_SOUL or above.
        return d.getRace() == Race.DEMON && family(d.getBloodline())
                && (!d.isHumanForm() || d.getRealm().powerIndex() < Realm.NASCENT_SOUL.powerIndex());
    }
    public static boolean blocksNaturalCultivation(LivingEntity e) {
        // e is already known to be CultivatorLike here, so the final condition reduces to not
        // human form or below NASCENT_SOUL.
        return applies(e) && e instanceof CultivatorLike body && body.race() == Race.DEMON
                && (!(e instanceof CultivatorLike c) || (!c.humanForm()
                || c.getRealm().powerIndex() < Realm.NASCENT_SOUL.powerIndex()));
    }
    /**
     * Per-stage key for player chance, for example "<realm id>:PEAK:13".
     */
    public static String stage(CultivationData d) { return d.getRealm().id() + ":" + d.getSubStage().name() + ":" + d.getQiLayer(); }
    public static double chance(CultivationData d) { return family(d.getBloodline()) ? d.taotie.chance(stage(d)) : 0.0; }

    public static boolean edible(ItemStack stack) {
        // Stacks in the f_13156_ item tag never count. Otherwise a non-empty stack counts if
        // m_41614_ holds or its use animation is EAT.
        return !stack.m_41619_() && !stack.m_204117_(ItemTags.f_13156_)
                && (stack.m_41614_() || stack.m_41780_() == UseAnim.EAT);
    }
    public static boolean highCorpse(Realm realm, long layer) {
        // Example: QI_REFINING at layer 999 is low, at 1000 high. LOOSE_IMMORTAL and any realm
        // with power at or above EARTH_IMMORTAL are always high.
        return realm == Realm.LOOSE_IMMORTAL || realm.powerIndex() >= Realm.EARTH_IMMORTAL.powerIndex()
                || realm == Realm.QI_REFINING && layer >= 1_000;
    }
    public static Meal corpse(CorpseEntity corpse) {
        // Uses the larger of the snapshot's layer and the stored TaotieCorpseQiLayer158 value.
        return highCorpse(corpse.snapshot().realm(), Math.max(corpse.snapshot().qiLayer(),
                corpse.getPersistentData().m_128454_("TaotieCorpseQiLayer158"))) ? HIGH_CORPSE : LOW_CORPSE;
    }
    public static Meal block(BlockState state) {
        // Immortal bone is checked first, then the bone group, then the living-block tag. null
        // means the block is not food.
        if (state.m_60713_(ModBlocks.IMMORTAL_BONE_BLOCK.get())) return IMMORTAL_BONE;
        if (state.m_60713_(ModBlocks.BONE_BLOCK.get()) || state.m_60713_(Blocks.f_50453_)
                || state.m_60734_() instanceof AbstractSkullBlock || state.m_60734_() instanceof BoneRemainsBlock) return BONE;
        return state.m_204336_(LIFE_BLOCKS) ? LIFE : null;
    }
    public static final TagKey<Block> LIFE_BLOCKS =
            BlockTags.create(new ResourceLocation("teldavo_cultivation", "taotie_living_blocks"));

    /**
     * Negative gains count as 0 and the sum stops at Integer.MAX_VALUE. For example, MAX_VALUE - 3
     * plus 8 gives MAX_VALUE.
     */
    private static int add(int current, int gain) { return current + Math.min(Math.max(0, gain), Integer.MAX_VALUE - current); }
    public static void grant(LivingEntity e, Meal meal) {
        if (!(e.m_9236_() instanceof ServerLevel) || !e.m_6084_()) return;
        // Non-taotie bodies gain only if they learned gluttony or devour, and they receive a tenth
        // of the cultivation: 800 for HIGH_CORPSE, 0 for LIFE by integer division.
        if (!applies(e)) {
            if (!BeastDivineAccess.learned(e, Spell.TAOTIE_GLUTTONY)
                    && !BeastDivineAccess.learned(e, Spell.TAOTIE_DEVOUR)) return;
            BeastArtResources.gain(e, meal.cultivation() / 10);
            return;
        }
        if (e instanceof ServerPlayer player) CultivationCapability.get(player).ifPresent(d -> {
            // Progress stops at Long.MAX_VALUE instead of overflowing.
            d.setCultivationProgress(d.getCultivationProgress() + Math.min(meal.cultivation(),
                    Long.MAX_VALUE - d.getCultivationProgress()));
            // Chance is stored under the current stage key, so it only helps that exact stage.
            d.taotie.addChance(stage(d), meal.chanceTenths());
            d.taotie.addEvolution(meal.evolution());
            d.setAttrConstitution(add(d.getAttrConstitution(), meal.attributes()));
            d.setAttrPhysique(add(d.getAttrPhysique(), meal.attributes()));
            // The king upgrade comes after the gains so that learn sees the new lineage.
            if (d.getRace() == Race.DEMON && d.taotie.king()) d.setBloodline(BeastLineage.TAOTIE_KING);
            learn(d);
            CapabilityEvents.syncToClient(player);
        });
        else if (e instanceof WanderingCultivatorEntity npc) npc.grantTaotieMeal(meal);
        else if (e instanceof TaotieEntity taotie) BeastCapability.get(taotie).ifPresent(d -> {
            d.addQi(meal.cultivation());
            // Beasts key chance by realm id alone, the same key tryAdvance reads.
            d.taotie.addChance(d.getRealm().id(), meal.chanceTenths());
            d.taotie.addEvolution(meal.evolution());
            taotie.addFeedingAttributes(meal.attributes());
            taotie.refreshTaotieKing();
        });
    }

    public static boolean tryAdvance(TaotieEntity t, BeastCultivationData d) {
        long now = t.m_9236_().m_46467_(); CompoundTag tag = t.getPersistentData();
        // The next time is set before the roll, so a failed roll also waits 1200.
        if (tag.m_128454_("TaotieNextBreakthrough158") > now) return false;
        tag.m_128356_("TaotieNextBreakthrough158", now + 1200L);
        // A temporary player-style state at the peak of the beast's realm, with layer 13 in
        // QI_REFINING, lets BreakthroughChance judge the beast.
        CultivationData state = new CultivationData(); state.setRace(Race.DEMON); state.setBloodline(t.beastLineage());
        state.setRealm(d.getRealm()); state.setSubStage(SubStage.PEAK);
        if (d.getRealm() == Realm.QI_REFINING) state.setQiLayer(13);
        state.setCultivationDifficulty(CultivationDifficulty.byId(ModCommonConfig.forcedCultivationDifficulty()));
        // The beast's chance is multiplied by 10 and capped before it is stored, for example 2.5
        // becomes 25.
        state.taotie.addChance(stage(state), (int) Math.min(Integer.MAX_VALUE, d.taotie.chance(d.getRealm().id()) * 10));
        // Succeeds when the roll scaled by 100 falls below the total. With a total of 30, rolls
        // under 0.30 advance.
        if (t.m_217043_().m_188500_() * 100 >= BreakthroughChance.total(state)) return false;
        d.advanceTaotieOnce();
        return true;
    }

    public static void learn(CultivationData d) {
        if (d == null || d.getRace() != Race.DEMON || !family(d.getBloodline())) return;
        // Spells are refreshed only when gluttony or devour is missing, or a king lacks birth or
        // command.
        if (!d.hasSpell(Spell.TAOTIE_GLUTTONY) || !d.hasSpell(Spell.TAOTIE_DEVOUR)
                || d.getBloodline() == BeastLineage.TAOTIE_KING
                && (!d.hasSpell(Spell.TAOTIE_BIRTH) || !d.hasSpell(Spell.TAOTIE_COMMAND))) {
            d.ensureSpellsForRealm();
        }
    }

    @SubscribeEvent public static void target(LivingChangeTargetEvent event) {
        // Taotie-bloodline mobs cannot switch to targets that MowuTargets ignores.
        if (event.getEntity() instanceof Mob && applies(event.getEntity()) && MowuTargets.ignored(event.getNewTarget())) event.setCanceled(true);
    }
    @SubscribeEvent public static void hit(LivingAttackEvent event) {
        // Attacks from such mobs on ignored entities are cancelled as well.
        if (event.getSource().m_7639_() instanceof Mob mob && (applies(mob) && MowuTargets.ignored(event.getEntity()))) event.setCanceled(true);
    }
    @SubscribeEvent public static void finished(LivingEntityUseItemEvent.Finish event) {
        if (edible(event.getItem()) && applies(event.getEntity()))
            grant(event.getEntity(), new Meal(1 + event.getEntity().m_217043_().m_188503_(100), 0, 0, 1));
    }
    @SubscribeEvent public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        // Runs when f_46443_ is false, on every 20th f_19797_ value.
        if (!e.m_9236_().f_46443_ && e.f_19797_ % 20 == 0 && applies(e)) {
            if (e instanceof ServerPlayer player) CultivationCapability.get(player).ifPresent(d -> {
                if (d.getRace() != Race.DEMON) return;
                // Repeats learn's condition so the client sync is sent only when a spell is
                // missing.
                boolean missing = !d.hasSpell(Spell.TAOTIE_GLUTTONY) || !d.hasSpell(Spell.TAOTIE_DEVOUR)
                        || d.getBloodline() == BeastLineage.TAOTIE_KING
                        && (!d.hasSpell(Spell.TAOTIE_BIRTH) || !d.hasSpell(Spell.TAOTIE_COMMAND));
                if (missing) { learn(d); CapabilityEvents.syncToClient(player); }
            });
            else if (e instanceof TaotieEntity t) BeastCapability.get(t).ifPresent(d -> tryAdvance(t, d));
        }
    }
}
