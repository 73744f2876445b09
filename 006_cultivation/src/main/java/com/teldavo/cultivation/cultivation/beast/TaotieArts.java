/*
 * Runs the server side of the Taotie feeding arts. It decides which beast spells a caster may use,
 * picks a food target from where the caster looks, and queues that target as a timed meal. begin
 * finds the target and passes it to an eat overload, which checks it and records a MealTarget in
 * the shared EATING map. The per-entity tick event then plays chewing sounds and waits 40 time
 * units. After that it removes the entry and checks the target again before it consumes the
 * corpse, item or block and grants the meal. A caster can have only one meal pending, and the map
 * is cleared when the server stops.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.block.BoneRemainsBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.alchemy.PillEffectSpecs;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.TaotieEntity;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.event.BeastFormSyncHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server authority for tangible Taotie food seeking and eating. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TaotieArts {

    /**
     * Pending meals, keyed by caster; an entry here means the caster is busy. With weak keys, an
     * entry can disappear once its entity is gone, and each path that ends or cancels a meal
     * removes the entry.
     */
    private static final Map<LivingEntity, MealTarget> EATING = new WeakHashMap<>();

    /**
     * True only for the four Taotie spells; permits lets every other spell through without checks.
     */
    public static boolean isArt(Spell spell) {
        return spell == Spell.TAOTIE_GLUTTONY || spell == Spell.TAOTIE_DEVOUR
                || spell == Spell.TAOTIE_BIRTH || spell == Spell.TAOTIE_COMMAND;
    }

    /**
     * Devour needs only the DEMON race. Gluttony also needs a Taotie-family bloodline, and birth
     * and command further need TAOTIE_KING. Example: a DEMON whose family bloodline is not the
     * king may cast gluttony but not command.
     */
    public static boolean permits(Spell spell, Race race, BeastLineage bloodline) {
        if (!isArt(spell)) return true;
        if (spell == Spell.TAOTIE_DEVOUR) return race == Race.DEMON;
        return race == Race.DEMON && TaotieFeeding.family(bloodline)
                && (bloodline == BeastLineage.TAOTIE_KING || spell == Spell.TAOTIE_DEVOUR
                        || spell == Spell.TAOTIE_GLUTTONY);
    }

    /**
     * Taotie arts are refused when data is null; other spells pass even then.
     */
    public static boolean permits(Spell spell, CultivationData data) {
        return !isArt(spell) || data != null && permits(spell, data.getRace(), data.getBloodline());
    }

    /**
     * Message key that explains the rule in permits: devour maps to devour_only, birth and command
     * to king_only, and every other spell, non-Taotie ones included, to the generic key.
     */
    public static String requirement(Spell spell) {
        if (spell == Spell.TAOTIE_DEVOUR) return "spell.teldavo_cultivation.taotie.devour_only";
        return spell == Spell.TAOTIE_BIRTH || spell == Spell.TAOTIE_COMMAND
                ? "spell.teldavo_cultivation.taotie.king_only"
                : "spell.teldavo_cultivation.taotie.only";
    }

    /**
     * Players are read through their cultivation capability, and the result is false when it is
     * absent. CultivatorLike entities report their own bloodline, and any other entity is never a
     * king.
     */
    public static boolean king(LivingEntity entity) {
        if (entity instanceof Player player) {
            return CultivationCapability.get(player)
                    .map(data -> data.getBloodline() == BeastLineage.TAOTIE_KING).orElse(false);
        }
        return entity instanceof CultivatorLike cultivator
                && cultivator.bloodline() == BeastLineage.TAOTIE_KING;
    }

    /**
     * Either feeding art is enough to keep a meal valid; tick cancels the meal once both are lost.
     */
    private static boolean feeding(LivingEntity entity) {
        return BeastDivineAccess.learned(entity, Spell.TAOTIE_GLUTTONY)
                || BeastDivineAccess.learned(entity, Spell.TAOTIE_DEVOUR);
    }

    public static boolean busy(LivingEntity entity) {
        return EATING.containsKey(entity);
    }

    /**
     * Lets the devour cast drop its own sound when the pending meal is a corpse, or a block whose
     * meal kind is BONE or IMMORTAL_BONE. Item meals and other blocks keep the sound.
     */
    public static boolean usesEatingSoundOnly(LivingEntity caster, Spell spell) {
        if (spell != Spell.TAOTIE_DEVOUR) return false;
        var pending = EATING.get(caster);
        if (pending == null) return false;
        if (pending.entity instanceof CorpseEntity) return true;
        if (pending.expected == null) return false;
        var meal = TaotieFeeding.block(pending.expected);
        return meal == TaotieFeeding.BONE || meal == TaotieFeeding.IMMORTAL_BONE;
    }

    /**
     * Returns true only when a meal was queued or an order spell succeeded. Birth and command go
     * straight to TaotieOrders and never enter EATING.
     */
    public static boolean begin(LivingEntity caster, Spell spell) {
        if (!BeastDivineAccess.learned(caster, spell) || !caster.m_6084_()
                || !(caster.m_9236_() instanceof ServerLevel) || busy(caster)) return false;
        if (spell == Spell.TAOTIE_BIRTH) return TaotieOrders.birth(caster);
        if (spell == Spell.TAOTIE_COMMAND) return TaotieOrders.cast(caster);
        // The aim ray runs 8 units along the caster's direction vector. Block outlines stop it and
        // fluids are ignored.
        Vec3 eye = caster.m_146892_(), end = eye.m_82549_(caster.m_20154_().m_82490_(8));
        BlockHitResult hit = caster.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
                eye, end, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                net.minecraft.world.level.ClipContext.Fluid.NONE, caster));
        // An entity counts only if it is nearer than the block hit; when the ray misses, the bound
        // is a fixed 64.
        double limit = hit.m_6662_() == HitResult.Type.MISS ? 64 : eye.m_82557_(hit.m_82450_());
        Entity best = null; double bestDistance = limit;
        // Candidates come from the caster's box, stretched along the same 8-unit vector and grown
        // by 1. Gluttony looks for edible item entities, and devour looks for corpses.
        for (Entity candidate : caster.m_9236_().m_6249_(caster,
                caster.m_20191_().m_82369_(caster.m_20154_().m_82490_(8)).m_82400_(1),
                entity -> spell == Spell.TAOTIE_GLUTTONY
                        ? entity instanceof ItemEntity item && TaotieFeeding.edible(item.m_32055_())
                        : entity instanceof CorpseEntity)) {
            // Each candidate's box is grown by 0.25 before clipping, so small items are easier to
            // hit. A candidate the eye sits inside scores 0, and one the ray misses scores
            // MAX_VALUE, which never beats the bound.
            java.util.Optional<Vec3> candidateHit =
                    candidate.m_20191_().m_82400_(0.25).m_82371_(eye, end);
            double distance = candidate.m_20191_().m_82390_(eye) ? 0.0
                    : candidateHit.map(eye::m_82557_).orElse(Double.MAX_VALUE);
            if (distance < bestDistance) { bestDistance = distance; best = candidate; }
        }
        // The nearest entity wins. Only devour falls back to eating the struck block, so gluttony
        // fails when no edible item is in sight.
        if (best != null) return eat(caster, best);
        return spell == Spell.TAOTIE_DEVOUR && hit.m_6662_() == HitResult.Type.BLOCK
                && eat(caster, hit.m_82425_());
    }

    /**
     * tick repeats these checks when the meal completes, because the target may move, vanish or
     * become blocked during the 40-unit wait.
     */
    public static boolean eat(LivingEntity caster, Entity target) {
        if (busy(caster) || !feeding(caster) || target.m_213877_()
                || caster.m_20280_(target) > 100
                || !(caster.m_9236_() instanceof ServerLevel)) return false;
        if (!(target instanceof CorpseEntity)
                && !(target instanceof ItemEntity item && TaotieFeeding.edible(item.m_32055_()))) return false;
        if (!com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection.allows(
                caster.m_9236_(), target.m_20183_(), caster)) return false;
        // The sight test uses collision shapes, unlike the outline shapes used for aiming. Any
        // block between the eye and the centre of the target's box refuses the meal.
        if (caster.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(caster.m_146892_(),
                target.m_20191_().m_82399_(), net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, caster)).m_6662_() != HitResult.Type.MISS) return false;
        // ready is the current level time plus 40. A meal started at 1000 resolves on the first
        // tick where the time reaches 1040.
        EATING.put(caster, new MealTarget(target, null, null, caster.m_9236_().m_46467_() + 40)); animate(caster); return true;
    }

    /**
     * Block meals check allowed up front. They record the exact state seen, so tick can refuse the
     * meal if the block changes in the meantime.
     */
    public static boolean eat(LivingEntity caster, net.minecraft.core.BlockPos pos) {
        if (busy(caster) || !feeding(caster) || caster.m_20238_(Vec3.m_82512_(pos)) > 100
                || !allowed(caster, pos)) return false;
        net.minecraft.world.level.ClipContext sightRequest = new net.minecraft.world.level.ClipContext(
                caster.m_146892_(), Vec3.m_82512_(pos),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, caster);
        BlockHitResult sight = caster.m_9236_().m_45547_(sightRequest);
        // A miss, or a hit on pos itself, counts as clear sight; hitting any other block first
        // blocks the meal.
        if (sight.m_6662_() == HitResult.Type.BLOCK && !sight.m_82425_().equals(pos)) return false;
        BlockState state = caster.m_9236_().m_8055_(pos);
        // Only states that TaotieFeeding maps to a meal are edible.
        if (TaotieFeeding.block(state) == null) return false;
        EATING.put(caster, new MealTarget(null, pos.m_7949_(), state, caster.m_9236_().m_46467_() + 40)); animate(caster); return true;
    }

    /**
     * Shared permission gate for removing pos, used both when queuing and when resolving. The
     * server level, chunk halo residency with radius 2, sect build rights, spawn protection and
     * sect domes must all allow it.
     */
    public static boolean allowed(LivingEntity caster, net.minecraft.core.BlockPos pos) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) return false;
        if (!com.teldavo.cultivation.util.ChunkResidency.isHaloResident(level, pos, 2)
                || !com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection.allowsBuild(
                level, pos, caster)
                || com.teldavo.cultivation.util.SpellTerrainDestructionHelper.isSpawnProtected(
                level, pos) || com.teldavo.cultivation.event.SectProtectionDomeHandler
                .isProtectedByAnySectProtectionDome(level, pos)) return false;
        // Players must pass their own checks and the level's check for pos. Non-players need the
        // Forge mob-griefing event to allow them.
        if (caster instanceof ServerPlayer player) {
            if (player.m_5833_() || !player.m_36326_() || !level.m_7966_(player, pos)) return false;
        } else if (!ForgeEventFactory.getMobGriefingEvent(level, caster)) return false;
        // A block entity other than bone remains or a skull refuses the block, and so does a
        // negative m_60800_ value for its state.
        BlockEntity entity = level.m_7702_(pos);
        return (entity == null || entity instanceof BoneRemainsBlockEntity
                || entity instanceof net.minecraft.world.level.block.entity.SkullBlockEntity)
                && level.m_8055_(pos).m_60800_(level, pos) >= 0;
    }

    /**
     * Picks the eating animation by caster kind. Taotie entities call m_26573_ on their m_21573_
     * result and play track 7. Other casters that TaotieFeeding applies to get animation 7 through
     * BeastFormSyncHandler. All others fall back to m_21011_ on the main hand.
     */
    private static void animate(LivingEntity caster) {
        if (caster instanceof TaotieEntity taotie) {
            taotie.m_21573_().m_26573_();
            taotie.setTrack(7);
        } else if (TaotieFeeding.applies(caster)) {
            BeastFormSyncHandler.startAnimation(caster, 7);
        } else caster.m_21011_(InteractionHand.MAIN_HAND, true);
    }

    /**
     * Runs for every living entity on each tick, but only casters with a pending meal on a server
     * level do any work.
     */
    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        var caster = event.getEntity();
        if (!(caster.m_9236_() instanceof ServerLevel level)) return;
        MealTarget job = EATING.get(caster);
        if (job == null) return;
        // Death, removal, losing both feeding arts, time stasis or restraint drop the meal without
        // eating it.
        if (!caster.m_6084_() || caster.m_213877_() || !feeding(caster)
                || TimeStasisHandler.isEntityStopped(caster)
                || (caster instanceof com.teldavo.cultivation.entity.BeastCombatant beast
                && com.teldavo.cultivation.entity.BeastSpellCaster.isRestrained(beast))) {
            EATING.remove(caster); return;
        }
        // The chewing sound plays whenever the caster's f_19797_ counter is a multiple of 8, so
        // about every eighth tick during the wait.
        if (caster.f_19797_ % 8 == 0) {
            level.m_5594_(null, caster.m_20183_(), net.minecraft.sounds.SoundEvents.f_11912_,
                    net.minecraft.sounds.SoundSource.NEUTRAL, 0.8F,
                    0.8F + caster.m_217043_().m_188501_() * 0.3F);
        }
        if (level.m_46467_() < job.ready) return;
        // The entry is removed before the checks run again, so a failed check discards the meal
        // rather than retrying it.
        EATING.remove(caster);
        if (job.entity != null) {
            // The target must still exist in this level, be within 100, stand in allowed sect
            // territory and be in collider-shape sight.
            if (job.entity.m_213877_() || job.entity.m_9236_() != level
                    || caster.m_20280_(job.entity) > 100
                    || !com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection.allows(
                    level, job.entity.m_20183_(), caster)) return;
            if (level.m_45547_(new net.minecraft.world.level.ClipContext(caster.m_146892_(),
                    job.entity.m_20191_().m_82399_(), net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, caster)).m_6662_() != HitResult.Type.MISS) return;
            if (job.entity instanceof CorpseEntity corpse) {
                // The meal is read before consumeForTaotie runs. It is granted only when the
                // corpse's position passes allowed and the corpse accepts being consumed.
                var meal = TaotieFeeding.corpse(corpse);
                if (allowed(caster, corpse.m_20183_()) && corpse.consumeForTaotie(caster)) {
                    TaotieFeeding.grant(caster, meal);
                }
            } else if (job.entity instanceof ItemEntity item && TaotieFeeding.edible(item.m_32055_())) {
                consumeItem(caster, item);
            }
            return;
        }
        // Block meals need allowed, range and an unchanged state; a replaced or altered block is
        // left as it is.
        if (!allowed(caster, job.block) || caster.m_20238_(Vec3.m_82512_(job.block)) > 100
                || !level.m_8055_(job.block).equals(job.expected)) return;
        net.minecraft.world.level.ClipContext sightRequest = new net.minecraft.world.level.ClipContext(
                caster.m_146892_(), Vec3.m_82512_(job.block),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, caster);
        BlockHitResult sight = level.m_45547_(sightRequest);
        if (sight.m_6662_() == HitResult.Type.BLOCK && !sight.m_82425_().equals(job.block)) return;
        // Player casters post a Forge BreakEvent, and a cancelled event stops the meal, so break
        // listeners can veto it.
        if (caster instanceof ServerPlayer player && MinecraftForge.EVENT_BUS.post(
                new BlockEvent.BreakEvent(level, job.block, job.expected, player))) return;
        var meal = TaotieFeeding.block(job.expected);
        // The grant happens only after m_7471_ returns true, so a block that could not be removed
        // feeds nothing.
        if (meal != null && level.m_7471_(job.block, false)) TaotieFeeding.grant(caster, meal);
    }
    /**
     * Eats one item from the stack: the entity keeps the rest, or is discarded when that was its
     * last item.
     */
    private static void consumeItem(LivingEntity caster, ItemEntity entity) {
        var singular = entity.m_32055_().m_41777_(); singular.m_41764_(1);
        var original = singular.m_41720_();
        var remaining = entity.m_32055_().m_41777_(); remaining.m_41774_(1);
        if (remaining.m_41619_()) entity.m_146870_(); else entity.m_32045_(remaining);
        // Players finish using the single item through m_41671_, and a returned stack of a
        // different item is handed to them. Non-players turn pills into qi and fruits into years
        // through BeastArtResources, and take the player path for anything else.
        if (caster instanceof ServerPlayer) {
            ItemStack result = singular.m_41671_(caster.m_9236_(), caster);
            if (!result.m_41619_() && result.m_41720_() != original) caster.m_19983_(result);
        } else if (singular.m_41720_() instanceof com.teldavo.cultivation.item.CultivationPillItem pill) {
            // A negative qi amount is replaced by remainingStage for the caster.
            int amount = PillEffectSpecs.qiAmount(pill, pill.qiAmount());
            BeastArtResources.gain(caster, amount < 0
                    ? BeastArtResources.remainingStage(caster) : amount);
        } else if (singular.m_41720_() instanceof com.teldavo.cultivation.item.CultivationFruitItem) {
            long years = com.teldavo.cultivation.item.CultivationFruitItem.getYears(singular);
            BeastArtResources.gain(caster, years);
        } else {
            ItemStack result = singular.m_41671_(caster.m_9236_(), caster);
            if (!result.m_41619_() && result.m_41720_() != original) caster.m_19983_(result);
        }
        // Each eaten item also grants a meal whose first value is 1 plus m_188503_(100) from the
        // caster's random source.
        TaotieFeeding.grant(caster, new TaotieFeeding.Meal(1 + caster.m_217043_().m_188503_(100), 0, 0, 1));
    }
    /**
     * Clears pending meals when the server stops, so none carry into a later server run in the
     * same process.
     */
    @SubscribeEvent public static void stop(net.minecraftforge.event.server.ServerStoppedEvent event) {
        EATING.clear(); }
    /**
     * Entity meals set entity and leave block and expected null; block meals do the reverse. ready
     * is the level time at which tick resolves the meal.
     */
    private record MealTarget(Entity entity, net.minecraft.core.BlockPos block,
            BlockState expected, long ready) {}
}
