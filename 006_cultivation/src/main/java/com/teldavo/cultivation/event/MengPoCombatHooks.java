/*
 * Runs the Meng Po NPC's combat on the server. Every tenth tick, tick chooses between going home,
 * travel casts, dodging incoming projectiles and a six-step attack rotation. A committed melee or
 * earth cast lives as a tag in the NPC's persistent data, and castTick advances it each tick until
 * its release age and its end age. Released casts, and hard landings in the fall hook, create a
 * power entity through spawn. Pursuit is checked each tick against a 6000-tick timeout and against
 * deaths that the death hook and committedDeath write to MengPoBridgeSavedData.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.equipment.EquipmentOwnerRules;
import com.teldavo.cultivation.cultivation.mengpo.MengPoBridgeSavedData;
import com.teldavo.cultivation.cultivation.mengpo.MengPoPose;
import com.teldavo.cultivation.cultivation.race.WuCultivationRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.MengPoPowerEntity;
import com.teldavo.cultivation.entity.npc.MengPoEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.talisman.TalismanTriggerEventRuntime;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MengPoCombatHooks {
    /**
     * Persistent-data key for the committed cast. Its presence alone is what makes the NPC busy,
     * so removing it cancels or ends the cast.
     */
    private static final String CAST = "MengPoCommittedCast";
    private MengPoCombatHooks() {}

    /**
     * castTick removes the tag at the cast's end age or when the cast is interrupted, and that
     * ends the busy state.
     */
    public static boolean busy(MengPoEntity npc) { return npc.getPersistentData().m_128441_(CAST); }
    public static boolean beginMelee(MengPoEntity npc, LivingEntity target) { return begin(npc, Spell.POWER_LAW, target); }

    /**
     * Returns whether the spell took effect. A null, soul-state, busy or controlled NPC is
     * refused. Soup and the two travel spells finish at once. POWER_LAW and the two earth spells
     * become a committed cast, and any other spell returns false.
     */
    public static boolean begin(MengPoEntity npc, Spell spell, LivingEntity target) {
        if (npc == null || npc.isNpcSoulState() || busy(npc)
                || MengPoForceHandler.isControlled(npc) || npc.isCombatActionSuppressedByControl()) {
            return false;
        }
        // The first hand holding a bowl loses one bowl. If that empties the stack, the soup takes
        // the hand. Otherwise it goes to the NPC's container and any leftover is dropped. With no
        // bowl in either hand the result is false.
        if (spell == Spell.MENGPO_SOUP) {
            for (InteractionHand hand : InteractionHand.values()) {
                if (npc.m_21120_(hand).m_150930_(Items.f_42399_)) {
                    ItemStack bowls = npc.m_21120_(hand);
                    bowls.m_41774_(1);
                    ItemStack soup = new ItemStack(ModItems.MENG_PO_SOUP.get());
                    if (bowls.m_41619_()) npc.m_21008_(hand, soup);
                    else {
                        ItemStack remainder = npc.m_35311_().m_19173_(soup);
                        if (!remainder.m_41619_()) npc.m_19983_(remainder);
                    }
                    return true;
                }
            }
            return false;
        }
        if (spell == Spell.SHRINK_EARTH || spell == Spell.SHATTER_VOID) {
            // Travel needs a target standing in a server level, which also becomes the destination
            // level.
            if (target == null || !(target.m_9236_() instanceof ServerLevel destination)) return false;
            Vec3 outward = npc.m_20182_().m_82546_(target.m_20182_());
            // If caster and target share a position, normalizing a zero vector is undefined, so +X
            // is used. Example: caster (10,64,0) and target (0,64,0) give outward (10,0,0) and an
            // exit at (4,64,0).
            if (outward.m_82556_() < 1.0E-6D) outward = new Vec3(1, 0, 0);
            // Arrive a few blocks off the target, on the side the caster came from
            Vec3 exit = target.m_20182_().m_82549_(outward.m_82541_().m_82490_(4.0D));
            // The last flag passed to request is true only for SHATTER_VOID.
            return MengPoTravelHandler.request(npc, destination, exit, spell == Spell.SHATTER_VOID);
        }
        if (spell != Spell.POWER_LAW && spell != Spell.EARTH_SUPPRESSION && spell != Spell.EARTH_UPHEAVAL) {
            return false;
        }
        // Aim runs from the NPC's eye to the target's eye, normalized. With no target it uses the
        // NPC's look vector.
        Vec3 direction = target == null ? npc.m_20154_()
                : target.m_146892_().m_82546_(npc.m_146892_()).m_82541_();
        // Yaw in degrees is atan2(-x, z). Direction (0,0,1) gives 0, and (-1,0,0) gives 90.
        float fixedYaw = (float) (Math.atan2(-direction.f_82479_, direction.f_82481_) * 180.0D / Math.PI);
        // Body and head are turned to the same yaw so the pose faces the stored direction.
        npc.m_146922_(fixedYaw); npc.f_20883_ = fixedYaw; npc.f_20885_ = fixedYaw;
        // The action lengths 72 and 57 must match the end ages in castTick, or the pose and the
        // cast tag would finish at different times.
        if (!npc.beginMengPoAction(spell == Spell.POWER_LAW ? 4 : 3,
                spell == Spell.POWER_LAW ? 72 : 57)) return false;
        // The aim point is saved only when there is a target. The melee release reads it to
        // re-aim.
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Spell", spell.id()); tag.m_128405_("Age", 0); tag.m_128350_("Yaw", fixedYaw);
        tag.m_128347_("X", direction.f_82479_); tag.m_128347_("Y", direction.f_82480_); tag.m_128347_("Z", direction.f_82481_);
        if (target != null) {
            Vec3 aim = target.m_146892_();
            tag.m_128347_("AimX333", aim.f_82479_); tag.m_128347_("AimY333", aim.f_82480_); tag.m_128347_("AimZ333", aim.f_82481_);
        }
        npc.getPersistentData().m_128365_(CAST, tag);
        // Navigation stops so the NPC stands still while winding up.
        npc.m_21573_().m_26573_();
        return true;
    }

    /**
     * Advances a committed cast by one tick. An unknown spell id drops the tag. Time stasis pauses
     * the cast without changing its age. Control suppression or soul state cancels it.
     */
    private static void castTick(MengPoEntity npc) {
        CompoundTag tag = npc.getPersistentData().m_128469_(CAST);
        Spell spell = Spell.byId(tag.m_128461_("Spell"));
        if (spell == null) { npc.getPersistentData().m_128473_(CAST); return; }
        if (TimeStasisHandler.isEntityStopped(npc)) return;
        if (npc.isCombatActionSuppressedByControl() || npc.isNpcSoulState()) { npc.getPersistentData().m_128473_(CAST); return; }
        // Age rises before the checks, so the first tick after begin is age 1.
        int age = tag.m_128451_("Age") + 1; tag.m_128405_("Age", age);
        float fixedYaw = tag.m_128457_("Yaw");
        npc.m_146922_(fixedYaw); npc.f_20883_ = fixedYaw; npc.f_20885_ = fixedYaw;
        npc.m_21573_().m_26573_();
        boolean melee = spell == Spell.POWER_LAW;
        int release = melee ? 37 : 25;
        // The Committed flag makes the release fire once while age keeps rising. Melee releases at
        // age 37 and ends at 72, the earth spells at 25 and 57.
        if (age >= release && !tag.m_128471_("Committed")) {
            tag.m_128379_("Committed", true);
            Vec3 direction = new Vec3(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"));
            // The origin comes from the stored yaw and the NPC's current position, so it follows
            // the NPC if it has been moved.
            Vec3 origin = melee ? MengPoPose.staffTip(4, 37.0D, fixedYaw, npc.m_20182_())
                    : MengPoPose.staffGroundTip(3, 24.4D, fixedYaw, npc.m_20182_());
            // Melee re-aims from the staff tip to the target's eye as stored at begin, not where
            // the target is now.
            if (melee && tag.m_128441_("AimX333")) direction = new Vec3(
                    tag.m_128459_("AimX333"), tag.m_128459_("AimY333"), tag.m_128459_("AimZ333")).m_82546_(origin).m_82541_();
            MengPoPowerEntity.Kind kind = melee ? MengPoPowerEntity.Kind.PUNCH
                    : (spell == Spell.EARTH_SUPPRESSION ? MengPoPowerEntity.Kind.SUPPRESSION : MengPoPowerEntity.Kind.UPHEAVAL);
            // Melee uses physicalDamage. The earth spells scale the spell's base damage through
            // SpellScalingHelper.
            float damage = melee ? physicalDamage(npc) : SpellScalingHelper.scaledDamageFloat(npc, spell, spell.damage());
            spawn(npc, kind, origin, direction, damage);
        }
        // Removing the tag here clears the busy state for the next tick.
        if (age >= (melee ? 72 : 57)) npc.getPersistentData().m_128473_(CAST);
    }

    /**
     * The attribute value times 2.5 plus final muscle times 2, with a floor of 1. Attribute 4 and
     * muscle 3 give 16, and both at 0 give 1.
     */
    public static float physicalDamage(LivingEntity caster) {
        return (float) Math.max(1.0D, caster.m_21133_(Attributes.f_22281_) * 2.5D
                + WuCultivationRules.finalMuscle(caster) * 2.0D);
    }

    /**
     * Passes three callbacks to MengPoTravelHandler.settlePending. The check refuses a dead,
     * soul-state, suppressed or controlled NPC, or one short of the cost, and otherwise deducts
     * the Qi. The second adds the cost back. The third offers a spellcast trigger for the first
     * living entity with the NPC's UUID in any level.
     */
    public static void settleNpcTravel(WanderingCultivatorEntity npc, Spell spell, long cost) {
        MengPoTravelHandler.settlePending(npc, () -> {
            if (!npc.m_6084_() || npc.isNpcSoulState() || npc.isCombatActionSuppressedByControl()
                    || MengPoForceHandler.isControlled(npc) || npc.getCurrentQi() < cost) return false;
            npc.deductQi(cost);
            return true;
        }, () -> npc.addQi(cost), () -> {
            for (ServerLevel world : ((ServerLevel) npc.m_9236_()).m_7654_().m_129785_()) {
                if (world.m_8791_(npc.m_20148_()) instanceof LivingEntity living) {
                    TalismanTriggerEventRuntime.offerSpellcast(living);
                    break;
                }
            }
        });
    }

    /**
     * Same as the full overload with the treasure-origin flag off.
     */
    public static boolean spawn(LivingEntity caster, MengPoPowerEntity.Kind kind, Vec3 origin, Vec3 direction, float damage) {
        return spawn(caster, kind, origin, direction, damage, false);
    }

    /**
     * Returns false on a client level, when the entity type yields no entity, or when the level
     * refuses to add it. The sound plays only after a successful add, with one sound for PUNCH and
     * another for every other kind.
     */
    public static boolean spawn(LivingEntity caster, MengPoPowerEntity.Kind kind, Vec3 origin,
                                Vec3 direction, float damage, boolean fromTreasure) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) return false;
        MengPoPowerEntity power = ModEntities.MENGPO_POWER.get().m_20615_(level);
        if (power == null) return false;
        power.configure(caster, kind, origin, direction, damage);
        // The treasure mark is set before the entity joins the level.
        if (fromTreasure) power.markTreasureOrigin();
        if (!level.m_7967_(power)) return false;
        level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                kind == MengPoPowerEntity.Kind.PUNCH ? SoundEvents.f_11913_ : SoundEvents.f_215771_,
                SoundSource.HOSTILE, 3.2F, 0.62F);
        return true;
    }

    /**
     * Pursuit ends on a 6000-tick timeout, on a clock that went backwards, on a recorded death at
     * or after the start, or when the found enemy counts as dead. Example: start 1000 and now 7000
     * give 6000, which ends it. A negative recorded death value counts as no death.
     */
    public static void reconcilePursuit(MengPoEntity npc) {
        if (!(npc.m_9236_() instanceof ServerLevel level) || npc.pursuedTargetId() == null) return;
        UUID target = npc.pursuedTargetId();
        long since = npc.getPersistentData().m_128454_("MengPoHostilitySince");
        long now = npc.hostilityClock();
        long death = MengPoBridgeSavedData.latestDeath(level.m_7654_(), npc.m_20148_(), target);
        LivingEntity enemy = findEnemy(level, target);
        // Pursuit ends when it times out, the clock went backwards, or the target has died since it began
        if (now < since || now - since >= 6000L || (death >= 0L && death >= since)
                || (enemy != null && isDead(enemy))) npc.completePursuit();
    }

    /**
     * Searches every server level by UUID. A null id, a missing entity or a non-living entity
     * gives null.
     */
    private static LivingEntity findEnemy(ServerLevel level, UUID id) {
        if (id == null) return null;
        for (ServerLevel world : level.m_7654_().m_129785_()) {
            if (world.m_8791_(id) instanceof LivingEntity living) return living;
        }
        return null;
    }

    /**
     * Writes the victim's death time to saved data, then clears hostility toward the victim's UUID
     * in every Meng Po in every level.
     */
    public static void committedDeath(LivingEntity victim) {
        if (!(victim.m_9236_() instanceof ServerLevel level)) return;
        MinecraftServer server = level.m_7654_();
        UUID target = victim.m_20148_();
        MengPoBridgeSavedData.recordDeath(server, target, server.m_129783_().m_46467_());
        for (ServerLevel world : server.m_129785_()) for (Entity entity : world.m_8583_()) {
            if (entity instanceof MengPoEntity pursuer) pursuer.clearHostilityTowardPlayer(target);
        }
    }

    /**
     * Pursuit is reconciled before the busy check, so it can end mid-cast. A busy NPC only
     * advances its cast. New decisions wait for stasis, suppression and pending travel to clear.
     */
    public static void tick(MengPoEntity npc) {
        if (!(npc.m_9236_() instanceof ServerLevel level) || !npc.m_6084_()) return;
        reconcilePursuit(npc);
        if (npc.isNpcSoulState()) { npc.getPersistentData().m_128473_(CAST); return; }
        if (busy(npc)) { castTick(npc); return; }
        if (TimeStasisHandler.isEntityStopped(npc)) return;
        if (npc.isCombatActionSuppressedByControl() || MengPoTravelHandler.isPending(npc)) return;
        // Decisions run on every tenth tick only.
        if (npc.f_19797_ % 10 != 0) return;
        UUID pursued = npc.pursuedTargetId();
        LivingEntity target = findEnemy(level, pursued);
        if (pursued == null || target == null) {
            // No one to chase: return home
            ServerLevel home = level.m_7654_().m_129880_(npc.getHomeDimension());
            // 0.36 is a squared distance, so the NPC travels home only when it is more than 0.6
            // blocks from the home point or in another level.
            if (home != null && (npc.m_9236_() != home || npc.m_20182_().m_82557_(
                    Vec3.m_82539_(npc.getHomePosition())) > 0.36D)) {
                MengPoTravelHandler.requestExact(npc, home, Vec3.m_82539_(npc.getHomePosition()), true);
            }
            npc.m_21573_().m_26573_();
            return;
        }
        // A player matching either check loses targeting but stays the pursued target, so the
        // chase can resume later.
        if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
            npc.m_6710_(null); return;
        }
        if (target.m_9236_() == npc.m_9236_() && !npc.canTargetUnderCombatPolicy(target)) {
            npc.m_6710_(null); return;
        }
        npc.m_6710_(target);
        // Squared distances are compared. Past 128 blocks, or in another level, SHATTER_VOID is
        // cast. From 30 to 128 blocks, SHRINK_EARTH is cast.
        if (target.m_9236_() != npc.m_9236_() || npc.m_20280_(target) > 128.0D * 128.0D) {
            NpcSpellCaster.cast(npc, Spell.SHATTER_VOID, target);
            return;
        }
        double distance = npc.m_20280_(target);
        if (distance > 30.0D * 30.0D) { NpcSpellCaster.cast(npc, Spell.SHRINK_EARTH, target); return; }
        // Projectiles nearby that are heading towards the npc
        boolean threatened = !level.m_6443_(Projectile.class,
                npc.m_20191_().m_82400_(8.0D), projectile -> projectile.m_19749_() != npc
                        && projectile.m_20184_().m_82526_(npc.m_20182_().m_82546_(projectile.m_20182_())) > 0.0D)
                .isEmpty();
        // The dodge runs only on every fortieth tick. On the other tenth ticks a threatened NPC
        // falls through to the attack rotation. The look vector crossed with up gives a horizontal
        // sidestep of 9 blocks, and Qi is checked before the travel request.
        if (threatened && npc.f_19797_ % 40 == 0) {
            Vec3 side = npc.m_20154_().m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(9.0D);
            long cost = NpcSpellCaster.spellCostForCast(npc, Spell.SHRINK_EARTH);
            if (npc.getCurrentQi() >= cost && MengPoTravelHandler.request(npc, level, npc.m_20182_().m_82549_(side), false)) {
                settleNpcTravel(npc, Spell.SHRINK_EARTH, cost);
            }
            return;
        }
        // Rotation by cycle mod 6: steps 0 and 2 melee, 1 suppression, 3 upheaval, 4 stasis, 5
        // reflection. A failed stasis or reflection falls back to melee. The cycle advances only
        // when something started, so a failed step 1 or 3 is retried. Example: cycle 4, stasis
        // fails, melee starts, and the cycle becomes 5.
        long cycle = npc.getPersistentData().m_128454_("MengPoAttackCycle");
        boolean started = false;
        if (cycle % 6L == 4L) started = NpcSpellCaster.cast(npc, Spell.TIME_STASIS, target);
        else if (cycle % 6L == 5L) started = NpcSpellCaster.cast(npc, Spell.SPELL_REFLECTION, npc);
        else if (cycle % 6L == 1L) started = NpcSpellCaster.cast(npc, Spell.EARTH_SUPPRESSION, target);
        else if (cycle % 6L == 3L) started = NpcSpellCaster.cast(npc, Spell.EARTH_UPHEAVAL, target);
        else started = beginMelee(npc, target);
        if (!started && cycle % 6L >= 4L) started = beginMelee(npc, target);
        if (started) npc.getPersistentData().m_128356_("MengPoAttackCycle", cycle + 1L);
    }

    /**
     * Counts as dead when the entity is not alive, or when a wandering cultivator or a player with
     * the capability is in soul state.
     */
    private static boolean isDead(LivingEntity entity) {
        return !entity.m_6084_() || entity instanceof WanderingCultivatorEntity npc && npc.isNpcSoulState()
                || entity instanceof ServerPlayer player && CultivationCapability.get(player).map(CultivationData::isSoulState).orElse(false);
    }

    /**
     * Lowest priority with canceled events included, so it sees the final state. Only deaths that
     * CommittedDeathLedger confirms are recorded, stamped with the same game time that
     * committedDeath uses.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void death(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        long now = ((ServerLevel) event.getEntity().m_9236_()).m_7654_().m_129783_().m_46467_();
        if (CommittedDeathLedger.isCommitted(event, event.getEntity())) {
            MengPoBridgeSavedData.recordDeath(((ServerLevel) event.getEntity().m_9236_()).m_7654_(), event.getEntity().m_20148_(), now);
        }
    }

    /**
     * A fall of 6 or more by a power user creates a landing shockwave at 2.5% of physicalDamage
     * and removes the fall damage. Physical damage 16 gives 0.4.
     */
    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        LivingEntity caster = event.getEntity();
        if (caster.m_9236_().f_46443_ || event.getDistance() < 6.0F) return;
        // A player qualifies without soul state by knowing POWER_LAW, or by holding the staff in
        // the main hand when ordinary equipment is allowed. The staff branch binds as one && term.
        boolean power = caster instanceof MengPoEntity npc && !npc.isNpcSoulState()
                || caster instanceof ServerPlayer player && CultivationCapability.get(player).map(data -> !data.isSoulState()
                && (data.hasSpell(Spell.POWER_LAW) || player.m_21205_().m_150930_(ModItems.MENG_PO_STAFF.get())
                && EquipmentOwnerRules.canUseOrdinaryEquipment(player))).orElse(false);
        // A staff user without the spell marks the shockwave as treasure-origin.
        boolean staffOnly = power && caster instanceof ServerPlayer player
                && CultivationCapability.get(player).map(data -> !data.hasSpell(Spell.POWER_LAW)).orElse(false);
        if (power) {
            spawn(caster, MengPoPowerEntity.Kind.LANDING, caster.m_20182_(), new Vec3(0, 1, 0),
                    physicalDamage(caster) * 0.025F, staffOnly);
            event.setDamageMultiplier(0.0F);
        }
    }
}
