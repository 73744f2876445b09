/*
 * Resets game-test fixtures so that one test's entities, players, trial sessions and handler state
 * do not carry into the next. Each purge routine finds fixtures in one of two ways: by a marker
 * string in an entity's m_19880_ collection, or by a fixed UUID prefix. It clears handler runtime
 * for each match and then removes it, except that fake players go to quarantineFakePlayer instead.
 * The inner-world routines first collect matching players from the server's player list and from
 * every level, reset and remove them, then remove that group's trial entities. For the break03 and
 * break04 groups, the owner UUIDs gathered in those earlier passes then drive a sweep of the
 * owners' inner-world cells, so the passes must run in this order.
 */
package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.trial.InnerWorldCellAllocator;
import com.teldavo.cultivation.cultivation.trial.InnerWorldCellSavedData;
import com.teldavo.cultivation.cultivation.trial.InnerWorldSessionData;
import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager;
import com.teldavo.cultivation.entity.GoldenCoreTrialBossEntity;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.entity.VoidTrialControllerEntity;
import com.teldavo.cultivation.entity.VoidTrialShadowEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DivineSenseHandler;
import com.teldavo.cultivation.event.MagneticReversalHandler;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SpellReflectionHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEffects;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;

/**
 * Registered as a game-test holder and as a Forge-bus subscriber for the teldavo_cultivation
 * namespace. Every helper shown is private static and keeps no state between calls apart from the
 * constants below.
 */
@GameTestHolder("teldavo_cultivation")
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GameTestEntityIsolationHooks {
    /**
     * Advancement ids whose completed criteria the matching revoke helper withdraws from fixture
     * players. If the server lookup returns null for an id, that helper returns early and nothing
     * is revoked.
     */
    private static final ResourceLocation BREAK02_NASCENT_ADVANCEMENT = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation",
            "realms/nascent_soul");
    private static final ResourceLocation BREAK03_SOUL_FORMATION_ADVANCEMENT = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation",
            "realms/soul_formation");
    private static final ResourceLocation BREAK04_VOID_REFINING_ADVANCEMENT = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation",
            "realms/void_refining");

    /**
     * Clears the shield handler's per-level state first, then handles only entities carrying the
     * personal-spirit-shield fixture marker. Untagged entities are left alone.
     */
    private static void purgePersonalSpiritShieldFixtures(ServerLevel level) {
        PersonalSpiritShieldHandler.clearForGameTest(level);
        // Entities are copied into a list before the loop, so that removing matches inside the
        // loop walks a fixed snapshot.
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (!entity.m_19880_().contains("teldavo_gametest:personal_spirit_shield_fixture")) {
                continue;
            }
            TimeStasisHandler.clearEntityRuntime(entity);
            clearPersonalShieldIfLiving(entity);
            // FakePlayer is a ServerPlayer and therefore a Player, so this test must come before
            // the Player check below. A fake player skips the sect cleanup and m_146870_ entirely.
            if (entity instanceof FakePlayer fakePlayer) {
                quarantineFakePlayer(level, fakePlayer);
                continue;
            }
            // The NPC is dropped from SectSavedData before it is removed, so the sect record does
            // not keep a member whose entity is gone.
            if (entity instanceof WanderingCultivatorEntity npc) {
                SectSavedData.get(level).removeNpcMember(npc);
            }
            // Real players that carry the marker keep their place in the level and only lose their
            // stasis runtime and shield.
            if (!(entity instanceof Player)) {
                entity.m_146870_();
            }
        }
    }

    /**
     * Break02 fixtures are players matched by marker or UUID prefix, plus
     * GoldenCoreTrialBossEntity instances that are marked or owned by such a UUID. No cell sweep
     * follows for this group.
     */
    private static void purgeInnerWorldBreak02Fixtures(ServerLevel invocationLevel) {
        // A LinkedHashSet holds each player once even when it appears both in the server list and
        // in a level's list, and keeps the order in which players were found.
        Set<ServerPlayer> players = new LinkedHashSet<>();
        for (ServerPlayer player : invocationLevel.m_7654_().m_6846_().m_11314_()) {
            if (isInnerWorldBreak02Fixture(player)) {
                players.add(player);
            }
        }
        for (ServerLevel level : invocationLevel.m_7654_().m_129785_()) {
            for (ServerPlayer player : new ArrayList<>(level.m_6907_())) {
                if (isInnerWorldBreak02Fixture(player)) {
                    players.add(player);
                }
            }
        }
        for (ServerPlayer player : players) {
            // failTrial runs only when a session exists. The clear on the next line runs in every
            // case, so stale session data goes even without an active trial.
            if (InnerWorldSessionData.read(player).isPresent()) {
                InnerWorldTrialManager.failTrial(player);
            }
            InnerWorldSessionData.clear(player);
            TimeStasisHandler.clearEntityRuntime(player);
            revokeBreak02Advancement(player);
            player.m_21221_().remove(ModEffects.DAO_HEART_WOUND.get());
            player.m_150109_().m_6211_();
            player.m_20256_(Vec3.f_82478_);
            // If a UUID lookup in the server list returns this same instance, the player goes to
            // m_11286_ and the level loop is skipped. Any other instance is removed with DISCARDED
            // from every level whose list contains it.
            if (invocationLevel.m_7654_().m_6846_().m_11259_(player.m_20148_()) == player) {
                invocationLevel.m_7654_().m_6846_().m_11286_(player);
                continue;
            }
            for (ServerLevel level : invocationLevel.m_7654_().m_129785_()) {
                if (level.m_6907_().contains(player)) {
                    level.m_143261_(player, Entity.RemovalReason.DISCARDED);
                }
            }
        }
        // A boss is matched by its marker or by its owner's UUID prefix, so it is caught even
        // after its owner has already been removed above.
        for (ServerLevel level : invocationLevel.m_7654_().m_129785_()) {
            List<Entity> loaded = new ArrayList<>();
            level.m_8583_().forEach(loaded::add);
            for (Entity entity : loaded) {
                if (entity instanceof GoldenCoreTrialBossEntity boss
                        && (entity.m_19880_().contains("teldavo_gametest:inner_world_break02_fixture")
                        || isInnerWorldBreak02Uuid(boss.ownerUuid()))) {
                    TimeStasisHandler.clearEntityRuntime(boss);
                    boss.m_146870_();
                }
            }
        }
    }

    private static boolean isInnerWorldBreak02Fixture(ServerPlayer player) {
        return player.m_19880_().contains("teldavo_gametest:inner_world_break02_fixture")
                || isInnerWorldBreak02Uuid(player.m_20148_());
    }

    /**
     * A null UUID returns false, which is the case for a boss or demon with no owner. Otherwise
     * the UUID's lowercase string form is compared against the group's fixed prefix.
     */
    private static boolean isInnerWorldBreak02Uuid(UUID uuid) {
        return uuid != null && uuid.toString().startsWith("00000000-0000-0000-0000-0000000b02");
    }

    /**
     * Takes the criteria from m_8220_ for this advancement and passes each one to m_135998_. A
     * missing advancement ends the method with no change.
     */
    private static void revokeBreak02Advancement(ServerPlayer player) {
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(BREAK02_NASCENT_ADVANCEMENT);
        if (advancement == null) {
            return;
        }
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        List<String> completed = new ArrayList<>();
        // The criteria are snapshotted into a list so that each m_135998_ call works from a fixed
        // list rather than the live progress object.
        progress.m_8220_().forEach(completed::add);
        for (String criterion : completed) {
            player.m_8960_().m_135998_(advancement, criterion);
        }
    }

    /**
     * Works like the break02 purge, but targets heart-demon trial cultivators instead of bosses.
     * It also records owner UUIDs, so that every non-player entity inside those owners'
     * inner-world cells can be removed afterwards.
     */
    private static void purgeInnerWorldBreak03Fixtures(ServerLevel invocationLevel) {
        Set<ServerPlayer> players = new LinkedHashSet<>();
        // Collects the UUID of every fixture player and every matched demon owner. Each UUID later
        // yields one cell center from InnerWorldCellSavedData.
        Set<UUID> ownerIds = new LinkedHashSet<>();
        for (ServerPlayer player : invocationLevel.m_7654_().m_6846_().m_11314_()) {
            if (isInnerWorldBreak03Fixture(player)) {
                players.add(player);
            }
        }
        for (ServerLevel level : invocationLevel.m_7654_().m_129785_()) {
            for (ServerPlayer player : new ArrayList<>(level.m_6907_())) {
                if (isInnerWorldBreak03Fixture(player)) {
                    players.add(player);
                }
            }
        }
        for (ServerPlayer player : players) {
            ownerIds.add(player.m_20148_());
            if (InnerWorldSessionData.read(player).isPresent()) {
                InnerWorldTrialManager.failTrial(player);
            }
            InnerWorldSessionData.clear(player);
            TimeStasisHandler.clearEntityRuntime(player);
            revokeBreak03Advancement(player);
            player.m_21221_().remove(ModEffects.DAO_HEART_WOUND.get());
            player.m_150109_().m_6211_();
            player.m_20256_(Vec3.f_82478_);
            if (invocationLevel.m_7654_().m_6846_().m_11259_(player.m_20148_()) == player) {
                invocationLevel.m_7654_().m_6846_().m_11286_(player);
                continue;
            }
            for (ServerLevel level : invocationLevel.m_7654_().m_129785_()) {
                if (level.m_6907_().contains(player)) {
                    level.m_143261_(player, Entity.RemovalReason.DISCARDED);
                }
            }
        }
        for (ServerLevel level : invocationLevel.m_7654_().m_129785_()) {
            List<Entity> loaded = new ArrayList<>();
            level.m_8583_().forEach(loaded::add);
            for (Entity entity : loaded) {
                // Only WanderingCultivatorEntity instances for which isHeartDemonTrial is true are
                // considered here. A marked cultivator that is not a heart demon is left in place.
                if (entity instanceof WanderingCultivatorEntity demon
                        && demon.isHeartDemonTrial()
                        && (entity.m_19880_().contains("teldavo_gametest:inner_world_break03_fixture")
                        || isInnerWorldBreak03Uuid(demon.heartDemonOwnerUuid()))) {
                    // A demon matched only by its marker may have a null owner. This guard keeps
                    // null out of ownerIds, so centerOf is never asked for it.
                    if (demon.heartDemonOwnerUuid() != null) {
                        ownerIds.add(demon.heartDemonOwnerUuid());
                    }
                    TimeStasisHandler.clearEntityRuntime(demon);
                    demon.m_146870_();
                }
            }
        }
        ServerLevel innerWorld = invocationLevel.m_7654_().m_129880_(ModDimensions.INNER_WORLD);
        // The cell sweep is skipped when the INNER_WORLD level is not loaded or when no owner was
        // found.
        if (innerWorld != null && !ownerIds.isEmpty()) {
            List<InnerWorldCellAllocator.CellCenter> centers = ownerIds.stream()
                    .map(uuid -> InnerWorldCellSavedData.get(invocationLevel.m_7654_()).centerOf(uuid))
                    .toList();
            // The match is a square, not a circle. With a center at x=100000, z=0, an entity at
            // x=140000, z=-30000 is inside (40000 and 30000 are both under 50000), while one at
            // x=150000 is outside.
            double halfSpacing = 50000.0;
            List<Entity> loaded = new ArrayList<>();
            innerWorld.m_8583_().forEach(loaded::add);
            for (Entity entity : loaded) {
                // Players are skipped here because fixture players were already handled above, and
                // other players must survive the sweep.
                if (entity instanceof Player) {
                    continue;
                }
                boolean insideFixtureCell = centers.stream().anyMatch(center -> Math.abs(entity.m_20185_() - center.x()) < halfSpacing
                        && Math.abs(entity.m_20189_() - center.z()) < halfSpacing);
                if (insideFixtureCell) {
                    TimeStasisHandler.clearEntityRuntime(entity);
                    entity.m_146870_();
                }
            }
            for (InnerWorldCellAllocator.CellCenter center : centers) {
                // The shift by 4 divides by 16 and rounds toward negative infinity. A center x of
                // 100000 gives chunk 6250, and -1 gives chunk -1.
                int centerChunkX = center.x() >> 4;
                int centerChunkZ = center.z() >> 4;
                // Calls m_8602_ with false on a 5 by 5 block of chunks around each center. For
                // chunk 6250 this covers chunks 6248 through 6252 on that axis, 25 calls per
                // center.
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        innerWorld.m_8602_(centerChunkX + dx, centerChunkZ + dz, false);
                    }
                }
            }
        }
    }

    private static boolean isInnerWorldBreak03Fixture(ServerPlayer player) {
        return player.m_19880_().contains("teldavo_gametest:inner_world_break03_fixture")
                || isInnerWorldBreak03Uuid(player.m_20148_());
    }

    private static boolean isInnerWorldBreak03Uuid(UUID uuid) {
        return uuid != null && uuid.toString().startsWith("00000000-0000-0000-0000-0000000b03");
    }

    private static void revokeBreak03Advancement(ServerPlayer player) {
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(BREAK03_SOUL_FORMATION_ADVANCEMENT);
        if (advancement == null) {
            return;
        }
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        List<String> completed = new ArrayList<>();
        progress.m_8220_().forEach(completed::add);
        for (String criterion : completed) {
            player.m_8960_().m_135998_(advancement, criterion);
        }
    }

    /**
     * The break04 purge also stops an active out-of-body state and clears the trial scan for each
     * fixture player. Its trial entities are void-trial controllers and shadows, whose owners feed
     * the same cell sweep as in break03.
     */
    private static void purgeInnerWorldBreak04Fixtures(ServerLevel invocationLevel) {
        Set<ServerPlayer> players = new LinkedHashSet<>();
        Set<UUID> ownerIds = new LinkedHashSet<>();
        for (ServerPlayer player : invocationLevel.m_7654_().m_6846_().m_11314_()) {
            if (isInnerWorldBreak04Fixture(player)) {
                players.add(player);
            }
        }
        for (ServerLevel level : invocationLevel.m_7654_().m_129785_()) {
            for (ServerPlayer player : new ArrayList<>(level.m_6907_())) {
                if (isInnerWorldBreak04Fixture(player)) {
                    players.add(player);
                }
            }
        }
        for (ServerPlayer player : players) {
            ownerIds.add(player.m_20148_());
            NascentSoulOutOfBodyHandler.stopIfActive(player, false);
            DivineSenseHandler.clearTrialScan(player);
            // abortVoidTrial runs only while the player is in the INNER_WORLD dimension. A player
            // elsewhere just has the session cleared on the next line.
            if (InnerWorldSessionData.read(player).isPresent()
                    && player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
                InnerWorldTrialManager.abortVoidTrial(player);
            }
            InnerWorldSessionData.clear(player);
            TimeStasisHandler.clearEntityRuntime(player);
            revokeBreak04Advancement(player);
            player.m_21221_().remove(ModEffects.DAO_HEART_WOUND.get());
            player.m_150109_().m_6211_();
            player.m_20256_(Vec3.f_82478_);
            if (invocationLevel.m_7654_().m_6846_().m_11259_(player.m_20148_()) == player) {
                invocationLevel.m_7654_().m_6846_().m_11286_(player);
                continue;
            }
            for (ServerLevel level : invocationLevel.m_7654_().m_129785_()) {
                if (level.m_6907_().contains(player)) {
                    level.m_143261_(player, Entity.RemovalReason.DISCARDED);
                }
            }
        }
        for (ServerLevel level : invocationLevel.m_7654_().m_129785_()) {
            List<Entity> loaded = new ArrayList<>();
            level.m_8583_().forEach(loaded::add);
            for (Entity entity : loaded) {
                // ownerId stays null for every type other than a controller or shadow, and the
                // null test below then excludes that entity.
                UUID ownerId = null;
                if (entity instanceof VoidTrialControllerEntity controller) {
                    ownerId = controller.ownerUuid();
                } else if (entity instanceof VoidTrialShadowEntity shadow) {
                    ownerId = shadow.ownerUuid();
                }
                if (ownerId != null && (entity.m_19880_().contains("teldavo_gametest:inner_world_break04_fixture")
                        || isInnerWorldBreak04Uuid(ownerId))) {
                    // The entity's owner is recorded even if no fixture player was found, so that
                    // owner's cell is still swept.
                    ownerIds.add(ownerId);
                    TimeStasisHandler.clearEntityRuntime(entity);
                    entity.m_146870_();
                }
            }
        }
        ServerLevel innerWorld = invocationLevel.m_7654_().m_129880_(ModDimensions.INNER_WORLD);
        // Unlike break03, this returns early rather than nesting. The result is the same: with no
        // inner world level or no owners, nothing more happens.
        if (innerWorld == null || ownerIds.isEmpty()) {
            return;
        }
        List<InnerWorldCellAllocator.CellCenter> centers = ownerIds.stream()
                .map(uuid -> InnerWorldCellSavedData.get(invocationLevel.m_7654_()).centerOf(uuid))
                .toList();
        double halfSpacing = 50000.0;
        List<Entity> loaded = new ArrayList<>();
        innerWorld.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (entity instanceof Player) {
                continue;
            }
            boolean insideFixtureCell = centers.stream().anyMatch(center -> Math.abs(entity.m_20185_() - center.x()) < halfSpacing
                    && Math.abs(entity.m_20189_() - center.z()) < halfSpacing);
            if (insideFixtureCell) {
                TimeStasisHandler.clearEntityRuntime(entity);
                entity.m_146870_();
            }
        }
        for (InnerWorldCellAllocator.CellCenter center : centers) {
            int centerChunkX = center.x() >> 4;
            int centerChunkZ = center.z() >> 4;
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    innerWorld.m_8602_(centerChunkX + dx, centerChunkZ + dz, false);
                }
            }
        }
    }

    private static boolean isInnerWorldBreak04Fixture(ServerPlayer player) {
        return player.m_19880_().contains("teldavo_gametest:inner_world_break04_fixture")
                || isInnerWorldBreak04Uuid(player.m_20148_());
    }

    private static boolean isInnerWorldBreak04Uuid(UUID uuid) {
        return uuid != null && uuid.toString().startsWith("00000000-0000-0000-0000-0000000b04");
    }

    private static void revokeBreak04Advancement(ServerPlayer player) {
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(BREAK04_VOID_REFINING_ADVANCEMENT);
        if (advancement == null) {
            return;
        }
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        List<String> completed = new ArrayList<>();
        progress.m_8220_().forEach(completed::add);
        for (String criterion : completed) {
            player.m_8960_().m_135998_(advancement, criterion);
        }
    }

    /**
     * Clears the shield handler's state for the level and removes surging-wave fixtures. Unlike
     * the personal-shield purge, it never touches time-stasis runtime.
     */
    private static void purgeSurgingWaveShieldFixtures(ServerLevel level) {
        PersonalSpiritShieldHandler.clearForGameTest(level);
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            // Every SurgingWaveProjectileEntity in the level is removed, whether or not it carries
            // the marker.
            if (entity instanceof SurgingWaveProjectileEntity) {
                entity.m_146870_();
                continue;
            }
            if (!entity.m_19880_().contains("teldavo_gametest:surging_wave_fixture")) {
                continue;
            }
            clearPersonalShieldIfLiving(entity);
            if (entity instanceof FakePlayer fakePlayer) {
                quarantineFakePlayer(level, fakePlayer);
                continue;
            }
            if (entity instanceof WanderingCultivatorEntity npc) {
                SectSavedData.get(level).removeNpcMember(npc);
            }
            if (!(entity instanceof Player)) {
                entity.m_146870_();
            }
        }
    }

    /**
     * Entities that are not living are ignored, because the shield handler only accepts a
     * LivingEntity.
     */
    private static void clearPersonalShieldIfLiving(Entity entity) {
        if (entity instanceof LivingEntity living) {
            PersonalSpiritShieldHandler.clearShieldForTest(living);
        }
    }

    /**
     * Resets five handlers' per-level state in one call: spell reflection, magnetic reversal, time
     * stasis, personal shields and sect domes.
     */
    private static void clearTalismanLongRangeProjectileInterceptors(ServerLevel level) {
        SpellReflectionHandler.clearForGameTest(level);
        MagneticReversalHandler.clearForGameTest(level);
        TimeStasisHandler.clearForGameTest(level);
        PersonalSpiritShieldHandler.clearForGameTest(level);
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
    }

    /**
     * Both Field lookups run once, when this nested class is first initialized rather than when
     * the outer class loads. Each one asks uniqueFieldByType for the field of the given type in
     * the given class.
     */
    private static final class LoadedSectionFields {
        private static final Field ENTITY_MANAGER = uniqueFieldByType(ServerLevel.class, PersistentEntitySectionManager.class);
        private static final Field SECTION_STORAGE = uniqueFieldByType(PersistentEntitySectionManager.class, EntitySectionStorage.class);
    }
}
