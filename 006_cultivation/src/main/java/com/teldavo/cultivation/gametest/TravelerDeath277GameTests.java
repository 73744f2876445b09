/*
 * Builds natural cultivators from a forced spawn profile and checks how WorldNaturalLoot filters
 * their death drops, first for every Soul Formation substage and then for a peak Loose Immortal.
 * It then moves a True Immortal from Lingjie into the test's own level with ArenaTravel, kills it
 * and inspects its corpse after a short delay. The shared `cultivator` helper only creates and
 * configures each NPC. Only the traveler is added to a level. The others are examined in place and
 * discarded.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.BloodEssenceRules;
import com.teldavo.cultivation.cultivation.arena.ArenaTravel;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.NaturalCultivatorRolls;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.loot.WorldNaturalLoot;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Checks that a natural cultivator's death drops follow the victim's own realm
 * and substage, including after a traveler descends from Lingjie into the
 * overworld and actually dies there.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TravelerDeath277GameTests {
	/**
	 * Creates the entity but does not add it to any level, so callers decide whether it joins the
	 * world. The realm and substage reach the NPC through the spawn-data tag that finalizeSpawn
	 * receives, not through setters. No AI and required persistence keep it from wandering off or
	 * despawning during the test.
	 */
	private static WanderingCultivatorEntity cultivator(ServerLevel level, BlockPos pos, Realm realm,
			SubStage stage) {
		WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().create(level);
		npc.moveTo(Vec3.atCenterOf(pos));
		CompoundTag birth = new CompoundTag();
		new NaturalCultivatorRolls.Profile(realm, stage, 1, 17).writeSpawnTag(birth);
		// Force a human race so the fixture does not depend on a race roll.
		birth.putString("forcedRaceId", "human");
		npc.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.COMMAND, null, birth);
		npc.setNoAi(true);
		npc.setPersistenceRequired();
		return npc;
	}

	/**
	 * The 160-tick timeout leaves room for the five-tick delayed corpse check at the end.
	 */
	@GameTest(template = "sect_cleanup_empty", batch = "traveler277", timeoutTicks = 160)
	public static void humanWorldDeathUsesTheVictimsActualRealm(GameTestHelper h) {
		ServerLevel human = h.getLevel();
		BlockPos place = h.absolutePos(new BlockPos(2, 3, 2));
		ItemStack rareBook = new ItemStack(ModItems.spellBookItem(Spell.BAISHE_TEMPEST));
		// Fresh chest loot can never hold an immortal manual.
		h.assertTrue(!WorldNaturalLoot.allowed(human.dimension(), rareBook),
				"Immortal manual cannot be fresh overworld chest loot");

		// Only Soul Formation above the early substage keeps the rolled drops. Examine
		// every substage, not merely the major realm.
		for (SubStage stage : SubStage.values()) {
			WanderingCultivatorEntity npc = cultivator(human, place, Realm.SOUL_FORMATION, stage);
			h.assertTrue(npc.getRealm() == Realm.SOUL_FORMATION && npc.getSubStage() == stage,
					"Fixture has requested substage");
			// The same list instance is passed in and compared by reference, so a non-early result
			// must be the original roll and not a copy. For EARLY the test expects an empty list
			// instead.
			List<ItemStack> rolled = List.of(rareBook);
			List<ItemStack> result = WorldNaturalLoot.deathDrops(npc, rolled);
			h.assertTrue(stage == SubStage.EARLY ? result.isEmpty() : result == rolled,
					"Only above early Soul Formation retains the original roll: " + stage);
			npc.discard();
		}

		// ...but high immortals may still drop high-grade items.
		WanderingCultivatorEntity loose = cultivator(human, place, Realm.LOOSE_IMMORTAL, SubStage.PEAK);
		h.assertTrue(WorldNaturalLoot.allowsDeathDrop(loose, rareBook),
				"Loose immortal death can drop a high-grade item");
		loose.discard();

		// getLevel returns null when the dimension is not loaded, which the next assertion reports
		// as a failure.
		ServerLevel spirit = h.getLevel().getServer().getLevel(ModDimensions.LINGJIE);
		h.assertTrue(spirit != null, "Spirit Realm present");
		BlockPos from = new BlockPos(16, 250, 16);
		// Load the source chunk before the traveler is added.
		spirit.getChunkAt(from);
		// Stone under the landing spot gives the descending traveler ground to stand on.
		human.setBlockAndUpdate(place.below(), Blocks.STONE.defaultBlockState());
		WanderingCultivatorEntity traveler = cultivator(spirit, from, Realm.TRUE_IMMORTAL, SubStage.EARLY);
		// The UUID tag marks rareBook before it is copied into the inventory, so the carried copy
		// and rareBook share the same tags for the later exact comparison.
		rareBook.getOrCreateTag().putUUID("TravelerTest", traveler.getUUID());
		// Give the traveler a carried item: descent must move its body without
		// clearing the inventory.
		traveler.getInventory().addItem(rareBook.copy());
		h.assertTrue(spirit.addFreshEntity(traveler), "Traveler starts in actual Lingjie");
		// The UUID is captured before the move because changing dimension can leave the test
		// holding a different entity object; the body is found again by UUID in the target level.
		java.util.UUID id = traveler.getUUID();
		h.assertTrue(ArenaTravel.move(traveler, human, Vec3.atCenterOf(place), 0F),
				"Real Entity.changeDimension to Overworld");
		WanderingCultivatorEntity returned = (WanderingCultivatorEntity) human.getEntity(id);
		h.assertTrue(returned != null && returned.getRealm() == Realm.TRUE_IMMORTAL,
				"Same UUID and realm after descent");
		// The essence must rank at least 3 and still pass allowsDeathDrop for this body.
		ItemStack essence = BloodEssenceRules.forBody(returned);
		h.assertTrue(WorldNaturalLoot.rank(essence) >= 3 && WorldNaturalLoot.allowsDeathDrop(returned, essence),
				"High-grade essence remains eligible");
		// Generic kill damage of Float.MAX_VALUE makes the death certain regardless of the
		// immortal's health.
		returned.hurt(human.damageSources().genericKill(), Float.MAX_VALUE);
		// Five ticks let the death finish and the corpse spawn before it is searched for.
		h.runAfterDelay(5, () -> {
			// Only corpses owned by the traveler's UUID within 16 blocks of the landing spot
			// count.
			List<CorpseEntity> corpses = human.getEntitiesOfClass(CorpseEntity.class,
					new AABB(place).inflate(16.0), c -> id.equals(c.getOwnerUuid()));
			h.assertTrue(corpses.size() == 1, "One corpse after an actual death following descent, got " + corpses.size());
			CorpseEntity corpse = corpses.get(0);
			h.assertTrue(!corpse.takeLootStack(st -> st.is(essence.getItem())).isEmpty(),
					"Immortal essence paid");
			// Untagged stacks are rejected. A tagged stack without the marker yields null, and
			// id.equals(null) is false, so only the traveler's own copy matches.
			ItemStack carried = corpse.takeLootStack(st -> st.hasTag()
					&& id.equals(st.getTag().hasUUID("TravelerTest")
					? st.getTag().getUUID("TravelerTest") : null));
			// Same item, same tags and a count of exactly 1 show the descent neither altered nor
			// duplicated the carried manual.
			h.assertTrue(ItemStack.isSameItemSameTags(carried, rareBook) && carried.getCount() == 1,
					"Carried immortal manual preserved exactly");
			corpse.discard();
			h.succeed();
		});
	}
}
