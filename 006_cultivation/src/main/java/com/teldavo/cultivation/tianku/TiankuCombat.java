/*
 * Runs the combat side of the Tianku arts for players and NPCs alike. Owned cast entities are
 * found by scanning a box around the owner and matching ownerId, and most other methods build on
 * that scan. begin checks realm, demonic-thought state, avatar rules, a per-spell cooldown kept in
 * the owner's persistent data and a cap on nearby casts before it spawns a TiankuCast. castPaid
 * wraps begin with a qi check and payment. Event handlers turn empty-handed attacks into avatar
 * punches, teach eligible arts every 20 ticks, and cut incoming damage while a guard cast is in
 * its active window.
 */
package com.teldavo.cultivation.tianku;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.JiangshiDrainDamage;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanCombat;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.util.LiveEntityCount;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 天枢手段的战斗逻辑：施法、目标解析、伤害投放、空手出拳与护身减伤。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TiankuCombat {

    /** 主人附近 96 格内属于它的全部施法实体。 */
    public static List<TiankuCast> owned(LivingEntity owner) {
        // 世界里没有任何施法实体时跳过扫描
        if (!LiveEntityCount.TIANKU_CAST.any(owner.m_9236_())) return new ArrayList<>();
        // The search box is the owner's bounding box grown by 96 blocks on each side, so casts
        // that drift farther away are not counted as owned here.
        return owner.m_9236_().m_6443_(TiankuCast.class,
                owner.m_20191_().m_82400_(96), c -> owner.m_20148_().equals(c.ownerId()));
    }

    /** 主人当前的化身施法实体，没有则为 null。 */
    public static TiankuCast avatar(LivingEntity owner) {
        // If several avatar casts are in range, whichever the scan lists first is returned.
        return owned(owner).stream()
                .filter(c -> c.originatingSpell() == Spell.TIANKU_AVATAR)
                .findFirst().orElse(null);
    }

    /** 抹除主人的全部施法实体。 */
    public static void breakCasts(LivingEntity owner) {
        // Only casts inside the 96-block scan are discarded; casts farther away are left alone.
        for (TiankuCast c : owned(owner)) c.m_146870_();
    }

    /** 散去化身；没有化身时返回 false。 */
    public static boolean dismiss(LivingEntity owner) {
        TiankuCast a = avatar(owner);
        if (a == null) return false;
        a.m_146870_();
        return true;
    }

    /** 生成施法实体并写入冷却；玩家与 NPC 共用，不扣费。 */
    public static boolean begin(LivingEntity owner, Spell spell) {
        // Runs only on the server side and only for a living owner.
        if (owner.m_9236_().f_46443_ || !owner.m_6084_()) return false;
        if (!spell.isTiankuArt()) return false;
        // 境界不够一律拒
        if (!TiankuRules.eligible(TiankuRules.realm(owner), spell)) return false;
        // 魔念淹没时不得出手
        if (!MoyuanCombat.actionAllowed(owner)) return false;
        // 化身只许主修者施展
        if (spell == Spell.TIANKU_AVATAR && !TiankuRules.main(owner)) return false;
        // 轮回掌需要化身在场
        if (spell == Spell.TIANKU_ORB && avatar(owner) == null) return false;
        // 冷却未到
        CompoundTag dmg = owner.getPersistentData();
        // The cooldown key includes the spell id, so each art cools down on its own. The stored
        // value is the game time at which the spell becomes usable again.
        String key = "TiankuReady130_" + spell.id();
        // A missing key reads as 0, so a spell that has never been cast is ready at once.
        if (dmg.m_128454_(key) > owner.m_9236_().m_46467_()) return false;
        // 同招已在、或附近施法实体已满
        if (owned(owner).stream().anyMatch(c -> c.originatingSpell() == spell || c.controlsBody())
                || owner.m_9236_().m_45976_(TiankuCast.class, owner.m_20191_().m_82400_(128)).size() >= 24)
            return false;
        // Reaching this line means no owned cast shares this spell or controls the body, and fewer
        // than 24 casts from any owner sit within 128 blocks. If creation yields null, the cast is
        // dropped before any state changes.
        TiankuCast c = TiankuContent.CAST.get().m_20615_(owner.m_9236_());
        if (c == null) return false;
        c.configure(owner, spell);
        // The cooldown is written only after the spawn succeeds. For example, an art lasting 100
        // ticks cast at time 1000 is ready again at 1160, while the avatar would be ready at 1080.
        if (!owner.m_9236_().m_7967_(c)) return false;
        // 冷却：化身 80 息，其余为持续时长加 60 息
        dmg.m_128356_(key, owner.m_9236_().m_46467_()
                + (spell == Spell.TIANKU_AVATAR ? 80 : TiankuRules.duration(spell) + 60));
        return true;
    }

    /**
     * 灵气足够且施法成功后扣费。NPC 扣自身灵气，其余扣修炼数据中的灵气。
     */
    public static boolean castPaid(LivingEntity caster, Spell spell) {
        long cost = TiankuRules.cost(caster, spell);
        // NPCs read qi from the entity itself. Other casters read it from CultivationData, and
        // missing data counts as 0 qi, so they pass the check only when the cost is 0 or less.
        long qi = caster instanceof WanderingCultivatorEntity npc
                ? npc.getCurrentQi()
                : TiankuRules.data(caster) == null ? 0 : TiankuRules.data(caster).getCurrentQi();
        // Payment comes after begin succeeds, so a refused cast costs nothing; the return value
        // then comes from pay.
        if (qi < cost || !begin(caster, spell)) return false;
        return TiankuRules.pay(caster, cost);
    }

    /** 有化身则散去，否则付费召出。 */
    public static boolean toggleAvatar(LivingEntity caster) {
        // Short-circuit: when an avatar existed it is dismissed and nothing is paid; the paid
        // summon runs only when there is no avatar.
        return dismiss(caster) || castPaid(caster, Spell.TIANKU_AVATAR);
    }

    /**
     * 目标解析：Mob 自身锁定的目标优先，否则取视线上最近的、看得见的可打活体。
     */
    public static LivingEntity target(LivingEntity caster, double range) {
        // A Mob's current target wins when it is hittable and within range. The check uses squared
        // distance, so a range of 20 allows a squared distance of up to 400.
        if (caster instanceof Mob m
                && m.m_5448_() != null && TiankuRules.canHit(caster, m.m_5448_())
                && caster.m_20280_(m.m_5448_()) <= range * range)
            return m.m_5448_();
        // Otherwise a segment of the given length runs from the eye along the look direction.
        // Candidates come from the segment's box grown by 2, their own box grown by 0.6 must be
        // crossed by the segment, they must be in line of sight, and the nearest one wins.
        Vec3 from = caster.m_146892_();
        Vec3 to = from.m_82549_(caster.m_20154_().m_82490_(range));
        return caster.m_9236_().m_6443_(LivingEntity.class,
                        new AABB(from, to).m_82400_(2),
                        v -> TiankuRules.canHit(caster, v) && v.m_20191_().m_82400_(0.6).m_82371_(from, to).isPresent())
                .stream().filter(caster::m_142582_)
                .min(Comparator.comparingDouble(caster::m_20280_))
                .orElse(null);
    }

    /**
     * 以 tianku_soul 伤害类型对目标造成伤害，并标记为法术伤害及其来源法术。
     */
    public static void strike(LivingEntity caster, LivingEntity v, Spell spell, float damage, Entity direct) {
        // Unhittable targets are skipped without any effect, so callers need not check canHit
        // first.
        if (!TiankuRules.canHit(caster, v)) return;
        ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_,
                ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "tianku_soul"));
        // The caster is the attacker, and direct is the immediate source, which may be a different
        // entity from the caster.
        DamageSource src = new DamageSource(
                caster.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(key),
                direct, caster);
        // The spell flag is applied first and the origin spell second, both wrapping the same
        // source before it is dealt.
        src = SpellDamageSourceHelper.markOrigin(
                SpellDamageSourceHelper.markSpell(src), spell);
        v.m_6469_(src, damage);
    }


    /**
     * 化身在场且主手空手时，由化身出拳击打 20 格内的目标；两拳间隔 6 息。
     * 返回 true 表示这一下已由化身出拳。
     */
    public static boolean punch(LivingEntity caster) {
        TiankuCast a = avatar(caster);
        if (a == null || !caster.m_21205_().m_41619_()
                || !MoyuanCombat.actionAllowed(caster)) return false;
        // Punches use one cooldown key shared by every spell, stored in persistent data like
        // begin's cooldowns.
        long now = caster.m_9236_().m_46467_();
        CompoundTag dmg = caster.getPersistentData();
        String key = "TiankuPunchReady130";
        if (dmg.m_128454_(key) > now) return false;
        LivingEntity t = target(caster, 20);
        if (t == null) return false;
        // The cooldown is set only once a target is found, so swings at nothing do not delay the
        // next punch. A punch at time 500 blocks the next one until 506.
        dmg.m_128356_(key, now + 6);
        a.punch(t);
        return true;
    }

    /** 空手攻击改由化身出拳时，取消原本的近战攻击。 */
    @SubscribeEvent
    public static void attack(AttackEntityEvent e) {
        // Cancelling stops the normal melee hit. The avatar's punch picks its target through
        // target(), which can be a different entity from the one clicked.
        if (!e.getEntity().m_9236_().f_46443_ && punch(e.getEntity())) e.setCanceled(true);
    }

    /**
     * 每 20 息为修炼阴罗魔典者补学境界够格的天枢术，并让游方修士补授天枢术。
     */
    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent e) {
        LivingEntity en = e.getEntity();
        // Uses each entity's own tick count, so different entities do this work on different
        // ticks.
        if (en.m_9236_().f_46443_ || (en.f_19797_ % 20) != 0 || !en.m_6084_()) return;
        CultivationData d = TiankuRules.data(en);
        if (d != null && d.getLearnedTechniques().contains(Technique.YINLUO_DEMON_CANON.id())) {
            boolean changed = false;
            // Each Tianku art that is not yet known and that the realm allows is learned; changed
            // becomes true if any learning call reports a change.
            for (Spell candidate : Spell.values()) {
                if (candidate.isTiankuArt() && !d.hasSpell(candidate)
                        && TiankuRules.eligible(d.getRealm(), candidate)) {
                    changed |= d.learnSpellReporting(candidate);
                }
            }
            // Only players are synced to the client, and only when something was learned.
            if (changed && en instanceof ServerPlayer sp) CapabilityEvents.syncToClient(sp);
        }
        // NPCs are topped up whether or not the canon check above passed.
        if (en instanceof WanderingCultivatorEntity n) n.grantTiankuSpells();
    }

    /**
     * 护身术生效期间（存在 20 至 110 息）所受伤害降为 35%。
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void guard(LivingHurtEvent e) {
        // Sources for which JiangshiDrainDamage.bypasses returns true skip the reduction entirely.
        if (JiangshiDrainDamage.bypasses(e.getSource())) return;
        LivingEntity en = e.getEntity();
        if (en.m_9236_().f_46443_) return;
        // Sources in this damage type tag are not reduced either.
        if (e.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        // The window covers ages 20 through 109 inclusive; for example, 10 damage taken at age 50
        // becomes 3.5. Several guard casts still apply the 0.35 factor only once.
        if (owned(en).stream().anyMatch(c -> c.originatingSpell() == Spell.TIANKU_GUARD
                && c.age() >= 20 && c.age() < 110))
            e.setAmount(e.getAmount() * 0.35f);
    }
}
