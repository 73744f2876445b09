/*
 * Catalogues every spell as an enum constant carrying element, type, tier, base qi cost and base
 * damage, and derives everything else from the constant or its lower-case id: translation keys,
 * icon path, casting mode, families (by switch or id prefix), realm gates and tooltip lines. Realm
 * gating works on realm id strings ranked by REALM_ORDER. requiredCastRealmId picks the unlock
 * realm, Mahayana for active IMMORTAL spells, or mortal, and canCastAtRealmId compares the two
 * positions. The public Realm and CultivationData overloads reduce to those id checks.
 * tooltipLines builds a tooltip in either the compact layout, driven by per-spell key suffixes, or
 * the full layout of description, family tags and cost and damage rows; nothing here changes after
 * class initialisation.
 */
package com.teldavo.cultivation.cultivation.spell;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.grade.CultivationGrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

/**
 * Every spell, art and divine ability. Ordinals are pinned by callers (new spells are appended;
 * e.g. FROST_HOWL 97, DEMON_TRANSFORMATION 101, DUN_GUANG 128, the corpse channel arts 129-131,
 * the white-snake arts last). The id is the lower-case name; keys are
 * "spell.teldavo_cultivation.&lt;id&gt;" (+ ".desc") and the GUI icon is
 * "textures/gui/spell_&lt;id&gt;.png".
 *
 * <p>Realm gates. A realm spell (QI_FLIGHT, SWORD_FLIGHT, VOID_STEP, DUN_GUANG, VOID_ESCAPE,
 * DHARMA_BODY_MANIFESTATION) is granted automatically at its unlock realm and every realm above,
 * and can only be cast from that realm on. The two shields are granted too (Qi Shield from Qi
 * Refining, the personal spirit shield from Golden Core) but are no realm spells: they keep their
 * books and no cast gate. An active IMMORTAL-tier spell can only be cast from
 * Mahayana on. Every other spell (book-learned, passive arts) can be cast at any realm, so
 * knowledge kept across a demotion stays usable unless one of these gates applies.</p>
 */
public enum Spell {
    /**
     * Each constant passes, in constructor order, its element, type, tier, base qi cost and base
     * damage; FIREBALL is a LOW active fire spell costing 8 qi for 6 damage. Callers pin the
     * ordinals, so inserting or reordering a constant shifts every later ordinal.
     */
    FIREBALL(SpellElement.FIRE, SpellType.ACTIVE, ItemTier.LOW, 8, 6),
    BIGU(SpellElement.NONE, SpellType.PASSIVE, ItemTier.LOW, 8, 0),
    BLOODTHIRST_CURSE(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    BLOOD_DEMON_BLADE_ART(SpellElement.NONE, SpellType.ACTIVE, ItemTier.HIGH, 30, 20),
    BLOOD_FLAME_RAIMENT(SpellElement.FIRE, SpellType.ACTIVE, ItemTier.HIGH, 25, 0),
    BLOOD_SHADOW_DASH(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 20),
    BLOOD_SPIKE(SpellElement.NONE, SpellType.ACTIVE, ItemTier.LOW, 8, 15),
    /**
     * Active and IMMORTAL, so requiresImmortalSpellRealm holds and it can be cast only from
     * Mahayana on. It is also chargeable and sits on the Buddhist path.
     */
    BUDDHA_FIRE_LOTUS(SpellElement.WOOD_FIRE, SpellType.ACTIVE, ItemTier.IMMORTAL, 65, 60),
    CLEAR_MIND_INCANTATION(SpellElement.NONE, SpellType.ACTIVE, ItemTier.HIGH, 25, 0),
    CORE_SELF_DESTRUCT(SpellElement.NONE, SpellType.ACTIVE, ItemTier.HIGH, 25, 20),
    /**
     * Realm spell from body_integration. The 0 qi cost is never shown: appendCastTooltip prints a
     * dedicated cost row for this constant and returns before the generic cost and damage rows.
     */
    DHARMA_BODY_MANIFESTATION(SpellElement.NONE, SpellType.ACTIVE, ItemTier.SUPREME, 0, 0),
    DIVINE_SENSE(SpellElement.NONE, SpellType.ACTIVE, ItemTier.HIGH, 25, 0),
    FIVE_PEAKS_SEAL(SpellElement.EARTH, SpellType.ACTIVE, ItemTier.IMMORTAL, 65, 100),
    FLAME_DASH(SpellElement.FIRE, SpellType.ACTIVE, ItemTier.MID, 15, 20),
    FLYING_SWORD(SpellElement.METAL, SpellType.ACTIVE, ItemTier.LOW, 8, 6),
    FROST_MIRROR_ARMOR(SpellElement.ICE, SpellType.ACTIVE, ItemTier.HIGH, 26, 10),
    FROST_WALKER(SpellElement.ICE, SpellType.PASSIVE, ItemTier.LOW, 8, 0),
    GHOST_FLIGHT(SpellElement.NONE, SpellType.PASSIVE, ItemTier.HIGH, 25, 0),
    GLACIAL_WALL(SpellElement.ICE, SpellType.ACTIVE, ItemTier.MID, 16, 0),
    GLACIER_BURIAL(SpellElement.ICE, SpellType.ACTIVE, ItemTier.IMMORTAL, 65, 45),
    GREAT_FIREBALL(SpellElement.FIRE, SpellType.ACTIVE, ItemTier.SUPREME, 40, 30),
    HEALING_TOUCH(SpellElement.WOOD, SpellType.ACTIVE, ItemTier.LOW, 8, 0),
    HEAVEN_PIERCING_CONE(SpellElement.NONE, SpellType.ACTIVE, ItemTier.SUPREME, 40, 36),
    ICE_LANCE(SpellElement.ICE, SpellType.ACTIVE, ItemTier.LOW, 8, 6),
    /**
     * IMMORTAL tier but PASSIVE, so requiresImmortalSpellRealm is false and its required cast
     * realm falls back to mortal.
     */
    IMMORTAL_INCANTATION(SpellElement.NONE, SpellType.PASSIVE, ItemTier.IMMORTAL, 65, 0),
    IRON_BODY(SpellElement.NONE, SpellType.PASSIVE, ItemTier.LOW, 8, 0),
    ITEM_ATTRACTION(SpellElement.NONE, SpellType.PASSIVE, ItemTier.MID, 15, 0),
    KUNLUN_SACRED_TREE(SpellElement.WOOD, SpellType.ACTIVE, ItemTier.IMMORTAL, 65, 0),
    /**
     * automaticRealmId grants it from qi_refining, but realmUnlockRealmId returns null for it, so
     * it is no realm spell and its cast gate is mortal. It gets no realm_spell tooltip tag.
     */
    QI_SHIELD(SpellElement.NONE, SpellType.ACTIVE, ItemTier.LOW, 8, 0),
    LIGHTNING_BOLT(SpellElement.LIGHTNING, SpellType.ACTIVE, ItemTier.LOW, 8, 6),
    MAGNETIC_REVERSAL(SpellElement.METAL, SpellType.ACTIVE, ItemTier.HIGH, 20, 0),
    MIRROR_WATER_CLONE(SpellElement.WATER, SpellType.ACTIVE, ItemTier.HIGH, 24, 0),
    /**
     * Active IMMORTAL, so it is gated at Mahayana even though its qi cost is 0; its 45 damage
     * produces a damage row in the full tooltip.
     */
    MYRIAD_BLOOD_REVERSION(SpellElement.NONE, SpellType.ACTIVE, ItemTier.IMMORTAL, 0, 45),
    NASCENT_SOUL_OUT_OF_BODY(SpellElement.NONE, SpellType.ACTIVE, ItemTier.HIGH, 25, 0),
    NINE_HEAVENS_THUNDER_PRISON(SpellElement.LIGHTNING, SpellType.ACTIVE, ItemTier.IMMORTAL, 75, 6),
    ORE_REFINING(SpellElement.METAL, SpellType.PASSIVE, ItemTier.MID, 15, 0),
    PALM_THUNDER(SpellElement.LIGHTNING, SpellType.ACTIVE, ItemTier.HIGH, 25, 20),
    PARASITE_SPIRIT_SEED(SpellElement.WOOD, SpellType.PASSIVE, ItemTier.HIGH, 2, 4),
    PERMAFROST_DOMAIN(SpellElement.ICE, SpellType.ACTIVE, ItemTier.SUPREME, 40, 30),
    /**
     * Granted from golden_core through automaticRealmId alone, so like QI_SHIELD it stays castable
     * at any realm.
     */
    PERSONAL_SPIRIT_SHIELD(SpellElement.NONE, SpellType.PASSIVE, ItemTier.SUPREME, 40, 0),
    POISON_IMMUNITY(SpellElement.WOOD, SpellType.PASSIVE, ItemTier.LOW, 8, 0),
    POISON_MIST(SpellElement.WOOD, SpellType.ACTIVE, ItemTier.LOW, 8, 6),
    /**
     * Realm spell unlocked at nascent_soul. Although PASSIVE, its cast gate is that realm, because
     * requiredCastRealmId checks the unlock realm before the IMMORTAL rule.
     */
    QI_FLIGHT(SpellElement.NONE, SpellType.PASSIVE, ItemTier.SUPREME, 40, 0),
    QI_MENDING(SpellElement.NONE, SpellType.ACTIVE, ItemTier.LOW, 8, 0),
    LIGHTNING_ARC(SpellElement.LIGHTNING, SpellType.ACTIVE, ItemTier.LOW, 8, 15),
    QI_TRANSFER(SpellElement.NONE, SpellType.ACTIVE, ItemTier.LOW, 8, 0),
    REALM_PRESSURE(SpellElement.NONE, SpellType.ACTIVE, ItemTier.HIGH, 25, 0),
    RUNE_THUNDER_TRAP(SpellElement.LIGHTNING, SpellType.ACTIVE, ItemTier.MID, 10, 15),
    SEA_OF_OVERWHELMING_BLOOD(SpellElement.NONE, SpellType.ACTIVE, ItemTier.IMMORTAL, 10_000, 0),
    SHADOW_STEP(SpellElement.NONE, SpellType.ACTIVE, ItemTier.HIGH, 25, 0),
    SKY_SPLITTING_SWORD_AURA(SpellElement.METAL, SpellType.ACTIVE, ItemTier.IMMORTAL, 65, 45),
    SLOW_REGEN(SpellElement.NONE, SpellType.PASSIVE, ItemTier.LOW, 8, 0),
    SOUL_HOOK(SpellElement.NONE, SpellType.ACTIVE, ItemTier.HIGH, 25, 20),
    SOUL_MARK(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    SPELL_REFLECTION(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 16, 0),
    SPIRIT_ALTAR(SpellElement.NONE, SpellType.ACTIVE, ItemTier.HIGH, 30, 0),
    SPIRIT_LOCK(SpellElement.NONE, SpellType.ACTIVE, ItemTier.HIGH, 25, 0),
    SPIRIT_UNLOCK(SpellElement.NONE, SpellType.ACTIVE, ItemTier.HIGH, 25, 0),
    SPIRIT_VISION(SpellElement.NONE, SpellType.PASSIVE, ItemTier.LOW, 8, 0),
    STAR_FALL(SpellElement.NONE, SpellType.ACTIVE, ItemTier.IMMORTAL, 65, 45),
    SURGING_WAVE(SpellElement.WATER, SpellType.ACTIVE, ItemTier.LOW, 10, 7),
    SWORD_AURA(SpellElement.METAL, SpellType.ACTIVE, ItemTier.LOW, 8, 6),
    SWORD_CONVERGENCE(SpellElement.METAL, SpellType.ACTIVE, ItemTier.HIGH, 25, 4),
    SWORD_FLIGHT(SpellElement.METAL, SpellType.ACTIVE, ItemTier.HIGH, 25, 0),
    TAISHANG_LIFE_BALANCE(SpellElement.NONE, SpellType.ACTIVE, ItemTier.SUPREME, 40, 0),
    THUNDER_BLINK(SpellElement.LIGHTNING, SpellType.ACTIVE, ItemTier.HIGH, 22, 20),
    TIDE_OF_RENEWAL(SpellElement.WATER, SpellType.ACTIVE, ItemTier.SUPREME, 40, 0),
    TIME_STASIS(SpellElement.NONE, SpellType.ACTIVE, ItemTier.IMMORTAL, 65, 0),
    TREASURE_SEIZING(SpellElement.NONE, SpellType.ACTIVE, ItemTier.HIGH, 25, 0),
    VERDANT_BIND(SpellElement.WOOD, SpellType.ACTIVE, ItemTier.MID, 12, 12),
    /**
     * Realm spell from void_refining. It is also chargeable and in the escape wheel, so its
     * full-layout tooltip carries both the realm_spell and escape_technique tags.
     */
    VOID_ESCAPE(SpellElement.SPACE, SpellType.ACTIVE, ItemTier.SUPREME, 40, 0),
    VOID_STEP(SpellElement.SPACE, SpellType.PASSIVE, ItemTier.SUPREME, 40, 0),
    WATER_AFFINITY(SpellElement.WATER, SpellType.ACTIVE, ItemTier.LOW, 6, 0),
    WATER_PRISON(SpellElement.WATER, SpellType.ACTIVE, ItemTier.MID, 14, 15),
    WIND_BLADE(SpellElement.WOOD, SpellType.ACTIVE, ItemTier.LOW, 8, 6),
    WITHER_TOUCH(SpellElement.WOOD, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    WOODEN_GUARDIAN(SpellElement.WOOD, SpellType.ACTIVE, ItemTier.SUPREME, 16, 20),
    YIN_YANG_EYE(SpellElement.NONE, SpellType.PASSIVE, ItemTier.MID, 15, 0),
    TRUTH_SIGHT_EYE(SpellElement.NONE, SpellType.ACTIVE, ItemTier.HIGH, 25, 0),
    DEMON_BLOOD_SURGE(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MYSTIC_SHELL_GUARD(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    NIGHT_EYE(SpellElement.NONE, SpellType.PASSIVE, ItemTier.LOW, 8, 0),
    STONE_BULLET(SpellElement.EARTH, SpellType.ACTIVE, ItemTier.LOW, 8, 6),
    TIDAL_SHOCKWAVE(SpellElement.WATER, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    AMBER_EYE_SEEK(SpellElement.WOOD, SpellType.PASSIVE, ItemTier.MID, 15, 0),
    CANGLAN_TORRENT(SpellElement.WATER, SpellType.ACTIVE, ItemTier.SUPREME, 40, 30),
    CLEAR_MIND(SpellElement.NONE, SpellType.ACTIVE, ItemTier.LOW, 8, 0),
    EARTH_SUPPRESSION(SpellElement.EARTH, SpellType.ACTIVE, ItemTier.IMMORTAL, 65, 45),
    EARTH_UPHEAVAL(SpellElement.EARTH, SpellType.ACTIVE, ItemTier.IMMORTAL, 65, 45),
    EMBER_BURST(SpellElement.FIRE, SpellType.ACTIVE, ItemTier.LOW, 8, 6),
    FIRE_LOTUS_PROTECTION(SpellElement.WOOD_FIRE, SpellType.PASSIVE, ItemTier.MID, 15, 0),
    FIRE_RAIN(SpellElement.FIRE, SpellType.ACTIVE, ItemTier.HIGH, 25, 20),
    INK_SEAL(SpellElement.NONE, SpellType.ACTIVE, ItemTier.HIGH, 25, 20),
    JADE_LANCES(SpellElement.WOOD, SpellType.ACTIVE, ItemTier.MID, 15, 20),
    JIAOZHU_TEARS(SpellElement.WATER, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MENGPO_SOUP(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    MOONTIDE_VEIL(SpellElement.WATER, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    FROST_HOWL(SpellElement.ICE, SpellType.ACTIVE, ItemTier.MID, 15, 15),
    MOSS_JADE_GUARD(SpellElement.WOOD, SpellType.PASSIVE, ItemTier.MID, 15, 0),
    MOSS_SEED_ENTANGLE(SpellElement.WOOD, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MOUNTAIN_SEAL(SpellElement.EARTH, SpellType.ACTIVE, ItemTier.HIGH, 25, 20),
    DEMON_TRANSFORMATION(SpellElement.NONE, SpellType.PASSIVE, ItemTier.LOW, 8, 0),
    NATAL_SWORD_CAGE(SpellElement.METAL, SpellType.ACTIVE, ItemTier.SUPREME, 40, 30),
    NATAL_SWORD_COMMAND(SpellElement.METAL, SpellType.ACTIVE, ItemTier.LOW, 8, 6),
    /**
     * A natal sword art, detected by its id prefix, so paths() adds the sword path. Being active
     * IMMORTAL, it is also cast-gated at Mahayana.
     */
    NATAL_SWORD_DHARMA(SpellElement.METAL, SpellType.ACTIVE, ItemTier.IMMORTAL, 25, 45),
    NATAL_SWORD_JINGHONG(SpellElement.METAL, SpellType.ACTIVE, ItemTier.LOW, 8, 6),
    NATAL_SWORD_MYRIAD(SpellElement.METAL, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    NATAL_SWORD_RESONANCE(SpellElement.METAL, SpellType.PASSIVE, ItemTier.MID, 15, 0),
    NATAL_SWORD_SPLIT(SpellElement.METAL, SpellType.ACTIVE, ItemTier.HIGH, 25, 20),
    NIRVANA_PLUME(SpellElement.FIRE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    QINGQIU_FIRE_RAIN(SpellElement.FIRE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    QINGQIU_FOXFIRE(SpellElement.FIRE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    QINGXIAO_HOWL(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    QUAKE_ROAR(SpellElement.EARTH, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    SHATTER_VOID(SpellElement.SPACE, SpellType.ACTIVE, ItemTier.IMMORTAL, 65, 45),
    SHRINK_EARTH(SpellElement.EARTH, SpellType.ACTIVE, ItemTier.SUPREME, 40, 0),
    SWORD_RING(SpellElement.METAL, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    TAYUN_QUAKE(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    TIDAL_BURST(SpellElement.WATER, SpellType.ACTIVE, ItemTier.HIGH, 25, 20),
    WARD_DOMAIN(SpellElement.NONE, SpellType.PASSIVE, ItemTier.MID, 15, 0),
    WEASEL_PETITION(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    XUANYU_THUNDER_CALL(SpellElement.LIGHTNING, SpellType.ACTIVE, ItemTier.MID, 15, 24),
    YULIN_HALO(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    BEAST_BASIC_ATTACK(SpellElement.NONE, SpellType.ACTIVE, ItemTier.LOW, 8, 6),
    BEAST_LEAP_ATTACK(SpellElement.NONE, SpellType.ACTIVE, ItemTier.LOW, 8, 6),
    MAID_EVASIVE_BLINK(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    MAID_FOX_PUNCH(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MAID_RED_FIRE_DOMAIN(SpellElement.FIRE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    /**
     * Realm spell from nascent_soul and a member of ESCAPE_TECHNIQUES.
     */
    DUN_GUANG(SpellElement.NONE, SpellType.ACTIVE, ItemTier.SUPREME, 12, 0),
    DUO_JI_SHU(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    HUAN_XUE_DA_FA(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    TUN_SHI_BEN_YUAN(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MAID_SCATTER_FIRE(SpellElement.FIRE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MAID_SCATTER_ICE(SpellElement.ICE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MAID_SNOW_IMMORTAL_GLACIER(SpellElement.ICE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MAID_WINE_IMMORTAL_FIRE_RAIN(SpellElement.FIRE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    POWER_LAW(SpellElement.NONE, SpellType.ACTIVE, ItemTier.IMMORTAL, 65, 45),
    QINGQIU_TAIL_GUARD(SpellElement.NONE, SpellType.PASSIVE, ItemTier.MID, 15, 0),
    VORACIOUS_GULP(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    EARTH_SPIKE(SpellElement.EARTH, SpellType.ACTIVE, ItemTier.LOW, 8, 6),
    ARROW_VOLLEY(SpellElement.METAL, SpellType.ACTIVE, ItemTier.LOW, 8, 6),
    BEAST_COMMUNION(SpellElement.NONE, SpellType.PASSIVE, ItemTier.MID, 15, 0),
    BEAST_CONCORD(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    BEAST_CONTRACT(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    BEAST_LEAP(SpellElement.NONE, SpellType.ACTIVE, ItemTier.LOW, 8, 0),
    COMPANION_BOND(SpellElement.NONE, SpellType.PASSIVE, ItemTier.MID, 15, 0),
    EXPERIENCE_ATTRACTION(SpellElement.NONE, SpellType.PASSIVE, ItemTier.LOW, 8, 0),
    FIRE_LOTUS_SHIELD(SpellElement.WOOD_FIRE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    FIRE_PROTECTION(SpellElement.FIRE, SpellType.PASSIVE, ItemTier.LOW, 8, 0),
    FORMATION_TELEPORT(SpellElement.SPACE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    HANTIAN_CARRY_DASH(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    HANTIAN_DASH(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    HANTIAN_DODGE(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    HANTIAN_GRAB(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    HANTIAN_KICK(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    HANTIAN_LAST_STAND(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    HANTIAN_MODE(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    HANTIAN_PLUNGE(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    HANTIAN_QINGGONG(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    HANTIAN_SKY(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    HANTIAN_STOMP(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    HANTIAN_THROW(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    INVISIBILITY(SpellElement.NONE, SpellType.ACTIVE, ItemTier.LOW, 8, 0),
    JIANGSHI_DRAIN(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    JIANGSHI_GUARD(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    JIANGSHI_POUNCE(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    JIANGSHI_UNSHACKLE(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    LOTUS_STEPS(SpellElement.WOOD_FIRE, SpellType.PASSIVE, ItemTier.MID, 15, 0),
    MAOYAO_GHOSTFIRE(SpellElement.FIRE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MOWU_ACID(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MOWU_BITE(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MOWU_COMMAND(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    MOWU_CORRUPT(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MOWU_DEATH_CONVERT(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MOWU_FUSION(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MOWU_GRAVITY(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MOWU_POUNCE(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MOWU_QUAKE(SpellElement.EARTH, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MOWU_SHRIEK(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MOWU_SPINE(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MOWU_SPIT(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MOWU_SPLIT(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MOWU_STOMP(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MOWU_SUCTION(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    // The Moyuan arts in unlock order, MOYUAN_SLASH first and MOYUAN_DESCENT last: MoyuanCastEntity reads its spell as an ordinal in that range.
    MOYUAN_SLASH(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MOYUAN_QI(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MOYUAN_CROSS(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MOYUAN_GUARD(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    MOYUAN_FORMATION(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MOYUAN_BARRAGE(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MOYUAN_DOMAIN(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MOYUAN_HEAVEN(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MOYUAN_RAIN(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MOYUAN_DESCENT(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    MYRIAD_SPIRIT_BODY(SpellElement.NONE, SpellType.PASSIVE, ItemTier.MID, 15, 0),
    NETHER_RIFT(SpellElement.SPACE, SpellType.ACTIVE, ItemTier.HIGH, 25, 20),
    QINGLONG_WATER_BREATH(SpellElement.WATER, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    QINGLONG_WATER_DRAGONS(SpellElement.WATER, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    // The Qingyuan arts in unlock order, QINGYUAN_SWORD first and QINGYUAN_WHEEL last: QingyuanCast and QingyuanRules.index read ordinals from the sword.
    QINGYUAN_SWORD(SpellElement.METAL, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    QINGYUAN_PUPPETS(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    QINGYUAN_WARD(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    QINGYUAN_ESCAPE(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    QINGYUAN_WINGS(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    QINGYUAN_THUNDER(SpellElement.LIGHTNING, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    QINGYUAN_TWIN_WARD(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    QINGYUAN_WHEEL(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    RIGHTEOUS_PROTECTION(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    RIVING_PEAK(SpellElement.EARTH, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    SENLUO_FAVOR(SpellElement.WOOD, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    SHIYUAN_BEAM(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    SHIYUAN_BREACH(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    SHIYUAN_BURROW(SpellElement.EARTH, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    SHIYUAN_GRASP(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    SHIYUAN_WHIP(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    SOARING(SpellElement.NONE, SpellType.PASSIVE, ItemTier.LOW, 8, 0),
    SPEED_BURST(SpellElement.NONE, SpellType.ACTIVE, ItemTier.LOW, 8, 0),
    SUN_FLARE(SpellElement.FIRE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    TAOTIE_BIRTH(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    TAOTIE_COMMAND(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    TAOTIE_DEVOUR(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    TAOTIE_GLUTTONY(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    THUNDER_POUNCE(SpellElement.LIGHTNING, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    TIANKU_APPARITION(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    TIANKU_AVATAR(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    TIANKU_BARRAGE(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    TIANKU_CLAW(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    TIANKU_DOMAIN(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    TIANKU_ESCAPE(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    TIANKU_GUARD(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    TIANKU_ORB(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    TIANKU_TETHER(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    XUANYU_JADE_ARMOR(SpellElement.NONE, SpellType.PASSIVE, ItemTier.MID, 15, 0),
    BAISHE_AQUA_BURST(SpellElement.WATER, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    BAISHE_FROSTFALL(SpellElement.ICE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    BAISHE_FROST_PRISON(SpellElement.ICE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    BAISHE_FROST_TIDE(SpellElement.ICE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    BAISHE_FROST_WARD(SpellElement.ICE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    BAISHE_HALF_FORM(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 0),
    BAISHE_HOMING_RAIN(SpellElement.NONE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    BAISHE_ICE_LANCE(SpellElement.ICE, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    BAISHE_TEMPEST(SpellElement.WATER, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    BAISHE_TIDAL_SURGE(SpellElement.WATER, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    BAISHE_VORTEX_ORB(SpellElement.WATER, SpellType.ACTIVE, ItemTier.MID, 15, 12),
    BAISHE_WATERSPOUT(SpellElement.WATER, SpellType.ACTIVE, ItemTier.MID, 15, 12);

    /**
     * Realm ids in the declaration order of Realm (gates compare these positions, as
     * RealmLearningRules compares Realm ordinals).
     */
    private static final List<String> REALM_ORDER = List.of(
            "mortal", "qi_refining", "foundation_building", "golden_core", "nascent_soul",
            "soul_formation", "void_refining", "body_integration", "mahayana",
            "tribulation_transcendence", "true_immortal", "loose_immortal", "celestial_immortal",
            "perfected_immortal", "mystic_immortal", "golden_immortal", "taiyi_golden_immortal",
            "daluo_golden_immortal", "quasi_saint", "hunyuan_golden_immortal", "saint",
            "hunyuan_daluo_golden_immortal", "dao_ancestor", "hunyuan_wuji_daluo_golden_immortal",
            "great_dao_saint", "earth_immortal");
    /** First realm active IMMORTAL-tier spells may be cast at (RealmLearningRules.IMMORTAL_SPELL_REALM). */
    private static final String IMMORTAL_SPELL_REALM_ID = "mahayana";

    /**
     * Derived from name() at construction, so FROST_HOWL gets "frost_howl". Every key, the icon
     * path, byId and the prefix family checks depend on this exact lower-case form.
     */
    private final String id = name().toLowerCase(Locale.ROOT);
    private final SpellElement element;
    private final SpellType type;
    private final ItemTier tier;
    private final int qiCost;
    private final int damage;

    /**
     * Stores the five per-constant values unchanged; the id field is initialised from name()
     * separately.
     */
    Spell(SpellElement element, SpellType type, ItemTier tier, int qiCost, int damage) {
        this.element = element;
        this.type = type;
        this.tier = tier;
        this.qiCost = qiCost;
        this.damage = damage;
    }

    public String id() {
        return id;
    }

    public SpellElement element() {
        return element;
    }

    public SpellType type() {
        return type;
    }

    public ItemTier tier() {
        return tier;
    }

    /** Grade shown for the spell: the grade of its tier; a Moyuan art's by the Taixuan rank that unlocks it (TaixuanTechnique.spellGrade). */
    public CultivationGrade grade() {
        // Moyuan arts are found by the "moyuan_" id prefix, so every MOYUAN_ constant takes its
        // grade from TaixuanTechnique.spellGrade. All other spells derive it from their ItemTier.
        return isMoyuanArt() ? com.teldavo.cultivation.cultivation.technique.TaixuanTechnique.spellGrade(this) : CultivationGrade.legacy(tier);
    }

    /** Base qi cost of one cast (per tick or per pulse for passives that drain). */
    public int qiCost() {
        return qiCost;
    }

    /** Base damage before realm and bonus scaling; 0 for spells that deal none. */
    public int damage() {
        return damage;
    }

    public Component displayName() {
        // The translation key is "spell.teldavo_cultivation." plus the id, e.g.
        // "spell.teldavo_cultivation.fireball".
        return Component.m_237115_("spell.teldavo_cultivation." + id);
    }

    public Component description() {
        // Same key as displayName with ".desc" appended.
        return Component.m_237115_("spell.teldavo_cultivation." + id + ".desc");
    }

    public ResourceLocation iconTexture() {
        // The icon lives in the teldavo_cultivation namespace; FIREBALL resolves to
        // textures/gui/spell_fireball.png.
        return new ResourceLocation("teldavo_cultivation", "textures/gui/spell_" + id + ".png");
    }

    /** Edge length of the icon texture in pixels. */
    public int iconTextureSize() {
        // Fixed at 32 for every spell, regardless of the constant.
        return 32;
    }

    // ── Casting mode ───────────────────────────────────────────────────────────────────────

    /** Held to charge and fired on release. */
    public boolean chargeable() {
        // Listed spells charge while held and fire on release. Anything not listed, including new
        // constants, is not chargeable until it is added here.
        return switch (this) {
            case GREAT_FIREBALL, GLACIER_BURIAL, INK_SEAL, NATAL_SWORD_DHARMA, PALM_THUNDER,
                    SPELL_REFLECTION, SEA_OF_OVERWHELMING_BLOOD, STAR_FALL, SKY_SPLITTING_SWORD_AURA,
                    BEAST_CONTRACT, SWORD_CONVERGENCE, HEAVEN_PIERCING_CONE, BUDDHA_FIRE_LOTUS, TIME_STASIS,
                    VOID_ESCAPE, CORE_SELF_DESTRUCT, QI_TRANSFER, REALM_PRESSURE, TAISHANG_LIFE_BALANCE -> true;
            default -> false;
        };
    }

    /** Held on the key: the charged spells, which go off on release, and the corpse channel arts. */
    public boolean usesHoldChannel() {
        // The three corpse channel arts are held without being chargeable. For example, DUO_JI_SHU
        // is false for chargeable() but true here.
        return chargeable() || isCorpseChannelSpell();
    }

    /** Recast repeatedly while the key is held. */
    public boolean supportsHoldRepeat() {
        return switch (this) {
            // Only these six recast while the key is held. supportsHoldRepeat and chargeable share
            // no constant, so no spell both charges and repeats.
            case FIREBALL, ICE_LANCE, WIND_BLADE, STONE_BULLET, LIGHTNING_BOLT, BLOOD_SPIKE -> true;
            default -> false;
        };
    }

    // ── Families ───────────────────────────────────────────────────────────────────────────

    public Set<SpellPath> paths() {
        // A fresh EnumSet is built on every call, and hasPath, isBloodSpell and isSwordSpell
        // rebuild it each time they run. Each switch arm adds exactly one path; the prefix checks
        // below may add more.
        Set<SpellPath> paths = EnumSet.noneOf(SpellPath.class);
        switch (this) {
            // TAISHANG_LIFE_BALANCE and HUAN_XUE_DA_FA count as blood spells here. That puts the
            // Blood Path tag on their compact position line.
            case BLOOD_SPIKE, BLOOD_SHADOW_DASH, BLOOD_FLAME_RAIMENT, BLOOD_DEMON_BLADE_ART,
                    SEA_OF_OVERWHELMING_BLOOD, MYRIAD_BLOOD_REVERSION, HUAN_XUE_DA_FA,
                    BLOODTHIRST_CURSE, TAISHANG_LIFE_BALANCE -> paths.add(SpellPath.BLOOD_PATH);
            case SOUL_HOOK, SOUL_MARK, GHOST_FLIGHT, YIN_YANG_EYE, NASCENT_SOUL_OUT_OF_BODY ->
                    paths.add(SpellPath.SOUL_PATH);
            case DEMON_BLOOD_SURGE, DEMON_TRANSFORMATION, TUN_SHI_BEN_YUAN, DUO_JI_SHU ->
                    paths.add(SpellPath.DEMONIC_PATH);
            // QINGYUAN_SWORD is the only Qingyuan art on the sword path; the other QINGYUAN_
            // constants match no arm.
            case SWORD_AURA, SWORD_CONVERGENCE, SWORD_FLIGHT, SWORD_RING, FLYING_SWORD,
                    SKY_SPLITTING_SWORD_AURA, QINGYUAN_SWORD -> paths.add(SpellPath.SWORD_PATH);
            case BEAST_CONTRACT, BEAST_COMMUNION, BEAST_CONCORD, COMPANION_BOND ->
                    paths.add(SpellPath.BEAST_PATH);
            case BUDDHA_FIRE_LOTUS, CLEAR_MIND_INCANTATION -> paths.add(SpellPath.BUDDHIST_PATH);
            default -> {
            }
        }
        // Prefix-based additions apply after the switch, so every NATAL_SWORD_ and MOYUAN_
        // constant lands on the sword path without being listed. A duplicate add just collapses in
        // the set.
        if (isNatalSwordArt() || isMoyuanArt()) paths.add(SpellPath.SWORD_PATH);
        // Every HANTIAN_ constant gets BODY_PATH here, e.g. HANTIAN_KICK returns a set holding
        // only BODY_PATH.
        if (isBodyArt()) paths.add(SpellPath.BODY_PATH);
        // The result is wrapped read-only, so callers cannot add paths to it.
        return Collections.unmodifiableSet(paths);
    }

    public boolean hasPath(SpellPath path) {
        return paths().contains(path);
    }

    public boolean isBloodSpell() {
        return hasPath(SpellPath.BLOOD_PATH);
    }

    public boolean isSwordSpell() {
        return hasPath(SpellPath.SWORD_PATH);
    }

    public boolean isEscapeTechnique() {
        // Membership in the fixed escape list, checked by a linear List.contains.
        return ESCAPE_TECHNIQUES.contains(this);
    }

    public boolean isNatalSwordArt() {
        // Prefix test on the id, so it covers all seven NATAL_SWORD_ constants and any new
        // constant whose name starts the same way.
        return id.startsWith("natal_sword_");
    }

    public boolean isMoyuanArt() {
        return id.startsWith("moyuan_");
    }

    /** Hantian body-path arts. */
    public boolean isBodyArt() {
        return id.startsWith("hantian_");
    }

    public boolean isTiankuArt() {
        return id.startsWith("tianku_");
    }

    public boolean isQingyuanArt() {
        return id.startsWith("qingyuan_");
    }

    public boolean isMaidExclusive() {
        return id.startsWith("maid_");
    }

    /** Meng Po's five private arts: never offered and never learnable from a book. */
    public boolean isMengPoExclusive() {
        // Listed explicitly rather than by prefix: MENGPO_SOUP is the only one carrying the
        // "mengpo_" name.
        return switch (this) {
            case MENGPO_SOUP, POWER_LAW, EARTH_SUPPRESSION, EARTH_UPHEAVAL, SHATTER_VOID -> true;
            default -> false;
        };
    }

    /** Meng Po's arts: her private ones plus the movement art she teaches. */
    public boolean isMengPoArt() {
        // Adds SHRINK_EARTH to the five exclusives, giving six Meng Po arts. SHRINK_EARTH itself
        // is not exclusive.
        return isMengPoExclusive() || this == SHRINK_EARTH;
    }

    /** Granted by a faction, never learned. */
    public boolean isFactionBlessing() {
        // Only these two constants count; no prefix rule applies.
        return this == RIGHTEOUS_PROTECTION || this == SENLUO_FAVOR;
    }

    /** The corpse arts channelled over a corpse. */
    public boolean isCorpseChannelSpell() {
        // These same three feed usesHoldChannel and, through their explicit arms, the blood or
        // demonic path in paths().
        return this == DUO_JI_SHU || this == HUAN_XUE_DA_FA || this == TUN_SHI_BEN_YUAN;
    }

    /** Xuanting Suanni divine arts. */
    public boolean isXuantingDivineArt() {
        return switch (this) {
            // THUNDER_POUNCE, QUAKE_ROAR and RIVING_PEAK are also listed in isDemonBloodSpell.
            // XUANYU_ spells count as demon-blood through their prefix.
            case XUANYU_THUNDER_CALL, RIVING_PEAK, QUAKE_ROAR, THUNDER_POUNCE, XUANYU_JADE_ARMOR -> true;
            default -> false;
        };
    }

    /** Basic arts every beast knows. */
    public boolean isBeastBasicArt() {
        // The three beast basics. isBeastExclusive returns exactly this set.
        return this == BEAST_BASIC_ATTACK || this == BEAST_LEAP || this == BEAST_LEAP_ATTACK;
    }

    /**
     * Demon-blood family: the demon transformation, the blood surge and every lineage art a
     * bloodline grants (BeastKnowledgeRules). Each has a book, but only those with demon blood
     * (half-demons and demons) may cast it.
     */
    public boolean isDemonBloodSpell() {
        // Nine lineage prefixes make any matching constant a demon-blood spell. BAISHE_FROSTFALL
        // qualifies through "baishe_", while FROST_HOWL has no lineage prefix and qualifies only
        // through the explicit list below.
        if (id.startsWith("baishe_") || id.startsWith("shiyuan_") || id.startsWith("qingqiu_")
                || id.startsWith("taotie_") || id.startsWith("jiangshi_") || id.startsWith("mowu_")
                || id.startsWith("maoyao_") || id.startsWith("qinglong_") || id.startsWith("xuanyu_")) {
            return true;
        }
        return switch (this) {
            // Lineage arts whose names carry no lineage prefix must be listed here by name. A new
            // lineage art without a prefix is not demon-blood until it is added.
            case DEMON_TRANSFORMATION, DEMON_BLOOD_SURGE, MYSTIC_SHELL_GUARD, TIDAL_SHOCKWAVE,
                    WEASEL_PETITION, RIVING_PEAK, THUNDER_POUNCE, QUAKE_ROAR, FROST_HOWL, EMBER_BURST,
                    FIRE_RAIN, NIRVANA_PLUME, MOSS_SEED_ENTANGLE, MOSS_JADE_GUARD, AMBER_EYE_SEEK,
                    TIDAL_BURST, MOUNTAIN_SEAL, JADE_LANCES, CANGLAN_TORRENT, MOONTIDE_VEIL,
                    JIAOZHU_TEARS, QINGXIAO_HOWL, YULIN_HALO, TAYUN_QUAKE -> true;
            default -> false;
        };
    }

    /**
     * Arts only a beast body can perform: the physical basic arts, which have no book. Lineage
     * arts are demon-blood spells instead (they have books).
     */
    public boolean isBeastExclusive() {
        // Currently identical to isBeastBasicArt; lineage arts are deliberately left to
        // isDemonBloodSpell.
        return isBeastBasicArt();
    }

    public boolean isBeastOrDemonBloodExclusive() {
        // Drives the demon_blood_only tooltip line, so the three beast basics show that line too.
        return isBeastExclusive() || isDemonBloodSpell();
    }

    // ── Realm gates ────────────────────────────────────────────────────────────────────────

    /** Id of the realm that grants this spell automatically, or null when it is not a realm spell. */
    String realmUnlockRealmId() {
        // Six realm spells. Adding a case here both grants the spell automatically from that realm
        // and gates casting to it, because requiredCastRealmId and automaticRealmId both read
        // this.
        return switch (this) {
            case VOID_STEP -> "golden_core";
            case QI_FLIGHT, SWORD_FLIGHT, DUN_GUANG -> "nascent_soul";
            case VOID_ESCAPE -> "void_refining";
            case DHARMA_BODY_MANIFESTATION -> "body_integration";
            default -> null;
        };
    }

    /**
     * Id of the realm from which the spell is known without its book, or null: a realm spell at its unlock realm;
     * Qi Shield from Qi Refining (where its reduction starts) and the personal spirit shield from Golden Core (beside
     * Void Step, as the Eternal Qi ladder pairs them), both staying book spells that are castable at any realm.
     */
    String automaticRealmId() {
        // The two shields are added ahead of the realm spell ids. They are granted without a book
        // but never reach realmUnlockRealmId, so they stay out of the cast gate and isRealmSpell.
        return switch (this) {
            case QI_SHIELD -> "qi_refining";
            case PERSONAL_SPIRIT_SHIELD -> "golden_core";
            default -> realmUnlockRealmId();
        };
    }

    /** Active IMMORTAL-tier spells may only be cast from Mahayana on; passive arts are not gated. */
    public boolean requiresImmortalSpellRealm() {
        // Both conditions must hold: GLACIER_BURIAL (IMMORTAL, ACTIVE) is gated, while
        // IMMORTAL_INCANTATION (IMMORTAL, PASSIVE) and GREAT_FIREBALL (SUPREME, ACTIVE) are not.
        return tier == ItemTier.IMMORTAL && type == SpellType.ACTIVE;
    }

    /** Id of the lowest realm this spell can be cast at. */
    String requiredCastRealmId() {
        // The unlock realm takes precedence over the IMMORTAL rule. For example, VOID_ESCAPE
        // yields "void_refining" even if its tier were raised.
        String unlock = realmUnlockRealmId();
        if (unlock != null) return unlock;
        // Non-realm spells fall to Mahayana or to mortal. NATAL_SWORD_DHARMA gives "mahayana" at
        // position 8, and FIREBALL gives "mortal" at position 0.
        return requiresImmortalSpellRealm() ? IMMORTAL_SPELL_REALM_ID : "mortal";
    }

    /** Position of a realm id on the Realm ladder; unknown ids count as mortal (0). */
    static int realmPosition(String realmId) {
        // indexOf returns -1 for an id not in REALM_ORDER, and max clamps it to 0. So "foo" ranks
        // as mortal while "mahayana" ranks as 8.
        return Math.max(0, REALM_ORDER.indexOf(realmId));
    }

    /** Whether a realm spell: granted automatically by the realm and gated by it. */
    public static boolean isRealmSpell(Spell spell) {
        // Null-tolerant wrapper: a null spell is simply not a realm spell.
        return spell != null && spell.isRealmSpell();
    }

    public boolean isRealmSpell() {
        // Only the six constants in realmUnlockRealmId qualify; the automatically known shields do
        // not.
        return realmUnlockRealmId() != null;
    }

    /** The cast gate by realm id: the realm must reach the spell's required cast realm. */
    static boolean canCastAtRealmId(Spell spell, String realmId) {
        // Unlike realmPosition, an unknown or null realm id is rejected outright, so such a realm
        // cannot cast even mortal-gated spells. Example: golden_core (3) casting QI_FLIGHT
        // (nascent_soul, 4) is false, while nascent_soul (4) is true.
        return spell != null && realmId != null
                && REALM_ORDER.contains(realmId)
                && realmPosition(realmId) >= realmPosition(spell.requiredCastRealmId());
    }

    /** Spells a realm grants: every spell known without its book at or below it, in ordinal order. */
    static List<Spell> realmAutomaticSpellsForRealmId(String realmId) {
        // An unknown realm grants nothing rather than being treated as mortal.
        if (realmId == null || !REALM_ORDER.contains(realmId)) return List.of();
        List<Spell> result = new ArrayList<>();
        // Walks values() so the result follows ordinal order. At golden_core (3) this gives
        // QI_SHIELD (qi_refining, 1), PERSONAL_SPIRIT_SHIELD (3) and VOID_STEP (3), in that order;
        // at mortal the list is empty.
        for (Spell spell : values()) {
            String unlock = spell.automaticRealmId();
            if (unlock != null && realmPosition(realmId) >= realmPosition(unlock)) result.add(spell);
        }
        // Read-only, so callers cannot alter the granted set.
        return Collections.unmodifiableList(result);
    }

    /**
     * Static fields after the constants initialise once the enum instances exist. The list order
     * is the escape wheel order that escapeTechniques exposes.
     */
    private static final List<Spell> ESCAPE_TECHNIQUES = List.of(
            FLAME_DASH, BLOOD_SHADOW_DASH, THUNDER_BLINK, VOID_ESCAPE, DUN_GUANG, SHRINK_EARTH);
    /**
     * Holds the same seven constants that isNatalSwordArt matches by prefix, but in this fixed
     * order rather than declaration order.
     */
    private static final List<Spell> NATAL_SWORD_SPELLS = List.of(
            NATAL_SWORD_JINGHONG, NATAL_SWORD_RESONANCE, NATAL_SWORD_SPLIT, NATAL_SWORD_CAGE,
            NATAL_SWORD_DHARMA, NATAL_SWORD_COMMAND, NATAL_SWORD_MYRIAD);

    /** The escape wheel, in its fixed order (new techniques are appended). */
    public static List<Spell> escapeTechniques() {
        // Returns the shared immutable list itself, not a copy.
        return ESCAPE_TECHNIQUES;
    }

    /** The natal sword art family. */
    public static List<Spell> natalSwordSpells() {
        return NATAL_SWORD_SPELLS;
    }

    // ── Tooltips ───────────────────────────────────────────────────────────────────────────

    /** The factory spells use the compact layout (position line + content lines). */
    public boolean usesFactoryCompactTooltip() {
        // A spell uses the compact layout exactly when factoryCompactKeys has a case for it, so
        // adding a case there switches its tooltip layout.
        return factoryCompactKeys() != null;
    }

    /** The key suffixes of the compact layout's lines after the description; null for the full layout. */
    private String[] factoryCompactKeys() {
        // A new array is returned each call. Each suffix becomes a translation key
        // "spell.teldavo_cultivation.<id>.<suffix>", so every key named here needs a matching
        // translation.
        return switch (this) {
            case LIGHTNING_ARC -> new String[] {"chain", "decay", "nums"};
            case FLAME_DASH -> new String[] {"trail", "self", "nums"};
            case VERDANT_BIND, WATER_PRISON, GLACIAL_WALL -> new String[] {"detail", "counter", "nums"};
            case MAGNETIC_REVERSAL -> new String[] {"detail", "detail2", "counter", "nums"};
            case THUNDER_BLINK -> new String[] {"strike", "detail", "nums"};
            case BLOOD_FLAME_RAIMENT -> new String[] {"bonuses", "blood_cost", "recast"};
            case MIRROR_WATER_CLONE -> new String[] {"trigger", "swap", "barrier", "nums"};
            case FROST_MIRROR_ARMOR -> new String[] {"pool_duration", "break_reflection", "nums"};
            case PARASITE_SPIRIT_SEED -> new String[] {"trigger", "fifth_bloom", "expiry"};
            case SPIRIT_ALTAR -> new String[] {"owner_bonus", "contested", "nums"};
            case SPELL_REFLECTION -> new String[] {"window_hold", "release", "recast_rule"};
            case RUNE_THUNDER_TRAP -> new String[] {"arming", "blast", "counter", "nums"};
            case WOODEN_GUARDIAN -> new String[] {"priorities", "attack", "nums"};
            case PERMAFROST_DOMAIN -> new String[] {"chill_cycle", "freeze_cycle", "upkeep", "counter"};
            case TIDE_OF_RENEWAL -> new String[] {"renewal", "allies", "nums"};
            case NINE_HEAVENS_THUNDER_PRISON -> new String[] {"escalation", "warning_dodge", "rulings", "nums"};
            case FIVE_PEAKS_SEAL -> new String[] {"fall_contact", "absorption", "fusion", "rulings", "nums"};
            case KUNLUN_SACRED_TREE -> new String[] {"growth_roots", "manual_targeting", "target_marker", "root_strike", "nums"};
            case GLACIER_BURIAL -> new String[] {"channel", "living_freeze", "terrain_snow", "rulings", "nums"};
            case TAISHANG_LIFE_BALANCE -> new String[] {"link", "hold", "nums"};
            case BLOODTHIRST_CURSE -> new String[] {"detail", "rule"};
            case BLOOD_SPIKE -> new String[] {"bleeding_lifesteal", "blood_cost", "range_damage"};
            case BLOOD_SHADOW_DASH -> new String[] {"dash_damage", "blood_mist", "blood_cost"};
            case BLOOD_DEMON_BLADE_ART -> new String[] {"combo", "bloodthirst_link", "blood_cost"};
            case MYRIAD_BLOOD_REVERSION -> new String[] {"radius_drain", "reversion", "upkeep", "nums"};
            case SEA_OF_OVERWHELMING_BLOOD -> new String[] {"domain_corrosion", "final_wave", "nums"};
            default -> null;
        };
    }

    /** One line: element, tier and type, then the Blood Path tag when the spell carries it. */
    public Component factoryCompactPositionLine() {
        // Builds element, tier and type keys from each one's id, joined by a literal " · ". For
        // BLOOD_SPIKE the Blood Path name is added as a fourth part; FIREBALL has only three.
        MutableComponent line = Component.m_237115_("spell_element.teldavo_cultivation." + element.id());
        line.m_7220_(Component.m_237113_(" · "))
                .m_7220_(Component.m_237115_("item_tier.teldavo_cultivation." + tier.id()))
                .m_7220_(Component.m_237113_(" · "))
                .m_7220_(Component.m_237115_("spell_type.teldavo_cultivation." + type.id()));
        // Only the blood path is tagged here; sword, body and other paths do not show on this
        // line.
        if (hasPath(SpellPath.BLOOD_PATH)) {
            line.m_7220_(Component.m_237113_(" · ")).m_7220_(SpellPath.BLOOD_PATH.displayName());
        }
        return line;
    }

    /** Content lines of the compact layout: the description, then one line per compact key. */
    public void appendFactoryCompactTooltip(List<Component> tooltip) {
        // Precondition: call only when usesFactoryCompactTooltip is true; for other spells
        // factoryCompactKeys is null and the loop throws. For LIGHTNING_ARC this adds the
        // description, then the .chain, .decay and .nums keys.
        tooltip.add(description());
        for (String key : factoryCompactKeys()) {
            tooltip.add(Component.m_237115_("spell.teldavo_cultivation." + id + "." + key));
        }
    }

    /** Tag lines for the spell's families (realm spell, escape, sword, divine art, demon blood). */
    public void appendExtraEffectTooltip(List<Component> tooltip) {
        // Used only by the full layout, so compact-layout spells never get these tags. The checks
        // are independent, so VOID_ESCAPE, for example, gets two tags.
        if (isRealmSpell()) {
            tooltip.add(Component.m_237115_("spell.teldavo_cultivation.tag.realm_spell"));
        }
        if (isEscapeTechnique()) {
            tooltip.add(Component.m_237115_("spell.teldavo_cultivation.tag.escape_technique"));
        }
        if (isSwordSpell()) {
            tooltip.add(Component.m_237115_("spell.teldavo_cultivation.tag.sword_spell"));
        }
        if (isXuantingDivineArt()) {
            tooltip.add(Component.m_237115_("spell.teldavo_cultivation.tag.xuanting_divine_art"));
        }
        if (isBeastOrDemonBloodExclusive()) {
            tooltip.add(Component.m_237115_("spell.teldavo_cultivation.cast.demon_blood_only"));
        }
    }

    /** Qi cost and, for damaging spells, damage. */
    public void appendCastTooltip(List<Component> tooltip) {
        // The Dharma Body's cost is dynamic (half the maximum Qi, then an upkeep): its own row.
        if (this == DHARMA_BODY_MANIFESTATION) {
            tooltip.add(Component.m_237115_("spell.teldavo_cultivation.dharma_body_manifestation.cost"));
            return;
        }
        // The qi cost row is always shown, with the base value as its argument. FIREBALL gets cost
        // 8 and damage 6, while HEALING_TOUCH gets only its cost 8 because its damage is 0.
        tooltip.add(Component.m_237110_("spell.teldavo_cultivation.cost", qiCost));
        if (damage > 0) tooltip.add(Component.m_237110_("spell.teldavo_cultivation.damage", damage));
    }

    /** The full tooltip: name, position, then the compact lines or the description, family tags and cast numbers. */
    public List<Component> tooltipLines(boolean advanced) {
        // Name and position line come first for every spell. After that, the compact layout
        // replaces the description, family tags and cost rows entirely.
        List<Component> lines = new ArrayList<>();
        lines.add(displayName());
        lines.add(factoryCompactPositionLine());
        if (usesFactoryCompactTooltip()) {
            appendFactoryCompactTooltip(lines);
        } else {
            lines.add(description());
            appendExtraEffectTooltip(lines);
            appendCastTooltip(lines);
        }
        // Advanced tooltips end with the raw id as a literal line, e.g. "fireball".
        if (advanced) lines.add(Component.m_237113_(id));
        return lines;
    }

    /** The spell with this id, or null for an unknown or null id. */
    public static Spell byId(String id) {
        // Linear scan with exact, case-sensitive matching: "fireball" finds FIREBALL, but
        // "FIREBALL" or a name with stray spaces returns null.
        if (id == null) return null;
        for (Spell spell : values()) {
            if (spell.id.equals(id)) return spell;
        }
        return null;
    }

    public Realm realmUnlockRealm() {
        String realmId = realmUnlockRealmId();
        // Null for the non-realm spells, including both shields, since only realmUnlockRealmId is
        // consulted here.
        return realmId == null ? null : Realm.byId(realmId);
    }

    public Realm requiredCastRealm() {
        // Always passes one of the ids from requiredCastRealmId: an unlock realm, "mahayana" or
        // "mortal".
        return Realm.byId(requiredCastRealmId());
    }

    public static boolean canCastAtRealm(Spell spell, Realm realm) {
        // A null realm cannot cast anything; otherwise the check runs on the realm's id string
        // against REALM_ORDER.
        return realm != null && canCastAtRealmId(spell, realm.id());
    }

    public static boolean canUseAtRealm(Spell spell, Realm realm) {
        // Currently the same check as canCastAtRealm.
        return canCastAtRealm(spell, realm);
    }

    public static boolean canCastFor(Spell spell, CultivationData data) {
        // Uses the player's current realm, so a demotion below a spell's gate blocks casting
        // immediately while the spell stays known.
        return data != null && canCastAtRealm(spell, data.getRealm());
    }

    public static List<Spell> realmAutomaticSpellsFor(Realm realm) {
        // A null realm grants nothing.
        return realm == null ? List.of() : realmAutomaticSpellsForRealmId(realm.id());
    }

    public static boolean isRealmAutomaticSpellForRealm(Spell spell, Realm realm) {
        // True for the shields as well as the realm spells, e.g. QI_SHIELD at qi_refining, because
        // it reads the automatic list rather than isRealmSpell.
        return spell != null && realmAutomaticSpellsFor(realm).contains(spell);
    }

    public static Component requiredCastRealmName(Spell spell) {
        // A null spell reports the mortal realm's name, matching the gate a spell without
        // restrictions would have.
        return spell == null ? Realm.MORTAL.displayName() : spell.requiredCastRealm().displayName();
    }

    public static Component castLockedMessage(Spell spell, Realm realm) {
        // The message key takes two arguments: the spell's name for the caster's realm and the
        // name of the lowest realm that may cast it.
        return Component.m_237110_("message.teldavo_cultivation.spell.realm_locked",
                spell.displayNameForRealm(realm), requiredCastRealmName(spell));
    }

    public Component displayNameForRealm(Realm realm) {
        // The realm argument does not affect the result; every realm sees the plain displayName.
        return displayName();
    }
}
