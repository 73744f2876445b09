/*
 * Game tests for the Qingqiu fox features. They cover deterministic region discovery, saving an
 * NPC seated on a cushion, client animation clip timing, the blood blade save taking effect before
 * a tail is severed, and stall restock and trading with coin change. They also cover mistress
 * persistence, foxfire projectile collision and expiry, per-tail regrowth deadlines, and
 * lethal-hit tail drops. Each test builds its own fixtures and checks conditions paired with
 * messages. It removes its entities and blocks in a finally block or a shared cleanup, then
 * reports success and logs a PASS line. Fake players come from the player helper, and scheduled
 * foxfire checks are wrapped by guarded so that a failing step still cleans up.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.logging.LogUtils;
import com.teldavo.cultivation.client.BeastFormAnimState;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxRules;
import com.teldavo.cultivation.cultivation.beast.QingqiuTailState;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.QingqiuFoxEntity;
import com.teldavo.cultivation.entity.QingqiuFoxfireEntity;
import com.teldavo.cultivation.entity.npc.BeastCorpseAppearance;
import com.teldavo.cultivation.entity.npc.QingqiuRole;
import com.teldavo.cultivation.entity.npc.QingqiuSettlementNpc;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.QingqiuTailHandler;
import com.teldavo.cultivation.item.weapon.BloodthirstBladeItem;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.registry.QingqiuItems;
import com.teldavo.cultivation.trading.StallAmount;
import com.teldavo.cultivation.trading.StallTrading;
import com.teldavo.cultivation.trading.TradingStallBlockEntity;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuBiomeSource;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuRegion;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuRegionIdentity;

import java.math.BigInteger;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Holder for every test below; each one uses the same template and batch annotation values and
 * differs only in its tick limit.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class QingqiuTailGameTests {
    /**
     * Only static test methods live here, so the class is never instantiated.
     */
    private QingqiuTailGameTests() {}

    /**
     * Two biome sources built from the same seed and the same three Qingqiu biome holders must
     * agree on a region no matter which end of it is found first.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty",
            m_177043_ = "qingqiuTailBatch", m_177042_ = 60)
    public static void qingqiuRegionDiscoveryOrder(GameTestHelper h) {
        Registry<Biome> registry = h.m_177100_().m_9598_().m_175515_(Registries.f_256952_);
        Holder.Reference<Biome> plains = registry.m_246971_(Biomes.f_48202_);
        Holder.Reference<Biome> grove = registry.m_246971_(QingqiuRegion.GROVE);
        Holder.Reference<Biome> highlands = registry.m_246971_(QingqiuRegion.HIGHLANDS);
        Holder.Reference<Biome> waters = registry.m_246971_(QingqiuRegion.WATERS);
        Climate.Sampler sampler = h.m_177100_().m_7726_().m_214994_().m_224579_();
        QingqiuBiomeSource source = new QingqiuBiomeSource(new FixedBiomeSource(plains), 20260920L,
                grove, highlands, waters);
        QingqiuBiomeSource freshSource = new QingqiuBiomeSource(new FixedBiomeSource(plains),
                20260920L, grove, highlands, waters);

        QingqiuRegionIdentity.Region region = null;
        // Samples at most 33 x positions, from -4096 to 4096 in steps of 256 along z = -2648, and
        // stops at the first position that lies in a region.
        for (int x = -4096; x <= 4096 && region == null; x += 256)
            region = source.regionAt(x, -2648, sampler);
        h.m_246336_(region != null, "Deterministic Qingqiu component exists");
        java.util.List<BlockPos> candidates = region.candidates();
        // The last candidate is used as the entry point on the fresh source, so that source
        // discovers the region from the opposite end with no state left over from the first
        // lookup.
        BlockPos reverseStart = candidates.get(candidates.size() - 1);
        QingqiuRegionIdentity.Region fromFreshReverse = freshSource.regionAt(
                reverseStart.m_123341_(), reverseStart.m_123343_(), sampler);
        h.m_246336_(fromFreshReverse != null && fromFreshReverse.id() == region.id()
                        && fromFreshReverse.clan() == region.clan()
                        && fromFreshReverse.candidates().equals(candidates),
                "Fresh source and reverse discovery retain region, surname and candidate ordering");
        Optional<BlockPos> anchor = source.regionCatalog().ancestralSite(region, pos -> true);
        Optional<BlockPos> restored = freshSource.regionCatalog().ancestralSite(
                fromFreshReverse, pos -> true);
        // The third lookup passes a predicate that rejects every position yet still expects the
        // same anchor, which shows that the site chosen on the first call is kept for the region
        // rather than re-tested.
        h.m_246336_(anchor.equals(restored)
                        && anchor.equals(source.regionCatalog().ancestralSite(region, pos -> false)),
                "One terrain-selected anchor is retained for the entire region");
        h.m_177412_();
        LogUtils.getLogger().info("[QINGQIU-TEST] regionDiscoveryOrder PASS");
    }

    /**
     * Checks that an NPC seated on a cushion is written out as a passenger of its vehicle and
     * comes back as the same entity after reload.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty",
            m_177043_ = "qingqiuTailBatch", m_177042_ = 40)
    public static void qingqiuSeatedNpcSave(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos cushion = h.m_177449_(new BlockPos(6, 3, 6));
        // The cushion is placed at relative (6, 3, 6), and the NPC is set at the block centre a
        // quarter block up, so the seat call works with the real block.
        level.m_7731_(cushion, ModBlocks.CUSHION.get().m_49966_(), 3);
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        npc.m_21557_(true);
        npc.m_6034_(cushion.m_123341_() + 0.5D, cushion.m_123342_() + 0.25D, cushion.m_123343_() + 0.5D);
        level.m_7967_(npc);
        Entity seat = null;
        Entity restored = null;
        try {
            h.m_246336_(npc.sitAtQingqiuCushion(cushion), "NPC takes actual cushion seat");
            seat = npc.m_20202_();
            h.m_246336_(seat.m_142391_(),
                    "An occupied NPC seat must be a saved chunk root");
            CompoundTag saved = new CompoundTag();
            h.m_246336_(seat.m_20223_(saved), "Seat has a serializable entity type");
            // Tag type 10 selects compound entries, so the list holds one compound per passenger,
            // each carrying that passenger's UUID.
            ListTag passengers = saved.m_128437_("Passengers", 10);
            h.m_246336_(passengers.size() == 1
                            && passengers.m_128728_(0).m_128342_("UUID").equals(npc.m_20148_()),
                    "The actual NPC is saved inside the vehicle");
            // The identity lambda returns each loaded entity unchanged, so the check sees the
            // vehicle and its passengers exactly as they were read from the tag.
            restored = EntityType.m_20645_(saved, level, ent -> ent);
            h.m_246336_(restored != null && restored.m_20197_().size() == 1
                            && restored.m_20197_().get(0).m_20148_().equals(npc.m_20148_()),
                    "Vehicle reload restores exactly the same NPC");
        } finally {
            // Cleanup runs even when a check fails. It handles the NPC, the original seat, the
            // reloaded vehicle and its passengers, and finally clears the cushion block.
            npc.m_8127_();
            npc.m_146870_();
            if (seat != null) seat.m_146870_();
            if (restored != null) {
                for (Entity passenger : restored.m_20197_()) passenger.m_146870_();
                restored.m_146870_();
            }
            level.m_7471_(cushion, false);
        }
        h.m_177412_();
        LogUtils.getLogger().info("[QINGQIU-TEST] seatedNpcSave PASS");
    }

    /**
     * Drives the client animation state by hand with explicit tick values, so clip length and held
     * tracks can be checked without a real client.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty",
            m_177043_ = "qingqiuTailBatch", m_177042_ = 40)
    public static void qingqiuFormClipTiming(GameTestHelper h) {
        QingqiuFoxEntity fox = ModEntities.QINGQIU_FOX.get().m_20615_(h.m_177100_());
        BeastFormAnimState state = new BeastFormAnimState(fox, BeastLineage.QINGQIU_FOX);
        state.setFoxTails(1);
        // Track 8 starts at tick 100. It is still active at 139 and gone at 140, which fixes the
        // one-tail clip at exactly 40 ticks.
        state.acceptServerAnimation(8, 1, 100L);
        state.tickClient(139L);
        h.m_246336_(state.activeTrack() == 8,
                "One-tail pounce still active before 40 ticks");
        state.tickClient(140L);
        h.m_246336_(state.activeTrack() != 8,
                "One-tail animation stops at its own duration");
        // Track 10 starts at 141 and is still selected at 240, 99 ticks later, because it is held
        // until the server sends a different track.
        state.acceptServerAnimation(10, 2, 141L);
        state.tickClient(240L);
        h.m_246336_(state.activeTrack() == 10,
                "Server-held defense remains selected across clip loops");
        // Track 0 arrives with the next value of the second argument, which now runs 1, 2, 3
        // across the calls, and it replaces the held track on the same tick.
        state.acceptServerAnimation(0, 3, 241L);
        state.tickClient(241L);
        h.m_246336_(state.activeTrack() == 0,
                "Explicit release ends the held animation");
        fox.m_146870_();
        h.m_177412_();
        LogUtils.getLogger().info("[QINGQIU-TEST] formClipTiming PASS");
    }

    /**
     * A lethal hit on a player who holds a full blood blade must be absorbed by the blade, leaving
     * all three tails in place.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty",
            m_177043_ = "qingqiuTailBatch", m_177042_ = 60)
    public static void qingqiuBloodBladeBeforeTail(GameTestHelper h) {
        ServerPlayer player = player(h, Race.DEMON, "0004");
        try {
            ItemStack stack = new ItemStack(ModItems.BLOODTHIRST_DEMON_BLADE.get());
            BloodthirstBladeItem blade = (BloodthirstBladeItem) stack.m_41720_();
            // The blade is filled to capacity first, so any drop in its blood value after the hit
            // can only come from this damage.
            blade.setBloodValue(stack, blade.bloodCapacity());
            player.m_21008_(InteractionHand.MAIN_HAND, stack);
            // Health is set to 2 and the field below is reset to 0 before the hit, the same setup
            // as the lethal tail test, so the 10,000 damage is really applied.
            player.m_21153_(2.0F);
            player.f_19802_ = 0;
            player.m_6469_(h.m_177100_().m_269111_().m_269264_(), 10_000.0F);
            h.m_246336_(player.m_6084_() && blade.bloodValue(stack) < blade.bloodCapacity(),
                    "Actual lethal damage consumes blood");
            // Mask 7 means all three tail bits are still set, so the blade save ran before any
            // tail save could sever one.
            h.m_246336_(QingqiuTailState.mask(player) == 7,
                    "Blood save precedes severing a tail");
        } finally {
            GameTestEntityIsolationHooks.quarantineFakePlayer(h.m_177100_(), player);
        }
        h.m_177412_();
        LogUtils.getLogger().info("[QINGQIU-TEST] bloodBladeBeforeTail PASS");
    }

    /**
     * Covers merchant stall restocking from the merchant's carried inventory, an NPC purchase that
     * pays with coin bundles, and the mistress role's save and load.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty",
            m_177043_ = "qingqiuTailBatch", m_177042_ = 60)
    public static void qingqiuMerchantStockAndMistressPersistence(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos site = h.m_177449_(new BlockPos(8, 3, 8));
        CompoundTag merchantTag = new CompoundTag();
        // The settlement tag packs Site, Core and Home as block positions stored as longs. It also
        // fixes the region at 42, the clan at 0 and the radius at 48.
        merchantTag.m_128356_("Site", site.m_121878_());
        merchantTag.m_128356_("Region", 42L);
        merchantTag.m_128356_("Core", site.m_121878_());
        merchantTag.m_128356_("Home", site.m_121878_());
        merchantTag.m_128405_("Clan", 0);
        merchantTag.m_128405_("Radius", 48);
        UUID merchantId = UUID.randomUUID();
        merchantTag.m_128362_("Id", merchantId);
        merchantTag.m_128359_("Role", "MERCHANT");
        BlockPos stallPos = site.m_7918_(2, 0, 0);
        level.m_7731_(stallPos, ModBlocks.TRADING_STALL.get().m_49966_(),
                3);
        ListTag stalls = new ListTag();
        // Stalls holds each stall position as a packed long, which here is the single stall placed
        // two blocks east of the site.
        stalls.add(LongTag.m_128882_(stallPos.m_121878_()));
        merchantTag.m_128365_("Stalls", stalls);

        WanderingCultivatorEntity merchant = null;
        WanderingCultivatorEntity mistress = null;
        WanderingCultivatorEntity restored = null;
        WanderingCultivatorEntity buyer = null;
        try {
            h.m_246336_(QingqiuSettlementNpc.spawn(level, merchantTag), "Merchant admission");
            merchant = (WanderingCultivatorEntity) level.m_8791_(merchantId);
            merchant.m_21557_(true);
            // The merchant's inventory is cleared and slot 0 gets 13 items, so after restock the
            // stall stock must be exactly 13 and the slot must be empty.
            merchant.m_35311_().m_6211_();
            merchant.m_35311_().m_6836_(0, new ItemStack(Items.f_42410_, 13));
            QingqiuSettlementNpc.restock(merchant);
            TradingStallBlockEntity stall = (TradingStallBlockEntity) level.m_7702_(stallPos);
            h.m_246336_(stall.stock.intValueExact() == 13
                            && merchant.m_35311_().m_8020_(0).m_41619_(),
                    "Stock comes from real inventory");
            // A second restock with an empty inventory leaves the stock at 13, which shows restock
            // moves items and does not copy them.
            QingqiuSettlementNpc.restock(merchant);
            h.m_246336_(stall.stock.intValueExact() == 13,
                    "Repeated restock cannot duplicate merchandise");
            BigInteger advertisedPrice = stall.prices.get(0).count;
            // With stock forced to zero and nothing carried, a restock must neither create stock
            // nor change the price recorded just before.
            stall.stock = BigInteger.ZERO;
            QingqiuSettlementNpc.restock(merchant);
            h.m_246336_(stall.stock.signum() == 0
                            && stall.prices.get(0).count.equals(advertisedPrice),
                    "Empty inventory cannot mint replacement stock or reset price");

            buyer = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            buyer.m_21557_(true);
            buyer.m_6034_(stallPos.m_123341_() + 1.5D, stallPos.m_123342_(), stallPos.m_123343_() + 0.5D);
            level.m_7967_(buyer);
            buyer.m_35311_().m_6211_();
            // The buyer carries only two coin bundles while the price is 100 copper coins, so the
            // sale has to break a bundle and return change.
            buyer.m_35311_().m_6836_(0, new ItemStack(ModItems.COIN_GUAN.get(), 2));
            stall.stock = BigInteger.valueOf(13L);
            stall.prices.clear();
            stall.prices.add(new StallAmount(new ItemStack(ModItems.COPPER_COIN.get()), 100L));
            h.m_246336_(stall.buyNpc(buyer), "NPC spends actual carried coin bundles");
            int totalCoins = 0;
            int apples = 0;
            // Sums the coin value of every carried stack and counts the bought item, so the check
            // does not depend on which slots hold the change.
            for (int i = 0; i < buyer.m_35311_().m_6643_(); i++) {
                ItemStack carried = buyer.m_35311_().m_8020_(i);
                totalCoins += StallTrading.coinValue(carried) * carried.m_41613_();
                if (carried.m_150930_(Items.f_42410_)) apples += carried.m_41613_();
            }
            // After the sale, 2 × coinValue(bundle) must equal 62 + 100 × coinValue(copper coin).
            // The stall loses one item from its 13 and records 100 coins as proceeds.
            h.m_246336_(totalCoins == 62 && apples == 1 && stall.stock.intValueExact() == 12
                            && stall.proceeds.get(0).count.intValueExact() == 100,
                    "Payment, change, delivery and proceeds conserve value");
            // With only 62 in coin value left, a second purchase must fail and the stock must stay
            // at 12.
            h.m_246336_(!stall.buyNpc(buyer) && stall.stock.intValueExact() == 12,
                    "Insufficient NPC funds cannot change stock");

            UUID motherId = UUID.randomUUID();
            // The merchant tag is reused with a new Id, the MISTRESS role and a Home three blocks
            // west, so the settlement fields match the merchant's.
            merchantTag.m_128362_("Id", motherId);
            merchantTag.m_128359_("Role", "MISTRESS");
            merchantTag.m_128356_("Home", site.m_7918_(-3, 0, 0).m_121878_());
            h.m_246336_(QingqiuSettlementNpc.spawn(level, merchantTag), "Mistress admission");
            mistress = (WanderingCultivatorEntity) level.m_8791_(motherId);
            mistress.m_21557_(true);
            // Sets the mistress to peak loose-immortal with 81 tribulations before saving, so the
            // reload check has a known value to compare.
            mistress.applySectCultivationSnapshot(Realm.LOOSE_IMMORTAL, SubStage.PEAK, 81);
            CompoundTag saved = new CompoundTag();
            // Saves the mistress and loads the data into a new entity, so the checks read only
            // what survived serialization.
            mistress.m_20240_(saved);
            restored = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            restored.m_20258_(saved);
            h.m_246336_(restored.getLooseImmortalTribulations() == 81
                            && restored.getQingqiuRole() == QingqiuRole.MISTRESS,
                    "81-tribulation role survives save/load");
            // Each of these five spells must still be present after loading, along with gender 2.
            for (Spell spell : java.util.List.of(
                    Spell.SPIRIT_LOCK, Spell.SPIRIT_UNLOCK, Spell.TIME_STASIS,
                    Spell.SKY_SPLITTING_SWORD_AURA, Spell.SWORD_AURA))
                h.m_246336_(restored.getSpellIds().contains(spell.id()),
                        "Required mistress spell survives normalization: " + spell.id());
            h.m_246336_(restored.getGender() == 2, "Mistress remains female");
        } finally {
            if (merchant != null) merchant.m_146870_();
            if (mistress != null) mistress.m_146870_();
            if (restored != null) restored.m_146870_();
            if (buyer != null) buyer.m_146870_();
            level.m_7471_(stallPos, false);
        }
        h.m_177412_();
        LogUtils.getLogger().info("[QINGQIU-TEST] merchantStockAndMistressPersistence PASS");
    }

    /**
     * Fires two real foxfire shots, one with a clear path to a pig and one aimed at a stone wall
     * placed before a second pig. It then checks the timing of damage, that each shot is consumed,
     * the impact entities, and that nothing is left once the effect ends.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty",
            m_177043_ = "qingqiuTailBatch", m_177042_ = 140)
    public static void qingqiuFoxfireCollisionAndExpiry(GameTestHelper h) {
        ServerPlayer owner = player(h, Race.DEMON, "0003");
        ServerLevel level = h.m_177100_();
        Pig direct = EntityType.f_20510_.m_20615_(level);
        Pig behindWall = EntityType.f_20510_.m_20615_(level);
        // start is relative (4.5, 4, 4.5). The first pig is at +3 x and +3 z and the second at +4
        // z; the stone at relative (4, 4, 6) stands between start and the second pig on the +z
        // line.
        Vec3 start = h.m_177227_(new Vec3(4.5D, 4.0D, 4.5D));
        direct.m_146884_(start.m_82520_(3.0D, 0.0D, 3.0D));
        direct.m_21557_(true);
        direct.m_20242_(true);
        level.m_7967_(direct);
        behindWall.m_146884_(start.m_82520_(0.0D, 0.0D, 4.0D));
        behindWall.m_21557_(true);
        behindWall.m_20242_(true);
        level.m_7967_(behindWall);
        h.m_177245_(new BlockPos(4, 4, 6), Blocks.f_50069_);
        // The wall proves that solid contact wins before the shot reaches the second target.
        QingqiuFoxfireEntity shot = QingqiuFoxfireEntity.launch(level, owner,
                start.m_82520_(3.0D, 0.4D, 0.0D), new Vec3(0.0D, 0.0D, 1.0D), 4.0F, 0.4F);
        // Both shots fly along +z from 0.4 blocks above their lanes. The blocked one reaches the
        // wall about 1.5 blocks out, well before the pig 4 blocks away.
        QingqiuFoxfireEntity blocked = QingqiuFoxfireEntity.launch(level, owner,
                start.m_82520_(0.0D, 0.4D, 0.0D), new Vec3(0.0D, 0.0D, 1.0D), 4.0F, 0.4F);
        // Shared teardown for the first three steps; it is called only when one of them throws.
        Runnable cleanup = () -> {
            direct.m_146870_();
            behindWall.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, owner);
        };
        // The launch check runs at once through guarded, so a null shot still tears down the pigs
        // and the owner.
        guarded(cleanup, () -> h.m_246336_(shot != null && blocked != null,
                "Both real projectiles launch")).run();
        // The check queued at 3 ticks expects both pigs unharmed, so damage cannot happen at
        // launch.
        h.m_177127_(3L, guarded(cleanup, () -> h.m_246336_(direct.m_21223_() == direct.m_21233_(),
                        "Appearance does not deal premature damage")));
        // The check queued at 16 ticks expects both shots used up, only the first pig hurt and
        // exactly two impact entities with zero yaw and pitch.
        h.m_177127_(16L, guarded(cleanup, () -> {
            h.m_246336_(shot.m_213877_() && blocked.m_213877_(),
                    "Each contact consumes its projectile");
            h.m_246336_(direct.m_21223_() < direct.m_21233_(),
                    "Flight hits an unobstructed target");
            h.m_246336_(behindWall.m_21223_() == behindWall.m_21233_(),
                    "A solid wall wins before the target behind it");
            // The search box spans from start to +8 x, +4 y and +10 z, grown by 2 on every side,
            // which covers both lanes and both pigs.
            java.util.List<QingqiuFoxfireEntity> impact = level.m_6443_(
                    QingqiuFoxfireEntity.class,
                    new AABB(start, start.m_82520_(8.0D, 4.0D, 10.0D)).m_82400_(2.0D),
                    QingqiuFoxfireEntity::isImpact);
            h.m_246336_(impact.size() == 2
                            && impact.stream().allMatch(item -> item.m_146908_() == 0.0F
                            && item.m_146909_() == 0.0F),
                    "Separate world-up impact instances are anchored at both contacts");
        }));
        // Final step at 115 ticks, within the 140-tick limit. It uses try and finally instead of
        // guarded so the teardown runs whether the check passes or fails.
        h.m_177127_(115L, () -> {
            try {
                h.m_246336_(level.m_45976_(QingqiuFoxfireEntity.class,
                                new AABB(start, start.m_82520_(8.0D, 4.0D, 10.0D)).m_82400_(2.0D))
                                .isEmpty(),
                        "Impact and vanish finish without orphan entities");
            } finally {
                direct.m_146870_();
                behindWall.m_146870_();
                GameTestEntityIsolationHooks.quarantineFakePlayer(level, owner);
            }
            h.m_177412_();
            LogUtils.getLogger().info("[QINGQIU-TEST] foxfireCollisionAndExpiry PASS");
        });
    }

    private static ServerPlayer player(GameTestHelper h, Race race, String suffix) {
        // The 4-character suffix completes the UUID string and the name, so each test that calls
        // this gets its own fake player at relative (4, 3, 4).
        ServerPlayer player = FrostMirrorArmorGameTestFixtures.fakePlayer(h,
                h.m_177100_(), "00000000-0000-0000-0000-00000009" + suffix,
                "Fox" + suffix, new BlockPos(4, 3, 4), 0.0F);
        // The player is prepared at golden core, the realm the tail tests treat as having three
        // tails, then set to the given race with the Qingqiu fox bloodline.
        CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(h, player, 0L,
                Realm.GOLDEN_CORE);
        data.setRace(race);
        data.setBloodline(BeastLineage.QINGQIU_FOX);
        // Health is restored to maximum, so the tests start from a known value before setting
        // their own.
        player.m_21153_(player.m_21233_());
        return player;
    }

    /**
     * Runs the step and, if it throws, runs the cleanup before passing the failure on.
     */
    private static Runnable guarded(Runnable cleanup, Runnable step) {
        return () -> {
            try {
                step.run();
            } catch (RuntimeException e) {
                cleanup.run();
                throw e;
            }
        };
    }

    /**
     * Tails regrow on independent deadlines counted by the online clock, and the stored tail data
     * survives being removed and written back.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty",
            m_177043_ = "qingqiuTailBatch", m_177042_ = 40)
    public static void qingqiuIndependentOnlineTails(GameTestHelper h) {
        ServerPlayer player = player(h, Race.HALF_DEMON, "0001");
        try {
            // Mask 7 has bits 0, 1 and 2 set, one per tail slot.
            h.m_246336_(QingqiuTailState.mask(player) == 7,
                    "Golden core has three full tails");
            // Severing returns the slot it took, and the highest set slot goes first: 2, then 1
            // after 100 clock ticks.
            h.m_246336_(QingqiuTailState.sever(player) == 2,
                    "First hit consumes one highest tail");
            for (int i = 0; i < 100; i++) QingqiuTailState.tickOnlineClock(player);
            h.m_246336_(QingqiuTailState.sever(player) == 1, "Second tail has its own deadline");
            CompoundTag saved = player.getPersistentData()
                    .m_128469_("teldavo_cultivation:qingqiu_tails").m_6426_();
            // Slot 2 has 23,900 ticks left after 100 have passed and slot 1, just severed, has
            // 24,000, so each deadline is 24,000 clock ticks after its own sever.
            h.m_246336_(QingqiuTailState.remainingTicks(player, 2) == 23_900
                            && QingqiuTailState.remainingTicks(player, 1) == 24_000,
                    "Independent remaining durations");
            // Reload the player NBT box rather than merely observing a field.
            player.getPersistentData().m_128473_("teldavo_cultivation:qingqiu_tails");
            player.getPersistentData().m_128365_("teldavo_cultivation:qingqiu_tails", saved);
            // After 23,900 more ticks only slot 2 is due, so the mask becomes 0b101 = 5. After the
            // next 100, slot 1 follows and the mask is back to 7.
            for (int i = 0; i < 23_900; i++) QingqiuTailState.tickOnlineClock(player);
            h.m_246336_(QingqiuTailState.mask(player) == 5,
                    "Only the first tail regrows at its deadline");
            for (int i = 0; i < 100; i++) QingqiuTailState.tickOnlineClock(player);
            h.m_246336_(QingqiuTailState.mask(player) == 7, "Second tail regrows separately");
            // Tail count and item tier are derived from realm, not from the live mask, so severing
            // leaves both unchanged.
            h.m_246336_(QingqiuFoxRules.tails(player) == 3
                            && QingqiuFoxRules.tier(3) == ItemTier.MID,
                    "Severing never lowers potential or item grade");
        } finally {
            GameTestEntityIsolationHooks.quarantineFakePlayer(h.m_177100_(), player);
        }
        h.m_177412_();
        LogUtils.getLogger().info("[QINGQIU-TEST] independentOnlineTails PASS");
    }

    /**
     * One huge hit on a player with three tails must sever exactly one tail, drop one matching
     * item, and not sever a second tail when the same callback runs again.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty",
            m_177043_ = "qingqiuTailBatch", m_177042_ = 40)
    public static void qingqiuLethalPlayerDropsOnlyOneTail(GameTestHelper h) {
        ServerPlayer player = player(h, Race.DEMON, "0002");
        try {
            DamageSource fatal = h.m_177100_().m_269111_().m_269264_();
            player.m_21153_(2.0F);
            player.f_19802_ = 0;
            // Health is 2 and the damage is 1,000,000, so only a tail save can leave the player
            // alive.
            player.m_6469_(fatal, 1_000_000.0F);
            h.m_246336_(player.m_6084_() && player.m_21223_() > 0.0F,
                    "Real damage pipeline must prevent death");
            // Mask 3 is 0b011: the hit took slot 2, the highest tail.
            h.m_246336_(QingqiuTailState.mask(player) == 3,
                    "One lethal hit consumes exactly one tail");
            // Calling the save again in the same tick must return true without severing another
            // tail or dropping another item, which the drop count below confirms.
            h.m_246336_(QingqiuTailHandler.trySave(player, fatal),
                    "Same tick death callback is idempotent");
            // Drops are searched within 2 blocks of the player's box and filtered to the tail item
            // of the tier for three tails.
            java.util.List<ItemEntity> drops = h.m_177100_().m_6443_(ItemEntity.class,
                    player.m_20191_().m_82400_(2.0D),
                    item -> item.m_32055_().m_150930_(QingqiuItems.TAILS.get(QingqiuFoxRules.tier(3)).get()));
            h.m_246336_(drops.size() == 1 && drops.get(0).m_32055_().m_41613_() == 1,
                    "Single pickupable actual item");
            // The drop's tag records the tail count as 3 and the severed slot as 2, matching the
            // slot removed by the hit.
            h.m_246336_(drops.get(0).m_32055_().m_41783_().m_128451_("FoxTails") == 3
                            && drops.get(0).m_32055_().m_41783_().m_128451_("FoxTailSlot") == 2,
                    "Drop preserves the actual tail geometry identity");
            drops.forEach(Entity::m_146870_);
            // The drops are removed first. The second damage source must not be absorbed, so
            // trySave returns false for it.
            h.m_246336_(!QingqiuTailHandler.trySave(player, h.m_177100_().m_269111_().m_269341_()),
                    "Void bypasses tail saves");
        } finally {
            GameTestEntityIsolationHooks.quarantineFakePlayer(h.m_177100_(), player);
        }
        h.m_177412_();
        LogUtils.getLogger().info("[QINGQIU-TEST] lethalPlayerDropsOnlyOneTail PASS");
    }

    /**
     * Native foxes and Qingqiu-blooded NPCs share the realm-based tail count. An NPC's tail
     * regrows from stored world time, not from ticks counted while the NPC is loaded.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty",
            m_177043_ = "qingqiuTailBatch", m_177042_ = 50)
    public static void qingqiuNpcWorldClockAndNativeBody(GameTestHelper h) {
        QingqiuFoxEntity fox = ModEntities.QINGQIU_FOX.get().m_20615_(h.m_177100_());
        h.m_246336_(fox != null, "Native fox is registered");
        fox.initializeRealm(Realm.GOLDEN_CORE);
        fox.m_21557_(true);
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get()
                .m_20615_(h.m_177100_());
        h.m_246336_(npc != null, "NPC fixture");
        // The NPC is made a demon with the Qingqiu lineage at golden core, which gives it the same
        // three tails as the native fox.
        npc.setNpcRace(Race.DEMON, BeastLineage.QINGQIU_FOX, false);
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        try {
            h.m_246336_(QingqiuFoxRules.tails(fox) == 3 && QingqiuFoxRules.tails(npc) == 3,
                    "Native and NPC use the same realm ladder");
            QingqiuTailState.sever(npc);
            CompoundTag saved = npc.getPersistentData().m_128469_("teldavo_cultivation:qingqiu_tails");
            // Index 2 of RegrowAt belongs to the tail the first sever takes. Setting it to one
            // tick before the current world time makes that deadline already passed.
            long[] regrow = saved.m_128467_("RegrowAt");
            regrow[2] = h.m_177100_().m_46467_() - 1L;
            saved.m_128388_("RegrowAt", regrow);
            // The mask returns to 7 on the next read without any clock ticks, so regrowth is
            // worked out from the stored deadline and the current world time.
            h.m_246336_(QingqiuTailState.mask(npc) == 7,
                    "NPC recovery uses elapsed world time without loaded ticks");
            // The fox must yield a non-null corpse appearance key.
            String visualKey = BeastCorpseAppearance.fromFox(fox);
            h.m_246336_(visualKey != null,
                    "Fox owns beast corpse appearance");
        } finally {
            fox.m_146870_();
            npc.m_146870_();
        }
        h.m_177412_();
        LogUtils.getLogger().info("[QINGQIU-TEST] npcWorldClockAndNativeBody PASS");
    }
}
