package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.entity.GreatFireballEntity;
import com.teldavo.cultivation.entity.IceSwordProjectileEntity;
import com.teldavo.cultivation.entity.PalmThunderOrbEntity;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DifuDeathTransferQueue;
import com.teldavo.cultivation.event.SoulReaperOrderHandler;
import com.teldavo.cultivation.registry.ModEntities;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for Difu reaper death. They cover corpse ownership, receipts, and cleanup of the
 * carriers each reaper owns.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectKDeathReworkGameTests {

	// Spawn dedicated Difu reapers, then recover-all one directly. Vanilla death
	// must leave only two inventory-holding corpses, no loose loot, and no SOUL.
	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "difuReaperDeathV1262Batch", m_177047_ = 2L, m_177042_ = 80)
	public static void difu_reaper_death_leaves_only_one_loot_bearing_corpse(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		WanderingCultivatorEntity guarded = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
				.m_20615_(level);
		WanderingCultivatorEntity reaper = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
				.m_20615_(level);
		WanderingCultivatorEntity recovery = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
				.m_20615_(level);
		CorpseEntity authoritativeCorpse = (CorpseEntity) ((EntityType) ModEntities.CORPSE.get()).m_20615_(level);
		// The check happens before anything is added to the level, so no cleanup is needed on this
		// path.
		if (guarded == null || reaper == null || recovery == null || authoritativeCorpse == null) {
			helper.m_177284_("All Difu reaper death and crash-recovery fixtures must be creatable");
			return;
		}
		BlockPos pos = helper.m_177449_(new BlockPos(5, 5, 5));
		BlockPos guardedPos = helper.m_177449_(new BlockPos(10, 5, 5));
		BlockPos recoveryPos = helper.m_177449_(new BlockPos(5, 5, 10));
		guarded.m_7678_(guardedPos.m_123341_() + 0.5D, guardedPos.m_123342_(), guardedPos.m_123343_() + 0.5D, 0.0F, 0.0F);
		guarded.makeEphemeralForGameTest();
		guarded.setDifuReaper(true);
		// Immortal Blood Body plus 2000 qi sets up the save. The assertion below expects qi to be
		// 0 afterwards, so the save spends all 2000.
		guarded.setBlood04ProfileForGameTest(Physique.IMMORTAL_BLOOD_BODY, null);
		guarded.reapplyZhenyuanForGameTest();
		guarded.setCombatQiForGameTest(2_000L, 2_000L);
		guarded.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42616_));
		level.m_7967_(guarded);
		reaper.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
		reaper.makeEphemeralForGameTest();
		reaper.setDifuReaper(true);
		reaper.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42415_, 2));
		level.m_7967_(reaper);
		recovery.m_7678_(recoveryPos.m_123341_() + 0.5D, recoveryPos.m_123342_(), recoveryPos.m_123343_() + 0.5D, 0.0F,
				0.0F);
		recovery.makeEphemeralForGameTest();
		recovery.setDifuReaper(true);
		recovery.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42417_, 3));
		recovery.m_35311_().m_19173_(new ItemStack(Items.f_42416_, 4));
		level.m_7967_(recovery);
		// The corpse sits at recovery's position and is set up from recovery before the commit, so
		// it becomes that NPC's authoritative corpse.
		authoritativeCorpse.m_7678_(recovery.m_20185_(), recovery.m_20186_(), recovery.m_20189_(), 0.0F, 0.0F);
		authoritativeCorpse.setupNpcCorpse(recovery);
		level.m_7967_(authoritativeCorpse);
		NpcDeathReceiptSavedData deathReceipts = NpcDeathReceiptSavedData.get(level.m_7654_());
		// The source image is saved before the corpse commit, so it carries no
		// transfer latch. The authoritative empty corpse is the only proof.
		CompoundTag latchlessRecoveryImage = new CompoundTag();
		// This image is taken before moveDeathLootToCorpse, so it still holds the 3-item main hand
		// and the 4-item inventory stack.
		recovery.m_20240_(latchlessRecoveryImage);
		// The ordered ownership snapshot is compared again after reload. The restored source must
		// hold the same stacks in the same order as before the commit.
		List<ItemStack> recoveryOwnership = recovery.currentDeathOwnershipSnapshot();
		helper.m_246336_(recovery.moveDeathLootToCorpse(authoritativeCorpse)
						&& authoritativeCorpse.getNpcDeathReceiptId() != null,
				"The crash-recovery corpse must receive one production receipt commit");
		NpcDeathReceiptSavedData.Receipt recoveryReceipt = deathReceipts
				.find(authoritativeCorpse.getNpcDeathReceiptId());
		helper.m_246336_(recoveryReceipt != null,
				"The destination commit must retain its durable recovery receipt");
		// Drain the corpse so the durable receipt sees the external empty state,
		// then reload the old latch-less source image.
		while (!authoritativeCorpse.takeLootStack().m_41619_()) {
			// drain
		}
		// Reloading the pre-commit image puts the equipment back on the source with no latch and
		// no pending receipt. The drained corpse and its EXTERNALIZED receipt are then the only
		// record that the loot already moved, and the death at the later recovery step depends on
		// exactly this state.
		recovery.m_20258_(latchlessRecoveryImage);
		NpcDeathReceiptSavedData.Receipt externalizedRecovery = deathReceipts
				.find(recoveryReceipt.receiptId());
		// Besides the receipt state, the corpse must still match the empty remainder, and the
		// source must show no transfer.
		helper.m_246336_(externalizedRecovery != null
						&& externalizedRecovery.state() == NpcDeathReceiptSavedData.State.EXTERNALIZED
						&& externalizedRecovery.remainingLoot().isEmpty()
						&& authoritativeCorpse.matchesReceiptRemainder(externalizedRecovery)
						&& !recovery.hasTransferredDeathLootToCorpse()
						&& recovery.getPendingNpcDeathReceiptId() == null
						&& NpcDeathReceiptSavedData.sameOrderedStacks(recovery.currentDeathOwnershipSnapshot(),
						recoveryOwnership),
				"The authoritative empty corpse must carry exact proof while source NBT stays old");
		// The reaper's carriers fly toward +x, recovery's toward -x, and the reflected ones toward
		// +z. This keeps the three groups apart.
		TeldavoFireballEntity reaperFireball = new TeldavoFireballEntity(level, reaper, 1.0D, 0.0D, 0.0D, 0);
		TeldavoFireballEntity recoveryFireball = new TeldavoFireballEntity(level, recovery, -1.0D, 0.0D, 0.0D, 0);
		TeldavoFireballEntity reflectedFireball = new TeldavoFireballEntity(level, reaper, 0.0D, 0.0D, 1.0D, 0);
		// The reflected carrier is built with reaper as owner and then reassigned. The reaper's
		// death must not remove it because its owner now resolves to recovery.
		reflectedFireball.m_5602_(recovery);
		GreatFireballEntity reaperGreatFireball = new GreatFireballEntity(level, reaper, 1.0D, 0.0D, 0.0D,
				100);
		GreatFireballEntity recoveryGreatFireball = new GreatFireballEntity(level, recovery, -1.0D, 0.0D, 0.0D,
				100);
		GreatFireballEntity reflectedGreatFireball = new GreatFireballEntity(level, reaper, 0.0D, 0.0D, 1.0D,
				100);
		reflectedGreatFireball.m_5602_(recovery);
		IceSwordProjectileEntity reaperIceSword = new IceSwordProjectileEntity(level, reaper);
		reaperIceSword.m_6034_(reaper.m_20185_(), reaper.m_20188_(), reaper.m_20189_());
		reaperIceSword.launch(new Vec3(1.0D, 0.0D, 0.0D));
		IceSwordProjectileEntity recoveryIceSword = new IceSwordProjectileEntity(level, recovery);
		recoveryIceSword.m_6034_(recovery.m_20185_(), recovery.m_20188_(), recovery.m_20189_());
		recoveryIceSword.launch(new Vec3(-1.0D, 0.0D, 0.0D));
		IceSwordProjectileEntity reflectedIceSword = new IceSwordProjectileEntity(level, reaper);
		reflectedIceSword.m_6034_(reaper.m_20185_(), reaper.m_20188_(), reaper.m_20189_());
		// The same reflection rule is exercised on the custom non-Projectile carriers through
		// applySpellReflection.
		reflectedIceSword.applySpellReflection(recovery, new Vec3(0.0D, 0.0D, 1.0D),
				1.0F);
		PalmThunderOrbEntity reaperPalmThunder = new PalmThunderOrbEntity(level, reaper, 30.0F);
		reaperPalmThunder.m_6034_(reaper.m_20185_(), reaper.m_20188_(), reaper.m_20189_());
		reaperPalmThunder.m_20334_(1.0D, 0.0D, 0.0D);
		PalmThunderOrbEntity recoveryPalmThunder = new PalmThunderOrbEntity(level, recovery, 30.0F);
		recoveryPalmThunder.m_6034_(recovery.m_20185_(), recovery.m_20188_(), recovery.m_20189_());
		recoveryPalmThunder.m_20334_(-1.0D, 0.0D, 0.0D);
		PalmThunderOrbEntity reflectedPalmThunder = new PalmThunderOrbEntity(level, reaper, 30.0F);
		reflectedPalmThunder.m_6034_(reaper.m_20185_(), reaper.m_20188_(), reaper.m_20189_());
		reflectedPalmThunder.applySpellReflection(recovery, new Vec3(0.0D, 0.0D, 1.0D),
				1.0F);
		// The || chain short-circuits, so once one add fails the later projectiles are never
		// added. Each one is therefore checked separately before it is discarded.
		if (!level.m_7967_(reaperFireball) ||
				!level.m_7967_(recoveryFireball) ||
				!level.m_7967_(reflectedFireball) ||
				!level.m_7967_(reaperGreatFireball) ||
				!level.m_7967_(recoveryGreatFireball) ||
				!level.m_7967_(reflectedGreatFireball) ||
				!level.m_7967_(reaperIceSword) ||
				!level.m_7967_(recoveryIceSword) ||
				!level.m_7967_(reflectedIceSword) ||
				!level.m_7967_(reaperPalmThunder) ||
				!level.m_7967_(recoveryPalmThunder) ||
				!level.m_7967_(reflectedPalmThunder)) {
			if (!reaperFireball.m_213877_()) {
				reaperFireball.m_146870_();
			}
			if (!recoveryFireball.m_213877_()) {
				recoveryFireball.m_146870_();
			}
			if (!reflectedFireball.m_213877_()) {
				reflectedFireball.m_146870_();
			}
			if (!reaperGreatFireball.m_213877_()) {
				reaperGreatFireball.m_146870_();
			}
			if (!recoveryGreatFireball.m_213877_()) {
				recoveryGreatFireball.m_146870_();
			}
			if (!reflectedGreatFireball.m_213877_()) {
				reflectedGreatFireball.m_146870_();
			}
			if (!reaperIceSword.m_213877_()) {
				reaperIceSword.m_146870_();
			}
			if (!recoveryIceSword.m_213877_()) {
				recoveryIceSword.m_146870_();
			}
			if (!reflectedIceSword.m_213877_()) {
				reflectedIceSword.m_146870_();
			}
			if (!reaperPalmThunder.m_213877_()) {
				reaperPalmThunder.m_146870_();
			}
			if (!recoveryPalmThunder.m_213877_()) {
				recoveryPalmThunder.m_146870_();
			}
			if (!reflectedPalmThunder.m_213877_()) {
				reflectedPalmThunder.m_146870_();
			}
			helper.m_177284_("All Difu-reaper projectile cleanup controls must enter the level");
			return;
		}
		// Reloading a nearly expired projectile from NBT must keep its remaining
		// bounded lifetime instead of resetting it.
		TeldavoFireballEntity lifetimeProbe = (TeldavoFireballEntity) ((EntityType) ModEntities.TELDAVO_FIREBALL.get())
				.m_20615_(level);
		TeldavoFireballEntity restoredLifetimeProbe = (TeldavoFireballEntity) ((EntityType) ModEntities.TELDAVO_FIREBALL.get())
				.m_20615_(level);
		GreatFireballEntity greatLifetimeProbe = (GreatFireballEntity) ((EntityType) ModEntities.GREAT_FIREBALL.get())
				.m_20615_(level);
		GreatFireballEntity restoredGreatLifetimeProbe = (GreatFireballEntity) ((EntityType) ModEntities.GREAT_FIREBALL.get())
				.m_20615_(level);
		// Projectiles already in the level are cleared on this path too, and so are any probes
		// that were created.
		if (lifetimeProbe == null ||
				restoredLifetimeProbe == null ||
				greatLifetimeProbe == null ||
				restoredGreatLifetimeProbe == null) {
			// Every add succeeded to reach this point, so all twelve carriers are discarded
			// without checking.
			reaperFireball.m_146870_();
			recoveryFireball.m_146870_();
			reflectedFireball.m_146870_();
			reaperGreatFireball.m_146870_();
			recoveryGreatFireball.m_146870_();
			reflectedGreatFireball.m_146870_();
			reaperIceSword.m_146870_();
			recoveryIceSword.m_146870_();
			reflectedIceSword.m_146870_();
			reaperPalmThunder.m_146870_();
			recoveryPalmThunder.m_146870_();
			reflectedPalmThunder.m_146870_();
			if (lifetimeProbe != null && !lifetimeProbe.m_213877_()) {
				lifetimeProbe.m_146870_();
			}
			if (restoredLifetimeProbe != null && !restoredLifetimeProbe.m_213877_()) {
				restoredLifetimeProbe.m_146870_();
			}
			if (greatLifetimeProbe != null && !greatLifetimeProbe.m_213877_()) {
				greatLifetimeProbe.m_146870_();
			}
			if (restoredGreatLifetimeProbe != null && !restoredGreatLifetimeProbe.m_213877_()) {
				restoredGreatLifetimeProbe.m_146870_();
			}
			helper.m_177284_("The bounded projectile lifetime fixtures must be creatable");
			return;
		}
		CompoundTag nearExpiry = new CompoundTag();
		int maxLifetime = TeldavoFireballEntity.maxLifetimeTicksForGameTest();
		// This leaves one tick of lifetime. A restored entity that kept its count must be gone
		// after the single tick below, while one that restarted its count would survive.
		nearExpiry.m_128405_("TeldavoLifetimeTicks", maxLifetime - 1);
		lifetimeProbe.m_7378_(nearExpiry);
		CompoundTag persistedLifetime = new CompoundTag();
		lifetimeProbe.m_7380_(persistedLifetime);
		restoredLifetimeProbe.m_7378_(persistedLifetime);
		helper.m_246336_(restoredLifetimeProbe.lifetimeTicksForGameTest() == maxLifetime - 1,
				"A nearly expired Fireball must retain its remaining lifetime across NBT reload");
		restoredLifetimeProbe.m_8119_();
		helper.m_246336_(restoredLifetimeProbe.m_213877_(),
				"A reloaded Fireball must expire at the original bounded lifetime, not restart it");
		CompoundTag nearGreatExpiry = new CompoundTag();
		int greatMaxLifetime = GreatFireballEntity.maxLifetimeTicksForGameTest();
		// The limit is pinned at 300 ticks here, so changing it has to fail this test as well as
		// the reload checks.
		helper.m_246336_(greatMaxLifetime == 300,
				"Great Fireball's hard lifetime must remain exactly 300 ticks (15 seconds)");
		// Worked case: the tag holds 299. One tick brings it to 300, the hard limit, so the
		// restored Great Fireball must be gone.
		nearGreatExpiry.m_128405_("GreatFireballLifetimeTicks", greatMaxLifetime - 1);
		greatLifetimeProbe.m_7378_(nearGreatExpiry);
		CompoundTag persistedGreatLifetime = new CompoundTag();
		greatLifetimeProbe.m_7380_(persistedGreatLifetime);
		restoredGreatLifetimeProbe.m_7378_(persistedGreatLifetime);
		helper.m_246336_(restoredGreatLifetimeProbe.lifetimeTicksForGameTest() == greatMaxLifetime - 1,
				"A nearly expired Great Fireball must retain its lifetime across NBT reload");
		restoredGreatLifetimeProbe.m_8119_();
		helper.m_246336_(restoredGreatLifetimeProbe.m_213877_(),
				"A reloaded Great Fireball must expire at tick 300 instead of restarting");
		Vec3 rainPosition = Vec3.m_82512_(pos.m_6630_(8));
		Vec3 rainPower = new Vec3(0.05D, -1.0D, -0.05D);
		// A null owner stands for an owner that did not resolve after reload. The child must still
		// spawn at the given point.
		SmallFireball ownerlessRain = GreatFireballEntity
				.createRainChildForGameTest(level, null, rainPosition, rainPower);
		SmallFireball ownedRain = GreatFireballEntity.createRainChildForGameTest(
				level, recovery, rainPosition, rainPower);
		// Positions are compared within a tiny floating tolerance rather than for exact equality.
		helper.m_246336_(ownerlessRain.m_19749_() == null && ownedRain.m_19749_() == recovery &&
						ownerlessRain.m_20182_().m_82557_(rainPosition) < 1.0e-8D &&
						ownedRain.m_20182_().m_82557_(rainPosition) < 1.0e-8D,
				"Great Fireball rain must survive an unresolved reload owner while preserving the original owner whenever it is available");
		ownerlessRain.m_146870_();
		ownedRain.m_146870_();
		try {
			// Immortal Blood Body must save the reaper from a direct death call
			// before any corpse can be created.
			guarded.m_21153_(0.0F);
			guarded.m_6667_(level.m_269111_().m_269264_());
			helper.m_246336_(guarded.m_6084_() &&
							guarded.m_21223_() > 0.0F &&
							guarded.getCurrentQi() == 0L &&
							guarded.m_21205_().m_150930_(Items.f_42616_) &&
							corpseFor(level, guarded.m_20148_()) == null &&
							!guarded.deathLootTransferredToCorpseForGameTest(),
					"The real event bus must let Immortal Blood Body save a reaper before corpse commit");
			// The saved reaper is discarded here so it cannot take part in the later corpse and
			// soul checks.
			guarded.m_146870_();
			boolean hurt = reaper.m_6469_(level.m_269111_().m_287172_(), Float.MAX_VALUE);
			CorpseEntity corpse = corpseFor(level, reaper.m_20148_());
			// -1 stands for a missing corpse. The >= 2 check then fails instead of dereferencing
			// null.
			int corpseLootCount = corpse == null ? -1 : corpse.lootItemCount();
			helper.m_246336_(hurt && reaper.m_21224_() && !reaper.isNpcSoulState(),
					"A killed Difu reaper must enter vanilla death without becoming a soul");
			helper.m_246336_(corpse != null && corpse.isNpcCorpse() && corpse.isNpcDifuReaperCorpse() &&
							corpseLootCount >= 2 && reaper.deathLootTransferredToCorpseForGameTest(),
					"The reaper's equipment must move exactly once into its Difu-reaper corpse");
			helper.m_246336_(WanderingCultivatorEntity.loadedNpcSouls().stream()
							.noneMatch(soul -> soul.m_20148_().equals(reaper.m_20148_())) &&
							!DifuDeathTransferQueue.isNpcQueuedForTest(reaper.m_20148_()) &&
							countWorldItemNear(level, pos, Items.f_42415_) == 0,
					"A dead reaper must create neither a soul, a transfer job, nor loose duplicate loot");
			// After the reaper dies, only the carriers it still owns are gone. Recovery-owned and
			// reflected carriers must survive until recovery itself dies.
			helper.m_246336_(reaperFireball.m_213877_() && !recoveryFireball.m_213877_() && !reflectedFireball
							.m_213877_()
							&&
							reflectedFireball.m_19749_() == recovery &&
							reaperGreatFireball.m_213877_() && !recoveryGreatFireball.m_213877_() &&
							!reflectedGreatFireball.m_213877_() &&
							reflectedGreatFireball.m_19749_() == recovery &&
							reaperIceSword.m_213877_() && !recoveryIceSword.m_213877_() && !reflectedIceSword
							.m_213877_() &&
							reflectedIceSword.getOwnerEntity(level) == recovery &&
							reaperPalmThunder.m_213877_() && !recoveryPalmThunder.m_213877_() && !reflectedPalmThunder
							.m_213877_() &&
							reflectedPalmThunder.getOwnerEntity(level) == recovery,
					"Shared projectile taxonomy cleanup must clear the dead reaper's vanilla and custom carriers while preserving recovery and reflected owners");
			// The recovery NPC dies holding restored items that the drained corpse already
			// accounts for. Passing requires the existing corpse to be reused (count 1), its loot
			// to stay at 0, and none of the 3 or 4 items to drop loose.
			boolean recoveredDeath = recovery.m_6469_(level.m_269111_().m_287172_(), Float.MAX_VALUE);
			helper.m_246336_(recoveredDeath && recovery.m_21224_() &&
							recovery.deathLootTransferredToCorpseForGameTest() &&
							recovery.m_21205_().m_41619_() && recovery.m_35311_().m_7983_() &&
							corpseCountFor(level, recovery.m_20148_()) == 1 &&
							authoritativeCorpse.lootItemCount() == 0 &&
							countWorldItemNear(level, recoveryPos, Items.f_42417_) == 0 &&
							countWorldItemNear(level, recoveryPos, Items.f_42416_) == 0,
					"An existing authoritative corpse must clear a latch-less restored snapshot before vanilla equipment drops can duplicate it");
			helper.m_246336_(recoveryFireball.m_213877_() && reflectedFireball.m_213877_() &&
							recoveryGreatFireball.m_213877_() && reflectedGreatFireball.m_213877_() &&
							recoveryIceSword.m_213877_() && reflectedIceSword.m_213877_() &&
							recoveryPalmThunder.m_213877_() && reflectedPalmThunder.m_213877_(),
					"Each Difu reaper death must clear every direct and reflected carrier currently resolved to that owner, including non-Projectile custom entities");
			// The raw death event is replayed for a reaper that already has a corpse. The corpse
			// count and the loot count captured above must not change.
			SoulReaperOrderHandler
					.onDifuReaperDeathCommitted(new LivingDeathEvent(reaper, level.m_269111_().m_287172_()));
			helper.m_246336_(corpseCountFor(level, reaper.m_20148_()) == 1 &&
							corpse.lootItemCount() == corpseLootCount,
					"A repeated raw death event during the death animation must be corpse-idempotent");
			CompoundTag committedTag = new CompoundTag();
			reaper.m_20240_(committedTag);
			// The latch key is read straight from the saved tag, so renaming the key breaks this
			// check.
			helper.m_246336_(committedTag.m_128471_("deathLootTransferredToCorpse"),
					"The corpse transaction latch must persist across a death-animation save");
			WanderingCultivatorEntity restoredDeath = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
					.m_20615_(level);
			if (restoredDeath == null) {
				helper.m_177284_("The committed death reload fixture must be creatable");
				return;
			}
			// The corpse count is still checked against the reaper's UUID. The restored entity
			// must recognise the committed corpse through its latch.
			restoredDeath.m_20258_(committedTag);
			helper.m_246336_(restoredDeath.hasTransferredDeathLootToCorpse(),
					"Reloading the dying reaper must retain its committed corpse latch");
			SoulReaperOrderHandler
					.onDifuReaperDeathCommitted(new LivingDeathEvent(restoredDeath, level.m_269111_().m_287172_()));
			helper.m_246336_(corpseCountFor(level, reaper.m_20148_()) == 1,
					"A persisted dying reaper must never create a second corpse after reload");
			// This copy is discarded right away so that only one live entity exists for each
			// corpse owner.
			restoredDeath.m_146870_();
			// The check is delayed 25 ticks so the death animation can finish removing both
			// reapers.
			helper.m_177306_(25L, () -> {
				try {
					helper.m_246336_(reaper.m_213877_() && recovery.m_213877_() &&
									corpseCountFor(level, reaper.m_20148_()) == 1 &&
									corpseCountFor(level, recovery.m_20148_()) == 1 &&
									countWorldItemNear(level, pos, Items.f_42415_) == 0,
							"Vanilla death must remove both reapers while all loot remains corpse-owned");
					helper.m_177412_();
				} finally {
					if (!guarded.m_213877_()) {
						guarded.m_146870_();
					}
					if (!reaper.m_213877_()) {
						reaper.m_146870_();
					}
					if (!recovery.m_213877_()) {
						recovery.m_146870_();
					}
					if (!reaperFireball.m_213877_()) {
						reaperFireball.m_146870_();
					}
					if (!recoveryFireball.m_213877_()) {
						recoveryFireball.m_146870_();
					}
					if (!reflectedFireball.m_213877_()) {
						reflectedFireball.m_146870_();
					}
					if (!reaperGreatFireball.m_213877_()) {
						reaperGreatFireball.m_146870_();
					}
					if (!recoveryGreatFireball.m_213877_()) {
						recoveryGreatFireball.m_146870_();
					}
					if (!reflectedGreatFireball.m_213877_()) {
						reflectedGreatFireball.m_146870_();
					}
					if (!reaperIceSword.m_213877_()) {
						reaperIceSword.m_146870_();
					}
					if (!recoveryIceSword.m_213877_()) {
						recoveryIceSword.m_146870_();
					}
					if (!reflectedIceSword.m_213877_()) {
						reflectedIceSword.m_146870_();
					}
					if (!reaperPalmThunder.m_213877_()) {
						reaperPalmThunder.m_146870_();
					}
					if (!recoveryPalmThunder.m_213877_()) {
						recoveryPalmThunder.m_146870_();
					}
					if (!reflectedPalmThunder.m_213877_()) {
						reflectedPalmThunder.m_146870_();
					}
					if (!lifetimeProbe.m_213877_()) {
						lifetimeProbe.m_146870_();
					}
					if (!restoredLifetimeProbe.m_213877_()) {
						restoredLifetimeProbe.m_146870_();
					}
					if (!greatLifetimeProbe.m_213877_()) {
						greatLifetimeProbe.m_146870_();
					}
					if (!restoredGreatLifetimeProbe.m_213877_()) {
						restoredGreatLifetimeProbe.m_146870_();
					}
					discardCorpseFor(level, guarded.m_20148_());
					discardCorpseFor(level, reaper.m_20148_());
					discardCorpseFor(level, recovery.m_20148_());
					// recoveryReceipt is non-null here because the earlier assertion would have
					// thrown before the try block was entered.
					deathReceipts.removeForGameTest(recoveryReceipt.receiptId());
					if (corpse != null && corpse.getNpcDeathReceiptId() != null) {
						deathReceipts.removeForGameTest(corpse.getNpcDeathReceiptId());
					}
				}
			});
		} catch (RuntimeException | Error failure) {
			// The reaper's receipt id is read before corpses are discarded, because it is reached
			// only through that corpse.
			CorpseEntity failedReaperCorpse = corpseFor(level, reaper.m_20148_());
			UUID failedReaperReceiptId = failedReaperCorpse == null
					? null : failedReaperCorpse.getNpcDeathReceiptId();
			if (!guarded.m_213877_()) {
				guarded.m_146870_();
			}
			if (!reaper.m_213877_()) {
				reaper.m_146870_();
			}
			if (!recovery.m_213877_()) {
				recovery.m_146870_();
			}
			if (!reaperFireball.m_213877_()) {
				reaperFireball.m_146870_();
			}
			if (!recoveryFireball.m_213877_()) {
				recoveryFireball.m_146870_();
			}
			if (!reflectedFireball.m_213877_()) {
				reflectedFireball.m_146870_();
			}
			if (!reaperGreatFireball.m_213877_()) {
				reaperGreatFireball.m_146870_();
			}
			if (!recoveryGreatFireball.m_213877_()) {
				recoveryGreatFireball.m_146870_();
			}
			if (!reflectedGreatFireball.m_213877_()) {
				reflectedGreatFireball.m_146870_();
			}
			if (!reaperIceSword.m_213877_()) {
				reaperIceSword.m_146870_();
			}
			if (!recoveryIceSword.m_213877_()) {
				recoveryIceSword.m_146870_();
			}
			if (!reflectedIceSword.m_213877_()) {
				reflectedIceSword.m_146870_();
			}
			if (!reaperPalmThunder.m_213877_()) {
				reaperPalmThunder.m_146870_();
			}
			if (!recoveryPalmThunder.m_213877_()) {
				recoveryPalmThunder.m_146870_();
			}
			if (!reflectedPalmThunder.m_213877_()) {
				reflectedPalmThunder.m_146870_();
			}
			if (!lifetimeProbe.m_213877_()) {
				lifetimeProbe.m_146870_();
			}
			if (!restoredLifetimeProbe.m_213877_()) {
				restoredLifetimeProbe.m_146870_();
			}
			if (!greatLifetimeProbe.m_213877_()) {
				greatLifetimeProbe.m_146870_();
			}
			if (!restoredGreatLifetimeProbe.m_213877_()) {
				restoredGreatLifetimeProbe.m_146870_();
			}
			discardCorpseFor(level, guarded.m_20148_());
			discardCorpseFor(level, reaper.m_20148_());
			discardCorpseFor(level, recovery.m_20148_());
			// The catch path removes the same receipts as the delayed cleanup, so a failure leaves
			// no durable data behind.
			deathReceipts.removeForGameTest(recoveryReceipt.receiptId());
			if (failedReaperReceiptId != null) {
				deathReceipts.removeForGameTest(failedReaperReceiptId);
			}
			// The failure is rethrown after cleanup so the framework still reports it.
			throw failure;
		}
	}

}
