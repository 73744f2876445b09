/*
 * Decides whether a player's gift, trade, chat or spar raises a companion's intimacy and applies
 * accepted changes through CompanionLedger. outlook evaluates a gift without changing anything,
 * returning a verdict that explains any refusal and, for cooldowns, when it ends; gift runs the
 * same evaluation and commits only on GAIN. Gating depends on the current score, a required tier
 * derived from the companion's realm, the item's grade and whether it is cherished or precious.
 * Every accepted action writes one LastGain timestamp with its kind and detail per relation, so a
 * gain of one kind can hold back the next gain of another.
 */
package com.teldavo.cultivation.cultivation.companion;

import com.teldavo.cultivation.cultivation.grade.ItemGradeResolver;
import com.teldavo.cultivation.item.SpellBookItem;
import com.teldavo.cultivation.item.SpiritStoneItem;
import com.teldavo.cultivation.item.TechniqueBookItem;
import com.teldavo.cultivation.item.TieredPill;
import com.teldavo.cultivation.item.armor.LegacySetArmorItem;
import com.teldavo.cultivation.item.armor.SetArmorItem;
import com.teldavo.cultivation.item.equipment.AccessoryEquipment;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Relationship scores, cooldowns, and changes accepted from explicit human actions. */
public final class CompanionIntimacy {
	private CompanionIntimacy() {
	}

	public static final TagKey<Item> PRECIOUS = TagKey
			.m_203882_(Registries.f_256913_,
					new ResourceLocation(
							"teldavo_cultivation",
							"companion_precious_gifts"));

	public enum Verdict {
		GAIN, UNSUPPORTED, AT_MAX, GRADE_TOO_LOW, NEEDS_PRECIOUS, NEEDS_HIGHER_GRADE, COOLDOWN, SAME_ITEM_TODAY;

		/**
		 * Indices outside the enum map to UNSUPPORTED instead of throwing.
		 */
		public static Verdict byOrdinal(int ordinal) {
			Verdict[] values = Verdict.values();
			return ordinal < 0 || ordinal >= values.length ? UNSUPPORTED : values[ordinal];
		}
	}

	/** Result of evaluating a gift or social action. */
	public record Outlook(Verdict verdict, int gain, boolean cherished, long readyAt,
			int required) {
		public static final Outlook NONE = new Outlook(Verdict.UNSUPPORTED, 0, false, 0, 0);

		/**
		 * A GAIN whose measured change was zero, as gift can report, does not count.
		 */
		public boolean gains() {
			return verdict == Verdict.GAIN && gain > 0;
		}
	}

	public static int value(LivingEntity target, ServerPlayer player) {
		return CompanionLedger.get(player.f_8924_).intimacy(target, player.m_20148_());
	}

	/**
	 * Checks run in a fixed order (bad input, full score, grade gates for ordinary items, then
	 * cooldowns), and the first blocking rule becomes the verdict. Ordinary items need at least
	 * the required tier, are refused from score 90 up, and from 80 up must reach one tier above
	 * the requirement, capped at 4: with required tier 2 and score 85, a grade-2 item gets
	 * NEEDS_HIGHER_GRADE with required 3. Cherished or precious items skip all three grade gates.
	 */
	public static Outlook outlook(ServerPlayer giver, LivingEntity target, ItemStack stack) {
		if (giver == null || target == null || stack == null || stack.m_41619_()
				|| !CompanionActors.supported(target) || target == giver)
			return Outlook.NONE;

		int value = value(target, giver);
		int required = requiredTier(target);
		boolean exact = CherishedGifts.applies(target)
				&& CherishedGifts.isCherished(target, stack.m_41720_());
		boolean precious = isPrecious(stack);
		int gain = exact ? cherishedAmount(target, stack) : 1;

		if (value >= 100)
			return new Outlook(Verdict.AT_MAX, gain, exact, 0, required);

		if (!exact && !precious) {
			int tier = grade(stack);
			if (tier < required)
				return new Outlook(Verdict.GRADE_TOO_LOW, gain, false, 0, required);
			if (value >= 90)
				return new Outlook(Verdict.NEEDS_PRECIOUS, gain, false, 0, required);

			// The mid-tier band asks for an upgrade, not an identical duplicate.
			if (value >= 80 && tier < Math.min(4, required + 1))
				return new Outlook(Verdict.NEEDS_HIGHER_GRADE, gain, false, 0, Math.min(4, required + 1));
		}

		String item = String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
		Outlook cooling = timed(giver, target, value, "Gift", item, giftCooldown(value));
		if (cooling != null)
			return new Outlook(cooling.verdict(), gain, exact, cooling.readyAt(), required);

		// The gain is clipped so the score cannot pass 100: score 99 with a cherished gain of 3
		// yields 1.
		return new Outlook(Verdict.GAIN, Math.max(0, Math.min(gain, 100 - value)), exact, 0,
				required);
	}

	/**
	 * The reported gain is the measured score change across the commit, which can differ from the
	 * prediction because the ledger clamps and beast-pact owners are scored by BeastCare.
	 */
	public static Outlook gift(ServerPlayer giver, LivingEntity target, ItemStack gift) {
		Outlook outlook = outlook(giver, target, gift);
		if (outlook.verdict() != Verdict.GAIN)
			return outlook;
		String item = String.valueOf(ForgeRegistries.ITEMS.getKey(gift.m_41720_()));
		int before = value(target, giver);
		commit(giver, target, "Gift", item, outlook.gain());
		int actual = Math.max(0, value(target, giver) - before);
		return new Outlook(Verdict.GAIN, actual, outlook.cherished(), 0, outlook.required());
	}

	/**
	 * Trade, chat and spar are refused from score 80 up and wait 6000 ticks between gains from 50
	 * up; chat's detail is its topic, so the last topic cannot be repeated within a day while
	 * another topic can.
	 */
	public static boolean trade(ServerPlayer player, LivingEntity target) {
		if (!CompanionActors.humanoid(target) || value(target, player) >= 80)
			return false;
		return reward(player, target, "Trade", "", value(target, player) >= 50 ? 6000 : 0);
	}

	public static boolean chat(ServerPlayer player, LivingEntity target, String topicKey) {
		if (!CompanionActors.humanoid(target) || value(target, player) >= 80)
			return false;
		return reward(player, target, "Chat", topicKey, value(target, player) >= 50 ? 6000 : 0);
	}

	public static boolean spar(ServerPlayer player, LivingEntity target) {
		if (!CompanionActors.humanoid(target) || value(target, player) >= 80)
			return false;
		return reward(player, target, "Spar", "", value(target, player) >= 50 ? 6000 : 0);
	}

	/** Intimacy gained from a cherished gift: more for precious or higher-grade items. */
	public static int cherishedAmount(LivingEntity target, ItemStack gift) {
		// Starts from the cherished rank and prefers the resolved item grade when one is found.
		int tier = CherishedGifts.rank(gift.m_41720_());
		try {
			ItemGradeResolver.Entry resolved = ItemGradeResolver.resolve(gift);
			if (resolved != null)
				tier = resolved.rank();
		} catch (RuntimeException ignored) {
			// Keep the cherished rank when grading fails.
		}
		// For a companion with required tier 2, a grade-3 item gives 3 and a grade-2 item gives 2.
		return isPrecious(gift) || tier >= requiredTier(target) + 1 ? 3 : 2;
	}

	/**
	 * Scores of 90 and up wait 1200 ticks, 80 to 89 wait 6000, 50 to 79 wait 1200, and below 50
	 * there is no cooldown.
	 */
	public static int giftCooldown(int value) {
		if (value >= 90)
			return 1200;
		if (value >= 80)
			return 6000;
		if (value >= 50)
			return 1200;
		return 0;
	}

	private static boolean isPrecious(ItemStack gift) {
		// A tagged item, or a stack of at least 64 spirit stones whose tier ordinal is 3 or more.
		return gift.m_204117_(PRECIOUS) || gift.m_41720_() instanceof SpiritStoneItem stone
				&& stone.tier().ordinal() >= 3 && gift.m_41613_() >= 64;
	}

	private static Outlook timed(ServerPlayer player, LivingEntity target, int value,
			String kind, String detail, int cooldown) {
		// Null means nothing blocks. From score 50 up, repeating the last kind and detail within
		// 24000 ticks is refused, ahead of the plain cooldown; times use the overworld game clock.
		CompoundTag relationship = CompanionLedger.get(player.f_8924_)
				.relation(target.m_20148_(), player.m_20148_());
		// A relation with no recorded gain has never been rewarded, so nothing is on cooldown.
		if (!relationship.m_128441_("LastGain"))
			return null;
		long now = player.f_8924_.m_129783_().m_46467_();
		long last = relationship.m_128454_("LastGain");
		if (value >= 50 && relationship.m_128461_("Kind").equals(kind)
				&& relationship.m_128461_("Detail").equals(detail) && now - last < 24000)
			return new Outlook(Verdict.SAME_ITEM_TODAY, 0, false, last + 24000, 0);
		if (cooldown > 0 && now - last < cooldown)
			return new Outlook(Verdict.COOLDOWN, 0, false, last + cooldown, 0);
		return null;
	}

	private static boolean reward(ServerPlayer player, LivingEntity target, String kind,
			String detail, int cooldown) {
		CompanionLedger ledger = CompanionLedger.get(player.f_8924_);
		int value = ledger.intimacy(target, player.m_20148_());
		if (value >= 100 || timed(player, target, value, kind, detail, cooldown) != null)
			return false;
		// Each accepted social action is worth exactly 1 point.
		commit(player, target, kind, detail, 1);
		return true;
	}

	private static void commit(ServerPlayer player, LivingEntity target, String kind,
			String detail, int amount) {
		// Timestamp, kind and detail are stored before change runs, because change reads the
		// relation afresh and writes it back; the other order would let this copy overwrite the
		// new score.
		CompanionLedger ledger = CompanionLedger.get(player.f_8924_);
		CompoundTag relationship = ledger.relation(target.m_20148_(), player.m_20148_());
		relationship.m_128356_("LastGain", player.f_8924_.m_129783_().m_46467_());
		relationship.m_128359_("Kind", kind);
		relationship.m_128359_("Detail", detail);
		ledger.putRelation(target.m_20148_(), player.m_20148_(), relationship);
		ledger.change(target, player.m_20148_(), amount);
	}

	/**
	 * Realm power index 9 and up needs tier 4, 6 to 8 tier 3, 4 to 5 tier 2, 2 to 3 tier 1, lower
	 * tier 0.
	 */
	public static int requiredTier(LivingEntity target) {
		int realm = CompanionActors.realm(target).powerIndex();
		return realm >= 9 ? 4 : realm >= 6 ? 3 : realm >= 4 ? 2
				: realm >= 2 ? 1 : 0;
	}

	/**
	 * -1 means no known grade, below every required tier, so such gifts fail as GRADE_TOO_LOW
	 * unless cherished or precious. Books and pills are capped at 4; other kinds return their raw
	 * tier ordinal.
	 */
	public static int grade(ItemStack stack) {
		Item item = stack.m_41720_();
		if (item instanceof SpiritStoneItem stone) {
			return stone.tier().ordinal();
		}
		if (item instanceof TechniqueBookItem book) {
			return Math.min(4, book.technique().tier().ordinal());
		}
		if (item instanceof SpellBookItem book) {
			return Math.min(4, book.spell().tier().ordinal());
		}
		if (item instanceof TieredPill pill) {
			return Math.min(4, pill.tier().ordinal());
		}
		if (item instanceof TreasureEquipment equipment) {
			return equipment.equipmentTier().ordinal();
		}
		if (item instanceof AccessoryEquipment equipment) {
			return equipment.equipmentTier().ordinal();
		}
		if (item instanceof SetArmorItem equipment) {
			return equipment.tier().ordinal();
		}
		if (item instanceof LegacySetArmorItem equipment) {
			return equipment.tier().ordinal();
		}
		return -1;
	}
}
