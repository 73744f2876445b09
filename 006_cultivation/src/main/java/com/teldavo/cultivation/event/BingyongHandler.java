/*
 * Handles thrown bingyong tokens, the soldier entities they become, and the damage rules around
 * those soldiers. launch spawns a one-item copy of a token as an item entity tagged with its owner
 * and tracks it in PENDING. On each level tick, tracked items are checked for first block contact,
 * marked with IMPACT, and passed to summon then and every tenth item tick after. summon searches
 * spots near the landing point and calls place to spawn a soldier and take one item. Join and
 * server-stop listeners rebuild or clear PENDING and BingyongSquad, and the damage listeners
 * cancel friendly or evaded hits, let wards absorb hits, add soldier crits and apply soldier
 * defence.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.AgilityEvasion;
import com.teldavo.cultivation.cultivation.LooseSpiritEffects;
import com.teldavo.cultivation.cultivation.beast.JiangshiDrainDamage;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.summon.BingyongEntity;
import com.teldavo.cultivation.entity.summon.BingyongMotion;
import com.teldavo.cultivation.entity.summon.BingyongRecall;
import com.teldavo.cultivation.entity.summon.BingyongSquad;
import com.teldavo.cultivation.entity.summon.BingyongWard;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.item.BingyongItem;
import com.teldavo.cultivation.item.CommandBannerItem;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BingyongHandler {
    /**
     * Persistent-data key holding the thrower's UUID on the item entity; summon finds the owner
     * through it, and join re-tracks items that carry it.
     */
    public static final String OWNER = "teldavo_cultivation:right_click_bingyong_owner";
    /**
     * Kept in persistent data, so an item re-tracked by join still counts as landed and skips the
     * contact test.
     */
    private static final String IMPACT = "teldavo_cultivation:bingyong_block_impact";
    /**
     * Items are held weakly; entries for removed entities are also pruned each tick.
     */
    private static final Set<ItemEntity> PENDING = Collections.newSetFromMap(new WeakHashMap<>());

    @SubscribeEvent public static void join(EntityJoinLevelEvent event) {
        // Registering on join covers soldiers spawned by place and those loaded back into a level
        // alike.
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof BingyongEntity b) BingyongSquad.register(b);
        // PENDING itself is not saved, so tagged items re-enter it when they join a level again.
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof ItemEntity i
                && i.getPersistentData().m_128403_(OWNER)) PENDING.add(i);
    }
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { BingyongSquad.clear(); PENDING.clear(); }

    public static boolean launch(ServerLevel level, LivingEntity owner, ItemStack stack) {
        if (!(stack.m_41720_() instanceof BingyongItem) || stack.m_41619_() || !owner.m_6084_()) return false;
        ItemStack copy = stack.m_41777_(); copy.m_41764_(1);
        // The copied stack's tag gets the owner's UUID and a fresh random id for this launch.
        copy.m_41784_().m_128362_("BingyongDropOwner", owner.m_20148_());
        copy.m_41784_().m_128362_("BingyongLaunch", UUID.randomUUID());
        // The spawn point is 0.45 along the owner's m_20154_ vector from m_146892_, then 0.2
        // lower.
        Vec3 at = owner.m_146892_().m_82549_(owner.m_20154_().m_82490_(.45)).m_82520_(0, -.2, 0);
        ItemEntity item = new ItemEntity(level, at.f_82479_, at.f_82480_, at.f_82481_, copy);
        item.getPersistentData().m_128362_(OWNER, owner.m_20148_());
        item.m_32010_(20);
        // The vector is 1.05 × m_20154_ plus 0.3 × the owner's m_20184_; e.g. (0,0,1) with owner
        // vector (0.2,0,0) gives (0.06,0,1.05).
        item.m_20256_(owner.m_20154_().m_82490_(1.05).m_82549_(owner.m_20184_().m_82490_(.3)));
        // When the level refuses the entity, nothing is tracked and no sound plays.
        if (!level.m_7967_(item)) return false;
        PENDING.add(item);
        level.m_5594_(null, owner.m_20183_(), SoundEvents.f_12473_, SoundSource.PLAYERS, .6f, .8f);
        return true;
    }

    @SubscribeEvent public static void tick(TickEvent.LevelTickEvent event) {
        // Runs once per server level at tick end; PENDING spans all levels, so each pass skips
        // items belonging to another level.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        PENDING.removeIf(Entity::m_213877_);
        // Iterates a copy so PENDING can change while summoning without breaking the loop.
        for (ItemEntity item : List.copyOf(PENDING)) {
            if (item.m_9236_() != level) continue;
            // first holds only on the tick contact is first seen: no IMPACT yet, one of the three
            // contact flags set, and m_186434_ finds something in the box grown by 0.04.
            boolean first = !item.getPersistentData().m_128471_(IMPACT) && (item.m_20096_()
                    || item.f_19862_ || item.f_19863_)
                    && level.m_186434_(item, item.m_20191_().m_82400_(.04)).iterator().hasNext();
            if (first) item.getPersistentData().m_128379_(IMPACT, true);
            // A landed item calls summon on its contact tick and then whenever f_19797_ is a
            // multiple of 10; e.g. contact at tick 37 tries at 37, 40, 50 and onward while the
            // item remains.
            if (!item.getPersistentData().m_128471_(IMPACT) || !first && item.f_19797_ % 10 != 0) continue;
            summon(level, item);
        }
    }

    /**
     * Returns false without spawning when the stack is not a BingyongItem, the owner checks fail,
     * creation fails, the box is blocked per clearVolume or m_46855_, or a living entity not
     * matching m_5833_ overlaps it.
     */
    public static boolean place(ServerLevel level, LivingEntity owner, ItemStack stack, Vec3 at) {
        if (!(stack.m_41720_() instanceof BingyongItem token) || stack.m_41619_() || !owner.m_6084_()) return false;
        // winged() selects which of the two soldier types is created.
        BingyongEntity soldier = (token.winged() ? ModEntities.XIANJIN_BINGYONG_WINGED
                : ModEntities.XIANJIN_BINGYONG).get().m_20615_(level);
        if (soldier == null) return false;
        soldier.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, owner.m_146908_(), 0);
        if (!BingyongMotion.clearVolume(level, owner, soldier.m_20191_()) || level.m_46855_(soldier.m_20191_())
                || !level.m_6443_(LivingEntity.class, soldier.m_20191_(),
                e -> e.m_6084_() && !e.m_5833_()).isEmpty()) return false;
        // A failed recall setup or a refused spawn returns false, and summon then moves on to its
        // next candidate.
        if (!BingyongRecall.prepare(soldier, owner, stack, at) || !level.m_7967_(soldier)) return false;
        level.m_8767_(ParticleTypes.f_123796_, at.f_82479_, at.f_82480_ + .2, at.f_82481_, 12, .45, .2, .45, .02);
        level.m_5594_(null, soldier.m_20183_(), SoundEvents.f_12009_, SoundSource.PLAYERS, .7f, .8f);
        return true;
    }

    /** Tries the landing spot and two rings of eight around it, each up to two blocks down, for a reachable spot. */
    public static boolean summon(ServerLevel level, ItemEntity item) {
        // Only a tracked, landed token with an owner found through m_8791_ in this level and
        // passing m_6084_ can spawn soldiers.
        if (item.m_213877_() || !(item.m_32055_().m_41720_() instanceof BingyongItem token)
                || !item.getPersistentData().m_128403_(OWNER) || !item.getPersistentData().m_128471_(IMPACT)) return false;
        Entity actor = level.m_8791_(item.getPersistentData().m_128342_(OWNER));
        if (!(actor instanceof LivingEntity owner) || !owner.m_6084_()) return false;
        Vec3 origin = item.m_20182_();
        // Candidates go ring 0 (origin only), then rings 1 and 2 at eight points 45 degrees apart,
        // each trying dy 0, -1, -2; the first success is the nearest ring and highest drop. E.g.
        // ring 2, i = 2 gives offset (2, 0, about 0).
        for (int ring = 0; ring <= 2; ring++) for (int i = 0; i < (ring == 0 ? 1 : 8); i++)
            for (int dy = 0; dy >= -2; dy--) {
            Vec3 column = origin.m_82520_(Math.sin(i * Math.PI / 4.0) * ring, 0, Math.cos(i * Math.PI / 4.0) * ring);
            Vec3 at = column.m_82520_(0, dy, 0);
            // Candidates whose block 0.04 below is not resident are skipped before any ray test.
            if (!ChunkResidency.isResident(level, BlockPos.m_274446_(at.m_82520_(0, -.04, 0)))) continue;
            Vec3 start = origin.m_82520_(0, .1, 0); Vec3 end = at.m_82520_(0, .1, 0);
            // The resident part of the segment must reach end within a squared distance of 1e-10;
            // otherwise the path crosses a non-resident chunk and the spot is skipped.
            if (ChunkResidency.residentRayPrefixEnd(level, start, end).m_82557_(end) > 1.0E-10) continue;
            // A collider clip that ignores fluids must miss, so the spot is reachable in a
            // straight line from the landing point.
            if (level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, item)).m_6662_() != HitResult.Type.MISS) continue;
            if (!place(level, owner, item.m_32055_(), at)) continue;
            // One item is taken only after a soldier spawns; an emptied stack leads to m_146870_
            // on the entity, otherwise a copy of the stack is passed back through m_32045_.
            item.m_32055_().m_41774_(1);
            if (item.m_32055_().m_41619_()) item.m_146870_(); else item.m_32045_(item.m_32055_().m_41777_());
            return true;
        }
        return false;
    }

    @SubscribeEvent public static void attack(AttackEntityEvent event) {
        // Attacks are cancelled whenever the m_21205_ stack holds a CommandBannerItem.
        if (event.getEntity().m_21205_().m_41720_() instanceof CommandBannerItem) event.setCanceled(true);
    }

    /**
     * Highest priority lets friendly, evaded and warded hits be cancelled before other listeners
     * see them; non-server levels, amounts of zero or less and f_268738_-tagged sources are
     * ignored.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void incoming(LivingAttackEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)
                || event.getAmount() <= 0f || event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        LivingEntity target = event.getEntity(); DamageSource source = event.getSource();
        LivingEntity attacker = CombatAttackerResolver.resolve(level, source);
        // A soldier hit by an attacker that SummonOwnerRules treats as friendly takes no hit.
        if (target instanceof BingyongEntity soldier && attacker != null && SummonOwnerRules.isFriendlyTo(soldier, attacker)) {
            event.setCanceled(true); return;
        }
        // Evasion is not reached for friendly hits on soldiers.
        if (LooseSpiritEffects.evades(event) || AgilityEvasion.evades(event)) { event.setCanceled(true); return; }
        Vec3 start = source.m_7270_();
        // Sources without a position skip the ward search.
        if (start == null || source.m_269533_(DamageTypeTags.f_268738_)) return;
        // Wards are searched along a line from the source position to the target's mid-height.
        Vec3 end = target.m_20182_().m_82520_(0, target.m_20206_() * .5, 0);
        var ward = BingyongWard.find(level, source.m_7640_(), attacker, start, end, 0);
        // A ward that takes the whole amount cancels the hit and marks it absorbed.
        if (BingyongWard.consume(ward, event.getAmount())) {
            event.setCanceled(true); LooseSpiritEffects.markAbsorbed(event);
        }
    }

    /**
     * High priority runs before the default-priority hurt listener, so when a soldier hits a
     * soldier the crit multiplies before defence subtracts.
     */
    @SubscribeEvent(priority = EventPriority.HIGH) public static void critical(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_ || !(event.getSource().m_7640_() instanceof BingyongEntity soldier)) return;
        // A roll below critRate out of 100 multiplies by 1.5; e.g. 10 damage becomes 15.
        if (soldier.m_217043_().m_188503_(100) < soldier.getAggregatedTechniqueBonus().critRate)
            event.setAmount(event.getAmount() * 1.5f);
    }

    @SubscribeEvent public static void hurt(LivingHurtEvent event) {
        // Drain damage from JiangshiDrainDamage skips all soldier defence.
        if (JiangshiDrainDamage.bypasses(event.getSource())) return;
        if (!(event.getEntity() instanceof BingyongEntity soldier) || soldier.m_9236_().f_46443_
                || event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        Technique.Bonus bonus = soldier.getAggregatedTechniqueBonus();
        // Either fire flag cancels fire-tagged damage outright.
        if (event.getSource().m_269533_(DamageTypeTags.f_268745_) && (bonus.fireResistance || bonus.fireImmune))
            { event.setCanceled(true); return; }
        // Flat defence is taken first, floored at 0, then halved: 10 damage with defence 4 and
        // damageHalve gives (10 − 4) × 0.5 = 3; defence 12 gives 0 and cancels the event.
        float amount = Math.max(0, event.getAmount() - soldier.getBodyDefense());
        if (bonus.damageHalve) amount *= 0.5f;
        event.setAmount(amount);
        if (amount <= 0) event.setCanceled(true);
    }
}
