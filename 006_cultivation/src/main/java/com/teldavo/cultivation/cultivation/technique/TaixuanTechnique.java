/*
 * Implements the seven-rank Taixuan technique, whose rank is derived from a mastery credit in the
 * holder's progression rather than stored. mastery merges the stored credit with a rank-5 floor
 * for data lacking the entry marker, and rankForMastery maps it through THRESHOLDS. The rank then
 * indexes the parallel bonus arrays and gates which Moyuan spells unlockRank allows. practiced is
 * the write path: on the server it adds one mastery per qualifying cast, throttled by a tick stamp
 * in entity persistent data, after which refresh learns newly unlocked spells and the result is
 * synced. Entity overloads route players, maids and wandering cultivators to their own mastery
 * sources, and GROWING squeezes the rank into the five-tier interface.
 */
package com.teldavo.cultivation.cultivation.technique;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ImmortalForce;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.grade.CultivationGrade;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPath;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.entity.npc.MoyuanEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * 太玄功法：按修炼功勋成长的功法，共 0~6 七档。
 *
 * <p>功勋随施展墨渊招式累积，跨阈值自动升档；档位由功勋派生不存储。每档解锁对应的墨渊招式，
 * 并提供攻击、防御、生命、法力、体质、流派加成。未写入入门标记的旧档玩家按第 5 档计功勋下限。</p>
 */
public final class TaixuanTechnique {

    /** 入门标记键：为 0 表示旧档玩家。 */
    private static final String ENTRY = "taixuan_entry224";
    /** 修炼功勋键。 */
    private static final String CREDIT = "taixuan_mastery225";
    /** 上次计入修炼的游戏刻（实体持久数据键）。 */
    private static final String PRACTICE_AT = "TaixuanPractice225";
    /**
     * Equal to the last threshold, so rank 6 is reached exactly at the cap and mastery never grows
     * past it.
     */
    public static final long MAX_MASTERY = 100000L;
    /**
     * Index is the rank; for example, 500 mastery passes 400 but not 1600, giving rank 2.
     */
    private static final long[] THRESHOLDS = {0, 80, 400, 1600, 6400, 24000, 100000};

    /**
     * Parallel per-rank tables of length 7; every reader clamps the rank or obtains it from
     * rankForMastery, which stays within 0 to 6.
     */
    private static final int[] ATTACK = {1, 2, 4, 7, 10, 40, 50};
    private static final int[] DEFENSE = {0, 1, 2, 4, 6, 30, 36};
    private static final int[] HEALTH = {0, 4, 10, 18, 30, 200, 240};
    private static final int[] BODY = {0, 1, 2, 4, 6, 10, 16};
    private static final double[] QI = {1.03, 1.06, 1.1, 1.16, 1.25, 4, 4.6};
    private static final double[] ABSORB = {1.05, 1.1, 1.2, 1.35, 1.5, 6, 7};
    private static final double[] COST = {1, 0.99, 0.98, 0.96, 0.93, 0.75, 0.7};
    private static final double[] PATH = {0.04, 0.08, 0.12, 0.18, 0.25, 0.5, 0.65};

    private TaixuanTechnique() {}

    /** 新学会时写入入门标记（幂等）。 */
    public static void newlyLearned(CultivationData d) {
        // Checking for zero makes repeat calls harmless. Once the marker is set, mastery stops
        // applying the rank-5 floor.
        if (d.progression().credit(ENTRY) == 0) d.progression().addCredit(ENTRY, 1);
    }

    public static boolean learned(CultivationData d) { return d != null && d.getLearnedTechniques().contains(Technique.TAIXUAN_EXTINCTION.id()); }

    /**
     * Soul state disables the technique even when it is learned and equipped.
     */
    public static boolean equipped(CultivationData d) { return learned(d) && !d.isSoulState() && d.isTechniqueEquipped(Technique.TAIXUAN_EXTINCTION.id()); }

    /**
     * Also true for unlearned data, since mastery is then 0.
     */
    public static boolean entry(CultivationData d) { return rank(d) == 0; }

    /** 玩家功勋：持久化功勋与旧档下限取大，封顶 {@link #MAX_MASTERY}。 */
    public static long mastery(CultivationData d) {
        if (!learned(d)) return 0;
        // 无入门标记的旧档玩家至少按第 5 档计。
        long floor = d.progression().credit(ENTRY) == 0 ? THRESHOLDS[5] : 0;
        return Math.min(MAX_MASTERY, Math.max(d.progression().credit(CREDIT), floor));
    }

    static void setRankForEditor(CultivationData data, int rank) {
        // Setting the marker first stops the legacy floor from overriding a lower editor rank;
        // rank must be 0 to 6.
        newlyLearned(data);
        data.progression().setCredit(CREDIT, THRESHOLDS[rank]);
        refresh(data);
    }

    /** 功勋 → 档位（降序取最高档）。 */
    public static int rankForMastery(long value) {
        // Descending scan returns the highest passed threshold; 6400 gives rank 4, and values
        // below 80 give rank 0.
        for (int i = 6; i > 0; i--) {
            if (value >= THRESHOLDS[i]) return i;
        }
        return 0;
    }

    public static int rank(CultivationData d) { return rankForMastery(mastery(d)); }

    /** 档位 → 品级名：6=混沌大道，5=天道，其余按旧品阶。 */
    public static CultivationGrade gradeForRank(int rank) {
        // Ranks 0 to 4 reuse ItemTier ordinals for their grade.
        int r = Math.max(0, Math.min(6, rank));
        return r == 6 ? CultivationGrade.CHAOS_GREAT_DAO
            : r == 5 ? CultivationGrade.HEAVENLY_DAO : CultivationGrade.legacy(ItemTier.values()[r]);
    }

    public static CultivationGrade grade(CultivationData d) { return gradeForRank(rank(d)); }

    /** NPC 档位：真仙及以上为 5，其余为 0。 */
    public static int legacyNpcRank(Realm realm) {
        // Compares major ranks only, so every realm at or above TRUE_IMMORTAL's major rank counts.
        return realm != null && realm.majorRank() >= Realm.TRUE_IMMORTAL.majorRank() ? 5 : 0;
    }

    public static CultivationGrade npcGrade(Realm realm) { return gradeForRank(legacyNpcRank(realm)); }

    /**
     * Yields 24000 for true immortals and above, otherwise 0.
     */
    public static long legacyNpcMastery(Realm realm) { return THRESHOLDS[legacyNpcRank(realm)]; }

    /** 取实体的修炼数据：玩家走能力，女仆走兼容层，其余为 null。 */
    public static CultivationData data(LivingEntity e) {
        // An absent capability or an entity that is neither player nor maid gives null; rank(null)
        // then resolves to 0 because learned(null) is false.
        if (e instanceof Player p) return CultivationCapability.get(p).orElse(null);
        MaidCultivationState maid = MaidCultivationAccess.find(e);
        return maid == null ? null : maid.data();
    }

    /** 实体档位：墨渊固定顶档，游方修士读自身功勋，其余读修炼数据。 */
    public static int rank(LivingEntity e) {
        // Moyuan is fixed at the top rank, whatever data it holds.
        return e instanceof MoyuanEntity ? 6
            : e instanceof WanderingCultivatorEntity npc ? rankForMastery(npc.getTaixuanMastery()) : rank(data(e));
    }

    public static boolean equipped(LivingEntity e) {
        // Wandering cultivators use their own soul-state and equip flags; everyone else goes
        // through their data, and null data is never equipped.
        return e instanceof WanderingCultivatorEntity npc
            ? !npc.isNpcSoulState() && npc.isTechniqueEquipped(Technique.TAIXUAN_EXTINCTION) : equipped(data(e));
    }

    public static Technique.Bonus bonusForRank(int rank) {
        // BODY and PATH are not part of Bonus; they are served separately by constitutionBonus and
        // pathBonus.
        int r = Math.max(0, Math.min(6, rank));
        return Technique.Bonus.builder().attack(ATTACK[r]).defense(DEFENSE[r]).maxHp(HEALTH[r]).maxQiMult(QI[r])
            .qiAbsorbMult(ABSORB[r]).qiCostMult(COST[r]).build();
    }

    public static Technique.Bonus entryBonus() { return bonusForRank(0); }

    public static Technique.Bonus legacyBonus() { return bonusForRank(5); }

    public static int constitutionBonus(CultivationData d) { return equipped(d) ? BODY[rank(d)] : 0; }

    public static int constitutionBonus(LivingEntity e) { return equipped(e) ? BODY[rank(e)] : 0; }

    public static double pathBonus(LivingEntity e) { return equipped(e) ? PATH[rank(e)] : 0.0; }

    /** 墨渊招式的解锁档位；非墨渊招式为 Integer.MAX_VALUE。 */
    public static int unlockRank(Spell s) {
        // MAX_VALUE makes any rank comparison fail, so null and non-Moyuan spells are never
        // unlocked here.
        if (s == null) return Integer.MAX_VALUE;
        return switch (s) {
            case MOYUAN_SLASH -> 0;
            case MOYUAN_QI, MOYUAN_CROSS -> 1;
            case MOYUAN_GUARD -> 2;
            case MOYUAN_FORMATION, MOYUAN_BARRAGE -> 3;
            case MOYUAN_DOMAIN -> 4;
            case MOYUAN_HEAVEN, MOYUAN_RAIN -> 5;
            case MOYUAN_DESCENT -> 6;
            default -> Integer.MAX_VALUE;
        };
    }

    /** 招式品级：6 档及以上为大神通，5 档为小神通，其余按旧品阶。 */
    public static CultivationGrade spellGrade(Spell s) {
        int r = unlockRank(s);
        // Ranks below 5 are capped at index 4 before mapping through ItemTier.
        return r >= 6 ? CultivationGrade.GREATER_DIVINE_ABILITY
            : r == 5 ? CultivationGrade.LESSER_DIVINE_ABILITY
            : CultivationGrade.legacy(ItemTier.values()[Math.min(4, r)]);
    }

    public static boolean unlocked(CultivationData d, Spell s) { return learned(d) && rank(d) >= unlockRank(s); }

    public static boolean canCast(LivingEntity e, Spell s) {
        // Spells flagged as needing an immortal spell realm also require ImmortalForce to hold for
        // the caster.
        return equipped(e) && rank(e) >= unlockRank(s) && (!s.requiresImmortalSpellRealm() || ImmortalForce.holds(e));
    }

    /** 学入已解锁的墨渊招式，主动技自动上轮盘；返回本次新学会的招式。 */
    public static List<Spell> refresh(CultivationData d) {
        if (!learned(d)) return List.of();
        List<Spell> added = new ArrayList<>();
        // Passive Moyuan arts are learned but only ACTIVE ones go on the spell wheel.
        for (Spell s : Spell.values()) {
            if (s.isMoyuanArt() && unlocked(d, s) && d.learnSpellReporting(s)) {
                added.add(s);
                if (s.type() == SpellType.ACTIVE) d.autoPlaceOnSpellWheel(s);
            }
        }
        d.invalidateTechniqueBonusCache();
        return added;
    }

    /** 施展墨渊招式后计入 1 点功勋（服务端，20 刻内只计一次）。 */
    public static void practiced(LivingEntity e, Spell s) {
        // Client-side calls and casts that fail canCast earn nothing. canCast requires equipped,
        // so d below is non-null for non-NPC entities.
        if (e.m_9236_().f_46443_ || !canCast(e, s)) return;
        long now = e.m_9236_().m_46467_();
        CompoundTag tag = e.getPersistentData();
        // Skips if a stamp exists and fewer than 20 ticks have passed since it; stamp 100 blocks
        // ticks 100 to 119 and allows 120. A stamp later than the current time does not block.
        if (tag.m_128441_(PRACTICE_AT) && now >= tag.m_128454_(PRACTICE_AT)
            && now - tag.m_128454_(PRACTICE_AT) < 20L) return;
        // The stamp is written before crediting, so NPCs are throttled the same way.
        tag.m_128356_(PRACTICE_AT, now);
        if (e instanceof WanderingCultivatorEntity npc) {
            if (npc.getTaixuanMastery() < MAX_MASTERY) npc.setTaixuanMastery(npc.getTaixuanMastery() + 1L);
            return;
        }
        CultivationData d = data(e);
        long value = mastery(d);
        if (value >= MAX_MASTERY) return;
        int before = rank(d);
        // 把存储功勋补到当前有效功勋（含旧档下限）再加 1。
        d.progression().addCredit(CREDIT, value - d.progression().credit(CREDIT) + 1L);
        // Refresh runs after crediting so spells of a newly reached rank are learned in the same
        // call.
        List<Spell> added = refresh(d);
        if (e instanceof ServerPlayer p) {
            // The advancement message fires only when this single point crossed a threshold.
            if (rank(d) != before) {
                p.m_5661_(Component.m_237110_("taixuan.teldavo_cultivation.advanced", grade(d).displayName()), false);
            }
            for (Spell art : added) {
                p.m_5661_(Component.m_237110_("taixuan.teldavo_cultivation.learned", art.displayName()), false);
            }
            CapabilityEvents.syncToClient(p);
        } else {
            // Non-player holders reached here are maids, which sync through the compat layer.
            MaidCultivationAccess.sync(e);
        }
    }

    public static void appendTooltip(List<Component> lines, CultivationData d) { appendTooltip(lines, mastery(d)); }

    /**
     * Takes raw mastery so the tooltip can be built without a CultivationData.
     */
    public static void appendTooltip(List<Component> lines, long mastery) {
        int r = rankForMastery(mastery);
        lines.add(SpellPath.SWORD_PATH.displayName().m_6881_().m_130946_(" / ")
            .m_7220_(SpellPath.DEMONIC_PATH.displayName()).m_130940_(ChatFormatting.DARK_AQUA));
        // Multipliers are shown as percentages; at rank 2, QI 1.1 shows as 10 and PATH 0.12 as 12.
        lines.add(Component.m_237110_("taixuan.teldavo_cultivation.bonus",
            ATTACK[r], DEFENSE[r], HEALTH[r], Math.round((QI[r] - 1.0) * 100.0), BODY[r],
            Math.round(PATH[r] * 100.0)).m_130940_(ChatFormatting.GOLD));
        lines.add(Component.m_237110_("taixuan.teldavo_cultivation.efficiency",
            Math.round((ABSORB[r] - 1.0) * 100.0), Math.round((1.0 - COST[r]) * 100.0))
            .m_130940_(ChatFormatting.GRAY));
        // Progress is measured within the current band; 500 mastery at rank 2 shows 100 of 1200.
        lines.add(r < 6
            ? Component.m_237110_("hantian.teldavo_cultivation.progress",
                mastery - THRESHOLDS[r], THRESHOLDS[r + 1] - THRESHOLDS[r]).m_130940_(ChatFormatting.AQUA)
            : Component.m_237115_("taixuan.teldavo_cultivation.mastered").m_130940_(ChatFormatting.AQUA));
        if (r < 6) {
            // 下一档解锁的招式名，以 " / " 连接。
            MutableComponent next = Component.m_237119_();
            for (Spell art : Spell.values()) {
                if (unlockRank(art) == r + 1) {
                    // The separator is added only once a name is already present.
                    if (!next.getString().isEmpty()) next.m_130946_(" / ");
                    next.m_7220_(art.displayName());
                }
            }
            lines.add(Component.m_237110_("taixuan.teldavo_cultivation.next",
                gradeForRank(r + 1).displayName(), next).m_130940_(ChatFormatting.GRAY));
        }
        lines.add(Component.m_237115_("taixuan.teldavo_cultivation.training").m_130940_(ChatFormatting.GRAY));
    }

    /** 供成长型功法体系读取；品阶夹到极品，增益按完整档位计。 */
    public static final GrowingTechnique GROWING = new GrowingTechnique() {
        @Override
        public ItemTier tier(CultivationData d) {
            // Ranks 5 and 6 both clamp to tier ordinal 4; bonus(CultivationData) below still uses
            // the full rank.
            return ItemTier.values()[Math.min(4, TaixuanTechnique.rank(d))];
        }

        @Override
        public ItemTier npcTier(Realm r, long layer, int tribulations) {
            return ItemTier.values()[Math.min(4, TaixuanTechnique.legacyNpcRank(r))];
        }

        @Override
        public Technique.Bonus bonus(ItemTier t) {
            // A tier ordinal can only express ranks 0 to 4, so ranks 5 and 6 are reachable only
            // through the data and NPC overloads.
            return TaixuanTechnique.bonusForRank(t.ordinal());
        }

        @Override
        public Technique.Bonus bonus(CultivationData d) {
            return TaixuanTechnique.bonusForRank(TaixuanTechnique.rank(d));
        }

        @Override
        public Technique.Bonus npcBonus(Realm r, long layer, int tribulations) {
            // NPCs get either the rank-0 or the rank-5 bonus, depending on realm.
            return TaixuanTechnique.bonusForRank(TaixuanTechnique.legacyNpcRank(r));
        }
    };
}
