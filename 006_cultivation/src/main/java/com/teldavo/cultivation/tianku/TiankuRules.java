/*
 * Holds the shared rules for Tianku spells: who may cast which spell, what it costs, how it
 * animates and whom it may hit. Cultivation state is read straight from a
 * WanderingCultivatorEntity, otherwise through data from a player's capability or maid compat
 * state. A missing record makes realm fall back to MORTAL, main to false and pay to failure.
 * canHit filters targets through Tianku-specific exclusions before handing the remaining decision
 * to MoyuanCastEntity.
 */
package com.teldavo.cultivation.tianku;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.spell.Spell;

import java.util.List;

/** Shared realm, cost and combat rules for the Tianku spells. */
public final class TiankuRules {
    public static com.teldavo.cultivation.cultivation.CultivationData data(net.minecraft.world.entity.LivingEntity e) {
        // orElse(null) makes a player without the capability look the same as an entity with no
        // maid state.
        if (e instanceof net.minecraft.world.entity.player.Player p)
            return CultivationCapability.get(p).orElse(null);
        com.teldavo.cultivation.compat.maid.MaidCultivationState m = com.teldavo.cultivation.compat.maid.MaidCultivationAccess.find(e);
        return m == null ? null : m.data();
    }

    /** True when the Yinluo Demon Canon is the first equipped technique. */
    public static boolean main(net.minecraft.world.entity.LivingEntity e) {
        List<String> slots = e instanceof com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity n
                ? n.getEquippedTechniqueSlots() : (data(e) == null ? List.of() : data(e).getEquippedTechniqueSlots());
        // Only the first slot counts, and equals is called on the technique id, so a null slot
        // entry yields false.
        return !slots.isEmpty() && com.teldavo.cultivation.cultivation.technique.Technique.YINLUO_DEMON_CANON.id().equals(slots.get(0));
    }

    public static com.teldavo.cultivation.cultivation.realm.Realm realm(net.minecraft.world.entity.LivingEntity e) {
        return e instanceof com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity n ? n.getRealm()
                : (data(e) == null ? com.teldavo.cultivation.cultivation.realm.Realm.MORTAL : data(e).getRealm());
    }

    /** Minimum realm required to cast the spell. */
    public static com.teldavo.cultivation.cultivation.realm.Realm unlock(com.teldavo.cultivation.cultivation.spell.Spell s) {
        // Any spell not listed, such as a non-Tianku one, needs only MORTAL.
        return switch (s) {
            case TIANKU_DOMAIN -> com.teldavo.cultivation.cultivation.realm.Realm.GOLDEN_CORE;
            case TIANKU_BARRAGE -> com.teldavo.cultivation.cultivation.realm.Realm.QI_REFINING;
            case TIANKU_CLAW -> com.teldavo.cultivation.cultivation.realm.Realm.FOUNDATION_BUILDING;
            case TIANKU_TETHER, TIANKU_ESCAPE -> com.teldavo.cultivation.cultivation.realm.Realm.NASCENT_SOUL;
            case TIANKU_APPARITION -> com.teldavo.cultivation.cultivation.realm.Realm.SOUL_FORMATION;
            case TIANKU_GUARD -> com.teldavo.cultivation.cultivation.realm.Realm.VOID_REFINING;
            case TIANKU_ORB -> com.teldavo.cultivation.cultivation.realm.Realm.MAHAYANA;
            case TIANKU_AVATAR -> com.teldavo.cultivation.cultivation.realm.Realm.BODY_INTEGRATION;
            default -> com.teldavo.cultivation.cultivation.realm.Realm.MORTAL;
        };
    }

    public static boolean eligible(com.teldavo.cultivation.cultivation.realm.Realm r,
            com.teldavo.cultivation.cultivation.spell.Spell s) {
        // Compared with >=, so a FOUNDATION_BUILDING caster already qualifies for TIANKU_CLAW.
        return r.powerIndex() >= unlock(s).powerIndex();
    }

    /** Animation clip played for the spell. */
    public static String clip(Spell s) { return switch (s) {
        case TIANKU_BARRAGE -> "soul_barrage";
        case TIANKU_CLAW -> "ghost_claw";
        case TIANKU_DOMAIN -> "banner_domain";
        case TIANKU_TETHER -> "soul_tether";
        case TIANKU_APPARITION -> "demon_apparition";
        case TIANKU_GUARD -> "demon_guard";
        case TIANKU_AVATAR -> "demon_avatar_hold";
        case TIANKU_ORB -> "demon_orb";
        // TIANKU_ESCAPE has no case of its own and plays "cast_start".
        default -> "cast_start";
    }; }

    public static int duration(Spell s) { return switch (s) {
        case TIANKU_BARRAGE -> 160; case TIANKU_CLAW -> 136; case TIANKU_DOMAIN -> 176;
        case TIANKU_TETHER -> 152; case TIANKU_ESCAPE -> 40; case TIANKU_APPARITION -> 248;
        // TIANKU_AVATAR's Integer.MAX_VALUE gives that cast no built-in end.
        case TIANKU_GUARD -> 144; case TIANKU_AVATAR -> Integer.MAX_VALUE; case TIANKU_ORB -> 312;
        default -> 40;
    }; }

    public static boolean canHit(net.minecraft.world.entity.LivingEntity a,
            net.minecraft.world.entity.LivingEntity b) {
        // Projections are decided only by their own rule, ahead of every check below.
        if (BannerProjections.isProjection(a)) return BannerProjections.mayTarget(a, b);
        // Rejects self-targets, the listed state checks on b, a's m_7307_ relation to b, and
        // players whose f_35934_ ability flag is set.
        if (a == b || !b.m_6084_() || b.m_5833_() || a.m_7307_(b)
                || (b instanceof net.minecraft.world.entity.player.Player p && p.m_150110_().f_35934_)) return false;
        // Two TiankuEntity instances never hit each other.
        if (a instanceof TiankuEntity && b instanceof TiankuEntity) return false;
        // Banner souls and tamed animals whose stored owner UUID matches the attacker are spared.
        if (b instanceof BannerSoul s && a.m_20148_().equals(s.ownerId())) return false;
        // Pets owned by the attacker are spared.
        if (b instanceof net.minecraft.world.entity.TamableAnimal t && a.m_20148_().equals(t.m_21805_())) return false;
        // Reached only after every exclusion above; the general cast rule has the final say.
        return com.teldavo.cultivation.entity.MoyuanCastEntity.canHit(a, b);
    }

    public static boolean shouldHunt(TiankuEntity hunter, net.minecraft.world.entity.LivingEntity target) {
        // canHit runs first, so the morality check is skipped for targets that could not be hit
        // anyway.
        return canHit(hunter, target) && hunter.shouldAutoOpposeByMorality(target);
    }

    public static boolean pay(net.minecraft.world.entity.LivingEntity e, long amount) {
        if (e instanceof com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity n) {
            // Checked before deducting: with 50 qi, a cost of 80 fails and takes nothing, while a
            // cost of 30 leaves 20.
            if (n.getCurrentQi() < amount) return false; n.deductQi(amount); return true;
        }
        var d = data(e); if (d == null || d.getCurrentQi() < amount) return false; d.consumeQi(amount);
        // Only server-side players are synced after a deduction; the NPC branch has already
        // returned without syncing.
        if (e instanceof net.minecraft.server.level.ServerPlayer p) com.teldavo.cultivation.event.CapabilityEvents.syncToClient(p);
        return true;
    }

    /** Qi cost of the spell for this caster. */
    public static long cost(net.minecraft.world.entity.LivingEntity e,
            com.teldavo.cultivation.cultivation.spell.Spell s) {
        // The spell's base qiCost is passed to MoyuanCombat.cost, which returns the figure for
        // this caster.
        return com.teldavo.cultivation.cultivation.moyuan.MoyuanCombat.cost(e, s, s.qiCost());
    }
}
