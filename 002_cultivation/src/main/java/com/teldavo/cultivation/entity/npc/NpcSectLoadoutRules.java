/*
 * Holds the loadout rules NPCs share: which armor sets each sect alignment may use, the high-realm
 * cutoff, the four-symbols wanderer roll, armor candidate filters, and a weighted shuffle that
 * favours lightning spells. The deterministic choices mix a seed through mix64. identityRandom
 * builds that seed from the NPC UUID, realm ordinal, sect id and a salt for each purpose. The same
 * inputs therefore always give the same RandomSource stream, and each purpose draws a different
 * one.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectAlignment;
import com.teldavo.cultivation.item.armor.SetArmorItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;

/** 宗门装备、四象装备分布、境界阶段与闪电法术偏好共享的规则。 */
public final class NpcSectLoadoutRules {
    public static final int SCHEMA_VERSION = 1;
    /**
     * A realm counts as high when its ordinal is at least that of SOUL_FORMATION.
     */
    public static final Realm HIGH_REALM_BOUNDARY = Realm.SOUL_FORMATION;
    public static final double FOUR_SYMBOLS_WANDERER_CHANCE = 0.02D;
    /**
     * A lightning entry weighs 12 and any other entry weighs 1.
     */
    public static final int MAOSHAN_LIGHTNING_WEIGHT = 12;

    /**
     * Each salt is XORed into a seed so that each purpose draws its own stream from the same
     * identity.
     */
    private static final long SECT_ARMOR_SET_SALT = 0x4E35425345435441L;
    private static final long MEMBER_ARMOR_TIER_SALT = 0x4E354241524D4F52L;
    private static final long FOUR_SYMBOLS_SALT = 0x4E3542464F555253L;
    private static final long MAOSHAN_KNOWLEDGE_SALT = 0x4E35424D414F5348L;

    private static final List<EquipmentSet> RIGHTEOUS_NEUTRAL_ARMOR_SETS = List.of(
            EquipmentSet.TAIXUAN, EquipmentSet.TAISU, EquipmentSet.MAOSHAN,
            EquipmentSet.CANGMING, EquipmentSet.ORIGIN_RETURNING, EquipmentSet.LIHUO);
    private static final List<EquipmentSet> EVIL_ARMOR_SETS = List.of(
            EquipmentSet.XUESHA, EquipmentSet.SHIHUN);

    private NpcSectLoadoutRules() {}

    public static List<EquipmentSet> allowedArmorSets(SectAlignment alignment) {
        // Any alignment other than EVIL, including null, gets the six righteous/neutral sets.
        return alignment == SectAlignment.EVIL ? EVIL_ARMOR_SETS : RIGHTEOUS_NEUTRAL_ARMOR_SETS;
    }

    public static boolean isAllowedArmorSet(SectAlignment alignment, EquipmentSet set) {
        return set != null && allowedArmorSets(alignment).contains(set);
    }

    /** 按宗门阵营与模拟种子确定性地选择宗门装备族群。 */
    public static EquipmentSet chooseSectArmorSet(SectAlignment alignment, long simulationSeed) {
        List<EquipmentSet> pool = allowedArmorSets(alignment);
        long mixed = mix64(simulationSeed ^ SECT_ARMOR_SET_SALT);
        // floorMod keeps the index in range when the mixed value is negative. Example: -7 with six
        // sets gives index 5.
        return pool.get(Math.floorMod(mixed, pool.size()));
    }

    public static boolean isHighRealm(Realm realm) {
        return realm != null && realm.ordinal() >= HIGH_REALM_BOUNDARY.ordinal();
    }

    /** 仅高境界 NPC 以固定概率判定为四象游历者。 */
    public static boolean rollsFourSymbolsWanderer(Realm realm, MobSpawnType reason,
                                                   RandomSource random) {
        // The roll needs a high realm and a NATURAL or CHUNK_GENERATION spawn, then an m_188500_
        // draw below 0.02.
        if (!isHighRealm(realm) || random == null) return false;
        // 只有自然生成与区块生成可以产生四象游历者。
        if (reason != MobSpawnType.NATURAL && reason != MobSpawnType.CHUNK_GENERATION) return false;
        return random.m_188500_() < FOUR_SYMBOLS_WANDERER_CHANCE;
    }

    /**
     * Non-set items pass this filter. Set armor is rejected when it is from FOUR_SYMBOLS, through
     * the generic check, or from TIANJI or LINGHU.
     */
    public static boolean isChestLootArmorCandidate(Item item) { return isGenericNpcArmorCandidate(item) && !(item instanceof SetArmorItem armor && (armor.setPiece().set() == EquipmentSet.TIANJI || armor.setPiece().set() == EquipmentSet.LINGHU)); }
    public static boolean isFactionUniformSet(EquipmentSet set) { return set == EquipmentSet.TIANJI || set == EquipmentSet.LINGHU; }

    public static boolean isGenericNpcArmorCandidate(Item item) {
        return !(item instanceof SetArmorItem armor)
                || armor.setPiece().set() != EquipmentSet.FOUR_SYMBOLS;
    }

    /** 由 NPC 身份派生的随机源，不读取 Level。 */
    public static RandomSource memberArmorTierRandom(UUID npcId, Realm realm, String sectId) {
        return identityRandom(npcId, realm, sectId, MEMBER_ARMOR_TIER_SALT);
    }

    public static RandomSource fourSymbolsRandom(UUID npcId, Realm realm) {
        // The sect plays no part in this stream, so one NPC gets the same four-symbols draw in any
        // sect.
        return identityRandom(npcId, realm, "", FOUR_SYMBOLS_SALT);
    }

    public static RandomSource maoshanKnowledgeRandom(UUID npcId, Realm realm, String sectId) {
        return identityRandom(npcId, realm, sectId, MAOSHAN_KNOWLEDGE_SALT);
    }

    /**
     * 非闪电法术也可能被选中；权重只用于提高闪系法术排在前面的概率。
     */
    public static <T> List<T> lightningWeightedOrder(List<T> source, Predicate<T> isLightning,
                                                     RandomSource random) {
        if (source == null || source.isEmpty()) return List.of();
        // With no predicate or no random source, the copy keeps the original order.
        if (isLightning == null || random == null) return List.copyOf(source);
        List<T> remaining = new ArrayList<>(source);
        List<T> result = new ArrayList<>(remaining.size());
        // Each round picks one remaining entry with chance in proportion to its weight. Example:
        // for [L, a, b] where only L is lightning, the total is 14. Draws 0–11 pick L, 12 picks a
        // and 13 picks b, so L comes first 12 times in 14.
        while (!remaining.isEmpty()) {
            int totalWeight = 0;
            for (T value : remaining) {
                totalWeight += isLightning.test(value) ? MAOSHAN_LIGHTNING_WEIGHT : 1;
            }
            int selectedWeight = random.m_188503_(totalWeight);
            int selectedIndex = 0;
            for (; selectedIndex < remaining.size(); selectedIndex++) {
                T value = remaining.get(selectedIndex);
                selectedWeight -= isLightning.test(value) ? MAOSHAN_LIGHTNING_WEIGHT : 1;
                if (selectedWeight < 0) break;
            }
            // If the loop ends without a break, Math.min clamps the index to the last entry.
            result.add(remaining.remove(Math.min(selectedIndex, remaining.size() - 1)));
        }
        return result;
    }

    private static RandomSource identityRandom(UUID npcId, Realm realm, String sectId, long salt) {
        // Null inputs are swapped for fixed defaults, so the method does not throw on them and
        // still returns a stable stream.
        UUID safeId = npcId == null ? new UUID(0L, 0L) : npcId;
        Realm safeRealm = realm == null ? Realm.MORTAL : realm;
        String safeSectId = sectId == null ? "" : sectId;
        // The low UUID bits and the sect hash are rotated, and the realm ordinal is shifted up to
        // bit 48. This puts each input on different bit positions before the XOR.
        long seed = safeId.getMostSignificantBits()
                ^ Long.rotateLeft(safeId.getLeastSignificantBits(), 17)
                ^ Long.rotateLeft(safeSectId.hashCode(), 31)
                ^ ((long) safeRealm.ordinal() << 48)
                ^ salt;
        return RandomSource.m_216335_(mix64(seed));
    }

    /**
     * Alternating xor-shifts and multiplications spread every input bit over the whole result, so
     * seeds that differ in only a few bits still lead to very different streams.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }
}
