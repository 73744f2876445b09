/*
 * Turns a natal sword art into a live sword strike for three kinds of caster. Players go through
 * admitPlayerCast and then castPlayer, wandering cultivators through castNpc, and maids through
 * castMaid; most arts end in the shared cast switch, which builds a NatalSwordEntity, spawns it
 * and registers it with NatalSwordBondService as the caster's active strike. Player Dharma is a
 * held channel: beginDharmaCharge spawns a charging sword, onPlayerTick feeds it the qi charged so
 * far, and releaseDharma turns that charge into a launch or refunds the opener. Charging state is
 * kept in CultivationData and must stay in step with the active strike. The cone helpers at the
 * end pick targets and aim points for the arts.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.PlayerChargeTimeline;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.cultivation.sword.NatalSwordArtRules;
import com.teldavo.cultivation.cultivation.sword.NatalSwordChoreography;
import com.teldavo.cultivation.cultivation.sword.NatalSwordItemData;
import com.teldavo.cultivation.cultivation.sword.NatalSwordNpcRules;
import com.teldavo.cultivation.cultivation.sword.NatalSwordOwnerPose;
import com.teldavo.cultivation.cultivation.sword.NatalSwordRules;
import com.teldavo.cultivation.cultivation.technique.NatalSwordTechnique;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.inventory.TreasureItemPredicate;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Casts natal sword arts for players, wandering cultivators and maids, binds each strike to its owner
 * through {@link NatalSwordBondService}, and keeps the player's Dharma hold channel in step with its
 * charging sword.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class NatalSwordArtHandler {

    /**
     * No instances are made; every member is static and called directly or through event
     * subscription.
     */
    private NatalSwordArtHandler() {}

    // ===== Player compatibility casting =====

    /**
     * Compatibility seam called once before a player cast. {@code true} means the caller should
     * continue its normal dispatch; {@code false} means this method already owned the interaction.
     */
    public static boolean admitPlayerCast(ServerPlayer player, CultivationData data, Spell spell) {
        // Passive spells never spawn a sword, so they skip the natal sword checks and the caller
        // keeps its normal dispatch.
        if (spell.type() == SpellType.PASSIVE) return true;  // 被动术式直接放行
        // 本命术式按键切换语义——
        // 遣剑中再按一次即收剑，不重新施放。
        if (spell == Spell.NATAL_SWORD_COMMAND && NatalSwordCommandHandler.isCommanding(player)) {
            // Returning false here means the second key press only stops the current command and
            // starts no new cast.
            NatalSwordCommandHandler.stop(player, NatalSwordCommandHandler.StopReason.TOGGLE);
            return false;
        }
        // 施放前让正在进行的遣剑为当前术式让位。
        NatalSwordCommandHandler.yieldForUltimate(player, spell);
        // The current time is only passed to denialMessage, so a denial text can show timing such
        // as a remaining cooldown.
        long now = player.m_9236_().m_46467_();
        NatalSwordRules.CastDenial denial = NatalSwordBondService.castDenial(player, data, spell);
        // A sword that is already out blocks a new cast, but three cases reuse the press first: a
        // second Jinghong press redirects the flying sword, a second Cage press recalls the cage,
        // and any art cast while the Dipper sword is out is queued. Only when none of these apply
        // is the denial shown.
        if (denial == NatalSwordRules.CastDenial.SWORD_AWAY) {
            NatalSwordEntity away = NatalSwordBondService.activeStrike(player);
            if (away != null && spell == Spell.NATAL_SWORD_JINGHONG
                    && away.serverMode() == NatalSwordEntity.Mode.JINGHONG) {
                // 惊鸿剑在外时再次施放即改向。
                return tryRetarget(player, data, away);
            }
            if (away != null && spell == Spell.NATAL_SWORD_CAGE
                    && away.serverMode() == NatalSwordEntity.Mode.CAGE) {
                // The true argument is also used by every other recall in this class that cancels
                // a strike.
                away.recall(true); // 第二次施放主动收笼
                player.m_5661_(
                        Component.m_237115_("message.teldavo_cultivation.natal_sword.cage_recalled"), true);
                return false;
            }
            if (away != null && away.serverMode() == NatalSwordEntity.Mode.DIPPER) {
                // The spell is queued on the bond service instead of being cast, and false stops
                // the caller from casting it now.
                NatalSwordBondService.queueActive(player, spell);
                return false;
            }
            // The SWORD_AWAY case that no special branch used falls through to the same message
            // path as the other denials.
            player.m_5661_(NatalSwordRules.denialMessage(denial, data, now, spell), true);
            return false;
        }
        // Any other denial is reported to the player.
        if (denial != NatalSwordRules.CastDenial.NONE) {
            player.m_5661_(NatalSwordRules.denialMessage(denial, data, now, spell), true);
            return false;
        }
        // NONE is the only denial that lets the caller go on with its own cast.
        return true;
    }

    /**
     * 惊鸿剑改向 — 把在外的惊鸿剑改向新目标，消耗 6 点真气，最多改向两次；
     * 改向失败不消耗真气。返回 false：改向不算真正施放。
     */
    private static boolean tryRetarget(ServerPlayer player, CultivationData data,
                                       NatalSwordEntity away) {
        // Every exit returns false because a redirect is never a fresh cast, so the caller must
        // not start one after it.
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;
        // retargetsUsed counts earlier redirects on this sword, so a value of 2 means both allowed
        // folds are used up.
        if (away.retargetsUsed() >= 2) {
            player.m_5661_(
                    Component.m_237115_("message.teldavo_cultivation.natal_sword.jinghong_no_more_folds"), true);
            return false;
        }
        // Qi is checked before any target search so that a player without 6 qi gets a message and
        // loses nothing.
        if (data.getCurrentQi() < 6L) {
            player.m_5661_(
                    Component.m_237115_("message.teldavo_cultivation.natal_sword.jinghong_no_qi"), true);
            return false;
        }
        // Uses the same 24-block cone as a first Jinghong cast. With no target, the sword flies to
        // the looked-at block or to the point 24 blocks along the view.
        LivingEntity target = coneTarget(level, player, 24.0, null);
        Vec3 end = target != null ? target.m_146892_() : aimPoint(level, player, 24.0);
        // Qi is taken only after the entity accepts the new course. For example, 10 qi becomes 4
        // qi, and a refused redirect leaves the 10 qi untouched.
        if (!away.retarget(target, end)) return false;
        data.setCurrentQi(data.getCurrentQi() - 6L);
        // The qi change is sent to the client right away so that the shown qi matches the server.
        CapabilityEvents.syncToClient(player);
        if (target != null) NatalSwordSortieHandler.focus(player, target);
        player.m_5661_(
                Component.m_237110_("message.teldavo_cultivation.natal_sword.jinghong_fold",
                        away.retargetsUsed()), true);
        return false;
    }

    /** [玩家] Casts an active natal sword art for a player. */
    public static boolean castPlayer(ServerPlayer player, Spell spell) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // Only ACTIVE spells go through this path. A missing capability or a null spell ends
        // quietly with false and no message.
        if (data == null || spell == null || spell.type() != SpellType.ACTIVE) return false;
        // The denial is checked again without messages, since admitPlayerCast has already reported
        // any reason to the player.
        if (NatalSwordBondService.castDenial(player, data, spell) != NatalSwordRules.CastDenial.NONE) return false;
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;
        ItemStack sword = data.getNatalTreasure();
        // The technique tier's ordinal is used as the material tier, and from it come the blade
        // count and the per-art limits in cast.
        int materialTier = NatalSwordTechnique.tier(data).ordinal();
        // Players bond their sword through the stored bond id, and a null id makes cast refuse.
        // NPCs and maids use their own UUID instead.
        return cast(level, player, data.getNatalSwordBondId(), sword, materialTier, spell, null);
    }

    // ===== Non-player release =====

    /** NPC release; Dharma goes through {@link #castNpcDharma}. */
    public static boolean castNpc(WanderingCultivatorEntity npc, Spell spell,
                                  @Nullable LivingEntity target, Vec3 look) {
        // Rule checks come first, then the level check that binds `level` for the rest of the
        // method.
        if (!NatalSwordNpcRules.canCast(npc, spell)
                || !(npc.m_9236_() instanceof ServerLevel level)) return false;
        if (NatalSwordBondService.isAway(npc)) return false;  // 本命剑在外时不得重复出剑
        // Dharma for NPCs skips the hold channel and is cast at full charge through castNpcDharma.
        if (spell == Spell.NATAL_SWORD_DHARMA) return castNpcDharma(npc, target);
        ItemStack sword = NatalSwordNpcRules.resolveSword(npc);
        // The NPC's UUID serves as the bond id, so each cultivator owns at most one registered
        // strike, as the bond service tracks it.
        return cast(level, npc, npc.m_20148_(), sword, NatalSwordNpcRules.tier(npc).ordinal(), spell, target);
    }

    /** Casts a natal sword art for a maid that has the Natal Sword Art technique equipped. */
    public static boolean castMaid(LivingEntity maid, Spell spell, @Nullable LivingEntity target) {
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        // A maid qualifies only if it has cultivation state, is in a server level, has the Natal
        // Sword Art technique equipped and has no sword already out. Any failure returns false
        // with no message, since there is no player to tell.
        if (state == null || !(maid.m_9236_() instanceof ServerLevel level) || spell == null
                || !spell.isNatalSwordArt() || !state.data().getEquippedTechniqueIds()
                .contains(Technique.NATAL_SWORD_ART.id()) || NatalSwordBondService.isAway(maid)) {
            return false;
        }
        ItemStack sword = maidSword(maid);
        if (!TreasureItemPredicate.isNatalSwordCandidate(sword)) return false;
        int tier = NatalSwordTechnique.tier(state.data()).ordinal();
        // The spell tier must not be above the maid's technique tier. For example, a technique
        // ordinal of 2 allows spells whose tier ordinal is 0, 1 or 2.
        if (spell.tier().ordinal() > tier) return false;
        if (spell == Spell.NATAL_SWORD_DHARMA) {
            if (target == null || !NatalSwordHitBeams.canHarm(level, maid, target)) return false;
            // The full-strength charge minus the starting charge is the extra charge a player
            // would build up, and maids get all of it at once.
            long charge = PlayerChargeTimeline.fullStrengthBaseCharge(spell)
                    - PlayerChargeTimeline.initialBaseCharge(spell);
            Vec3 anchor = NatalSwordChoreography.backAnchor(
                    maid.m_20182_(), maid.f_20883_, NatalSwordOwnerPose.extraBack(maid));
            // The back anchor must be in a resident chunk, or the sword would spawn where it
            // cannot tick.
            if (!ChunkResidency.isResident(level, BlockPos.m_274446_(anchor))) return false;
            float direct = SpellScalingHelper.scaledDamageFloat(maid, spell,
                    NatalSwordArtRules.dharmaDirectBase(charge))
                    * (float) NatalSwordItemData.damageMultiplier(sword);
            NatalSwordEntity strike = NatalSwordEntity.dharmaNpcCharge(level, maid, maid.m_20148_(),
                    sword, tier, NatalSwordArtRules.bladeCount(tier), anchor,
                    direct, target.m_20191_().m_82399_());
            // The target lock is set before the launch is computed, so the strike already knows
            // its target when it is released.
            strike.configureDharmaLock(target);
            var launch = dharmaLaunch(level, maid, strike,
                    NatalSwordArtRules.dharmaScale(charge, rankOf(maid)));
            // The launch is computed before spawning, and the strike is registered only after a
            // successful spawn, so the bond service never holds a strike that is not in the world.
            if (launch == null || !level.m_7967_(strike)) return false;
            NatalSwordBondService.registerStrike(maid, strike);
            // The charge is stored on the entity before release so that the release sees the
            // full-strength value.
            strike.setCharge(charge);
            // A failed release ends the strike through finish, which removes the bond entry that
            // was just registered.
            if (!strike.releaseDharma(launch, charge, direct)) { strike.finish(); return false; }
            return true;
        }
        // The other arts share the same path as NPCs and players, with the maid's UUID as the
        // bond.
        return cast(level, maid, maid.m_20148_(), sword, tier, spell, target);
    }

    public static ItemStack maidSword(LivingEntity maid) {
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        // A mob without maid cultivation state has no natal sword at all.
        if (state == null) return ItemStack.f_41583_;
        ItemStack hand = maid.m_21205_();
        // The main hand is preferred, and slot 0 of the maid's extra equipment is the fallback. If
        // neither holds a natal sword candidate, the result is the empty stack.
        if (!TreasureItemPredicate.isNatalSwordCandidate(hand))
            hand = state.extraEquipment().getStackInSlot(0);
        return TreasureItemPredicate.isNatalSwordCandidate(hand) ? hand : ItemStack.f_41583_;
    }

    /** NPC 法相執劍: casts Dharma at full charge against an attackable, harmable target. */
    public static boolean castNpcDharma(WanderingCultivatorEntity npc, @Nullable LivingEntity target) {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        // target==null/不可攻击/不可伤害即 false。
        if (target == null || !npc.canAttackCombatTarget(target)
                || !NatalSwordHitBeams.canHarm(level, npc, target)) return false;
        if (NatalSwordBondService.isAway(npc)) return false;
        ItemStack sword = NatalSwordNpcRules.resolveSword(npc);
        // An empty resolved sword means the NPC has nothing to send out.
        if (sword.m_41619_()) return false;
        int tier = NatalSwordNpcRules.tier(npc).ordinal();
        long charge = PlayerChargeTimeline.fullStrengthBaseCharge(Spell.NATAL_SWORD_DHARMA)
                - PlayerChargeTimeline.initialBaseCharge(Spell.NATAL_SWORD_DHARMA);
        // The scale is computed from the full charge and the NPC's rank, which comes from its
        // realm and tribulation count, and it sets the size of the hit area along the ray.
        double scale = NatalSwordArtRules.dharmaScale(charge, rankOf(npc));
        Vec3 anchor = NatalSwordChoreography.backAnchor(
                npc.m_20182_(), npc.f_20883_, NatalSwordOwnerPose.extraBack(npc));
        // A back anchor outside resident chunks would put the charging sword where it cannot tick,
        // so the cast is refused.
        if (!ChunkResidency.isResident(level, BlockPos.m_274446_(anchor))) return false;
        double directMul = NatalSwordItemData.damageMultiplier(sword);
        float npcDirect = SpellScalingHelper.scaledDamageFloat(npc, Spell.NATAL_SWORD_DHARMA,
                NatalSwordArtRules.dharmaDirectBase(charge)) * (float) directMul;
        NatalSwordEntity e = NatalSwordEntity.dharmaNpcCharge(level, npc, npc.m_20148_(), sword, tier,
                NatalSwordArtRules.bladeCount(tier), anchor, npcDirect,
                target.m_20191_().m_82399_());
        e.configureDharmaLock(target);
        // If the sword cannot launch from where it is, it is dropped before it is ever spawned or
        // registered.
        var launch = dharmaLaunch(level, npc, e, scale);
        if (launch == null) return false;
        level.m_7967_(e);
        NatalSwordBondService.registerStrike(npc, e);
        // The same order as the maid path: store the charge, then release with it, and finish the
        // strike if the release is refused.
        e.setCharge(charge);
        if (!e.releaseDharma(launch, charge, npcDirect)) { e.finish(); return false; }
        return true;
    }

    /** Computes the launch for the caster's active charging strike, or null if there is none. */
    @Nullable
    public static NatalSwordChoreography.DharmaLaunch dharmaLaunch(
            ServerLevel level, LivingEntity caster, double scale) {
        // The caster's active strike comes from the bond service, so no sword out means no launch.
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(caster);
        return sword == null ? null : dharmaLaunch(level, caster, sword, scale);
    }

    /**
     * Casts the charge ray from the sword's cloud tip along its charge direction through resident chunks.
     * Returns null when the sword is not charging for this caster or the launch would leave resident chunks.
     */
    @Nullable
    public static NatalSwordChoreography.DharmaLaunch dharmaLaunch(
            ServerLevel level, LivingEntity caster, NatalSwordEntity sword, double scale) {
        // A launch is made only for a Dharma sword in its charge phase that is bonded to this
        // caster and is in this level, and only while the caster stands in a resident chunk.
        if (sword.serverMode() != NatalSwordEntity.Mode.DHARMA
                || sword.serverPhase() != NatalSwordEntity.Phase.DHARMA_CHARGE
                || !caster.m_20148_().equals(sword.bondOwner())
                || sword.m_9236_() != level || !ChunkResidency.isResident(level, caster.m_20183_())) return null;
        Vec3 start = sword.cloudTipForRelease(), axis = sword.chargeDirection();
        double maxRange = 126.8;
        // The full 126.8-block ray is cut short where it first leaves resident chunks. endDistance
        // is how far along the axis that resident part reaches.
        Vec3 residentEnd = ChunkResidency.residentRayPrefixEnd(level, start, start.m_82549_(axis.m_82490_(maxRange)));
        double endDistance = residentEnd.m_82546_(start).m_82526_(axis);
        // If less than one block of resident ray is left, no strike can be made.
        if (endDistance < 1.0) return null;
        BlockHitResult hit = ChunkResidency.residentClip(level, start, residentEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, sword);
        boolean blocked = hit.m_6662_() == HitResult.Type.BLOCK;
        // Distances are measured along the axis by a dot product, so a hit point off to the side
        // still counts by its forward reach.
        double blockDistance = blocked ? hit.m_82450_().m_82546_(start).m_82526_(axis)
                : Double.POSITIVE_INFINITY;
        Vec3 contactEnd = blocked ? hit.m_82450_() : residentEnd;
        double hitRadius = NatalSwordArtRules.dharmaHitRadius(scale);
        // The search box spans from the start to the contact point and is widened by the hit
        // radius, so a bigger scale catches entities farther from the ray.
        var candidates = level.m_6443_(LivingEntity.class,
                new AABB(start, contactEnd).m_82400_(hitRadius),
                entity -> NatalSwordHitBeams.canHarm(level, caster, entity));
        // A visible target nearer than the first block becomes the contact, with a larger overshoot
        // into its hull.
        double impactY = sword.dharmaTerminalY();
        // impactDistance is how far along the axis the ray must travel to reach the sword's
        // terminal height. For example, a start at y 80, a terminal y of 64 and an axis y of -0.8
        // give 20 blocks.
        double impactDistance = (impactY - start.f_82480_) / axis.f_82480_;
        double blockStop = blockDistance;
        double targetOvershoot = 0.5;
        for (LivingEntity candidate : candidates) {
            var box = candidate.m_20191_().m_82400_(hitRadius);
            // A start point inside a candidate's widened box counts as contact at distance 0.
            // Otherwise the ray's entry point into the box is used, and a ray that misses the box
            // skips the candidate.
            Optional<Vec3> entry = box.m_82390_(start)
                    ? Optional.of(start) : box.m_82371_(start, contactEnd);
            if (entry.isEmpty()) continue;
            double distance = Math.max(0.0, entry.get().m_82546_(start).m_82526_(axis));
            // Only candidates nearer than the current stop are kept, and blockStop shrinks with
            // each one, so the loop ends on the nearest visible target.
            if (distance >= blockStop || !DharmaSwordCollision.visibleTarget(
                    level, sword, start, contactEnd, candidate)) continue;
            blockStop = distance; targetOvershoot = 2.0;
        }
        // A block stop overshoots by 0.5 and a target stop by 2.0. With no block and no target,
        // the stop is 0, so only the terminal height and the 1-block minimum decide the distance.
        blockStop = Double.isFinite(blockStop) ? blockStop + targetOvershoot : 0.0;
        // The farther of the terminal-height reach and the stop is used, held between 1 and 126.8.
        // For example, an impact distance of 20 and a block at 15 (stop 15.5) give 20, while a
        // visible target at 25 gives 27.
        double distance = Math.max(1.0, Math.min(maxRange,
                Math.max(impactDistance, blockStop)));
        // A distance beyond the resident part of the ray would end the strike in chunks that do
        // not tick, so the launch is refused.
        if (distance > endDistance + 1.0e-7) return null;
        return NatalSwordChoreography.dharmaLaunchAlongAxis(
                start, axis, start.m_82549_(axis.m_82490_(distance)), scale);
    }

    public static Vec3 dharmaHoldAnchor(ServerLevel level, LivingEntity caster, double scale) {
        // The anchor depends only on the caster's eye position, a rotation from the caster and the
        // scale.
        return NatalSwordChoreography.dharmaHoldAnchor(
                caster.m_146892_(), caster.m_6080_(), scale);
    }

    // ===== Common realization =====

    private static boolean cast(ServerLevel level, LivingEntity caster,
                                @Nullable UUID bondId, ItemStack sword, int materialTier,
                                Spell spell, @Nullable LivingEntity npcTarget) {
        // An empty sword or a missing bond id stops every art, and the back anchor is checked
        // before any spawn.
        if (sword.m_41619_() || bondId == null) return false;
        Vec3 back = NatalSwordChoreography.backAnchor(
                caster.m_20182_(), caster.f_20883_, NatalSwordOwnerPose.extraBack(caster));
        if (!ChunkResidency.isResident(level, BlockPos.m_274446_(back))) return false;
        int bladeCount = NatalSwordArtRules.bladeCount(materialTier);
        double directMul = NatalSwordItemData.damageMultiplier(sword);
        switch (spell) {
            case NATAL_SWORD_COMMAND -> {
                // Only players can command the sword, because NatalSwordCommandHandler.start takes
                // a ServerPlayer.
                if (!(caster instanceof ServerPlayer commander)) return false;
                float cut = SpellScalingHelper.scaledDamageFloat(caster, spell, 12f)
                        * (float) directMul;
                return NatalSwordCommandHandler.start(level, commander, bondId, sword,
                        materialTier, bladeCount, cut);
            }
            case NATAL_SWORD_JINGHONG -> {
                // NPCs and maids supply their target; players pick one from the view cone.
                LivingEntity target = npcTarget != null ? npcTarget
                        : coneTarget(level, caster, 24.0, null);
                Vec3 end = target != null ? target.m_146892_()
                        : aimPoint(level, caster, 24.0);
                float direct = SpellScalingHelper.scaledDamageFloat(caster, spell, 18f)
                        * (float) directMul;
                NatalSwordEntity jinghong = NatalSwordEntity.jinghong(level, caster, bondId,
                        sword, materialTier, bladeCount, back, target, end, direct);
                // The Jinghong strike is registered no matter what the spawn call returns.
                level.m_7967_(jinghong);
                NatalSwordBondService.registerStrike(caster, jinghong);
                // Focus is set only when there is a real target, so a flight to an empty point
                // changes no focus.
                if (target != null) NatalSwordSortieHandler.focus(caster, target);
                level.m_6263_(null, back.f_82479_, back.f_82480_, back.f_82481_, SoundEvents.f_12520_,
                        SoundSource.PLAYERS, 0.8f, 1.35f);
                return true;
            }
            case NATAL_SWORD_MYRIAD -> {
                // An NPC or maid aims from its eye to the target's eye, normalized. A player uses
                // its view direction.
                Vec3 direction = npcTarget == null ? caster.m_20154_()
                        : npcTarget.m_146892_().m_82546_(caster.m_146892_()).m_82541_();
                float damage = NatalSwordSortieHandler.hitDamage(caster, sword);
                NatalSwordEntity myriad = NatalSwordEntity.myriad(level, caster, bondId, sword,
                        materialTier, caster.m_20182_().m_82520_(0.0, 1.6, 0.0), direction, damage);
                // If the spawn fails, the strike is not registered.
                if (!level.m_7967_(myriad)) return false;
                NatalSwordBondService.registerStrike(caster, myriad);
                level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12516_,
                        SoundSource.PLAYERS, .7f, .8f);
                return true;
            }
            case NATAL_SWORD_SPLIT -> {
                // Split carries two damages, a base of 14 and a base of 8, both scaled for the
                // caster and multiplied by the sword's multiplier.
                float myriadDamage = SpellScalingHelper.scaledDamageFloat(caster, spell, 14f)
                        * (float) directMul;
                float splitDamage = SpellScalingHelper.scaledDamageFloat(caster, spell, 8f)
                        * (float) directMul;
                NatalSwordEntity split = NatalSwordEntity.split(level, caster, bondId, sword,
                        materialTier, bladeCount, back, myriadDamage, splitDamage);
                level.m_7967_(split);
                NatalSwordBondService.registerStrike(caster, split);
                level.m_6263_(null, back.f_82479_, back.f_82480_, back.f_82481_, SoundEvents.f_144243_,
                        SoundSource.PLAYERS, 1f, .9f);
                level.m_6263_(null, back.f_82479_, back.f_82480_, back.f_82481_, SoundEvents.f_11736_,
                        SoundSource.PLAYERS, .5f, 1.6f);
                return true;
            }
            case NATAL_SWORD_CAGE -> {
                LivingEntity target = npcTarget != null ? npcTarget
                        : coneTarget(level, caster, 20.0, null);
                // Cage needs a target in the 20-block cone. Only a player is told that none was
                // found; other casters just get false.
                if (target == null) {
                    if (caster instanceof ServerPlayer player) {
                        player.m_5661_(Component.m_237115_("message.teldavo_cultivation.natal_sword.cage_no_target"), true);
                    }
                    return false;
                }
                float first = SpellScalingHelper.scaledDamageFloat(caster, spell,
                        NatalSwordArtRules.CAGE_SWEEP_BASE[0]) * (float) directMul;
                float explode = SpellScalingHelper.scaledDamageFloat(caster, spell,
                        45.0F) * (float) directMul;
                NatalSwordEntity cage = NatalSwordEntity.cage(level, caster, bondId, sword,
                        materialTier, bladeCount, back, target, first, explode);
                level.m_7967_(cage);
                NatalSwordBondService.registerStrike(caster, cage);
                NatalSwordSortieHandler.focus(caster, target);
                level.m_6263_(null, back.f_82479_, back.f_82480_, back.f_82481_, SoundEvents.f_12520_,
                        SoundSource.PLAYERS, .76f, 1.55f);
                return true;
            }
            case NATAL_SWORD_DHARMA -> {
                // This path releases at once at zero charge, so the starting scale and damage use
                // a charge of 0.
                double initialScale = NatalSwordArtRules.dharmaScale(0L, rankOf(caster));
                float initialDirect = SpellScalingHelper.scaledDamageFloat(caster, Spell.NATAL_SWORD_DHARMA,
                        NatalSwordArtRules.dharmaDirectBase(0L)) * (float) directMul;
                NatalSwordEntity charging = NatalSwordEntity.dharmaCharge(level, caster, bondId, sword,
                        materialTier, NatalSwordArtRules.bladeCount(materialTier), back, initialDirect);
                // The launch is checked before spawning, so a Dharma cast with no valid ray leaves
                // no sword behind.
                var launch = dharmaLaunch(level, caster, charging, initialScale);
                if (launch == null) return false;
                level.m_7967_(charging);
                NatalSwordBondService.registerStrike(caster, charging);
                // The strike is released in the same call with charge 0. A refused release ends it
                // through finish, the same cleanup as the maid and NPC paths.
                if (!charging.releaseDharma(launch, 0L, initialDirect)) {
                    charging.finish();
                    return false;
                }
                return true;
            }
            default -> { return false; }
        }
    }

    /** Checks whether the player may start a Dharma charge. Spawns nothing. */
    public static boolean admitDharmaCharge(ServerPlayer player, CultivationData data) {
        // The full player admission runs first, including its messages and the queue and toggle
        // cases, and a false result stops the charge.
        if (!admitPlayerCast(player, data, Spell.NATAL_SWORD_DHARMA)) return false;
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;
        if (NatalSwordBondService.castDenial(player, data, Spell.NATAL_SWORD_DHARMA) != NatalSwordRules.CastDenial.NONE)
            return false;
        Vec3 back = NatalSwordChoreography.backAnchor(
                player.m_20182_(), player.f_20883_, NatalSwordOwnerPose.extraBack(player));
        // The result depends only on whether the back anchor is resident, since nothing is spawned
        // here.
        return ChunkResidency.isResident(level, BlockPos.m_274446_(back));
    }

    /** Admits and starts a Dharma charge, recording the spell's qi cost as the paid opener. */
    public static boolean beginDharmaCharge(ServerPlayer player, CultivationData data) {
        return admitDharmaCharge(player, data)
                && beginDharmaCharge(player, data, Spell.NATAL_SWORD_DHARMA.qiCost());
    }

    /**
     * Spawns a charging Dharma sword that is not yet released. onPlayerTick then feeds it charge,
     * and releaseDharma fires it.
     */
    public static boolean beginDharmaCharge(ServerPlayer player, CultivationData data, long paidOpener) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;
        if (NatalSwordBondService.castDenial(player, data, Spell.NATAL_SWORD_DHARMA)
                != NatalSwordRules.CastDenial.NONE) return false;
        ItemStack sword = data.getNatalTreasure();
        int materialTier = NatalSwordTechnique.tier(data).ordinal();
        Vec3 back = NatalSwordChoreography.backAnchor(
                player.m_20182_(), player.f_20883_, NatalSwordOwnerPose.extraBack(player));
        // As in cast, a charging sword is not placed behind the player in chunks that do not tick.
        if (!ChunkResidency.isResident(level, BlockPos.m_274446_(back))) return false;
        double directMul = NatalSwordItemData.damageMultiplier(sword);
        float initialDirect = SpellScalingHelper.scaledDamageFloat(player, Spell.NATAL_SWORD_DHARMA,
                NatalSwordArtRules.dharmaDirectBase(0L)) * (float) directMul;
        var e = NatalSwordEntity.dharmaCharge(level, player, data.getNatalSwordBondId(),
                sword, materialTier, NatalSwordArtRules.bladeCount(materialTier), back, initialDirect);
        // The opener is set before the spawn, so the first tick and any refund already see the
        // paid amount.
        e.setPaidOpenerQi(paidOpener);
        level.m_7967_(e);
        NatalSwordBondService.registerStrike(player, e);
        return true;
    }

    public static long paidDharmaOpener(ServerPlayer player) {
        NatalSwordEntity e = NatalSwordBondService.activeStrike(player);
        // With no charging Dharma strike, the spell's list cost is used as the opener.
        return e != null && e.serverMode() == NatalSwordEntity.Mode.DHARMA
                ? e.paidOpenerQi() : Spell.NATAL_SWORD_DHARMA.qiCost();
    }

    public static long dharmaChargeCap(ServerPlayer player) {
        // The cap is the opener plus DHARMA_CHARGE_CAP, because charged qi is counted with the
        // opener included.
        return paidDharmaOpener(player) + NatalSwordArtRules.DHARMA_CHARGE_CAP;
    }

    /**
     * Releases the player's charging Dharma sword. {@code chargedQi} includes the paid opener; only the
     * part above it, capped at 100, scales the blow. When no launch can be made, the opener qi is
     * refunded and the sword recalled.
     */
    public static void releaseDharma(ServerPlayer player, long chargedQi) {
        NatalSwordEntity e = NatalSwordBondService.activeStrike(player);
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // A release is ignored unless the active strike is a Dharma sword still in its charge
        // phase.
        if (e == null || e.serverMode() != NatalSwordEntity.Mode.DHARMA
                || e.serverPhase() != NatalSwordEntity.Phase.DHARMA_CHARGE) return;
        long paidOpener = e.paidOpenerQi();
        // Only the qi above the opener counts, held between 0 and 100. With an opener of 20, a
        // charge of 95 gives 75, a charge of 150 gives 100, and a charge of 10 gives 0.
        chargedQi = Math.max(0L, Math.min(100L, chargedQi - paidOpener));
        double scale = NatalSwordArtRules.dharmaScale(chargedQi, rankOf(player));
        var launch = dharmaLaunch(level, player, scale);
        if (launch == null
                || !ChunkResidency.isResident(level, BlockPos.m_274446_(launch.start()))
                || !ChunkResidency.isResident(level, BlockPos.m_274446_(launch.start()
                        .m_82549_(launch.rushDir().m_82490_(4.0))))) {
            if (data != null) {
                // The opener is refunded, capped at max qi. For example, 190 of 200 qi plus a 20
                // opener gives 200.
                data.setCurrentQi(Math.min(data.getMaxQi(), data.getCurrentQi() + paidOpener));
                CapabilityEvents.syncToClient(player);
            }
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.natal_sword.dharma_no_ground"), true);
            // The sword is recalled after the refund, and the channel state is then cleared by the
            // sword-removal path.
            e.recall(true);
            return;
        }
        // Without cultivation data, the sword's damage multiplier is taken as 1.0.
        double directMul = data == null ? 1.0 : NatalSwordItemData.damageMultiplier(data.getNatalTreasure());
        float direct = SpellScalingHelper.scaledDamageFloat(player, Spell.NATAL_SWORD_DHARMA,
                NatalSwordArtRules.dharmaDirectBase(chargedQi)) * (float) directMul;
        // A refused release is handled like a missing launch: the opener is refunded, the same
        // message is shown and the sword is recalled.
        if (!e.releaseDharma(launch, chargedQi, direct)) {
            if (data != null) {
                data.setCurrentQi(Math.min(data.getMaxQi(), data.getCurrentQi() + paidOpener));
                CapabilityEvents.syncToClient(player);
            }
            player.m_5661_(Component.m_237115_(
                            "message.teldavo_cultivation.natal_sword.dharma_no_ground"), true);
            e.recall(true);
            return;
        }
        player.m_5661_(
                Component.m_237110_("message.teldavo_cultivation.natal_sword.dharma_release",
                        (int) Math.min(100L, chargedQi))
                        .m_130940_(ChatFormatting.GOLD), true);
    }

    /**
     * Checks that the player's Dharma charge still has a valid charging sword; otherwise clears the
     * charge and recalls a still-charging sword.
     */
    public static boolean validateDharmaChannel(ServerPlayer player, CultivationData data) {
        // Returns false without clearing anything when the player is not charging Dharma.
        // onPlayerTick calls this method only when Dharma is being charged.
        if (!Spell.NATAL_SWORD_DHARMA.id().equals(data.getChargingSpellId())) return false;
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        boolean valid = sword != null && !sword.m_213877_()
                && sword.serverMode() == NatalSwordEntity.Mode.DHARMA
                && sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_CHARGE
                && sword.bondId() != null && sword.bondId().equals(data.getNatalSwordBondId())
                && NatalSwordRules.castDenial(data, Spell.NATAL_SWORD_DHARMA,
                        player.m_9236_().m_46467_(), false,
                        NatalSwordBondService.paused(player)) == NatalSwordRules.CastDenial.NONE;
        if (valid) return true;
        // Charging is cleared and synced before any recall, so the client stops showing the hold
        // even when there is no sword left to recall.
        data.clearCharging();
        CapabilityEvents.syncToClient(player);
        if (sword != null && sword.serverMode() == NatalSwordEntity.Mode.DHARMA
                && sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_CHARGE) sword.recall(true);
        return false;
    }

    /**
     * Clears the owning player's Dharma charging state when the given sword is, or has replaced,
     * the player's active strike.
     */
    public static void stopDharmaChannel(NatalSwordEntity entity) {
        if (entity.resolveBondOwnerEntity() instanceof ServerPlayer player) {
            NatalSwordEntity current = NatalSwordBondService.activeStrike(player);
            // When the owner's active strike is a different sword, the ending sword no longer owns
            // the channel, so the player's state is left alone. A null active strike still clears
            // the state.
            if (current != null && current != entity) return;
            CultivationData data = CultivationCapability.get(player).orElse(null);
            // Only a Dharma charge is cleared, so a charge for some other spell goes on.
            if (data != null && Spell.NATAL_SWORD_DHARMA.id().equals(data.getChargingSpellId())) {
                data.clearCharging();
                CapabilityEvents.syncToClient(player);
            }
        }
    }

    // ===== Hold channel validation =====

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs at the end of each server player tick, at the highest priority.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) return;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return;
        if (Spell.NATAL_SWORD_DHARMA.id().equals(data.getChargingSpellId())
                && !validateDharmaChannel(player, data)) return;
        NatalSwordEntity e = NatalSwordBondService.activeStrike(player);
        if (e == null || e.serverMode() != NatalSwordEntity.Mode.DHARMA
                || e.serverPhase() != NatalSwordEntity.Phase.DHARMA_CHARGE) return;
        boolean channelingDharma = data.isCharging()
                && Spell.NATAL_SWORD_DHARMA.id().equals(data.getChargingSpellId());
        // A charging sword without a matching channel is given 2 ticks of phase age for the
        // client's hold intent to arrive, and is recalled after that.
        if (!channelingDharma) {
            // 起手窗口容忍（玩家先发起后客户端意图下达间隔），超出即为「未在持续」中断。
            if (e.phaseAgeForGameTest() > 2) e.recall(true);
            return;
        }
        // The sword's charge leaves out the opener and is kept at 0 or more. For example, 50
        // charged qi with a 20 opener gives 30. The 100 cap is applied only at release.
        e.setCharge(Math.max(0L, data.getChargedQi() - e.paidOpenerQi()));
    }

    // ===== Cone target acquisition =====

    /** Picks the best-scoring visible, harmable living entity within the caster's view cone. */
    @Nullable
    public static LivingEntity coneTarget(ServerLevel level, LivingEntity caster,
                                          double range, @Nullable LivingEntity exclude) {
        Vec3 eye = caster.m_146892_(), look = caster.m_20154_();
        var box = caster.m_20191_().m_82400_(range);
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box,
                e -> e != caster && e != exclude && e.m_6084_() && !e.m_5833_())) {
            // Each candidate is aimed at at half its height, measured from the caster's eye.
            Vec3 to = e.m_20182_().m_82520_(0.0, e.m_20206_() * 0.5, 0.0).m_82546_(eye);
            double d = to.m_82553_();
            // Entities outside the range sphere, or almost at the eye, are skipped before the
            // division by d.
            if (d > range || d < 0.001) continue;
            double dot = to.m_82490_(1.0 / d).m_82526_(look);
            // A dot of at least 0.975 keeps the target within about 12.8 degrees of the view.
            // Cheaper checks come before the residency, homing, harm and line-of-sight checks.
            if (dot < 0.975 || !ChunkResidency.isResident(level, e.m_20183_())
                    || !TalismanProjectileEntity.canAcquireHomingTarget(caster, e)
                    || !NatalSwordHitBeams.canHarm(level, caster, e)
                    || !hasLineOfSight(level, caster, eye, e)) continue;
            // Being off-center counts far more than distance. A target dead center at 10 blocks
            // scores 2.2, while one at the cone edge at 5 blocks scores 0.6 + 1.1 = 1.7 and wins.
            // With equal scores, the first one found stays.
            double score = (1.0 - dot) * 24.0 + d * 0.22;
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    public static boolean hasLineOfSight(ServerLevel level, LivingEntity caster, Vec3 eye, LivingEntity target) {
        // Sight is traced to the target's middle height through resident chunks only.
        Vec3 end = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
        var hit = ChunkResidency.residentClip(
                level, eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster);
        // A block hit less than one block from the end point still counts as clear, so a target
        // touching a wall can still be picked.
        return hit.m_6662_() == HitResult.Type.MISS || hit.m_82450_().m_82557_(end) < 1.0;
    }

    /** Point the caster looks at, up to {@code distance} away or at the first block hit. */
    public static Vec3 aimPoint(ServerLevel level, LivingEntity caster, double distance) {
        Vec3 eye = caster.m_146892_();
        Vec3 end = eye.m_82549_(caster.m_20154_().m_82490_(distance));
        var hit = ChunkResidency.residentClip(
                level, eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster);
        // With no block in the way, the full-distance point along the view is returned.
        return hit.m_6662_() == HitResult.Type.MISS ? end : hit.m_82450_();
    }

    /**
     * Hostile, harmable living entities around the caster in resident chunks: enemies, mobs targeting
     * the caster, and recent attackers or victims. Sorted by cone score, best first.
     */
    public static List<LivingEntity> hostileTargets(ServerLevel level, LivingEntity caster,
                                                    double range, Vec3 look) {
        List<LivingEntity> out = new ArrayList<>();
        Vec3 eye = caster.m_146892_();
        var box = caster.m_20191_().m_82400_(range);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box,
                e -> e != caster && e.m_6084_() && !e.m_5833_())) {
            // Entities outside resident chunks are dropped before the hostility checks.
            if (!ChunkResidency.isResident(level, e.m_20183_())) continue;
            // An entity is hostile if it is an Enemy, a mob targeting the caster, or the caster's
            // last attacker or last victim within 100 ticks of the caster's tick count.
            boolean hostile = e instanceof Enemy
                    || (e instanceof Mob m && m.m_5448_() == caster)
                    || (caster.m_21188_() == e && caster.f_19797_ - caster.m_21213_() <= 100)
                    || (caster.m_21214_() == e && caster.f_19797_ - caster.m_21215_() <= 100);
            if (!hostile || !TalismanProjectileEntity.canAcquireHomingTarget(caster, e)
                    || !NatalSwordHitBeams.canHarm(level, caster, e)) continue;
            out.add(e);
        }
        // Sorted by the same score as coneTarget, but with no cone limit, so entities behind the
        // caster are kept and placed last.
        out.sort((a, b) -> Double.compare(score(eye, look, a), score(eye, look, b)));
        return out;
    }

    private static double score(Vec3 eye, Vec3 look, LivingEntity e) {
        Vec3 to = e.m_20182_().m_82520_(0.0, e.m_20206_() * 0.5, 0.0).m_82546_(eye);
        double d = to.m_82553_();
        // An entity at the eye is treated as dead center so that the division by d cannot blow up.
        double dot = d < 0.001 ? 1.0 : to.m_82490_(1.0 / d).m_82526_(look);
        return (1.0 - dot) * 24.0 + d * 0.22;
    }

    /** NatalSwordArtRules.rank for a player, NPC or maid caster. */
    public static double rankOf(LivingEntity caster) {
        MaidCultivationState maid = MaidCultivationAccess.find(caster);
        // Maid state is checked first, so any mob with maid state is ranked by its maid data,
        // whatever type it is.
        if (maid != null)
            return NatalSwordArtRules.rank(maid.data().getRealm(), maid.data().getLooseImmortalTribulations());
        if (caster instanceof ServerPlayer sp) {
            CultivationData d = CultivationCapability.get(sp).orElse(null);
            // A player without cultivation data gets rank 0, the same as an unknown caster.
            return d == null ? 0 : NatalSwordArtRules.rank(d.getRealm(), d.getLooseImmortalTribulations());
        }
        if (caster instanceof WanderingCultivatorEntity npc)
            return NatalSwordArtRules.rank(npc.getRealm(), npc.getLooseImmortalTribulations());
        return 0; // 未知施放者的缺省
    }

    /**
     * Lifecycle guard: when a charging DHARMA sword is removed, clears its owner's charging state
     * through {@link #stopDharmaChannel}.
     */
    public static void onEntityRemoved(NatalSwordEntity sword) {
        // Only a sword still charging ends a channel. A Dharma sword removed after its release
        // leaves the player's state as it is.
        if (sword.serverMode() == NatalSwordEntity.Mode.DHARMA
                && sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_CHARGE) {
            stopDharmaChannel(sword);
        }
    }

    // ===== Misc helpers =====

    static boolean isFriendly(LivingEntity caster, LivingEntity candidate) {
        // Passes the question on to SummonOwnerRules.isFriendlyTo, called with the caster and the
        // candidate in that order.
        return SummonOwnerRules.isFriendlyTo(caster, candidate);
    }

    /** True when {@code point} is inside the caster's view cone. */
    public static boolean withinCone(Vec3 eye, Vec3 look, Vec3 point) {
        Vec3 to = point.m_82546_(eye);
        double d = to.m_82553_();
        // Uses the same 0.975 threshold as coneTarget. A point within 0.001 of the eye counts as
        // outside the cone.
        return d > 0.001 && to.m_82490_(1.0 / d).m_82526_(look) >= 0.975;
    }

    /**
     * Gives an empty Optional of the entity type.
     */
    static Optional<LivingEntity> none() { return Optional.empty(); }
}
