/*
 * Drives the Tianku boss and its disciples, a wandering-cultivator variant whose role depends on
 * whether its entity type is the boss type. Setup runs once, either at spawn finalization or on
 * the first server tick. It grants the role, escape charges, banner gear, an optional technique
 * book and armor, and on natural spawns it filters gear through the world loot rules. Each server
 * tick then syncs a banner flag, updates the boss bar and reacquires prey. It then either closes
 * distance or casts from a fixed spell rotation every 20 ticks. Setup flags, escape charges and
 * the rotation index persist in save data.
 */
package com.teldavo.cultivation.tianku;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DunGuangHandler;
import com.teldavo.cultivation.loot.WorldNaturalLoot;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.worldgen.lingjie.LingjieVolcanicRules;

import java.util.Comparator;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.Nullable;

public final class TiankuEntity extends WanderingCultivatorEntity {
/**
 * Registers the banner flag as synced data with a false default so clients can read it through
 * showsBanner; the server rewrites it on each tick.
 */
@Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(BANNER_PRESENT, false); }
 public boolean showsBanner() { return f_19804_.m_135370_(BANNER_PRESENT); }
/**
 * Ten-notch red bar whose progress is set every server tick; only the leader ever adds viewers to
 * it.
 */
private final ServerBossEvent bar = new ServerBossEvent(Component.m_237115_("entity.teldavo_cultivation.tianku"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);
private static final EntityDataAccessor<Boolean> BANNER_PRESENT = SynchedEntityData.m_135353_(TiankuEntity.class, EntityDataSerializers.f_135035_);
/**
 * decision counts down ticks to the next spell pick, sequence indexes the rotation, and
 * escapeCharges together with escapeReady, a game-time value, gate escapes.
 */
private boolean configured, outfitInitialized; private int decision, sequence, escapeCharges; private long escapeReady;
/**
 * Marks the entity persistent at construction, so it is kept rather than despawned.
 */
public TiankuEntity(EntityType<? extends WanderingCultivatorEntity> type, Level level) { super(type, level); m_21530_(); }
public boolean leader() { return m_6095_() == TiankuContent.BOSS.get(); }
/**
 * Strolling only starts or continues with no target and no channel, so wandering never pulls the
 * entity out of a fight or a body-controlling cast.
 */
@Override protected void m_8099_() { f_21345_.m_25352_(0, new FloatGoal(this)); f_21345_.m_25352_(7, new RandomStrollGoal(this, 0.7) { public boolean m_8036_() { return TiankuEntity.this.m_5448_()==null && !TiankuEntity.this.isNpcCombatChanneling() && super.m_8036_(); } public boolean m_8045_() { return TiankuEntity.this.m_5448_()==null && !TiankuEntity.this.isNpcCombatChanneling() && super.m_8045_(); } }); f_21345_.m_25352_(8, new RandomLookAroundGoal(this)); }
private void configure() { configure(false); }
private void configure(boolean naturalBirth) {
// Leaders get three escapes and disciples one; every leader and about 15% of disciples receive the
// demon canon book in inventory.
configureTiankuRole(leader(), naturalBirth); configured = true; escapeCharges = leader() ? 3 : 1; TiankuBannerAI.equip(this);
if (leader() || m_217043_().m_188501_() < .15F) m_35311_().m_19173_(new ItemStack(ModItems.techniqueBookItem(Technique.YINLUO_DEMON_CANON)));
ensureOutfit(); m_6593_(getCultivatorName());
// Natural spawns pass the inventory, every vanilla slot and cultivation slots 0 through 13 through
// the dimension's loot filter, replacing each item with what birthEquipment returns.
if (naturalBirth) { WorldNaturalLoot.filter(m_9236_().m_46472_(), m_35311_());
for (EquipmentSlot slot : EquipmentSlot.values()) m_8061_(slot, WorldNaturalLoot.birthEquipment(m_9236_().m_46472_(), m_6844_(slot)));
for (int slot=0; slot<=13; ++slot)
trySetCultivationEquipmentSlot(slot, WorldNaturalLoot.birthEquipment(m_9236_().m_46472_(), getCultivationEquipmentSlot(slot)));
}
}
 /**
  * Runs once per entity, on the server only, while alive and not in soul state. It fills only
  * empty armor slots, so worn gear is kept, and gives placed pieces full drop chance.
  */
 public void ensureOutfit() { if (outfitInitialized || m_9236_().f_46443_ || isNpcSoulState() || !m_6084_()) return; outfitInitialized = true;
 for (RegistryObject<Item> entry : TiankuContent.outfit(leader())) {
 ArmorItem item = (ArmorItem)entry.get(); EquipmentSlot slot = item.m_40402_();
 if (m_6844_(slot).m_41619_()) { m_8061_(slot, new ItemStack(item)); m_21409_(slot, 1F); }
 } }
/**
 * The spawn reason decides naturalBirth; the configured guard keeps an already set-up entity from
 * being configured twice.
 */
@Override @Nullable public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData group, @Nullable CompoundTag tag) { if (!configured) configure(LingjieVolcanicRules.environmental(reason)); return group; }
/**
 * Adds a server-side reason to channel: any owned cast that controls the body, which also halts
 * navigation in tick.
 */
@Override public boolean isNpcCombatChanneling() { return super.isNpcCombatChanneling() || !m_9236_().f_46443_ && TiankuCombat.owned(this).stream().anyMatch(TiankuCast::controlsBody); }
@Override public MutableComponent getCultivatorName() { return Component.m_237115_(leader() ? "entity.teldavo_cultivation.tianku" : "entity.teldavo_cultivation.yinluo_disciple"); }
@Override public Component getSectIdentityComponent() { return Component.m_237115_(leader() ? "identity.teldavo_cultivation.yinluo_elder" : "identity.teldavo_cultivation.yinluo"); }
/**
 * Dead or soul-state entities clear the bar's viewers and stop. The bar shows health over max
 * health, with max floored at 1 to avoid division by zero; 30 of 100 health gives 0.3. No-AI or
 * control suppression stops before any combat logic.
 */
@Override public void m_8119_() { super.m_8119_(); if (m_9236_().f_46443_) return; if (!m_6084_() || isNpcSoulState()) { bar.m_7706_(); return; } if (!configured) configure(); ensureOutfit(); upgradeTiankuProperty(); TiankuBannerAI.equip(this); f_19804_.m_135381_(BANNER_PRESENT,!BannerSafeguard.natal(this).m_41619_()||!BannerSouls.held(this).m_41619_()); bar.m_142711_(Math.min(1F, m_21223_()/Math.max(1F, m_21233_()))); if (m_21525_()||isCombatActionSuppressedByControl()) return;
// Once per second, if there is no target, the target cannot be hit, or it is beyond 64 blocks
// (4096 squared), it retargets. The new target is the nearest visible entity within 32 blocks that
// shouldHunt accepts, or null if there is none.
if (f_19797_ % 20 == 0 && (m_5448_()==null || !TiankuRules.canHit(this, m_5448_()) || m_20280_(m_5448_())>4096)) setMoralityTarget(m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(32), e -> TiankuRules.shouldHunt(this,e)).stream().filter(this::m_142582_).min(Comparator.comparingDouble(this::m_20280_)).orElse(null));
// Losing the target dismisses the owned casts.
TiankuBannerAI.tick(this); LivingEntity target = m_5448_(); if (target==null) { TiankuCombat.dismiss(this); return; }
if (!canUseCombatTarget(target) || !TiankuRules.canHit(this, target)) { m_6710_(null); TiankuCombat.dismiss(this); return; }
// A body-controlling cast freezes navigation; otherwise the entity faces the target. Past 40
// blocks or out of sight it closes in. Otherwise every 20 ticks it picks escape below 35% health
// when sequence%3 is 0, or guard below 60% when it is 1. Failing those, it picks avatar when none
// exists and sequence%4 is 0, or else the six-step rotation. At 50 of 100 health with sequence 4,
// 4%3 is 1, so guard is chosen. Ineligible picks fall back to barrage.
if (TiankuCombat.owned(this).stream().anyMatch(TiankuCast::controlsBody)) { m_21573_().m_26573_(); return; } m_21563_().m_24960_(target, 60, 60); m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_146892_()); f_20883_ = m_146908_(); if (DunGuangHandler.isActive(this)) return;
// Out of range or out of sight: close in (by dun guang when affordable), otherwise pick a spell from the rotation
if (m_20280_(target)>40*40 || !m_142582_(target)) { if (f_19797_ % 20 == 0 && TiankuRules.eligible(getRealm(), Spell.TIANKU_ESCAPE)) { long cost = TiankuRules.cost(this, Spell.DUN_GUANG); if (getCurrentQi()>=cost && DunGuangHandler.castNpc(this, target)) { TiankuRules.pay(this, cost); return; } } if (f_19797_ % 10 == 0) m_21573_().m_5624_(target,1.1); return; } m_21573_().m_26573_(); if (--decision>0) return; decision=20; Spell chosen; if (m_21223_()<m_21233_()*.35F && sequence%3==0) chosen = Spell.TIANKU_ESCAPE; else if (m_21223_()<m_21233_()*.6F && sequence%3==1) chosen = Spell.TIANKU_GUARD; else if (TiankuRules.eligible(getRealm(), Spell.TIANKU_AVATAR) && TiankuCombat.avatar(this)==null && sequence%4==0) chosen = Spell.TIANKU_AVATAR; else chosen = switch (sequence%6) { case 0 -> Spell.TIANKU_BARRAGE; case 1 -> Spell.TIANKU_CLAW; case 2 -> Spell.TIANKU_DOMAIN; case 3 -> Spell.TIANKU_TETHER; case 4 -> Spell.TIANKU_APPARITION; default -> TiankuCombat.avatar(this)!=null?Spell.TIANKU_ORB:Spell.TIANKU_BARRAGE; }; sequence++; if (!TiankuRules.eligible(getRealm(), chosen)) chosen = Spell.TIANKU_BARRAGE; TiankuCombat.castPaid(this, chosen); }
public boolean canEscape() { return escapeCharges>0 && m_9236_().m_46467_()>=escapeReady; }
/**
 * Spends only when a charge remains and the cooldown has passed; each use starts a 1200-tick wait,
 * so a leader's three escapes are at least one minute of game time apart.
 */
public boolean spendEscape() { long now = m_9236_().m_46467_(); if (!canEscape()) return false; escapeCharges--; escapeReady = now + 1200L; return true; }
/**
 * Any living attacker the entity may hit becomes its target before the damage is applied.
 */
@Override public boolean m_6469_(DamageSource source, float amount) { if (source.m_7639_() instanceof LivingEntity attacker && TiankuRules.canHit(this, attacker)) m_6710_(attacker); return super.m_6469_(source, amount); }
/**
 * Returning false makes melee contact deal nothing.
 */
@Override public boolean m_7327_(Entity entity) { return false; }
/**
 * Never despawns for being far from players.
 */
@Override public boolean m_6785_(double distance) { return false; }
/**
 * Players can never leash it.
 */
public boolean m_6573_(Player player) { return false; }
/**
 * Only a leader outside soul state shows its bar to newly tracking players.
 */
@Override public void m_6457_(ServerPlayer player) { super.m_6457_(player); if (leader() && !isNpcSoulState()) bar.m_6543_(player); }
/**
 * Removal runs for every role so no viewer is left attached.
 */
@Override public void m_6452_(ServerPlayer player) { super.m_6452_(player); bar.m_6539_(player); }
/**
 * These exact key strings are what load reads back, so the two methods must stay in step.
 */
@Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128379_("TiankuOutfit132", outfitInitialized); tag.m_128379_("TiankuConfigured130", configured); tag.m_128405_("TiankuEscapes130", escapeCharges); tag.m_128356_("TiankuEscapeReady130", escapeReady); tag.m_128405_("TiankuSequence130", sequence); }
/**
 * Absent keys read as false or 0, so an entity saved without them is configured again on its next
 * tick.
 */
@Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); outfitInitialized = tag.m_128471_("TiankuOutfit132"); configured = tag.m_128471_("TiankuConfigured130"); escapeCharges = tag.m_128451_("TiankuEscapes130"); escapeReady = tag.m_128454_("TiankuEscapeReady130"); sequence = tag.m_128451_("TiankuSequence130"); }
}
