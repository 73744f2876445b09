/*
 * Game-test assertions for the Xuan Gui entity, each a static routine that fails through the
 * helper with a message. They check spawn and loot JSON resources, attack hit frames, the
 * spirit-shell damage transaction, save and restore of shell and death timelines, and generic and
 * runtime loot rolls. Damage and death paths are driven by direct calls and by manual ticking, so
 * each tick count in the checks is exact. Forge listeners are registered on the global event bus
 * only around a single damage or death call and are unregistered in a finally block. Because of
 * this, no interceptor outlives the call it targets.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.teldavo.cultivation.cultivation.beast.BeastCultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastProgressionRules;
import com.teldavo.cultivation.cultivation.beast.DemonMaterialDropRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.entity.XuanGuiSpawnRules;
import com.teldavo.cultivation.registry.ModItems;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

final class XuanGuiGameTestAssertions {
    /**
     * The private constructor keeps this holder of static routines from being instantiated.
     */
    private XuanGuiGameTestAssertions() {
    }

    /**
     * Every check reads a value by key without a null guard, so a resource missing "biomes",
     * "spawners" or one of the spawner fields throws instead of failing with the message.
     */
    static void assertNaturalSpawnDataAndStaticPredicate(GameTestHelper helper) {
        JsonObject modifier = XuanGuiGameTestSupport.resourceJson(
                "/data/teldavo_cultivation/forge/biome_modifier/add_xuan_gui_spawn.json");
        Set<String> biomes = new HashSet<>();
        // The biome array is collected into a HashSet and compared with Set equality. Order and
        // duplicate entries therefore do not matter, but any extra or missing biome fails the
        // check.
        modifier.getAsJsonArray("biomes").forEach(entry -> biomes.add(entry.getAsString()));
        JsonObject spawner = modifier.getAsJsonObject("spawners");
        helper.m_246336_("forge:add_spawns".equals(modifier.get("type").getAsString())
                        && biomes.equals(Set.of(
                        "minecraft:swamp", "minecraft:mangrove_swamp", "minecraft:river"))
                        && "teldavo_cultivation:xuan_gui".equals(spawner.get("type").getAsString())
                        && spawner.get("weight").getAsInt() == 2
                        && spawner.get("minCount").getAsInt() == 1
                        && spawner.get("maxCount").getAsInt() == 1,
                "Natural Xuan Gui must spawn singly at weight 2 in only the approved biomes");
        // With sea level fixed at 63, heights 55 and 67 must pass and 54 and 68 must fail. This
        // pins the band to the inclusive range from seaLevel minus 8 to seaLevel plus 4.
        int seaLevel = 63;
        helper.m_246336_(XuanGuiEntity.isWithinNaturalSpawnBand(seaLevel - 8, seaLevel)
                        && XuanGuiEntity.isWithinNaturalSpawnBand(seaLevel + 4, seaLevel)
                        && !XuanGuiEntity.isWithinNaturalSpawnBand(seaLevel - 9, seaLevel)
                        && !XuanGuiEntity.isWithinNaturalSpawnBand(seaLevel + 5, seaLevel),
                "The sea-level band and inclusive six-block water search must not drift");
        // The compiled spawn predicate must still reference each environmental check.
        String bytecode = XuanGuiGameTestSupport.classBytesAsLatin1(XuanGuiSpawnRules.class);
        // Latin-1 maps each class-file byte to one char, so referenced method names appear as
        // plain substrings. The check proves only that the names are referenced, not how they are
        // combined.
        helper.m_246336_(
                bytecode.contains("getRawBrightness")
                        && bytecode.contains("isFaceSturdy")
                        && bytecode.contains("getCollisionShape")
                        && bytecode.contains("getFluidState"),
                "Spawn rules must retain light, sturdy-ground, body-space and water checks");
    }

    /**
     * The three arrays are read in parallel by index: BITE hits at tick 7 of 13, SLAM at 17 of 30,
     * and CHARGE_IMPACT at 13 of 22. Each round starts from the victim's refreshed state, so
     * rounds do not depend on one another's damage.
     */
    static void assertThreeAttackTimelines(
            GameTestHelper helper, XuanGuiEntity attacker, Zombie victim
    ) {
        XuanGuiEntity.AnimationTrack[] attacks = {
                XuanGuiEntity.AnimationTrack.BITE,
                XuanGuiEntity.AnimationTrack.SLAM,
                XuanGuiEntity.AnimationTrack.CHARGE_IMPACT
        };
        int[] hitTicks = {7, 17, 13};
        int[] durations = {13, 30, 22};
        for (int index = 0; index < attacks.length; index++) {
            // The attacker is re-placed 1.5 blocks from the victim on the first axis every round,
            // so earlier hits cannot leave it out of reach.
            attacker.m_6034_(
                    victim.m_20185_() - 1.5, victim.m_20186_(), victim.m_20189_());
            // The victim's health is set to the value read back from it, and only then is
            // healthBefore captured. A later hit is therefore measured from the same baseline and
            // cannot fall short because of accumulated damage.
            victim.m_21153_(victim.m_21233_());
            float healthBefore = victim.m_21223_();
            int sequenceBefore = attacker.primaryAnimationSequence();
            // The game time is read before the attack begins, and the published start time must
            // equal it. This ties the animation epoch to the tick the attack started on.
            long gameTime = attacker.m_9236_().m_46467_();
            helper.m_246336_(
                    attacker.beginAttackForGameTest(attacks[index], victim)
                            && attacker.primaryAnimationTrack() == attacks[index]
                            && attacker.primaryAnimationSequence() > sequenceBefore
                            && attacker.primaryAnimationStartGameTime() == gameTime,
                    attacks[index] + " must publish one server action epoch and sequence");
            // The loop ticks one short of the hit frame: six ticks for BITE. The tolerance of
            // 0.000001 guards the float comparison, so the check fails only on real damage.
            XuanGuiGameTestSupport.tickManually(attacker, hitTicks[index] - 1);
            helper.m_246336_(
                    Math.abs(victim.m_21223_() - healthBefore) < 0.000001,
                    attacks[index] + " must not damage before its server hit frame");
            // This single tick reaches the hit frame, for example tick 7 for BITE, where damage
            // must land.
            attacker.m_8119_();
            helper.m_246336_(
                    victim.m_21223_() < healthBefore,
                    attacks[index] + " must settle damage on its server hit frame");
            float healthAfterHit = victim.m_21223_();
            // Ticking durations minus hitTicks more brings the total to the full duration: 6 more
            // for BITE, 13 for SLAM and 9 for CHARGE_IMPACT. Health must stay unchanged, so a
            // second hit in that span fails the check.
            XuanGuiGameTestSupport.tickManually(attacker, durations[index] - hitTicks[index]);
            helper.m_246336_(
                    Math.abs(victim.m_21223_() - healthAfterHit) < 0.000001
                            && !attacker.hasActiveAttack()
                            && attacker.primaryAnimationTrack()
                            == XuanGuiEntity.AnimationTrack.IDLE,
                    attacks[index] + " must hit once and end its primary track exactly once");
        }
    }

    /**
     * The entity must start with zero shell ticks and zero cooldown, because each rejection check
     * expects both to stay at 0. The accepted hit runs last and is the only one allowed to start
     * the shell.
     */
    static void assertRejectedAndOpeningShell(
            GameTestHelper helper, ServerLevel level, XuanGuiEntity entity
    ) {
        entity.m_21557_(true);
        // The attribute value is zeroed so the 8.0 damage is not reduced before the shell logic.
        // With that, the accepted hit costs exactly 4.0 health.
        XuanGuiGameTestSupport.requireAttribute(entity, Attributes.f_22284_).m_22100_(0.0D);
        entity.m_21153_(entity.m_21233_());
        int rejectedSequence = entity.primaryAnimationSequence();
        // With this flag set, the expected result of the m_6469_ call is false, the rejected case.
        // The flag is cleared before the Forge cases so their damage reaches the event bus.
        entity.m_20331_(true);
        helper.m_246336_(
                !entity.m_6469_(level.m_269111_().m_269264_(), 8.0F)
                        && entity.shellTicksRemaining() == 0
                        && entity.shellCooldown() == 0
                        && !entity.isSpiritShellActive()
                        && entity.primaryAnimationSequence() == rejectedSequence,
                "Rejected damage must not enter shell, consume cooldown or mutate animation");
        entity.m_20331_(false);
        // The four calls cover both event phases, each combined with cancelling and with zeroing
        // the amount. Each call leaves the entity's state as it found it, so the accepted hit
        // below still sees zero cooldown.
        assertForgeRejectedTransaction(helper, level, entity, false, true, "Canceled LivingHurtEvent");
        assertForgeRejectedTransaction(helper, level, entity, false, false, "Zeroed LivingHurtEvent");
        assertForgeRejectedTransaction(helper, level, entity, true, true, "Canceled LivingDamageEvent");
        assertForgeRejectedTransaction(helper, level, entity, true, false, "Zeroed LivingDamageEvent");

        float before = entity.m_21223_();
        helper.m_246336_(
                entity.m_6469_(level.m_269111_().m_269264_(), 8.0F),
                "The opening damage must be accepted");
        // A hit of 8.0 must remove exactly 4.0 health. It must set 60 shell ticks and 180 cooldown
        // ticks and start RETRACT, all in the same call.
        helper.m_246336_(
                Math.abs(entity.m_21223_() - (before - 4.0F)) < 0.000001
                        && entity.shellTicksRemaining() == 60
                        && entity.shellCooldown() == 180
                        && entity.isSpiritShellActive()
                        && entity.primaryAnimationTrack() == XuanGuiEntity.AnimationTrack.RETRACT,
                "Accepted shell entry must halve damage and lock the full defensive timeline");
    }

    /**
     * A fresh entity is used so the shell cooldown starts at 0. An absorption of 10 covers the
     * whole hit, so health stays put while absorption drops. The call must still commit RETRACT
     * and the 180-tick cooldown.
     */
    static void assertAbsorptionOnlyDamageCommitsShell(GameTestHelper helper, ServerLevel level) {
        XuanGuiEntity entity = XuanGuiGameTestSupport.requireXuanGui(level);
        try {
            entity.m_21557_(true);
            XuanGuiGameTestSupport.requireAttribute(entity, Attributes.f_22284_).m_22100_(0.0D);
            entity.m_21153_(entity.m_21233_());
            entity.m_7911_(10.0F);
            float healthBefore = entity.m_21223_();
            float absorptionBefore = entity.m_6103_();
            helper.m_246336_(
                    entity.m_6469_(level.m_269111_().m_269264_(), 8.0F)
                            && entity.m_21223_() == healthBefore
                            && entity.m_6103_() < absorptionBefore
                            && entity.isRetracted()
                            && entity.shellCooldown() == 180,
                    "Real absorption loss must commit the same shell transaction as health loss");
        } finally {
            // This call runs in finally, so the spawned entity is handled even when a check
            // throws.
            entity.m_146870_();
        }
    }

    /**
     * The m_6469_ call is expected to return true even though a listener cancels or zeroes the
     * event. The check is that health, absorption, shell timers and animation sequence all stay
     * unchanged anyway.
     */
    private static void assertForgeRejectedTransaction(
            GameTestHelper helper,
            ServerLevel level,
            XuanGuiEntity entity,
            boolean finalDamagePhase,
            boolean cancel,
            String label
    ) {
        HurtInterceptor interceptor = new HurtInterceptor(entity, finalDamagePhase, cancel);
        float healthBefore = entity.m_21223_();
        float absorptionBefore = entity.m_6103_();
        int sequenceBefore = entity.primaryAnimationSequence();
        // Registration is paired with unregistration in finally. A thrown exception therefore
        // cannot leave the interceptor active for later damage anywhere on the event bus.
        MinecraftForge.EVENT_BUS.register(interceptor);
        boolean vanillaAccepted;
        try {
            vanillaAccepted = entity.m_6469_(level.m_269111_().m_269264_(), 8.0F);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(interceptor);
        }
        helper.m_246336_(
                vanillaAccepted
                        && entity.m_21223_() == healthBefore
                        && entity.m_6103_() == absorptionBefore
                        && entity.shellTicksRemaining() == 0
                        && entity.shellCooldown() == 0
                        && !entity.isSpiritShellActive()
                        && entity.primaryAnimationSequence() == sequenceBefore,
                label + " Forge hurt transaction must not commit shell or animation state");
        // The field is reset to 0 after each case, so the next 8.0 hit in the sequence starts from
        // the same value.
        entity.f_19802_ = 0;
    }

    /**
     * The original must already be in the shell state. After 21 ticks, 60 shell ticks become 39
     * and 180 cooldown ticks become 159. The restored copy must show those values, with a start
     * time 21 ticks back, clamped at 0.
     */
    static void assertLoadedShellTimeline(
            GameTestHelper helper, ServerLevel level, XuanGuiEntity original, XuanGuiEntity restored
    ) {
        XuanGuiGameTestSupport.tickManually(original, 21);
        int sequence = original.primaryAnimationSequence();
        CompoundTag saved = original.m_20240_(new CompoundTag());
        // The restored entity receives the saved tag and must then get a higher sequence than the
        // original. This shows that loading publishes a new animation event rather than reusing
        // the old one.
        restored.m_20258_(saved);
        XuanGuiGameTestSupport.assertSafeManualTickFixture(
                helper, level, restored, "Loaded shell fixture");
        restored.m_21557_(true);
        helper.m_246336_(
                restored.shellTicksRemaining() == 39
                        && restored.shellCooldown() == 159
                        && restored.primaryAnimationTrack()
                        == XuanGuiEntity.AnimationTrack.RETRACT
                        && restored.primaryAnimationSequence() > sequence
                        && restored.primaryAnimationStartGameTime() == Math.max(0L, level.m_46467_() - 21L)
                        && restored.isSpiritShellActive(),
                "Loaded shell NBT must resume RETRACT at its elapsed server epoch");
        long retractEpoch = restored.primaryAnimationStartGameTime();
        // After 38 more ticks, 39 becomes 1. The epoch must not move while RETRACT is held.
        XuanGuiGameTestSupport.tickManually(restored, 38);
        helper.m_246336_(
                restored.shellTicksRemaining() == 1
                        && restored.primaryAnimationTrack()
                        == XuanGuiEntity.AnimationTrack.RETRACT
                        && restored.primaryAnimationStartGameTime() == retractEpoch
                        && restored.isSpiritShellActive(),
                "RETRACT must remain held for the full defensive timeline");
        // The tick that takes shell ticks from 1 to 0 must switch to EMERGE and end the shell on
        // that same tick.
        restored.m_8119_();
        helper.m_246336_(
                restored.shellTicksRemaining() == 0
                        && restored.primaryAnimationTrack()
                        == XuanGuiEntity.AnimationTrack.EMERGE
                        && !restored.isSpiritShellActive(),
                "Spirit Shell must stop exactly when synchronized EMERGE begins");
        // Ticking for EMERGE's own durationTicks must return the primary track to IDLE.
        XuanGuiGameTestSupport.tickManually(
                restored, XuanGuiEntity.AnimationTrack.EMERGE.durationTicks());
        helper.m_246336_(
                restored.primaryAnimationTrack() == XuanGuiEntity.AnimationTrack.IDLE,
                "The entity must return to locomotion selection after emerging");
    }

    /**
     * The shell is started first, so the checks can confirm that death overrides it. The first
     * death call is cancelled by the interceptor and must leave every shell value and the sequence
     * untouched. The second call, made after health is set to 0, must commit DEATH.
     */
    static void assertDeathExcludesShell(
            GameTestHelper helper, ServerLevel level, XuanGuiEntity dying
    ) {
        XuanGuiGameTestSupport.placeAndMark(helper, dying, new BlockPos(2, 2, 2));
        dying.beginShellDefenseForGameTest();
        DeathInterceptor interceptor = new DeathInterceptor(dying);
        int shellTicksBefore = dying.shellTicksRemaining();
        int cooldownBefore = dying.shellCooldown();
        int sequenceBefore = dying.primaryAnimationSequence();
        MinecraftForge.EVENT_BUS.register(interceptor);
        try {
            dying.m_6667_(level.m_269111_().m_269264_());
        } finally {
            MinecraftForge.EVENT_BUS.unregister(interceptor);
        }
        helper.m_246336_(
                dying.primaryAnimationTrack() == XuanGuiEntity.AnimationTrack.RETRACT
                        && dying.isSpiritShellActive()
                        && dying.shellTicksRemaining() == shellTicksBefore
                        && dying.shellCooldown() == cooldownBefore
                        && dying.primaryAnimationSequence() == sequenceBefore,
                "Canceled LivingDeathEvent must not commit DEATH or clear combat state");

        // Health is set to 0.0 before the uncancelled call, so the death is committed with no
        // health left.
        dying.m_21153_(0.0F);
        dying.m_6667_(level.m_269111_().m_269264_());
        helper.m_246336_(
                dying.primaryAnimationTrack() == XuanGuiEntity.AnimationTrack.DEATH
                        && !dying.isSpiritShellActive()
                        && dying.shellTicksRemaining() == 0,
                "DEATH must be the exclusive primary track and stop the shell overlay");
        // The dying entity is ticked 11 times before saving. The restored f_20919_ must read 11
        // and its epoch must be the level time minus 11, clamped at 0.
        XuanGuiGameTestSupport.tickManually(dying, 11);
        CompoundTag saved = dying.m_20240_(new CompoundTag());
        XuanGuiEntity restored = XuanGuiGameTestSupport.requireXuanGui(level);
        try {
            restored.m_20258_(saved);
            helper.m_246336_(
                    restored.f_20919_ == 11
                            && restored.primaryAnimationTrack()
                            == XuanGuiEntity.AnimationTrack.DEATH
                            && restored.primaryAnimationStartGameTime()
                            == Math.max(0L, level.m_46467_() - restored.f_20919_)
                            && !restored.isSpiritShellActive(),
                    "Mid-death NBT must restore DEATH at its saved server-authoritative epoch");
            // This ticks to one frame before the end. For a hypothetical 20-tick DEATH track, 20
            // minus 11 minus 1 gives 8 ticks, which reach tick 19. The single tick after that must
            // then report removal.
            XuanGuiGameTestSupport.tickManually(
                    restored, XuanGuiEntity.AnimationTrack.DEATH.durationTicks()
                            - restored.f_20919_ - 1);
            helper.m_246336_(
                    !restored.m_213877_(),
                    "A restored death must remain visible through its penultimate frame");
            restored.m_8119_();
            helper.m_246336_(
                    restored.m_213877_(),
                    "A restored death must remove exactly at the original final frame");
        } finally {
            restored.m_146870_();
        }
        dying.m_146870_();
    }

    /**
     * The pools, entries and functions are read by index before any size check. A shorter array
     * makes get throw IndexOutOfBoundsException rather than fail with the message. Index 0 of
     * functions must be set_count and index 1 must be looting_enchant.
     */
    static void assertDedicatedLootSchema(GameTestHelper helper) {
        JsonObject loot = XuanGuiGameTestSupport.resourceJson(
                "/data/teldavo_cultivation/loot_tables/entities/xuan_gui.json");
        JsonArray pools = loot.getAsJsonArray("pools");
        JsonObject pool = pools.get(0).getAsJsonObject();
        JsonArray entries = pool.getAsJsonArray("entries");
        JsonObject entry = entries.get(0).getAsJsonObject();
        JsonArray functions = entry.getAsJsonArray("functions");
        JsonObject setCount = functions.get(0).getAsJsonObject();
        JsonObject looting = functions.get(1).getAsJsonObject();
        helper.m_246336_(
                "minecraft:entity".equals(loot.get("type").getAsString())
                        && pools.size() == 1
                        && pool.get("rolls").getAsInt() == 1
                        && entries.size() == 1
                        && "minecraft:item".equals(entry.get("type").getAsString())
                        && functions.size() == 2
                        && "teldavo_cultivation:xuan_armor_shard".equals(
                        entry.get("name").getAsString())
                        && "minecraft:set_count".equals(setCount.get("function").getAsString())
                        && setCount.getAsJsonObject("count").get("min").getAsFloat() == 1.0F
                        && setCount.getAsJsonObject("count").get("max").getAsFloat() == 3.0F
                        && "minecraft:looting_enchant".equals(looting.get("function").getAsString())
                        && looting.getAsJsonObject("count").get("min").getAsFloat() == 0.0F
                        && looting.getAsJsonObject("count").get("max").getAsFloat() == 1.0F,
                "Dedicated loot must be exact 1-3 plus uniform 0-1 per Looting");
    }

    static void assertGenericDropsRemainExceptDedicatedShard(
            GameTestHelper helper, XuanGuiEntity entity
    ) {
        BeastCultivationData data = XuanGuiGameTestSupport.beastData(entity);
        // The qi is topped up by exactly the cost minus what has already accumulated, then advance
        // is called. This makes the entity's data reach the level the core lookup below expects.
        data.addQi(BeastProgressionRules.advanceCost(Realm.FOUNDATION_BUILDING)
                - data.getQiAccumulated());
        data.advance();
        boolean sawBone = false;
        boolean sawCore = false;
        boolean sawHighStone = false;
        // Fixed seeds from 0 to 8191 make the sampling deterministic. Every roll must lack the
        // shard, and the loop stops as soon as bone, core and high stone have each appeared at
        // least once.
        for (long seed = 0L; seed < 8192L; seed++) {
            List<ItemStack> generic = DemonMaterialDropRules.rollDeathRewards(
                    entity, 3, RandomSource.m_216335_(seed), false).drops();
            helper.m_246336_(
                    generic.stream()
                            .noneMatch(stack -> stack.m_150930_(ModItems.XUAN_ARMOR_SHARD.get())),
                    "Generic rules must not double-roll the dedicated Xuan Armor Shard");
            sawBone |= XuanGuiGameTestSupport.contains(generic, ModItems.DEMON_BONE.get());
            sawCore |= XuanGuiGameTestSupport.contains(
                    generic, ModItems.DEMON_CORES.get(Realm.FOUNDATION_BUILDING).get());
            sawHighStone |= XuanGuiGameTestSupport.contains(
                    generic, ModItems.HIGH_SPIRIT_STONE.get());
            if (sawBone && sawCore && sawHighStone) {
                break;
            }
        }
        helper.m_246336_(sawBone && sawCore && sawHighStone,
                "Xuan Gui must retain generic bone, core and high-stone rewards");
    }

    /**
     * The table must not be LootTable.f_79105_ and must use the f_81415_ parameter set. Two
     * zombies act as killers and differ only in the item each holds in the main hand.
     */
    static void assertRuntimeLootingScaling(
            GameTestHelper helper,
            ServerLevel level,
            XuanGuiEntity entity,
            ResourceLocation lootTableId
    ) {
        LootTable table = level.m_7654_().m_278653_().m_278676_(lootTableId);
        helper.m_246336_(
                table != LootTable.f_79105_
                        && table.m_79122_() == LootContextParamSets.f_81415_,
                "Dedicated Xuan Gui entity loot table must load at runtime");
        Zombie ordinaryKiller = requireZombie(level);
        Zombie lootingKiller = requireZombie(level);
        lootingKiller.m_8061_(EquipmentSlot.MAINHAND, lootingSword());
        LootParams ordinaryParams = XuanGuiGameTestSupport.lootParams(level, entity, ordinaryKiller);
        LootParams lootingParams = XuanGuiGameTestSupport.lootParams(level, entity, lootingKiller);
        boolean sawLootingIncrease = false;
        // Both parameter sets use the same seed. The unenchanted cap is 3 and the Looting III cap
        // is 6, which is the base maximum of 3 plus up to 1 per level over 3 levels.
        for (long seed = 0L; seed < 512L; seed++) {
            List<ItemStack> ordinary = table.m_287214_(ordinaryParams, seed);
            List<ItemStack> enchanted = table.m_287214_(lootingParams, seed);
            XuanGuiGameTestSupport.assertDedicatedLoot(helper, ordinary, 3, "Unenchanted", seed);
            XuanGuiGameTestSupport.assertDedicatedLoot(
                    helper, enchanted, 6, "Looting III", seed);
            // A first-stack count above 3 can only come from the enchantment bonus, so one such
            // seed among 512 is enough.
            if (enchanted.get(0).m_41613_() > 3) {
                sawLootingIncrease = true;
            }
        }
        ordinaryKiller.m_146870_();
        lootingKiller.m_146870_();
        helper.m_246336_(sawLootingIncrease,
                "Looting III must produce a deterministic sample above the base 1-3 range");
    }

    /**
     * The sword's enchantment is applied at level 3, the level the loot loop labels as Looting
     * III.
     */
    private static ItemStack lootingSword() {
        ItemStack sword = new ItemStack(Items.f_42383_);
        sword.m_41663_(Enchantments.f_44982_, 3);
        return sword;
    }

    /**
     * Creating the entity can return null. An AssertionError is thrown then, so the test fails
     * with a message instead of a later NullPointerException.
     */
    private static Zombie requireZombie(ServerLevel level) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        if (zombie == null) {
            throw new AssertionError("Could not create loot killer");
        }
        return zombie;
    }

    /**
     * One interceptor acts on one event phase, chosen by finalDamagePhase, and on one entity. It
     * either cancels the event or sets the amount to 0.0 according to cancel.
     */
    private static final class HurtInterceptor {
        private final XuanGuiEntity target;
        private final boolean finalDamagePhase;
        private final boolean cancel;

        private HurtInterceptor(
                XuanGuiEntity target, boolean finalDamagePhase, boolean cancel
        ) {
            this.target = target;
            this.finalDamagePhase = finalDamagePhase;
            this.cancel = cancel;
        }

        /**
         * At LOWEST priority this listener runs after higher-priority listeners, so its cancel or
         * zero is applied last. Events for any other entity are ignored.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void onHurt(LivingHurtEvent event) {
            if (finalDamagePhase || event.getEntity() != target) {
                return;
            }
            if (cancel) {
                event.setCanceled(true);
            } else {
                event.setAmount(0.0F);
            }
        }

        /**
         * This mirrors onHurt for the later damage event. It acts only when finalDamagePhase is
         * true, so exactly one of the two handlers does anything.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void onDamage(LivingDamageEvent event) {
            if (!finalDamagePhase || event.getEntity() != target) {
                return;
            }
            if (cancel) {
                event.setCanceled(true);
            } else {
                event.setAmount(0.0F);
            }
        }
    }

    /**
     * It cancels the death event for its target only, so other entities that die while it is
     * registered are unaffected.
     */
    private static final class DeathInterceptor {
        private final XuanGuiEntity target;

        private DeathInterceptor(XuanGuiEntity target) {
            this.target = target;
        }

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void onDeath(LivingDeathEvent event) {
            if (event.getEntity() == target) {
                event.setCanceled(true);
            }
        }
    }
}
