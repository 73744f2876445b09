/*
 * Exercises demon siege allegiance against real cultivator entities, fake players, Forge events
 * and the hatred-name packet. Each combat test opens a Scene, which spawns cultivators or players
 * and writes leader, campaign and unit rows into the shared DemonSiegeData. It then checks one
 * behaviour, removes a ledger row and checks the reverse, so the tested effect is shown to depend
 * on that row. Scene.close undoes the rows and entities in a fixed order before pass logs the
 * result. The chunked-name test uses only DemonHatredNameAssembly and the roundTrip helper, with
 * no Scene.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeAlliance;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.ClearMindIncantationHandler;
import com.teldavo.cultivation.event.DemonHatredHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SpellDotOriginHandler;
import com.teldavo.cultivation.network.DemonHatredNameAssembly;
import com.teldavo.cultivation.network.DemonHatredNamesPacket;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Demon siege allegiance tests. These drive real {@link WanderingCultivatorEntity}
 * instances, Forge event paths and packet encoding through an isolated {@link Scene}
 * that cleans up its ledger rows and entities afterwards.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DemonSiegeCombat1643GameTests {
    private static final String BATCH = "demonSiege1643";

    /**
     * Logs a VERIFIED_TEST_PASS line with the test's id and then calls the helper. Scene tests
     * call it after their try block ends, so the log line appears only once cleanup has run.
     */
    private static void pass(GameTestHelper helper, String test) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}", test);
        helper.m_177412_();
    }

    /**
     * Owns everything a test creates. The entities and leaders lists record what close must undo.
     * Tests use it in try-with-resources, so rows and entities are removed even when a check
     * throws.
     */
    private static final class Scene implements AutoCloseable {
        final GameTestHelper helper;
        final DemonSiegeData data;
        final List<Entity> entities = new ArrayList<>();
        final List<UUID> leaders = new ArrayList<>();

        /**
         * The siege data comes from the server, so it is shared world state: any row written here
         * is visible outside the test until close removes it.
         */
        Scene(GameTestHelper helper) {
            this.helper = helper;
            this.data = DemonSiegeData.get(helper.m_177100_().m_7654_());
        }

        /**
         * Builds a cultivator at relative block (x, 7, 5). Tests pass x = 4, 6 and 8, which puts
         * the NPCs two blocks apart. The entity is only created and positioned here; its UUID
         * lookup in the level fails in the DoT test.
         */
        WanderingCultivatorEntity npc(int x) {
            WanderingCultivatorEntity entity = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
            // Checks for a null result before the entity is used, so an unregistered type fails
            // with a message rather than an exception on the next line.
            helper.m_246336_(entity != null, "Registered cultivator");
            entity.makeEphemeralForGameTest();
            entity.m_21557_(true);
            entity.m_20242_(true);
            entity.m_146884_(Vec3.m_82539_(helper.m_177449_(new BlockPos(x, 7, 5))));
            // Max health and current health are both set to 100, so a later "health below before"
            // check measures only the test's own hit.
            entity.m_21051_(Attributes.f_22276_).m_22100_(100.0);
            entity.m_21153_(100.0f);
            // Deducts Long.MAX_VALUE Qi, draining the pool that the friendship test compares
            // before and after a rejected hit.
            entity.deductQi(Long.MAX_VALUE);
            // Recorded so close strips its ledger rows and discards it.
            entities.add(entity);
            return entity;
        }

        /**
         * Creates a fake player with a random UUID string at relative (3, 7, 3). The fixture then
         * prepares it with 100 and the Clear Mind Incantation, which the passive-cleanse check
         * relies on. Players are recorded so close refreshes and cleans them rather than
         * discarding them.
         */
        ServerPlayer player(String name) {
            ServerPlayer player = FrostMirrorArmorGameTestFixtures.fakePlayer(
                    helper, helper.m_177100_(), UUID.randomUUID().toString(), name,
                    new BlockPos(3, 7, 3), 0.0F);
            FrostMirrorArmorGameTestFixtures.preparePlayer(
                    helper, player, 100L, Spell.CLEAR_MIND_INCANTATION);
            entities.add(player);
            return player;
        }

        /**
         * Writes a mother leader row under a fresh UUID and opens a campaign through revenge. The
         * player id is passed when the campaign must target a player, and null when it only groups
         * NPC members. Each leader UUID is recorded so close can drop both the campaign and the
         * leader row.
         */
        DemonSiegeData.Campaign campaign(String name, ServerPlayer player) {
            UUID leader = UUID.randomUUID();
            leaders.add(leader);
            DemonSiegeData.Leader row = new DemonSiegeData.Leader(leader);
            // The name is stored as serialized JSON. The mother tests later read it back and
            // compare its text with the literals passed here, such as "Cloud" and "Moon".
            row.nameJson = Component.Serializer.m_130703_(Component.m_237113_(name));
            row.mother = true;
            data.leaders.put(leader, row);
            return data.revenge(leader, player == null ? null : player.m_20148_());
        }

        /**
         * Registers the entity as a RAIDER of the campaign's leader and battle, keyed by the
         * entity's UUID and recording its dimension and block position. It then stamps the entity.
         * Membership needs both the ledger row and the stamp: the retreat test shows a copied
         * stamp without a row is not friendly.
         */
        DemonSiegeData.Unit member(
                WanderingCultivatorEntity entity, DemonSiegeData.Campaign campaign) {
            DemonSiegeData.Unit unit = new DemonSiegeData.Unit(entity.m_20148_(),
                    campaign.leaderId, campaign.battleId, DemonSiegeData.Role.RAIDER,
                    entity.m_9236_().m_46472_().m_135782_().toString(), entity.m_20183_());
            data.units.put(unit.id, unit);
            DemonSiegeAlliance.stamp(entity, unit);
            return unit;
        }

        /**
         * Order matters. Unit and grudge rows and entity stamps go first, then campaigns and
         * leaders. Only after that are players refreshed, so refresh sees no remaining grudge or
         * campaign and clears any hatred effect. The final call is made on the data after all
         * removals.
         */
        @Override
        public void close() {
            for (Entity entity : entities) {
                data.units.remove(entity.m_20148_());
                data.grudges.remove(entity.m_20148_());
                DemonSiegeAlliance.clear(entity);
            }
            for (UUID leader : leaders) {
                data.campaigns.remove(leader);
                data.leaders.remove(leader);
            }
            for (Entity entity : entities) {
                if (entity instanceof ServerPlayer player) {
                    // Refreshing here, after every row is gone, lets the hatred handler drop the
                    // effect it mirrored during the test.
                    DemonHatredHandler.refresh(player);
                    MirrorWaterCloneGameTestSupport.cleanupPlayer(
                            helper.m_177100_(), player);
                } else {
                    // Non-player entities, including the arrow the projectile test adds, are
                    // removed through this call.
                    entity.m_146870_();
                }
            }
            data.m_77762_();
        }
    }

    /**
     * Two concurrent armies are mutually allied: setTarget is rejected and real damage
     * admission changes neither health nor Qi; once the ledger row is removed, the same
     * real damage path lands.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void demon1643FriendshipRejectsAttackBeforeDamageOrTarget(GameTestHelper helper) {
        // Each cultivator belongs to a different campaign, so this checks that two concurrent
        // armies count as allies, not only members of one army.
        try (Scene scene = new Scene(helper)) {
            WanderingCultivatorEntity first = scene.npc(4);
            WanderingCultivatorEntity second = scene.npc(6);
            DemonSiegeData.Campaign firstCampaign = scene.campaign("First", null);
            DemonSiegeData.Campaign secondCampaign = scene.campaign("Second", null);
            scene.member(first, firstCampaign);
            scene.member(second, secondCampaign);
            helper.m_246336_(SummonOwnerRules.isFriendlyTo(first, second)
                    && !SectCombatHandler.canTargetOffensiveEffect(first, second),
                    "Concurrent armies are allies");

            // Asks the first cultivator to target the second. The check that follows expects the
            // target to remain null.
            first.m_6710_(second);
            helper.m_246336_(first.m_5448_() == null, "Real setTarget rejects an army friend");

            // Health and Qi are captured before the hit, so both comparisons can use exact
            // equality: a rejected hit must leave both untouched.
            float health = second.m_21223_();
            long qi = second.getCurrentQi();
            boolean admitted = second.m_6469_(
                    first.m_269291_().m_269333_(first), 12.0f);
            helper.m_246336_(!admitted && second.m_21223_() == health
                    && second.getCurrentQi() == qi,
                    "No damage or shield charge");

            // Removing the unit row and clearing the stamp turns the second cultivator into an
            // outsider. The same 12-point hit from the same attacker must now be admitted and
            // lower health, which shows the earlier rejection came from allegiance.
            scene.data.units.remove(second.m_20148_());
            DemonSiegeAlliance.clear(second);
            second.f_19802_ = 0;
            helper.m_246336_(second.m_6469_(
                    first.m_269291_().m_269333_(first), 12.0f)
                    && second.m_21223_() < health,
                    "Released outsider still takes real damage");
        }
        pass(helper, "demon1643friendshiprejectsattackbeforedamageortarget");
    }

    /**
     * The retreating ally keeps membership after leader death and through NBT; a copied
     * marker without a ledger row is not membership, and removing the true row withdraws
     * friendship.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void demon1643RetreatKeepsFriendshipAndForgedMarkerFails(GameTestHelper helper) {
        // The leader and member share one campaign, and the member's unit is flagged retreat.
        // Setting the phase to ENDED stands in for the leader's death named in the check message.
        try (Scene scene = new Scene(helper)) {
            WanderingCultivatorEntity leader = scene.npc(4);
            WanderingCultivatorEntity member = scene.npc(6);
            WanderingCultivatorEntity forged = scene.npc(8);
            DemonSiegeData.Campaign campaign = scene.campaign("Mother", null);
            scene.member(leader, campaign);
            scene.member(member, campaign).retreat = true;
            campaign.phase = DemonSiegeData.Phase.ENDED;

            // The forged cultivator receives a copy of the leader's persistent data, so it carries
            // whatever marker stamp wrote there but has no unit row of its own.
            forged.getPersistentData().m_128391_(
                    leader.getPersistentData().m_6426_());
            helper.m_246336_(DemonSiegeAlliance.isFriendly(leader, member),
                    "Retreating army keeps its allegiance after leader death");
            helper.m_246336_(!DemonSiegeAlliance.isFriendly(leader, forged),
                    "A copied NBT marker is not membership");

            // Saves the whole siege data to a tag and loads a fresh instance from it. The member's
            // restored unit must keep the retreat flag and the exact battle id.
            CompoundTag saved = scene.data.m_7176_(new CompoundTag());
            DemonSiegeData.Unit restored =
                    DemonSiegeData.load(saved).units.get(member.m_20148_());
            helper.m_246336_(restored != null && restored.retreat
                    && restored.battleId.equals(campaign.battleId),
                    "Retreat and exact battle survive NBT round trip");

            // Only the row is removed and the stamp is left in place, so this checks that the
            // ledger, not the stamp, decides friendship.
            scene.data.units.remove(member.m_20148_());
            helper.m_246336_(!DemonSiegeAlliance.isFriendly(leader, member),
                    "Retired ledger row defeats stale marker");
        }
        pass(helper, "demon1643retreatkeepsfriendshipandforgedmarkerfails");
    }

    /**
     * An explosion caused by an army member: the Forge detonate event must purge the ally
     * from the mutable affected list before vanilla hurts and pushes, while the hostile
     * entry stays.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void demon1643ExplosionRemovesFriendsBeforeVanillaPush(GameTestHelper helper) {
        // The source and friend share a campaign. The enemy has no unit row, so it is hostile to
        // the source.
        try (Scene scene = new Scene(helper)) {
            WanderingCultivatorEntity source = scene.npc(4);
            WanderingCultivatorEntity friend = scene.npc(6);
            WanderingCultivatorEntity enemy = scene.npc(8);
            DemonSiegeData.Campaign campaign = scene.campaign("Mother", null);
            scene.member(source, campaign);
            scene.member(friend, campaign);
            // The explosion names the source cultivator as its cause, with radius 2 and block
            // interaction KEEP.
            Explosion explosion = new Explosion(helper.m_177100_(), source,
                    source.m_20185_(), source.m_20186_(), source.m_20189_(), 2.0f,
                    false, Explosion.BlockInteraction.KEEP);
            // A mutable ArrayList is needed because the handler removes entries in place. A
            // List.of list would throw UnsupportedOperationException on removal.
            List<Entity> affected = new ArrayList<>(List.of(friend, enemy));
            // The Detonate event is posted directly with this list, so the check sees exactly what
            // the handler left in it.
            MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(
                    helper.m_177100_(), explosion, affected));
            helper.m_246336_(!affected.contains(friend) && affected.contains(enemy),
                    "Real Forge detonation removes friend from both vanilla hurt and push, retaining enemy");
        }
        pass(helper, "demon1643explosionremovesfriendsbeforevanillapush");
    }

    /**
     * A DoT stores its army origin: with the caster not loaded, a victim that later joins
     * the same army takes no tick damage, and once released it is hurt again.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void demon1643DotKeepsArmyOriginWithoutLoadedCaster(GameTestHelper helper) {
        // The target is not yet a member when the wood-element poison (200 ticks, amplifier 0) is
        // applied, so the application is admitted as hostile.
        try (Scene scene = new Scene(helper)) {
            WanderingCultivatorEntity source = scene.npc(4);
            WanderingCultivatorEntity target = scene.npc(6);
            DemonSiegeData.Campaign campaign = scene.campaign("Mother", null);
            scene.member(source, campaign);
            helper.m_246336_(SpellDotOriginHandler.applyEffect(target, source,
                    new MobEffectInstance(MobEffects.f_19614_, 200, 0), SpellElement.WOOD),
                    "Original hostile poison admitted");

            // The target joins the caster's army only after the effect exists, so any exclusion
            // must come from the origin saved at application time.
            scene.member(target, campaign);
            // Confirms the caster cannot be resolved by UUID. effectTickHurt therefore cannot look
            // up the caster and must rely on the stored origin.
            helper.m_246336_(helper.m_177100_().m_8791_(source.m_20148_()) == null,
                    "Source is not available from UUID lookup");
            float health = target.m_21223_();
            // A 12-point tick from the target's damage sources must be refused and leave health
            // exactly unchanged.
            helper.m_246336_(!SpellDotOriginHandler.effectTickHurt(target,
                    target.m_269291_().m_269425_(), 12.0f, MobEffects.f_19614_)
                    && target.m_21223_() == health,
                    "Saved origin excludes newly allied victim with missing caster");

            // Releasing the target from the army makes the same tick land. This rules out a
            // blanket poison or environment immunity as the cause of the earlier refusal.
            scene.data.units.remove(target.m_20148_());
            DemonSiegeAlliance.clear(target);
            target.f_19802_ = 0;
            helper.m_246336_(SpellDotOriginHandler.effectTickHurt(target,
                    target.m_269291_().m_269425_(), 12.0f, MobEffects.f_19614_)
                    && target.m_21223_() < health,
                    "No blanket poison or environment immunity");
        }
        pass(helper, "demon1643dotkeepsarmyoriginwithoutloadedcaster");
    }

    /**
     * A projectile keeps its shooter's army after the shooter unloads; changing the owner
     * to an enemy replaces the origin and withdraws friendship.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void demon1643ProjectileOwnerUnloadRetainsAllegianceButReflectionChangesIt(GameTestHelper helper) {
        // The owner and friend share a campaign. The enemy has no row, so it belongs to no army.
        try (Scene scene = new Scene(helper)) {
            WanderingCultivatorEntity owner = scene.npc(4);
            WanderingCultivatorEntity friend = scene.npc(6);
            WanderingCultivatorEntity enemy = scene.npc(8);
            DemonSiegeData.Campaign campaign = scene.campaign("Mother", null);
            scene.member(owner, campaign);
            scene.member(friend, campaign);
            // The arrow is added to the scene so close discards it. captureCarrier runs while the
            // owner is still present and can record the army on the arrow.
            Arrow arrow = new Arrow(helper.m_177100_(), owner);
            scene.entities.add(arrow);
            DemonSiegeAlliance.captureCarrier(arrow);

            // The owner is removed as unloaded, so owner resolution fails. Friendship must then
            // come from the army captured on the arrow.
            owner.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            helper.m_246336_(DemonSiegeAlliance.isFriendly(arrow, friend),
                    "Finite projectile remembers real army when loaded owner resolution fails");

            // Reassigning the owner to the enemy is the reflection case. The captured army must
            // then no longer make the arrow friendly to the original army's member.
            arrow.m_5602_(enemy);
            helper.m_246336_(!DemonSiegeAlliance.isFriendly(arrow, friend),
                    "Reflection to an enemy supersedes the old army origin");
        }
        pass(helper, "demon1643projectileownerunloadretainsallegiancebutreflectionchangesit");
    }

    /**
     * A grudge shows its icon; drinking milk clears both the icon and the stored grudge,
     * so a later refresh has no hidden authority that could launch a siege.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void demon1643OrdinaryMilkRetiresGrudgeAuthority(GameTestHelper helper) {
        try (Scene scene = new Scene(helper)) {
            ServerPlayer player = scene.player("SiegeMilk");
            // The grudge is earned at the current game time and expires 72_000 ticks later, which
            // is 3_600 seconds at 20 ticks per second. It is therefore active during the first
            // refresh.
            long now = player.f_8924_.m_129783_().m_46467_();
            DemonSiegeData.Grudge grudge =
                    new DemonSiegeData.Grudge(player.m_20148_(), UUID.randomUUID(), now);
            grudge.earnedAt = now;
            grudge.expiresAt = now + 72_000L;
            scene.data.grudges.put(player.m_20148_(), grudge);
            DemonHatredHandler.refresh(player);
            helper.m_246336_(player.m_21023_(ModEffects.DEMON_HATRED.get()),
                    "Earned grudge is visibly mirrored");

            // The milk item runs on a fresh stack for this player, then refresh runs again. The
            // check requires both the effect and the grudge row to be gone, so the item path must
            // drop the stored grudge, not only the visible effect.
            Items.f_42455_.m_5922_(new ItemStack(Items.f_42455_), player.m_9236_(), player);
            DemonHatredHandler.refresh(player);
            helper.m_246336_(!player.m_21023_(ModEffects.DEMON_HATRED.get())
                    && !scene.data.grudges.containsKey(player.m_20148_()),
                    "Real milk clears icon and authority so later refresh cannot launch a hidden siege");
        }
        pass(helper, "demon1643ordinarymilkretiresgrudgeauthority");
    }

    /**
     * Mother vendettas survive potion immunity, milk and removeAllEffects, the passive
     * cleanse spends no Qi on them, and each mother's end retires only her own name.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void demon1643MothersResistMilkImmunityAndPaidCleansing(GameTestHelper helper) {
        try (Scene scene = new Scene(helper)) {
            ServerPlayer player = scene.player("SiegeMothers");
            // The immortal-body physique is set before the first refresh, so the effect must be
            // applied despite the potion immunity that the check message names.
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            data.setPhysique(Physique.IMMORTAL_BODY);
            // Two campaigns target the same player, so motherNames is expected to hold two names.
            DemonSiegeData.Campaign first = scene.campaign("Cloud", player);
            DemonSiegeData.Campaign second = scene.campaign("Moon", player);
            DemonHatredHandler.refresh(player);
            helper.m_246336_(player.m_21023_(ModEffects.TIANHU_HATRED.get())
                    && DemonHatredHandler.motherNames(player).size() == 2,
                    "All mothers survive potion immunity");

            // Milk is followed by the remove-all-effects call, and the vendetta effect must still
            // be present after both.
            Items.f_42455_.m_5922_(new ItemStack(Items.f_42455_), player.m_9236_(), player);
            player.m_21219_();
            helper.m_246336_(player.m_21023_(ModEffects.TIANHU_HATRED.get()),
                    "Real milk and removeAllEffects cannot wash vendetta");

            // Switching back to the mortal body before the tick keeps physique from affecting the
            // Qi check. The player was prepared with the Clear Mind Incantation, so the END-phase
            // tick reaches the passive cleanse, which must leave Qi unchanged.
            data.setPhysique(Physique.MORTAL_BODY);
            long qi = data.getCurrentQi();
            player.f_19797_ = 20;
            ClearMindIncantationHandler.onPlayerTick(new TickEvent.PlayerTickEvent(
                    TickEvent.Phase.END, player));
            helper.m_246336_(data.getCurrentQi() == qi,
                    "Passive cleanse does not spend Qi on non-potion vendetta");

            // Ending only the first campaign leaves "Moon" as the one remaining name at index 0,
            // and the effect stays.
            first.phase = DemonSiegeData.Phase.ENDED;
            DemonHatredHandler.refresh(player);
            helper.m_246336_(player.m_21023_(ModEffects.TIANHU_HATRED.get())
                    && DemonHatredHandler.motherNames(player).get(0).getString().equals("Moon"),
                    "One mother's death keeps the other");

            // With both campaigns ended, refresh has no mother left and the effect must be
            // removed.
            second.phase = DemonSiegeData.Phase.ENDED;
            DemonHatredHandler.refresh(player);
            helper.m_246336_(!player.m_21023_(ModEffects.TIANHU_HATRED.get()),
                    "Final mother death retires mirror");
        }
        pass(helper, "demon1643mothersresistmilkimmunityandpaidcleansing");
    }

    /**
     * A respawn restores the vendetta mirror from world data, and the names packet keeps
     * the player id and every mother's name in order through encode and decode.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void demon1643RespawnRehydratesNamesAndPacketRetainsEveryMother(GameTestHelper helper) {
        try (Scene scene = new Scene(helper)) {
            ServerPlayer player = scene.player("SiegeRespawn");
            scene.campaign("Cloud", player);
            scene.campaign("Moon", player);
            // The respawn event is built with false and passed straight to the handler. The mirror
            // is expected to come back from the campaigns in world data.
            DemonHatredHandler.respawn(new PlayerEvent.PlayerRespawnEvent(player, false));
            helper.m_246336_(player.m_21023_(ModEffects.TIANHU_HATRED.get()),
                    "Fresh player body rehydrates from world authority");

            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                // One complete packet: revision 1, chunk 0, flagged final in the way the chunk
                // test uses these arguments, carrying both names in campaign order.
                DemonHatredNamesPacket packet = new DemonHatredNamesPacket(
                        player.m_20148_(), 1L, 0, true,
                        DemonHatredHandler.motherNames(player));
                DemonHatredNamesPacket.encode(packet, buffer);
                DemonHatredNamesPacket decoded = DemonHatredNamesPacket.decode(buffer);
                helper.m_246336_(decoded.playerId().equals(player.m_20148_())
                        && decoded.mothers().size() == 2
                        && decoded.mothers().get(0).getString().equals("Cloud")
                        && decoded.mothers().get(1).getString().equals("Moon"),
                        "Wire round trip keeps identity and all independent names");
            } finally {
                // The buffer is released in finally, so it is freed even when decode or a check
                // throws.
                buffer.release();
            }
        }
        pass(helper, "demon1643respawnrehydratesnamesandpacketretainseverymother");
    }

    /**
     * Chunked name transfers keep all names, publish no incomplete list, let no older
     * revision resurrect names after a newer snapshot, and clear on disconnect.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void demon1643NamesChunksKeepAllMothersAndReplaceAtomically(GameTestHelper helper) {
        // Builds 600 names, "Mother0" to "Mother599". They are split into three chunks of 256, 256
        // and 88: indexes 0 to 255, 256 to 511 and 512 to 599.
        UUID player = UUID.randomUUID();
        List<Component> names = new ArrayList<>();
        for (int index = 0; index < 600; index++) {
            names.add(Component.m_237113_("Mother" + index));
        }

        DemonHatredNameAssembly assembly = new DemonHatredNameAssembly();
        // The first chunk of revision 1 is not final, so accept returns false and nothing is
        // published yet.
        helper.m_246336_(!assembly.accept(roundTrip(new DemonHatredNamesPacket(
                        player, 1L, 0, false, names.subList(0, 256))))
                && assembly.names().isEmpty(), "First chunk does not expose an incomplete list");
        // Chunk 2 arrives before chunk 1. It is flagged final, but the gap means accept must still
        // refuse to publish.
        helper.m_246336_(!assembly.accept(new DemonHatredNamesPacket(
                        player, 1L, 2, true, names.subList(512, 600))),
                "Missing middle chunk cannot publish a truncated list");
        helper.m_246336_(!assembly.accept(roundTrip(new DemonHatredNamesPacket(
                        player, 1L, 1, false, names.subList(256, 512)))),
                "Middle chunk remains private");
        // Resending chunk 2 after chunk 1 completes the set of 256 + 256 + 88 = 600 names, with
        // "Mother599" last.
        helper.m_246336_(assembly.accept(roundTrip(new DemonHatredNamesPacket(
                        player, 1L, 2, true, names.subList(512, 600))))
                && assembly.names().size() == 600
                && assembly.names().get(599).getString().equals("Mother599"),
                "Three bounded wire chunks preserve all 600 real names");

        // An unfinished revision 2 must leave the complete revision 1 list on display.
        helper.m_246336_(!assembly.accept(new DemonHatredNamesPacket(
                        player, 2L, 0, false, names.subList(0, 256)))
                && assembly.names().size() == 600,
                "A replacement preserves old complete display until finished");
        // Revision 3 arrives as a single final chunk with no names, so it replaces everything with
        // an empty list.
        helper.m_246336_(assembly.accept(new DemonHatredNamesPacket(
                        player, 3L, 0, true, List.of())) && assembly.names().isEmpty(),
                "New empty snapshot retires every dead mother");
        // After revision 3, a late revision 2 chunk and a restarted revision 1 snapshot must both
        // be rejected, leaving the list empty.
        helper.m_246336_(!assembly.accept(new DemonHatredNamesPacket(
                        player, 2L, 1, true, names.subList(256, 512)))
                && !assembly.accept(new DemonHatredNamesPacket(
                        player, 1L, 0, true, List.of(names.get(0))))
                && assembly.names().isEmpty(),
                "Late old chunks and snapshot restarts cannot resurrect names");

        // clear is expected to reset both the owner and the published names.
        assembly.clear();
        helper.m_246336_(assembly.owner() == null && assembly.names().isEmpty(),
                "Disconnect clears transfer and display");
        pass(helper, "demon1643nameschunkskeepallmothersandreplaceatomically");
    }

    /**
     * Encodes the packet and decodes it from a fresh buffer, so assembly checks run on
     * wire-decoded packets. The decoded packet is produced before release, and finally frees the
     * buffer even if decoding throws.
     */
    private static DemonHatredNamesPacket roundTrip(DemonHatredNamesPacket packet) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            DemonHatredNamesPacket.encode(packet, buffer);
            return DemonHatredNamesPacket.decode(buffer);
        } finally {
            buffer.release();
        }
    }
}
