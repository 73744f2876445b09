/*
 * Runs a delayed frost howl. Each start path (beast, player, humanoid, siege) checks its own
 * preconditions, and then begin records a Session in a shared static list and sends the opening
 * visual packet and charge effect. At the end of each server tick, onServerTick rechecks every
 * session with valid and cancels any that fail. It holds back sessions whose caster is
 * time-stopped and, once 30 ticks have passed, calls FrostHowl.release and sends the release
 * visuals. The sessions and the token counter that tags their packets are cleared when the server
 * stops.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.FrostHowl;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.entity.npc.NpcBeastCombatant;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.FrostHowlVisualPacket;
import com.teldavo.cultivation.registry.ModEffects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FrostHowlHandler {
    /**
     * Shared by all start paths and the tick loop. A caster can have several entries unless a
     * caller checks siegeBusy first. Entries leave only by release, a failed validity check,
     * cancelSiege or a clear.
     */
    private static final List<Session> SESSIONS = new ArrayList<>();
    /**
     * Pre-incremented in begin, so the first token after a reset is 1. onServerStopped resets it,
     * but clearForGameTest does not.
     */
    private static long nextToken;

    private FrostHowlHandler() {}

    /**
     * Only SHUANG_YA beasts may howl, and only when m_6162_ is false, canStartHowl agrees, and the
     * current m_5448_ target passes the m_6084_ and m_7307_ checks.
     */
    public static boolean canStartBeast(BeastCombatant beast) {
        if (beast == null || beast.beastLineage() != BeastLineage.SHUANG_YA
                || beast.asMob().m_6162_() || !beast.canStartHowl()) {
            return false;
        }
        Mob mob = beast.asMob();
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_() || mob.m_7307_(target)) {
            return false;
        }
        double distanceSq = mob.m_20280_(target);
        // Both bounds are inclusive: a distanceSq of 9.0 or 100.0 passes, while 8.9 or 100.1
        // fails. FrostHowl.validBeastTarget then has the last word on the target.
        return distanceSq >= 9.0
                && distanceSq <= 100.0
                && FrostHowl.validBeastTarget(beast, target);
    }

    public static boolean startBeast(BeastCombatant beast) {
        if (!canStartBeast(beast)) {
            return false;
        }
        Mob mob = beast.asMob();
        // The aim is fixed here, from the caster's m_146892_ point toward the target box's
        // m_82399_ point. Later movement of the target does not change the stored direction.
        Vec3 direction = mob.m_5448_().m_20191_().m_82399_()
                .m_82546_(mob.m_146892_())
                .m_82541_();
        // beginHowl may refuse silently, so isHowling is checked after it. valid later drops the
        // session for this lineage once isHowling turns false, so the howl lasts only as long as
        // the beast's howling state.
        beast.beginHowl();
        if (!beast.isHowling()) {
            return false;
        }
        // Beast range is a fixed 12.0, unlike the player and siege paths, which take it from the
        // realm.
        return begin(mob, direction, 12.0, FrostHowl.damage(mob));
    }

    public static boolean startPlayer(ServerPlayer player) {
        // A missing capability is treated the same as failing the spell prerequisites.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !player.m_6084_() || !SpellPrerequisites.canCast(data, Spell.FROST_HOWL)
                || restrained(player) || TimeStasisHandler.isEntityStopped(player)) {
            return false;
        }
        // Players aim along their own m_20154_ vector rather than at a target.
        return begin(player, player.m_20154_(), FrostHowl.playerRange(data.getRealm()), FrostHowl.damage(player));
    }

    /**
     * The caller supplies the range. A Mob with a live target aims at it; any other caster aims
     * along m_20154_.
     */
    public static boolean startHumanoid(LivingEntity caster, double range) {
        if (caster == null || !caster.m_6084_() || restrained(caster) || TimeStasisHandler.isEntityStopped(caster)) {
            return false;
        }
        Vec3 direction = caster.m_20154_();
        if (caster instanceof Mob mob && mob.m_5448_() != null
                && mob.m_5448_().m_6084_()) {
            direction = mob.m_5448_().m_20191_().m_82399_().m_82546_(caster.m_146892_());
        }
        // A vector shorter than the 1.0E-8 threshold, as when the two points coincide, falls back
        // to m_20154_ before begin stores its m_82541_ form.
        if (direction.m_82556_() < 1.0E-8) {
            direction = caster.m_20154_();
        }
        return begin(caster, direction, range, FrostHowl.damage(caster));
    }

    /** Starts a siege howl from an NPC towards the dome that {@code hit} touched. */
    public static boolean startSiege(
            WanderingCultivatorEntity caster, SectProtectionDomeHandler.BarrierHit hit) {
        // Refuses while the NPC is in any blocking state or already has a session of any kind, so
        // one NPC holds at most one howl through this path.
        if (caster == null || hit == null || hit.dome() == null || !caster.m_6084_()
                || caster.m_213877_() || caster.isNpcSoulState()
                || !caster.hasLevelCallbackAttached()
                || caster.isCombatActionSuppressedByControl()
                || caster.isNpcCombatChanneling() || caster.isTradingFreeze()
                || restrained(caster) || TimeStasisHandler.isEntityStopped(caster)
                || siegeBusy(caster)) {
            return false;
        }
        NpcBeastCombatant beast =
                NpcBeastCombatant.forSpell(caster, Spell.FROST_HOWL);
        if (beast == null || !beast.knowsSpell(Spell.FROST_HOWL)) {
            return false;
        }
        double range = FrostHowl.playerRange(caster.getRealm());
        Vec3 direction = hit.hitPos().m_82546_(caster.m_146892_());
        // The dome contact is traced again from the caster toward the reported hit position. The
        // howl starts only if that trace reaches the same dome object, compared by identity, so a
        // hit on a different dome, or no hit, is rejected.
        SectProtectionDomeHandler.BarrierHit actual = FrostHowl.forwardDomeContact(caster, direction, range);
        if (actual == null || actual.dome() != hit.dome()) {
            return false;
        }
        // siege=true marks the session for cancelSiege and for the extra NPC checks in valid.
        return begin(caster, direction, range,
                FrostHowl.damage(caster), true);
    }

    /**
     * Matches sessions of every kind, not only siege ones.
     */
    public static boolean siegeBusy(WanderingCultivatorEntity caster) {
        return SESSIONS.stream().anyMatch(session -> session.caster == caster);
    }

    /**
     * Only siege sessions are dropped. Each sends the same code-2 packet that the tick loop sends
     * for an invalid session, with its stored direction and range.
     */
    public static void cancelSiege(WanderingCultivatorEntity caster) {
        Iterator<Session> iterator = SESSIONS.iterator();
        while (iterator.hasNext()) {
            Session session = iterator.next();
            if (session.siege && session.caster == caster) {
                FrostHowlVisualPacket.send(caster, session.token,
                        (byte) 2,
                        session.direction, session.range);
                iterator.remove();
            }
        }
    }

    private static boolean begin(
            LivingEntity caster, Vec3 direction, double range, float damage) {
        return begin(caster, direction, range, damage, false);
    }

    private static boolean begin(
            LivingEntity caster, Vec3 direction, double range, float damage,
            boolean siege) {
        // A caster that is not on a ServerLevel gets no session, and the start method reports
        // false.
        if (!(caster.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // The Session stores the m_82541_ form of direction, while the packet and charge effect
        // receive it as passed. startedAt is the level's current m_46467_ value.
        long token = ++nextToken;
        SESSIONS.add(new Session(
                token, caster, level, direction.m_82541_(), range, damage,
                level.m_46467_(), siege
        ));
        FrostHowlVisualPacket.send(caster, token,
                (byte) 0, direction, range);
        BeastSpellVfx.cast(level, caster)
                .atSocket(Spell.FROST_HOWL).direction(direction)
                .scalar((float) range)
                .run(BeastSpellVfx.Program.FROST_HOWL_CHARGE);
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Acts once per tick, in the END phase. The iterator lets sessions be removed mid-loop.
        if (event.phase != TickEvent.Phase.END) return;
        Iterator<Session> iterator = SESSIONS.iterator();
        while (iterator.hasNext()) {
            Session session = iterator.next();
            // Sessions belonging to a different server instance are left untouched.
            if (session.level.m_7654_() != event.getServer()) {
                continue;
            }
            LivingEntity caster = session.caster;
            if (!valid(session)) {
                // Code 2 ends the session's visuals, using the stored direction and range.
                FrostHowlVisualPacket.send(caster, session.token,
                        (byte) 2,
                        session.direction, session.range);
                iterator.remove();
                continue;
            }
            if (TimeStasisHandler.isEntityStopped(caster)) {
                // Moving startedAt forward by one for each stopped tick pauses the charge. For
                // example, a session started at 100 and stopped for 5 ticks has startedAt 105, so
                // it releases at 135 instead of 130.
                session.startedAt++;
                continue;
            }
            // The charge lasts 30 units of m_46467_. The first tick where the difference is 30 or
            // more releases the howl.
            if (session.level.m_46467_() - session.startedAt
                    < 30L) {
                continue;
            }
            // Range and damage were fixed at start; release uses the stored values, not the
            // caster's current stats.
            FrostHowl.release(
                    caster, session.direction, session.range, session.damage
            );
            FrostHowlVisualPacket.send(caster, session.token,
                    (byte) 1,
                    session.direction, session.range);
            BeastSpellVfx.cast(session.level, caster)
                    .atSocket(Spell.FROST_HOWL).direction(session.direction)
                    .scalar((float) session.range)
                    .run(BeastSpellVfx.Program.FROST_HOWL_RELEASE);
            iterator.remove();
        }
    }

    /**
     * Checked every tick before release. A false result cancels the session with a code-2 packet.
     */
    private static boolean valid(Session session) {
        LivingEntity caster = session.caster;
        if (caster.m_213877_() || !caster.m_6084_()
                || caster.m_9236_() != session.level || restrained(caster)) {
            return false;
        }
        // Siege sessions also fail on NPC-only states, and when the NPC no longer knows the spell.
        if (session.siege
                && caster instanceof WanderingCultivatorEntity npc) {
            NpcBeastCombatant beast =
                    NpcBeastCombatant.forSpell(npc, Spell.FROST_HOWL);
            if (npc.isNpcSoulState() || npc.isTradingFreeze()
                    || MengPoForceHandler.isControlled(npc)
                    || SoulHookHandler.hasActiveTarget(npc)
                    || npc.m_21023_(ModEffects.PALM_THUNDER_STUN.get())
                    || beast == null
                    || !beast.knowsSpell(Spell.FROST_HOWL)) {
                return false;
            }
        }
        // For SHUANG_YA beasts, the session lives only while isHowling holds.
        BeastCombatant beast = BeastCombatant.of(caster);
        if (beast != null && beast.beastLineage() == BeastLineage.SHUANG_YA
                && !beast.isHowling()) {
            return false;
        }
        // Players must still meet the spell prerequisites on every tick; every other caster passes
        // here.
        return !(caster instanceof ServerPlayer player)
                || SpellPrerequisites.canCast(
                        CultivationCapability.get(player).orElse(null),
                        Spell.FROST_HOWL);
    }

    /**
     * Beasts are judged only by BeastSpellCaster. The lock, effect, shell and prison checks apply
     * only to other entities.
     */
    private static boolean restrained(LivingEntity caster) {
        if (caster instanceof BeastCombatant beast) {
            return BeastSpellCaster.isRestrained(beast);
        }
        return SpiritLockHandler.isEntityLocked(caster)
                || caster.m_21023_(ModEffects.MERIDIAN_FROZEN.get())
                || IceShellRestraintHandler.isRestrained(caster)
                || WaterPrisonHandler.isImprisoned(caster);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears all sessions without sending any packets, and restarts token numbering.
        SESSIONS.clear();
        nextToken = 0L;
    }

    /**
     * Unlike onServerStopped, this leaves nextToken alone, so tokens keep rising across tests.
     */
    public static void clearForGameTest() {
        SESSIONS.clear();
    }

    public static long pendingForGameTest(LivingEntity caster) {
        // Counts sessions of every kind for this caster, compared by identity.
        return SESSIONS.stream()
                .filter(session -> session.caster == caster).count();
    }

    /**
     * startedAt is the only mutable field. The tick loop shifts it forward while the caster is
     * time-stopped.
     */
    private static final class Session {
        final long token;
        final LivingEntity caster;
        final ServerLevel level;
        final Vec3 direction;
        final double range;
        final float damage;
        final boolean siege;
        long startedAt;

        Session(long token, LivingEntity caster, ServerLevel level,
                Vec3 direction, double range, float damage, long startedAt,
                boolean siege) {
            this.token = token;
            this.caster = caster;
            this.level = level;
            this.direction = direction;
            this.range = range;
            this.damage = damage;
            this.startedAt = startedAt;
            this.siege = siege;
        }
    }
}
