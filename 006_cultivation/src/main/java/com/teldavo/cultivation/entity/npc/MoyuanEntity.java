/*
 * Defines a boss cultivator that guards a cushion at its retreat position, sitting there when it
 * has no target and fighting only the living entity that last hurt it. Spawn setup and the update
 * override share one-shot flags (configured, outfit, loadout, retreat goods) that are saved and
 * loaded, so each step runs once per entity even across reloads. In combat the update handles
 * mobility first (void escape, pursuit casts), then picks a spell from a rotating sequence counter
 * and waits a decision countdown before the next pick. A server boss bar mirrors the health ratio,
 * and defeat is reported to MoyuanEncounters from both the update path and the m_6667_ override.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.block.CushionBlock;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.NaturalSedimentation;
import com.teldavo.cultivation.cultivation.beast.JiangshiDrainDamage;
import com.teldavo.cultivation.cultivation.moyuan.DuanchenCombat;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanCombat;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanEncounters;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanLoadout;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.MoyuanCastEntity;
import com.teldavo.cultivation.entity.SeatEntity;
import com.teldavo.cultivation.entity.npc.ai.CultivatorFlightCombatGoal;
import com.teldavo.cultivation.event.DunGuangHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.worldgen.lingjie.MoyuanRetreatStructure;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Moyuan boss cultivator that guards its retreat cushion. */
public final class MoyuanEntity extends WanderingCultivatorEntity {
    /**
     * Fixed id of the health bonus modifier; refreshMandate looks the modifier up by this id, so
     * reapplying it replaces the old one instead of stacking a second.
     */
    private static final UUID MANDATE = UUID.fromString("1dfe2a14-9c7b-4f43-8aa1-90cec4f00103");
    /**
     * Progress is set on each server update to health divided by max health.
     */
    private final ServerBossEvent boss = new ServerBossEvent(Component.m_237115_("entity.teldavo_cultivation.moyuan"),
            BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);
    /**
     * Each flag is saved in m_7380_ and read in m_7378_. The loadout and retreat goods flags take
     * the boolean returned by their helper, so a false result is retried every twentieth age
     * value.
     */
    private boolean configured, outfitInitialized, loadoutInitialized, retreatGoodsInitialized;
    /**
     * decision counts down once per combat update and a spell is chosen only when it reaches zero
     * or below; sequence advances after each attempt and selects the spell by modulo. Only
     * sequence is saved.
     */
    private int decision, sequence;
    private @Nullable
    UUID aggressor;
    /**
     * When set, random strolling is disabled and the restriction goal pulls the entity back within
     * radius 9.
     */
    private @Nullable BlockPos retreat;
    /**
     * World time before which tickMoyuanMobility skips its casts; set 160 ahead after a void
     * escape and 60 ahead after a pursuit cast.
     */
    private long mobilityReadyAt;

    @Override
    public boolean setMorality(int value) {
        // The argument is ignored and 0 is always passed on.
        return super.setMorality(0);
    }

    public MoyuanEntity(EntityType<? extends WanderingCultivatorEntity> type, Level level) {
        super(type, level);
        m_21530_();
    }

    @Override protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(1, new CultivatorFlightCombatGoal(this));
        // Starts only with a retreat set, no target and m_20159_() false, and stops as soon as a
        // target appears; the radius of 9 comes from setRetreat.
        f_21345_.m_25352_(6, new MoveTowardsRestrictionGoal(this, 0.8) {
            @Override public boolean m_8036_() {
                return MoyuanEntity.this.retreat != null && MoyuanEntity.this.m_5448_() == null
                        && !MoyuanEntity.this.m_20159_() && super.m_8036_();
            }
            @Override public boolean m_8045_() {
                return MoyuanEntity.this.m_5448_() == null && super.m_8045_();
            }
        });
        // Used only when no retreat is set, so a guardian never wanders away from its cushion; it
        // also yields while channeling.
        f_21345_.m_25352_(7, new RandomStrollGoal(this, 0.6) {
            @Override public boolean m_8036_() {
                return MoyuanEntity.this.retreat == null && MoyuanEntity.this.m_5448_() == null
                        && !MoyuanEntity.this.isNpcCombatChanneling() && super.m_8036_();
            }
            @Override public boolean m_8045_() {
                return MoyuanEntity.this.retreat == null && MoyuanEntity.this.m_5448_() == null
                        && !MoyuanEntity.this.isNpcCombatChanneling() && super.m_8045_();
            }
        });
        // Suppressed while m_20202_() is a SeatEntity, so the facing chosen in sitAtRetreat is not
        // overwritten.
        f_21345_.m_25352_(8, new RandomLookAroundGoal(this) {
            @Override public boolean m_8036_() {
                return !(MoyuanEntity.this.m_20202_() instanceof SeatEntity) && super.m_8036_();
            }
        });
    }

    @Override public @Nullable SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty,
                                                      MobSpawnType reason, @Nullable SpawnGroupData group, @Nullable CompoundTag tag) {
        // The configured guard keeps role setup, mandate and loadout to the first call;
        // outfitInitialized is set without equipping, so the update's armour branch is skipped for
        // entities that come through here.
        NaturalSedimentation.mark(this, reason);
        if (!configured) {
            configureMoyuanRole(); configured = true;
            outfitInitialized = true;
            refreshMandate();
            loadoutInitialized = upgradeMoyuanLoadout();
            m_21153_(m_21233_());
        }
        // Runs on every call, outside the configured guard.
        retreatGoodsInitialized = MoyuanLoadout.stockRetreatTreasure(this);
        m_6593_(getCultivatorName()); return group;
    }

    @Override public boolean canUseCombatFlight() {
        // Combat flight is refused while a void escape or DunGuang movement is active.
        return !isNpcVoidEscapeActiveForRendering() && !DunGuangHandler.isActive(this) && super.canUseCombatFlight();
    }

    @Override public boolean isNpcCombatChanneling() {
        // On the server any owned cast that controls the body also counts as channeling; on the
        // client only the base check applies.
        return super.isNpcCombatChanneling()
                || !m_9236_().f_46443_ && MoyuanCombat.owned(this).stream().anyMatch(c -> c.controlsBody());
    }

    public static boolean isCultivator(LivingEntity entity) {
        // Other Moyuan, entities whose m_6084_() is false, entities whose m_5833_() is true and
        // soul-realm entities never count.
        if (entity instanceof MoyuanEntity || !entity.m_6084_() || entity.m_5833_()
                || SoulStateHandler.isSoulRealmEntity(entity)) return false;
        if (entity instanceof Player player) {
            // A player counts only with f_35934_ false and capability data that has learned
            // techniques and is not in soul state; a player without the capability gives false.
            return !player.m_150110_().f_35934_ && CultivationCapability.get(player)
                    .map(data -> !data.getLearnedTechniques().isEmpty() && !data.isSoulState()).orElse(false);
        }
        if (entity instanceof CultivatorLike cultivator) return cultivator.getRealm() != Realm.MORTAL;
        // Any other entity counts only when MaidCultivationAccess finds data for it.
        return MaidCultivationAccess.find(entity) != null;
    }

    @Override protected long baseMaxQi() {
        long ordinary = super.baseMaxQi();
        // Saturate instead of overflowing when adding the bonus.
        return ordinary > Long.MAX_VALUE - 18000L ? Long.MAX_VALUE : ordinary + 18000L;
    }

    public void refreshMandate() {
        AttributeInstance health = m_21051_(Attributes.f_22276_);
        AttributeModifier old = health == null ? null : health.m_22111_(MANDATE);
        // Called at spawn, on each server update and after load; the attribute changes only when
        // the modifier is missing or its amount differs from 32000, so repeat calls leave health
        // alone.
        if (health != null && (old == null || old.m_22218_() != 32000.0)) {
            // Keep the current health ratio while the bonus is (re)applied.
            float ratio = m_21223_() / Math.max(1.0F, m_21233_());
            if (old != null) health.m_22120_(MANDATE);
            health.m_22125_(new AttributeModifier(MANDATE, "Moyuan heavenly mandate", 32000.0,
                    AttributeModifier.Operation.ADDITION));
            m_21153_(m_21233_() * ratio);
        }
        AttributeInstance speed = m_21051_(Attributes.f_22279_);
        // Applied on every call, not only when the mandate modifier changes.
        if (speed != null) speed.m_22100_(0.34);
    }

    /**
     * The position passes through m_7949_ before storage, and the same value is handed to m_21446_
     * with radius 9.
     */
    public void setRetreat(BlockPos pos) { retreat = pos.m_7949_(); m_21446_(retreat, 9); }
    public boolean sitAtRetreat() {
        // Fails on the client, when m_6084_() is false, in soul state, with a target, with
        // m_20159_() true, when m_46805_ fails, when the block is no cushion, or beyond 1.4 blocks
        // (squared distance 1.96).
        if (retreat == null || m_9236_().f_46443_ || !m_6084_() || isNpcSoulState() || m_5448_() != null
                || m_20159_() || !m_9236_().m_46805_(retreat)
                || !(m_9236_().m_8055_(retreat).m_60734_() instanceof CushionBlock)
                || m_20238_(Vec3.m_82539_(retreat)) > 1.4 * 1.4) return false;
        if (!sitOnCushion(retreat)) return false;
        Direction direction = MoyuanRetreatStructure.entranceDirection(m_9236_(), retreat);
        if (direction != null) {
            // The same yaw goes into all three rotation setters so body and head face the retreat
            // entrance together.
            float yaw = direction.m_122435_(); m_146922_(yaw); f_20883_ = yaw; m_5616_(yaw);
        }
        return true;
    }
    private void returnToCushion() {
        // Runs from the no-target branch of the update, at most every twentieth age value and only
        // when no cast or control effect is busy.
        if (retreat == null || m_20159_() || m_35306_() || f_19797_ % 20 != 0 || m_6117_()
                || isCombatActionSuppressedByControl() || isNpcCombatChanneling()
                || !m_9236_().m_46805_(retreat)
                || !(m_9236_().m_8055_(retreat).m_60734_() instanceof CushionBlock)) return;
        // Beyond 1.4 blocks it walks at speed 0.85; once close enough it tries to sit.
        if (m_20238_(Vec3.m_82539_(retreat)) > 1.4 * 1.4) moveToward(retreat, 0.85);
        else sitAtRetreat();
    }
    @Override protected boolean hasGroundRouteRequestThisTick() {
        // A retreat with no target counts as a ground route request, so returning home is treated
        // as planned movement.
        return super.hasGroundRouteRequestThisTick()
                || retreat != null && m_5448_() == null && !isNpcSoulState()
                && !isNpcVoidEscapeActiveForRendering();
    }

    /**
     * Only a living attacker in the same level becomes the remembered aggressor.
     */
    @Override public void rememberDamageThreat(@Nullable LivingEntity attacker) {
        // A rejected attacker leaves the previous aggressor in place and skips the base call.
        if (attacker == null || attacker == this || !attacker.m_6084_()
                || attacker.m_9236_() != m_9236_()) return;
        aggressor = attacker.m_20148_();
        super.rememberDamageThreat(attacker);
    }

    /**
     * Only the remembered aggressor within 128 blocks that is sensed or remembered
     * may be used as a combat target.
     */
    @Override public boolean canUseCombatTarget(@Nullable LivingEntity target) {
        // 128 * 128 is 16384, compared against squared distance. A null aggressor never equals a
        // UUID, so nothing passes until an attacker is remembered.
        return target != null
                && target.m_20148_().equals(aggressor)
                && m_20280_(target) <= 128 * 128
                && (target == m_5448_() || hasVerifiedDamageSense(target)
                        || hasRetainedCombatTargetMemory(target))
                && super.canUseCombatTarget(target);
    }

    /**
     * World time when the current void escape direction was picked; -1 means none, and
     * shouldFinishNpcVoidEscape then ends at once.
     */
    private long voidStartedAt = -1;

    @Override
    protected boolean retainsTargetInVoidEscape() {
        // Keeping the target lets shouldFinishNpcVoidEscape test it during the escape.
        return true;
    }

    /**
     * Moyuan's void escape heads toward a living threat to regain line of sight;
     * otherwise the default direction is used.
     */
    @Override
    protected Vec3 voidEscapeDirectionAwayFrom(@Nullable LivingEntity threat) {
        // Records the start time read by shouldFinishNpcVoidEscape.
        voidStartedAt = m_9236_().m_46467_();
        return threat != null && threat.m_6084_()
                ? threat.m_20182_().m_82546_(m_20182_()).m_82541_()
                : super.voidEscapeDirectionAwayFrom(threat);
    }

    @Override
    protected boolean shouldFinishNpcVoidEscape() {
        LivingEntity target = m_5448_();
        long age = m_9236_().m_46467_() - voidStartedAt;
        // Example: started at 1000, the escape ends by 1120 at the latest, or from 1006 once
        // m_142582_ holds for the target and m_45756_ finds the bounding box clear; a lost or
        // rejected target ends it at once.
        return voidStartedAt < 0 || age >= 120 || target == null
                || !canUseCombatTarget(target)
                || age >= 6 && m_142582_(target)
                && m_9236_().m_45756_(this, m_20191_());
    }

    /**
     * True means the update should stop for this call: the entity is already moving by escape,
     * DunGuang or a base channel, or a mobility cast just started.
     */
    private boolean tickMoyuanMobility(LivingEntity target) {
        if (isNpcVoidEscapeActiveForRendering() || DunGuangHandler.isActive(this)
                || super.isNpcCombatChanneling()) return true;
        if (isCombatActionSuppressedByControl() || m_6117_() || isNpcCombatChanneling()) return false;
        long now = m_9236_().m_46467_();
        if (now < mobilityReadyAt) return false;
        // When m_142582_ fails for the target, a void escape is tried first.
        if (!m_142582_(target) && canStartNpcVoidEscape()
                && beginNpcCombatChannel(Spell.VOID_ESCAPE, target)) {
            mobilityReadyAt = now + 160;
            return true;
        }
        // Pursuit is tried only beyond 24 blocks (squared 576).
        if (m_20280_(target) > 24 * 24
                && NpcSpellCaster.castPursuitCloser(this, target)) {
            mobilityReadyAt = now + 60;
            return true;
        }
        return false;
    }

    @Override public void m_8119_() {
        // Self rescue runs before the base update, only on world times divisible by 5.
        if (!m_9236_().f_46443_ && configured && m_6084_() && !isNpcSoulState()
                && !isAwaitingDeathReceiptReconcile()
                && m_9236_().m_46467_() % 5 == 0) {
            NpcSpellCaster.trySelfRescue(this);
        }
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        if (!m_6084_() || isNpcSoulState()) {
            // While dead or in soul state, defeat is reported on every call through this branch,
            // and m_7706_ is called on the boss bar.
            MoyuanEncounters.get((ServerLevel) m_9236_()).defeated(this);
            boss.m_7706_();
            return;
        }
        refreshMandate();
        boss.m_142711_(m_21223_() / Math.max(1, m_21233_()));
        // Covers entities that never went through m_6518_; health is set to the new maximum after
        // the role is configured.
        if (!configured) { configureMoyuanRole(); configured = true; outfitInitialized = true; m_21153_(m_21233_()); }
        // Reached only when configured is saved true but the outfit flag is absent or false in the
        // tag; slots and items pair by index, and only slots whose stack's m_41619_() is true
        // receive an item.
        if (!outfitInitialized && !isAwaitingDeathReceiptReconcile()) { clearUncommittedDeathBookLootSnapshot(); EquipmentSlot[] slots = { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET }; Item[] items = { ModItems.MOYUAN_CROWN.get(), ModItems.MOYUAN_ROBE.get(), ModItems.MOYUAN_LEGGINGS.get(), ModItems.MOYUAN_BOOTS.get() }; for (int i = 0; i < slots.length; i++) if (m_6844_(slots[i]).m_41619_()) m_8061_(slots[i], new ItemStack(items[i])); outfitInitialized = true; }
        if (!retreatGoodsInitialized && !isAwaitingDeathReceiptReconcile() && f_19797_ % 20 == 0) {
            retreatGoodsInitialized = MoyuanLoadout.stockRetreatTreasure(this);
        }
        if (!loadoutInitialized && !isAwaitingDeathReceiptReconcile() && f_19797_ % 20 == 0) loadoutInitialized = upgradeMoyuanLoadout();
        if (m_21525_() || TimeStasisHandler.isEntityStopped(this)) return;
        // A target that fails canUseCombatTarget is dropped before any combat logic.
        if (m_5448_() != null && !canUseCombatTarget(m_5448_())) m_6710_(null);
        LivingEntity target = m_5448_();
        if (target == null) {
            // Without a target, held casts are finished and any domain cast is removed via
            // m_146870_ before heading home.
            for (MoyuanCastEntity c : MoyuanCombat.owned(this)) if (MoyuanRules.held(c.originatingSpell())) c.finish(); else if (c.originatingSpell() == Spell.MOYUAN_DOMAIN) c.m_146870_();
            returnToCushion();
            return;
        }
        if (tickMoyuanMobility(target)) return;
        List<MoyuanCastEntity> active = MoyuanCombat.owned(this);
        // Held casts are capped at age 200 while fighting.
        for (MoyuanCastEntity cast : active) if (MoyuanRules.held(cast.originatingSpell()) && cast.age() >= 200 && !cast.ending()) cast.finish();
        // A non-innate cast that controls the body keeps Moyuan in place.
        boolean busy = active.stream().anyMatch(c -> !c.innate() && c.controlsBody());
        // Navigation stops and horizontal velocity is zeroed, keeping the vertical part, so a
        // body-controlling cast is not dragged.
        if (busy) { m_21573_().m_26573_(); m_20334_(0, m_20184_().f_82480_, 0); return; }
        m_21563_().m_24960_(target, 60, 60); m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_146892_()); f_20883_ = m_146908_();
        boolean blocked = !m_142582_(target);
        // Beyond 80 blocks (squared 6400), when m_142582_ fails, or with more than 4 blocks of
        // height difference, it repaths every tenth age value; only the height case still falls
        // through to casting.
        if (m_20280_(target) > 80 * 80 || blocked || Math.abs(m_20186_() - target.m_20186_()) > 4) {
            if (!m_20068_() || !canUseCombatFlight()) {
                // Ground pathing is only used when not already flying with combat flight available.
                if (f_19797_ % 10 == 0) m_21573_().m_5624_(target, 1.1);
            }
            if (m_20280_(target) > 80 * 80 || blocked) return;
        } else m_21573_().m_26573_();
        // While decision is still positive, no new spell is picked on this call.
        if (--decision > 0) return;
        // Example: sequence 3 gives 3 % 7 = 3, so the domain is chosen if none is active;
        // otherwise 3 % 11 = 3 falls to the slash default. Sequence 17 gives 17 % 11 = 6, rain.
        Spell spell = active.stream().noneMatch(e -> e.originatingSpell() == Spell.MOYUAN_DOMAIN) && sequence % 7 == 3 ? Spell.MOYUAN_DOMAIN : switch (sequence % 11) {
            case 1 -> Spell.MOYUAN_DESCENT; case 2 -> Spell.MOYUAN_CROSS; case 4 -> Spell.MOYUAN_HEAVEN;
            case 5 -> Spell.MOYUAN_QI; case 6 -> Spell.MOYUAN_RAIN; case 7 -> Spell.MOYUAN_BARRAGE; case 9 -> Spell.MOYUAN_FORMATION;
            default -> Spell.MOYUAN_SLASH;
        };
        // Slash becomes qi beyond 4 blocks (squared 16); formation becomes barrage beyond 20
        // blocks (squared 400).
        if (spell == Spell.MOYUAN_SLASH && m_20280_(target) > 16) spell = Spell.MOYUAN_QI; if (spell == Spell.MOYUAN_FORMATION && m_20280_(target) > 400) spell = Spell.MOYUAN_BARRAGE;
        // Qi and cross go through DuanchenCombat, the rest through MoyuanCombat; a failed cast
        // still advances the sequence and retries after 10 updates.
        if (spell == Spell.MOYUAN_QI || spell == Spell.MOYUAN_CROSS ? !DuanchenCombat.attackNpc(this, spell) : !MoyuanCombat.castNpc(this, spell)) { sequence++; decision = 10; return; }
        sequence++;
        // Qi, cross and slash wait 4 updates; other spells wait 15 below half health and 30
        // otherwise.
        decision = spell == Spell.MOYUAN_QI || spell == Spell.MOYUAN_CROSS || spell == Spell.MOYUAN_SLASH ? 4 : m_21223_() < m_21233_() * 0.5 ? 15 : 30;
    }

    @Override public boolean m_6469_(DamageSource source, float amount) {
        // Damage is cut to 20% (50 becomes 10) only on the server, outside soul state, for sources
        // with a non-null m_7639_() or mod spells, unless the drain bypasses or the f_268738_ tag
        // is present.
        if (!m_9236_().f_46443_ && !isNpcSoulState() && !JiangshiDrainDamage.bypasses(source)
                && !source.m_269533_(DamageTypeTags.f_268738_) && (source.m_7639_() != null
                || SpellDamageSourceHelper.isModSpell(source))) amount *= 0.2f;
        return super.m_6469_(source, amount);
    }
    @Override public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        // Defeat is reported only after the base handling, when m_21224_() holds or soul state was
        // entered.
        if (m_9236_() instanceof ServerLevel l && (m_21224_() || isNpcSoulState())) MoyuanEncounters.get(l).defeated(this);
    }

    @Override public MutableComponent getCultivatorName() { return Component.m_237115_("entity.teldavo_cultivation.moyuan"); }
    @Override public Component getSectIdentityComponent() { return Component.m_237115_("identity.teldavo_cultivation.moyuan"); }
    public boolean m_6573_(Player player) { return false; }
    /**
     * Returns false for every distance.
     */
    @Override public boolean m_6785_(double distance) { return false; }
    @Override public boolean m_7327_(Entity target) { return false; }

    public boolean onRetreatCushion() {
        // True only while seated on the SeatEntity whose cushion position is the retreat, and
        // while that block is still a cushion.
        return retreat != null && m_20202_() instanceof SeatEntity seat
                && retreat.equals(seat.cushionPosition())
                && m_9236_().m_8055_(retreat).m_60734_() instanceof CushionBlock;
    }

    /**
     * Each player passed in is added to the boss bar after the base call, and removed in the
     * matching override below.
     */
    @Override public void m_6457_(ServerPlayer player) { super.m_6457_(player); boss.m_6543_(player); }
    @Override public void m_6452_(ServerPlayer player) { super.m_6452_(player); boss.m_6539_(player); }
    /**
     * decision, mobilityReadyAt and voidStartedAt are not written, so cooldowns and escape timing
     * restart after a reload.
     */
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); if (retreat != null) tag.m_128356_("MoyuanRetreat", retreat.m_121878_()); if (aggressor != null) tag.m_128362_("MoyuanAggressor", aggressor); tag.m_128379_("MoyuanConfigured103", configured); tag.m_128379_("MoyuanOutfit104", outfitInitialized); tag.m_128405_("MoyuanSequence103", sequence); tag.m_128379_("MoyuanLoadout113", loadoutInitialized); tag.m_128379_("MoyuanRetreatGoods286", retreatGoodsInitialized); }
    /**
     * Tag type 4 is the NBT long type; setRetreat reapplies the radius 9 restriction. decision is
     * set to 40 so the first spell after load waits 40 combat updates, and refreshMandate
     * reapplies the health bonus.
     */
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); if (tag.m_128425_("MoyuanRetreat", 4)) setRetreat(BlockPos.m_122022_(tag.m_128454_("MoyuanRetreat"))); aggressor = tag.m_128403_("MoyuanAggressor") ? tag.m_128342_("MoyuanAggressor") : null; configured = tag.m_128471_("MoyuanConfigured103"); outfitInitialized = tag.m_128471_("MoyuanOutfit104"); sequence = tag.m_128451_("MoyuanSequence103"); loadoutInitialized = tag.m_128471_("MoyuanLoadout113"); retreatGoodsInitialized = tag.m_128471_("MoyuanRetreatGoods286"); decision = 40; refreshMandate(); }
}
