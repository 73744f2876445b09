/*
 * Tags damage sources with spell categories by storing each DamageSource as a key in weak,
 * synchronized maps, so a tag lives only as long as the source object. The mark methods add
 * entries and return the same source, so the factory methods can build a vanilla or
 * registry-backed source and chain marks onto it. The query methods read the maps first, then fall
 * back to the damage type, the direct entity, or the spell that entity carries through
 * SpellOriginCarrier. Most element and path marks also set the general spell mark, and several
 * fallbacks require it. Inside callTreasureActivation, a per-thread depth turns every spell mark
 * into a treasure mark as well.
 */
package com.teldavo.cultivation.util;

import com.teldavo.cultivation.cultivation.ImmortalForce;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.hantian.HantianRules;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * 招式伤害来源的构造与分类；各类标记以 DamageSource 为键保存在弱引用表中。
 */
public final class SpellDamageSourceHelper  {

    /**
     * 把 from 上的全部分类标记复制到 to。
     */
    public static DamageSource copyClassification(DamageSource from, DamageSource to) {
        // Each map is copied on its own, so from keeps its marks and any mark already on to that
        // from lacks stays in place; a null from or to makes every step a no-op, and to is still
        // returned.
        copyMarker(LIGHTNING_SPELL_SOURCES, from, to);
        copyMarker(SPELL_SOURCES, from, to);
        copyMarker(FIRE_SOURCES, from, to);
        copyMarker(ICE_SOURCES, from, to);
        copyMarker(ELEMENTS, from, to);
        copyMarker(TREASURE_SOURCES, from, to);
        copyMarker(ORIGIN_SPELLS, from, to);
        copyMarker(IMMORTAL_TIER_SOURCES, from, to);
        copyMarker(SOUL_PATH_SOURCES, from, to);
        copyMarker(BLOOD_PATH_SOURCES, from, to);
        copyMarker(TOXIN_SOURCES, from, to);
        copyMarker(DIVINE_SOUL_SOURCES, from, to);
        copyMarker(SOUL_TREASURE_SOURCES, from, to);
        copyMarker(STRIKE_KINDS, from, to);
        return to;
    }
    /**
     * Only a present value is copied, so a missing marker on from never clears the matching marker
     * on to.
     */
    private static <T> void copyMarker(Map<DamageSource, T> map, DamageSource from, DamageSource to) {
        if (from == null || to == null) return;
        T val = map.get(from);
        if (val != null) map.put(to, val);
    }

    /**
     * Weak keys let an entry vanish once nothing else holds its DamageSource, so no cleanup is
     * needed; the synchronized wrapper makes each single get or put atomic, not a check followed
     * by a put.
     */
    private static final Map<DamageSource, Boolean> LIGHTNING_SPELL_SOURCES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<DamageSource, Boolean> SPELL_SOURCES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<DamageSource, Boolean> FIRE_SOURCES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<DamageSource, Boolean> ICE_SOURCES = Collections.synchronizedMap(new WeakHashMap<>());

    /** 给寒冰招式打冰属性标记。 */
    public static DamageSource markIce(DamageSource source) {
        if (source != null) {
            markSpell(source); // 属于法术体系
            ICE_SOURCES.put(source, Boolean.TRUE);
        }
        return source;
    }

    /** 这条 DamageSource 是否由冰招生成：显式冰标记，或冻伤类型 / 冰剑弹的 mod 招式。 */
    public static boolean isIceSpell(DamageSource source) {
        if (source == null) return false;
        if (ICE_SOURCES.containsKey(source)) return true;
        // Without an explicit ice mark, the fallback still needs the general spell mark, so a
        // freeze-type hit or an ice sword hit on an unmarked source is not an ice spell.
        return isModSpell(source)
                && (source.m_276093_(DamageTypes.f_268444_)
                        || source.m_7640_() instanceof com.teldavo.cultivation.entity.IceSwordProjectileEntity);
    }

    /** 给火招打火属性标记。 */
    public static DamageSource markFire(DamageSource source) {
        if (source != null) {
            markSpell(source);
            FIRE_SOURCES.put(source, Boolean.TRUE);
        }
        return source;
    }

    /** 施法者自身的直接火招来源。 */
    public static DamageSource fireDirectSpell(net.minecraft.world.entity.LivingEntity caster) {
        return markFire(directSpell(caster));
    }

    /** 这条 DamageSource 是否由火招生成：显式火标记，或火类伤害 / 火系载体的 mod 招式。 */
    public static boolean isFireSpell(DamageSource source) {
        if (source == null) return false;
        if (FIRE_SOURCES.containsKey(source)) return true;
        net.minecraft.world.entity.Entity direct = source.m_7640_();
        // Same rule as for ice: the fire damage-type tag or a fire carrier counts only when the
        // source also carries the spell mark.
        return isModSpell(source) && (source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268745_)
                || isFireCarrier(direct));
    }

    /** 按实体类型判断直接实体是否为火系载体。 */
    private static boolean isFireCarrier(net.minecraft.world.entity.Entity direct) {
        if (direct instanceof net.minecraft.world.entity.projectile.Fireball
                || direct instanceof com.teldavo.cultivation.entity.MeteorEntity
                || direct instanceof com.teldavo.cultivation.entity.BuddhaFireLotusEntity
                || direct instanceof com.teldavo.cultivation.entity.FireFeatherEntity
                || direct instanceof com.teldavo.cultivation.entity.QingqiuFoxfireEntity
                || direct instanceof com.teldavo.cultivation.entity.FlameDashEntity
                || direct instanceof com.teldavo.cultivation.entity.LiFireOrbEntity) return true;
        // A talisman projectile counts as a fire carrier only when its manifestation is FIREBALL;
        // every other talisman kind gives false.
        return direct instanceof com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity talisman
                && talisman.manifestationType()
                        == com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType.FIREBALL;
    }

    private static final Map<DamageSource, SpellElement> ELEMENTS = Collections.synchronizedMap(new WeakHashMap<>());

    /** 给招打五行属性标记。火/冰/雷仍兼容原专属判定。 */
    public static DamageSource markElement(DamageSource source, SpellElement element) {
        if (source != null) {
            markSpell(source);
            // A null element is stored as NONE rather than skipped, so the source still counts as
            // a mod spell and elementOf returns NONE instead of falling back to the fire, ice and
            // lightning checks.
            ELEMENTS.put(source, element == null ? SpellElement.NONE : element);
        }
        return source;
    }

    public static SpellElement elementOf(DamageSource source) {
        // An explicit element wins even over a fire mark: a source marked by markFire and then by
        // markElement with WATER reports WATER. A null source finds no entry, and every fallback
        // returns false for null, giving NONE.
        SpellElement customElement = ELEMENTS.get(source);
        if (customElement != null) return customElement;
        // 未声明元素时回退到火/冰/雷的专属判定。
        if (isFireSpell(source)) return SpellElement.FIRE;
        if (isIceSpell(source)) return SpellElement.ICE;
        if (isLightningSpell(source)) return SpellElement.LIGHTNING;
        return SpellElement.NONE;
    }

    public static boolean matchesElement(DamageSource source, SpellElement element) {
        // Unlike elementOf, an explicit element does not hide the fire, ice and lightning checks
        // here: a source marked WATER that also has a fire mark matches both WATER and FIRE.
        // Sources without the spell mark never match.
        if (source == null || element == null || !isModSpell(source)) return false;
        if (ELEMENTS.get(source) == element) return true;
        // 火/冰/雷再看各自的专属判定。
        return switch (element) {
            case FIRE -> isFireSpell(source);
            case ICE -> isIceSpell(source);
            case LIGHTNING -> isLightningSpell(source);
            default -> false;
        };
    }

    public static boolean isFiveElementSpell(DamageSource source) {
        if (!isModSpell(source)) return false;
        // ICE, LIGHTNING and NONE are left out, so an ice spell with no explicit element gives
        // false while one marked WOOD_FIRE gives true.
        return switch (elementOf(source)) {
            case METAL, WOOD, WATER, FIRE, EARTH, WOOD_FIRE -> true;
            default -> false;
        };
    }

    private static final Map<DamageSource, Boolean> TREASURE_SOURCES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<DamageSource, Spell> ORIGIN_SPELLS = Collections.synchronizedMap(new WeakHashMap<>());

    public static DamageSource markOrigin(DamageSource source, Spell spell) {
        // A null spell leaves any earlier origin in place; this mark sets no spell mark, so an
        // origin alone does not make isModSpell true.
        if (source != null && spell != null) ORIGIN_SPELLS.put(source, spell);
        return source;
    }

    /** 显式标记的来源招式优先，否则取直接实体携带的来源招式；都没有时返回 {@code null}。 */
    public static Spell originatingSpell(DamageSource source) {
        if (source == null) return null;
        Spell explicit = ORIGIN_SPELLS.get(source);
        if (explicit != null) return explicit;
        return source.m_7640_() instanceof SpellOriginCarrier carrier ? carrier.originatingSpell() : null;
    }

    /** 是否能确定来源招式的级别。 */
    public static boolean hasKnownSpellTier(DamageSource source) { return isImmortalTier(source) || originatingSpell(source) != null; }

    private static final Map<DamageSource, Boolean> IMMORTAL_TIER_SOURCES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<DamageSource, Boolean> SOUL_PATH_SOURCES = Collections.synchronizedMap(new WeakHashMap<>());

    /** 当前线程法宝激发的嵌套深度；非空时 markSpell 同时打法宝标记。 */
    private static final ThreadLocal<int[]> TREASURE_ACTIVATION = new ThreadLocal<>();

    /** 在法宝激发期内执行 action，期间经 markSpell 标记的来源都视为法宝来源。 */
    public static <T> T callTreasureActivation(java.util.function.Supplier<T> action) {
        // The int array is a per-thread counter shared by nested calls: an outer call raises it to
        // 1, an inner call to 2, the inner exit drops it to 1, and only the outer exit at 0
        // removes the slot.
        int[] depth = TREASURE_ACTIVATION.get();
        if (depth == null) TREASURE_ACTIVATION.set(depth = new int[1]);
        depth[0]++;
        // The finally block restores the depth even when action throws, so a failed activation
        // never leaves later spell marks on this thread tagged as treasure.
        try { return action.get(); } finally { if (--depth[0] <= 0) TREASURE_ACTIVATION.remove(); }
    }

    public static DamageSource markTreasure(@Nullable DamageSource source) {
        // Unlike markSpell, this adds no spell mark, so a source can be treasure without being a
        // mod spell.
        if (source != null) TREASURE_SOURCES.put(source, Boolean.TRUE);
        return source;
    }

    /** 显式法宝标记，或直接实体携带法宝来源。 */
    public static boolean isTreasure(@Nullable DamageSource source) {
        return source != null && (TREASURE_SOURCES.containsKey(source)
                || source.m_7640_() instanceof SpellOriginCarrier carrier && carrier.treasureOrigin());
    }

    public static DamageSource markImmortalTier(@Nullable DamageSource source) {
        if (source != null) IMMORTAL_TIER_SOURCES.put(source, Boolean.TRUE);
        return source;
    }

    /**
     * 灭神级来源：显式标记、直接实体携带灭神级来源，或来源招式需要仙力。
     */
    public static boolean isImmortalTier(@Nullable DamageSource source) {
        // There are three separate routes: an explicit mark, the direct entity's immortal-tier
        // flag, or ImmortalForce.requires on the origin spell, which gets null when no origin is
        // known.
        return source != null && (IMMORTAL_TIER_SOURCES.containsKey(source)
                || source.m_7640_() instanceof SpellOriginCarrier carrier && carrier.immortalTierOrigin()
                || ImmortalForce.requires(originatingSpell(source)));
    }

    public static DamageSource markSoulPath(@Nullable DamageSource source) {
        if (source != null) {
            markSpell(source);
            SOUL_PATH_SOURCES.put(source, Boolean.TRUE);
        }
        return source;
    }

    /**
     * 魂修来源：显式标记，或来源招式属于魂道。
     */
    public static boolean isSoulPath(@Nullable DamageSource source) {
        // Soul-path status taken from an origin spell needs no spell mark on the source, while
        // markSoulPath sets both marks.
        return source != null && (SOUL_PATH_SOURCES.containsKey(source)
                || originatingSpell(source) != null && originatingSpell(source).hasPath(
                        com.teldavo.cultivation.cultivation.spell.SpellPath.SOUL_PATH));
    }

    private static final Map<DamageSource, Boolean> BLOOD_PATH_SOURCES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<DamageSource, Boolean> TOXIN_SOURCES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<DamageSource, Boolean> DIVINE_SOUL_SOURCES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<DamageSource, Boolean> SOUL_TREASURE_SOURCES = Collections.synchronizedMap(new WeakHashMap<>());
    /** 打击类型标记。TRUE=钝击，FALSE=锐击；未声明时无记录。 */
    private static final Map<DamageSource, Boolean> STRIKE_KINDS = Collections.synchronizedMap(new WeakHashMap<>());

    public static DamageSource markBloodPath(@Nullable DamageSource source) {
        if (source != null) {
            markSpell(source);
            BLOOD_PATH_SOURCES.put(source, Boolean.TRUE);
        }
        return source;
    }

    /** 血道来源：显式标记、来源招式属于血道，或直接实体携带血道来源。 */
    public static boolean isBloodPath(@Nullable DamageSource source) {
        return source != null && (BLOOD_PATH_SOURCES.containsKey(source)
                || originatingSpell(source) != null
                        && originatingSpell(source).hasPath(
                                com.teldavo.cultivation.cultivation.spell.SpellPath.BLOOD_PATH)
                || source.m_7640_() instanceof SpellOriginCarrier carrier && carrier.bloodPathOrigin());
    }

    public static DamageSource markToxin(@Nullable DamageSource source) {
        if (source != null) {
            markSpell(source);
            TOXIN_SOURCES.put(source, Boolean.TRUE);
        }
        return source;
    }

    /** 是否带毒伤标记。 */
    public static boolean isToxin(@Nullable DamageSource source) {
        return source != null && TOXIN_SOURCES.containsKey(source);
    }

    /** 来源招式是否属于魔道。 */
    public static boolean isDemonicPath(@Nullable DamageSource source) {
        // The demonic path has no explicit marker; it comes only from the origin spell, whether
        // marked on the source or carried by the entity.
        return source != null && originatingSpell(source) != null
                && originatingSpell(source).hasPath(com.teldavo.cultivation.cultivation.spell.SpellPath.DEMONIC_PATH);
    }

    public static DamageSource markDivineSoul(@Nullable DamageSource source) {
        if (source != null) {
            markSpell(source);
            DIVINE_SOUL_SOURCES.put(source, Boolean.TRUE);
        }
        return source;
    }

    /** 是否带神魂标记。 */
    public static boolean isDivineSoul(@Nullable DamageSource source) {
        return source != null && DIVINE_SOUL_SOURCES.containsKey(source);
    }

    public static DamageSource markSoulTreasure(@Nullable DamageSource source) {
        if (source != null) {
            // This goes through markTreasure, so a soul treasure is also a treasure, but no spell
            // mark is added.
            markTreasure(source);
            SOUL_TREASURE_SOURCES.put(source, Boolean.TRUE);
        }
        return source;
    }

    public static boolean isSoulTreasure(@Nullable DamageSource source) {
        return source != null && SOUL_TREASURE_SOURCES.containsKey(source);
    }

    public static DamageSource markBlunt(@Nullable DamageSource source) {
        if (source != null) STRIKE_KINDS.put(source, Boolean.TRUE);
        return source;
    }

    public static DamageSource markEdged(@Nullable DamageSource source) {
        if (source != null) STRIKE_KINDS.put(source, Boolean.FALSE);
        return source;
    }

    /**
     * Blunt and edged share one map, so the last mark wins: markBlunt followed by markEdged leaves
     * FALSE.
     */
    public static DamageSource markStrike(@Nullable DamageSource source, boolean blunt) {
        return blunt ? markBlunt(source) : markEdged(source);
    }

    /**
     * Null comes back both for a null source and for an undeclared kind, so callers must read null
     * as no declaration rather than as edged.
     */
    public static @Nullable Boolean declaredStrikeKind(@Nullable DamageSource source) {
        return source == null ? null : STRIKE_KINDS.get(source);
    }

    /** 把直接实体携带的来源招式、级别、法宝、血道与元素标记复制到 source 上。 */
    public static DamageSource markCarrierElement(DamageSource source, Entity direct) {
        // The carrier flags are read once and copied onto the source, so later queries no longer
        // depend on the entity; markBloodPath also sets the spell mark, while origin, tier and
        // treasure do not.
        if (direct instanceof SpellOriginCarrier carrier) {
            markOrigin(source, carrier.originatingSpell());
            if (carrier.immortalTierOrigin()) markImmortalTier(source);
            if (carrier.treasureOrigin()) markTreasure(source);
            if (carrier.bloodPathOrigin()) markBloodPath(source);
        }
        // The element is applied last and only for an ElementalSpellCarrier, so it also sets the
        // spell mark; any other entity leaves source with just the marks above.
        return direct instanceof ElementalSpellCarrier carrier
                ? markElement(source, carrier.spellElement()) : source;
    }

    /** 带元素标记的直接招式来源。 */
    public static DamageSource directSpell(LivingEntity caster, SpellElement element) {
        return markElement(directSpell(caster), element);
    }

    private SpellDamageSourceHelper() {}

    /** 标记为 mod 招式来源；处于法宝激发期时同时标记为法宝来源。 */
    public static DamageSource markSpell(@Nullable DamageSource source) {
        if (source != null) {
            SPELL_SOURCES.put(source, Boolean.TRUE);
            // Only whether the thread-local is present matters here, not its depth, which is why
            // callTreasureActivation removes the slot instead of leaving a zero.
            if (TREASURE_ACTIVATION.get() != null) TREASURE_SOURCES.put(source, Boolean.TRUE);
        }
        return source;
    }
    /** 这条伤害是否属于 mod 招式体系。 */
    public static boolean isModSpell(@Nullable DamageSource source) {
        return source != null && SPELL_SOURCES.containsKey(source);
    }

    public static boolean isBodyArt(@Nullable DamageSource source) {
        // This reads only the damage type, so it works on sources that carry none of the map
        // marks.
        return source != null && source.m_276093_(HantianRules.DAMAGE);
    }

    /**
     * 间接招式来源：有主人时为 (direct, owner) 的间接伤害，否则为无归属的通用伤害，
     * 再按载体补火系与携带标记。
     */
    public static DamageSource indirectSpell(Entity direct, @Nullable LivingEntity owner) {
        // With an owner, the source keeps the direct entity, so isFireSpell can still find a fire
        // carrier through it and no explicit fire mark is needed.
        if (owner != null) {
            return markCarrierElement(markSpell(direct.m_269291_().m_269104_(direct, owner)), direct);
        }
        // Without an owner, the source is built from a damage type alone and holds no entity, so
        // the carrier fallbacks would see nothing; the fire mark is therefore set here from
        // direct.
        DamageSource source = markSpell(new DamageSource(direct.m_269291_().m_269425_().m_269150_()));
        if (isFireCarrier(direct)) markFire(source);
        return markCarrierElement(source, direct);
    }

    /**
     * 直接招式来源：直接实体与归属者都是施法者。
     */
    public static DamageSource directSpell(LivingEntity caster) {
        // The caster is passed as both entities, so origin and carrier fallbacks look at the
        // caster itself.
        return markSpell(caster.m_269291_().m_269104_(caster, caster));
    }

    public static final net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> NATAL_SWORD_DAMAGE = net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_268580_, net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "natal_sword"));

    public static DamageSource natalSword(Entity direct, @Nullable LivingEntity owner) {
        // The damage type is looked up in the direct entity's level registry, and the METAL
        // element mark also makes the source a mod spell.
        return markElement(new DamageSource(direct.m_9236_().m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_268580_).m_246971_(NATAL_SWORD_DAMAGE), direct, owner), com.teldavo.cultivation.cultivation.spell.SpellElement.METAL);
    }

    public static boolean isNatalSword(@Nullable DamageSource source) { return source != null && source.m_276093_(NATAL_SWORD_DAMAGE); }

    public static DamageSource swordRing(Entity direct, @Nullable LivingEntity owner) {
        // The key is rebuilt on every call; as with natalSword, the result is marked METAL and so
        // is also a mod spell.
        ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_,
                new ResourceLocation("teldavo_cultivation", "sword_ring"));
        return markElement(new DamageSource(direct.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(key), direct, owner), com.teldavo.cultivation.cultivation.spell.SpellElement.METAL);
    }

    /** 间接雷招：{@link #indirectSpell} 的来源再加雷标记。 */
    public static DamageSource lightningIndirectSpell(Entity direct, @Nullable LivingEntity owner) {
        return markLightning(indirectSpell(direct, owner));
    }

    /** 直接雷招来源。 */
    public static DamageSource lightningDirectSpell(LivingEntity caster) {
        return markLightning(directSpell(caster));
    }

    /** 这条来源是否来自雷招。 */
    public static boolean isLightningSpell(DamageSource source) {
        // Lightning has no damage-type or carrier fallback; only sources from the two lightning
        // factories, or marks copied by copyClassification, count.
        return source != null && LIGHTNING_SPELL_SOURCES.containsKey(source);
    }

    private static DamageSource markLightning(DamageSource source) {
        // No spell mark is set here; both callers pass a source already marked by indirectSpell or
        // directSpell.
        LIGHTNING_SPELL_SOURCES.put(source, Boolean.TRUE);
        return source;
    }

}
