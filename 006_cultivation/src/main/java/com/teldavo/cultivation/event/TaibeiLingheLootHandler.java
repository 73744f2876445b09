/*
 * Gives spell-book drops when a Taibei Linghe dies on the server, with each entity settled only
 * once. The handler runs at lowest priority. It first checks the entity type, a server level, a
 * game rule and a persistent flag. It then sets the flag and seeds a random source from the
 * entity. rollBooks uses that source to decide the books, WorldNaturalLoot.deathDrops filters the
 * list, and each remaining stack becomes an item entity in the event's drop list.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.TaibeiLingheEntity;
import com.teldavo.cultivation.loot.WorldNaturalLoot;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 太北灵河死亡时掉落法术书，每个实体只结算一次。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TaibeiLingheLootHandler {
	/**
	 * Each of the three books is tried on its own, so no book drops 0.9^3 = 72.9% of the time and
	 * at least one drops 27.1% of the time.
	 */
	public static final float BOOK_CHANCE = .1f;
	public static final long SEED_NONCE = 0x7A1BE1517L;
	private static final String COMMITTED = "teldavo_cultivation:taibei_books_committed";
	private static final Spell[] BOOKS = { Spell.MOSS_SEED_ENTANGLE, Spell.MOSS_JADE_GUARD,
			Spell.AMBER_EYE_SEEK };

	private TaibeiLingheLootHandler() {
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLivingDrops(LivingDropsEvent event) {
		if (!(event.getEntity() instanceof TaibeiLingheEntity linghe) || !(linghe.m_9236_() instanceof ServerLevel level)
				|| !level.m_46469_().m_46207_(GameRules.f_46135_)
				|| linghe.getPersistentData().m_128471_(COMMITTED))
			return;
		// The flag is written before rolling, so if the drops event fires again for the same
		// entity, the check above returns early.
		linghe.getPersistentData().m_128379_(COMMITTED, true);
		// The seed mixes the UUID's low bits, a level value and SEED_NONCE, so the same inputs
		// give the same book rolls.
		RandomSource random = RandomSource.m_216335_(linghe.m_20148_().getLeastSignificantBits()
				^ level.m_46467_() ^ SEED_NONCE);
		// 幼体不掉书，成体按 BOOKS 顺序独立判定。
		for (ItemStack book : WorldNaturalLoot.deathDrops(linghe, rollBooks(linghe.m_6162_(), random))) {
			ItemEntity drop = new ItemEntity(level, linghe.m_20185_(), linghe.m_20227_(.5D), linghe.m_20189_(), book);
			drop.m_32060_();
			event.getDrops().add(drop);
		}
	}

	/**
	 * A baby gets an immutable empty list and uses no draws. Otherwise one float is drawn per
	 * spell in BOOKS order, so that order fixes which draw decides which book, and the list holds
	 * 0 to 3 stacks.
	 */
	public static List<ItemStack> rollBooks(boolean baby, RandomSource random) {
		if (baby)
			return List.of();
		List<ItemStack> drops = new ArrayList<>();
		for (Spell spell : BOOKS)
			if (random.m_188501_() < BOOK_CHANCE)
				drops.add(new ItemStack(ModItems.spellBookItem(spell)));
		return drops;
	}
}
