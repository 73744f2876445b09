/*
 * Applies a maid's passive cultivation effects: spells gated by tick counters in tick, status
 * upkeep, cleansing and gear mending in tickSecond, and event handlers that change incoming
 * attacks, damage, falls and potion effects. Every Qi-paid action goes through pay, which checks
 * the cost before spending. Spirit lock, time stasis and water prison stop the active parts, but
 * the technique-driven effect toggles in tickSecond still run.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.beast.JiangshiDrainDamage;
import com.teldavo.cultivation.cultivation.spell.BloodPathModifierHelper;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.event.BleedingHelper;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.TribulationHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.SmallHeartParticleEmitter;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.enchantment.FrostWalkerEnchantment;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandler;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MaidPassiveEffects {
	private MaidPassiveEffects() {}
	/**
	 * True only for the IMMORTAL_BODY physique with IMMORTAL_INCANTATION equipped. This grants the
	 * same fire protection as fireImmune and denies potions.
	 */
	private static boolean immortalCombo(MaidCultivationState state) {
		return state.data().getPhysique() == Physique.IMMORTAL_BODY && state.data().isTechniqueEquipped(Technique.IMMORTAL_INCANTATION.id());
	}
	private static boolean blocked(LivingEntity maid) { return SpiritLockHandler.isEntityLocked(maid) || TimeStasisHandler.isEntityStopped(maid) || WaterPrisonHandler.isImprisoned(maid); }
	public static void tick(LivingEntity maid, MaidCultivationState state) {
		if (blocked(maid) || !maid.m_6084_()) return;
		// Runs once every 100 ticks while m_21223_ is below m_21233_, and only if the scaled cost
		// of base 3 can be paid.
		if (maid.f_19797_ % 100 == 0 && MaidKnowledge.usable(state, Spell.SLOW_REGEN) && maid.m_21223_() < maid.m_21233_()
			&& pay(maid, state, Spell.SLOW_REGEN, 3L)) { maid.m_5634_(1f); SmallHeartParticleEmitter.emit(maid, 1f); }
		if (maid.f_19797_ % 5 == 0 && maid.m_20096_() && MaidKnowledge.usable(state, Spell.FROST_WALKER))
			FrostWalkerEnchantment.m_45018_(maid, maid.m_9236_(), maid.m_20183_(), 2);
		// Adding m_19879_ staggers the 24-tick cycle so different maids fire on different ticks.
		// The range check compares m_20280_ with 2304, which is 48 × 48.
		if ((maid.f_19797_ + maid.m_19879_()) % 24 == 0 && state.autoCast()
			&& MaidKnowledge.usable(state, Spell.SWORD_AURA) && !MaidCultivationAccess.hooks().busy(maid)
			&& maid instanceof Mob mob && maid.m_21205_().m_41720_() instanceof SwordItem
			&& !maid.m_6117_()) {
			LivingEntity target = mob.m_5448_();
			if (target != null && target.m_6084_() && !MaidCultivationAccess.friendly(maid, target)
				&& maid.m_20280_(target) <= 2304D && maid.m_142582_(target)) {
				long cost = MaidCultivationStats.spellCost(maid, state, Spell.SWORD_AURA, 2L);
				// The cost is checked here, but Qi is spent only after the aura is really added to
				// the level.
				if (state.data().getCurrentQi() < cost) return;
				Vec3 direction = target.m_146892_().m_82546_(maid.m_146892_()).m_82541_();
				SwordAuraEntity aura = new SwordAuraEntity(maid.m_9236_(), maid,
					maid.m_146892_().m_82549_(direction.m_82490_(0.8D)), direction, QiElement.METAL);
				aura.setDamageMultiplier((float) SpellScalingHelper.damageMultiplier(maid, Spell.SWORD_AURA));
				BloodPathModifierHelper.HeldBlade blade = BloodPathModifierHelper.strongestHeldBlade(maid);
				// The blade tier ordinal is shifted by one, so the first tier gives level 1.
				if (blade != null) aura.setBloodBladeLevel(blade.item().tier().ordinal() + 1);
				if (maid.m_9236_().m_7967_(aura) && aura.isAddedToWorld() && !aura.m_213877_()) {
					state.data().consumeQi(cost);
					maid.m_9236_().m_5594_(null, maid.m_20183_(), SoundEvents.f_12520_, SoundSource.NEUTRAL, 0.65f, 1.45f);
				}
			}
		}
	}
	/**
	 * Either spends the full scaled cost and returns true, or leaves Qi untouched and returns
	 * false.
	 */
	private static boolean pay(LivingEntity maid, MaidCultivationState state, Spell spell, long base) {
		long cost = MaidCultivationStats.spellCost(maid, state, spell, base);
		if (state.data().getCurrentQi() < cost) return false;
		state.data().consumeQi(cost); return true;
	}
	public static void tickSecond(LivingEntity maid, MaidCultivationState state) {
		Technique.Bonus bonus = state.data().getAggregatedTechniqueBonus();
		effect(maid, MobEffects.f_19611_, bonus.nightVision);
		effect(maid, MobEffects.f_19608_, bonus.waterBreathing);
		effect(maid, MobEffects.f_19607_, bonus.fireResistance);
		// These effect toggles and removals run before the blocked check, so they still update
		// while the maid is locked.
		if (bonus.fireImmune || immortalCombo(state)) maid.m_20095_();
		if (immortalCombo(state)) { maid.m_21195_(MobEffects.f_19597_); maid.m_21195_(MobEffects.f_19620_); }
		if (blocked(maid)) return;
		if (bonus.forestShelter) {
			BlockState ground = maid.m_9236_().m_8055_(maid.m_20183_().m_7495_());
			// Checks the block below the maid's position. The effect lasts 30 ticks and is renewed
			// on each call while standing there.
			if (ground.m_204336_(BlockTags.f_144274_) || ground.m_204336_(BlockTags.f_13106_) || ground.m_204336_(BlockTags.f_13035_))
				maid.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 30, 2, true, true, true));
		}
		if (state.data().getPhysique().bonus().resistanceRegen()) {
			maid.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 240, 0, false, false));
			maid.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 240, 0, false, false));
		}
		if (MaidKnowledge.usable(state, Spell.CLEAR_MIND_INCANTATION)) {
			// Bleeding is left out of the cleanse only when the maid owns a domain id and has no
			// external backup for it.
			List<MobEffect> harmful = maid.m_21220_().stream().map(MobEffectInstance::m_19544_)
				.filter(effect -> effect.m_19483_() == MobEffectCategory.HARMFUL)
				.filter(effect -> effect != ModEffects.BLEEDING.get()
					|| BleedingHelper.ownedDomainId(maid) == null || BleedingHelper.hasDomainExternalBackup(maid)).toList();
			// The list is collected first, and each removal costs base 4. The loop stops at the
			// first removal it cannot afford, so later effects stay.
			for (MobEffect effect : harmful) {
				if (!pay(maid, state, Spell.CLEAR_MIND_INCANTATION, 4L)) break;
				maid.m_21195_(effect);
			}
		}
		if (MaidKnowledge.usable(state, Spell.QI_MENDING)) mend(maid, state);
	}
	private static void mend(LivingEntity maid, MaidCultivationState state) {
		// The identity set skips a stack instance that shows up in more than one source list.
		Set<ItemStack> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		ArrayList<ItemStack> stacks = new ArrayList<>();
		maid.m_20158_().forEach(stacks::add);
		for (int i = 0; i < state.extraEquipment().getSlots(); i++) stacks.add(state.extraEquipment().getStackInSlot(i));
		IItemHandler inventory = MaidCultivationAccess.inventory(maid);
		for (int i = 0; i < inventory.getSlots(); i++) stacks.add(inventory.getStackInSlot(i));
		// 逐件仅回复当前 Qi 付得起的耐久，按实例身份去重。
		for (ItemStack stack : stacks) {
			if (stack.m_41619_() || !seen.add(stack) || !stack.m_41763_() || stack.m_41773_() <= 0) continue;
			// Binary search for the largest repair amount, from 0 up to the stack's damage, whose
			// cost fits the current Qi. Rounding middle upward makes low always move. For example,
			// with damage 10, cost equal to amount and Qi 4, the middles tried are 5, 2, 3, 4, and
			// the result is 4.
			int low = 0, high = stack.m_41773_();
			while (low < high) {
				int middle = low + (high - low + 1) / 2;
				if (MaidCultivationStats.spellCost(maid, state, Spell.QI_MENDING, middle) <= state.data().getCurrentQi()) low = middle;
				else high = middle - 1;
			}
			if (low > 0 && pay(maid, state, Spell.QI_MENDING, low)) stack.m_41721_(stack.m_41773_() - low);
		}
	}
	/**
	 * Adds an endless (-1) level-0 instance when enabled and absent. When disabled, it removes
	 * only an instance of that same shape, so stronger or differently flagged copies from
	 * elsewhere stay.
	 */
	private static void effect(LivingEntity maid, MobEffect type, boolean enabled) {
		MobEffectInstance current = maid.m_21124_(type);
		if (enabled && current == null) maid.m_7292_(new MobEffectInstance(type, -1, 0, true, false, false));
		else if (!enabled && current != null && current.m_19571_() && current.m_267577_() && current.m_19564_() == 0)
			maid.m_21195_(type);
	}
	/**
	 * Runs at HIGHEST priority. For a fire-immune maid it cancels the seven listed damage types
	 * and also calls m_20095_.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void fire(LivingAttackEvent event) {
		MaidCultivationState state = MaidCultivationAccess.find(event.getEntity());
		if (state == null) return;
		if (!(state.data().getAggregatedTechniqueBonus().fireImmune || immortalCombo(state))) return;
		DamageSource source = event.getSource();
		if (source.m_276093_(DamageTypes.f_268631_) || source.m_276093_(DamageTypes.f_268468_)
			|| source.m_276093_(DamageTypes.f_268546_) || source.m_276093_(DamageTypes.f_268434_)
			|| source.m_276093_(DamageTypes.f_268612_) || source.m_276093_(DamageTypes.f_268684_)
			|| source.m_276093_(DamageTypes.f_268556_)) {
			event.setCanceled(true); event.getEntity().m_20095_();
		}
	}
	/**
	 * Runs at LOWEST priority, so it scales the amount left by earlier handlers, and skips
	 * Jiangshi drain and tribulation damage. With damageHalve and a physique multiplier of 0.8, 10
	 * damage becomes 10 * 0.4 = 4. A non-finite multiplier leaves the amount unchanged, and
	 * results are clamped at 0.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void damage(LivingHurtEvent event) {
		if (JiangshiDrainDamage.bypasses(event.getSource())) return;
		MaidCultivationState state = MaidCultivationAccess.find(event.getEntity());
		if (state == null || event.isCanceled() || TribulationHandler.isTribulationDamage(event.getSource())) return;
		double multiplier = (state.data().getAggregatedTechniqueBonus().damageHalve ? 0.5D : 1D)
			* state.data().getPhysique().bonus().damageTakenMult();
		if (Double.isFinite(multiplier)) event.setAmount((float) Math.max(0D, event.getAmount() * multiplier));
	}
	@SubscribeEvent
	public static void fall(LivingFallEvent event) {
		MaidCultivationState state = MaidCultivationAccess.find(event.getEntity());
		if (state != null) event.setDamageMultiplier(event.getDamageMultiplier()
			* (float) Math.max(0D, 1D - state.data().getAggregatedTechniqueBonus().fallDamageReduce));
	}
	@SubscribeEvent
	public static void potion(MobEffectEvent.Applicable event) {
		MaidCultivationState state = MaidCultivationAccess.find(event.getEntity());
		MobEffectInstance effect = event.getEffectInstance();
		if (state == null || effect == null || effect.m_19544_() == ModEffects.FROZEN.get()
			|| effect.m_19571_() && effect.m_267577_() && effect.m_19564_() == 0) return;
		if (effect.m_19544_() == MobEffects.f_19614_ && !SpiritLockHandler.isEntityLocked(event.getEntity())
			&& MaidKnowledge.usable(state, Spell.POISON_IMMUNITY)) event.setResult(Event.Result.DENY);
		else if (state.data().getAggregatedTechniqueBonus().blockAllPotions || immortalCombo(state))
			event.setResult(Event.Result.DENY);
	}
}
