/*
 * Holds the Moyuan sword-art rules as static helpers: checks on whether a caster has the Taixuan
 * Extinction technique in its first slot or carries an original Duanchen sword, a path multiplier
 * built from those checks and from Moyuan armor, and per-spell tables for duration, control time,
 * upkeep and animation clip choice. Entities are resolved in the same order throughout: a
 * wandering cultivator uses its own slots, then maid data is looked up, then a player's
 * capability. The phase lengths 37 and 12 recur in controlTicks, clip and clipTicks, so changing
 * one phase means changing all three in step.
 */
package com.teldavo.cultivation.cultivation.moyuan;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ImmortalForce;
import com.teldavo.cultivation.cultivation.equipment.EquipmentOwnerRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPath;
import com.teldavo.cultivation.cultivation.technique.TaixuanTechnique;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.MoyuanEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.item.armor.MoyuanArmorItem;
import com.teldavo.cultivation.item.weapon.DuanchenItem;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class MoyuanRules {
    public static final double FORMATION_RADIUS = 20.0D;
    public static final double DOMAIN_RADIUS = 48.0D;
    public static final double RAIN_RADIUS = 36.028124999999996D;
    public static final int SWORD_ATTACK = 120;
    public static final int SWORD_SPELL_PERCENT = 120;
    public static final double BOSS_HEALTH = 32_000.0D;
    public static final long BOSS_QI_RESERVE = 18_000L;
    public static final String MARK = "MoyuanSoulMark103";
    public static boolean held(Spell s){return s==Spell.MOYUAN_FORMATION||s==Spell.MOYUAN_BARRAGE;} public static boolean quick(Spell s){return s==Spell.MOYUAN_QI||s==Spell.MOYUAN_CROSS||s==Spell.MOYUAN_SLASH;}
    private MoyuanRules() {}
    /**
     * Only slot 0 counts. Maids and players in soul state, or with no data, return false;
     * wanderers skip the soul-state test.
     */
    public static boolean mainTechnique(LivingEntity e) {
        if (e instanceof WanderingCultivatorEntity wanderer) return wanderer.getEquippedTechniqueSlots().get(0).equals(Technique.TAIXUAN_EXTINCTION.id());
        var maid = MaidCultivationAccess.find(e); var d = maid != null ? maid.data() : e instanceof Player p ? CultivationCapability.get(p).orElse(null) : null;
        return d != null && !d.isSoulState() && d.getEquippedTechniqueSlots().get(0).equals(Technique.TAIXUAN_EXTINCTION.id());
    }
    /**
     * After the ImmortalForce and soul-realm gates, the held stack is tested first. Wanderers then
     * search only their four treasure slots. Maids and players search four equipment slots and
     * then the natal treasure.
     */
    private static boolean sword(ItemStack s){return !s.m_41619_()&&s.m_41720_() instanceof DuanchenItem t&&t.original();} public static boolean hasSword(LivingEntity e){
        if (!ImmortalForce.holds(e)||SoulStateHandler.isSoulRealmEntity(e)) return false;
        if (sword(e.m_21205_())) return true;
        if (e instanceof WanderingCultivatorEntity wanderer) { for(int i=0;i<4;i++) if (sword(wanderer.getCultivationTreasureSlot(i))) return true; return false; }
        var maid = MaidCultivationAccess.find(e); CultivationData d=maid!=null?maid.data():e instanceof Player p?CultivationCapability.get(p).orElse(null):null; if(d==null) return false;
        for(int i=0;i<4;i++) if(sword(d.getEquipmentSlot(i))) return true; return sword(d.getNatalTreasure());
    }
    /**
     * Non-sword, non-demonic spells get a neutral 1. Otherwise the result is 1 plus: the technique
     * bonus, 0.25 for a Moyuan art with a sword, 0.1 for a Moyuan art with a full armor set and
     * the main technique, armor path bonuses, and 0.5 for a Moyuan art cast by a MoyuanEntity.
     * Steadfast replaces the summed armor bonus with a flat 0.25 instead of adding to it. For
     * example, a Moyuan art with a sword and nothing else gives 1.25.
     */
    public static double synergy(LivingEntity caster, Spell spell) { if(!spell.isSwordSpell()&&!spell.hasPath(SpellPath.DEMONIC_PATH))return 1; double i=0; if(EquipmentOwnerRules.canUseOrdinaryEquipment(caster)) for(EquipmentSlot sl:new EquipmentSlot[]{EquipmentSlot.HEAD,EquipmentSlot.CHEST,EquipmentSlot.LEGS,EquipmentSlot.FEET}){if(caster.m_6844_(sl).m_41720_() instanceof MoyuanArmorItem a&&ImmortalForce.canUse(caster,caster.m_6844_(sl)))i+=a.pathBonusPct()/100.0;} return 1+mainTechniqueBonus(caster)+(spell.isMoyuanArt()&&hasSword(caster)?.25:0)+(spell.isMoyuanArt()&&MoyuanArmorRules.fullSetTier(caster)!=null&&mainTechnique(caster)?.1:0)+(MoyuanArmorRules.steadfast(caster)?.25:i)+(spell.isMoyuanArt()&&caster instanceof MoyuanEntity?0.5:0); }
    /**
     * Returns 0 unless mainTechnique holds; otherwise the amount comes from
     * TaixuanTechnique.pathBonus.
     */
    private static double mainTechniqueBonus(LivingEntity caster) { if(!mainTechnique(caster)) return 0; var maid=MaidCultivationAccess.find(caster); CultivationData d=maid!=null?maid.data():caster instanceof Player p?CultivationCapability.get(p).orElse(null):null; return TaixuanTechnique.pathBonus(caster); }
    /**
     * Integer.MAX_VALUE marks a spell with no fixed end, and sustained tests for exactly that
     * value, so a real duration must never use it. Spells not listed get 0.
     */
    public static int duration(Spell s) { return switch(s){case MOYUAN_SLASH,MOYUAN_CROSS -> 65;case MOYUAN_QI -> 65;case MOYUAN_HEAVEN -> 16*16;case MOYUAN_DESCENT->24000;case MOYUAN_RAIN -> 22*20;case MOYUAN_GUARD,MOYUAN_DOMAIN,MOYUAN_FORMATION,MOYUAN_BARRAGE -> Integer.MAX_VALUE;default -> 0;}; } public static boolean sustained(Spell s){return duration(s)==Integer.MAX_VALUE;} public static boolean stationary(Spell s){return s==Spell.MOYUAN_DESCENT||s==Spell.MOYUAN_HEAVEN||s==Spell.MOYUAN_RAIN||s==Spell.MOYUAN_FORMATION||s==Spell.MOYUAN_BARRAGE;}
    public static boolean independent(Spell s) { return s == Spell.MOYUAN_GUARD || s == Spell.MOYUAN_DOMAIN; }
    /**
     * Guard and Domain get 37 + 12 = 49, the cast plus recover phases picked in clip. Unlisted
     * spells fall back to duration, so sustained spells return Integer.MAX_VALUE.
     */
    public static int controlTicks(Spell s) { return switch(s){case MOYUAN_SLASH,MOYUAN_CROSS,MOYUAN_QI->10;case MOYUAN_GUARD->37+12;case MOYUAN_DOMAIN->37+12;default->duration(s);}; }
    /**
     * Any spell not listed costs 0.
     */
    public static int upkeep(Spell s){return switch(s){case MOYUAN_FORMATION->12;case MOYUAN_BARRAGE->16;case MOYUAN_DOMAIN->6;default->0;};}
    /**
     * The variant selects among three slash clips (0, 1, anything else), with separate clips in
     * the air. Guard and Domain play the cast clip for ages 0–36, recover for 37–48, then idle.
     * Barrage plays start until 37, push until 63, then hold.
     */
    public static String clip(Spell s,int age,int variant,boolean air){return switch(s){case MOYUAN_SLASH->air?variant==0?"air_rightslash":variant==1?"air_leftslash":"air_downslash":variant==0?"ink_sword_slash":variant==1?"rise_left":"ink_sword_downslash";case MOYUAN_CROSS->air?"air_crossslash":"cross_slash";case MOYUAN_QI->"ink_sword_slash";case MOYUAN_DESCENT,MOYUAN_HEAVEN->"ink_heaven_sword";case MOYUAN_RAIN->"ink_sword_rain";case MOYUAN_GUARD->age<37?"ink_sword_guard_cast":age<37+12?"ink_sword_guard_recover":"idle";case MOYUAN_DOMAIN->age<37?"ink_domain_cast":age<37+12?"ink_domain_recover":"idle";case MOYUAN_FORMATION->age<37?"ink_sword_formation_start":"ink_sword_formation_hold";case MOYUAN_BARRAGE->age<37?"ink_sword_barrage_start":age<37+26?"ink_sword_barrage_push":"ink_sword_barrage_hold";default->"idle";};}
    /**
     * Descent maps age 0–110 linearly onto 0–163, then advances 1.3 per step up to a cap of 230.
     * Age 55 gives 81.5; age 160 gives 228. Phased spells are rebased to the start of their
     * current phase: Barrage at age 70 gives 70 − 63 = 7.
     */
    public static float clipTicks(Spell s,int age){return s==Spell.MOYUAN_DESCENT?age<110?age*163.0f/110:Math.min(230,163+(age-110)*1.3f):(s==Spell.MOYUAN_GUARD||s==Spell.MOYUAN_DOMAIN)&&age>=37?age-37:s==Spell.MOYUAN_FORMATION&&age>=37?age-37:s==Spell.MOYUAN_BARRAGE&&age>=37?age<37+26?age-37:age-37-26:age;}
}
