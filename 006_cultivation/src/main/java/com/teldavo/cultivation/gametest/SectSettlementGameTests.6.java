package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.sect.CultivatorNameSavedData;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {

    /**
     * Captures the block states, sect identifiers and name reservations around the pending
     * entity-storage fixture, and tracks the cultivator bodies it touches.
     */
    private static final class PendingEntityStorageFixture {

        private final ServerLevel level;

        private final SectSavedData data;

        private final CultivatorNameSavedData names;

        private final BlockPos piecePos;

        private final BlockPos npcPos;

        private final BlockPos npcSupportPos;

        private final BlockState pieceStateBefore;

        private final BlockState npcSupportStateBefore;

        private final String sectId;

        private final String deferredPrefix;

        private final UUID npcId;

        private final Set<String> nameBaseline;

        private final Set<String> touchedNameKeys = new LinkedHashSet<>();

        private final Set<String> expectedNameKeys = new LinkedHashSet<>();

        private final Set<WanderingCultivatorEntity> trackedBodies = new LinkedHashSet<>();

        private boolean blocksMutated;

        private PendingEntityStorageFixture(final ServerLevel level, final SectSavedData data,
                final CultivatorNameSavedData names, final BlockPos center, final BlockPos piecePos,
                final BlockPos npcPos) {
            this.level = level;
            this.data = data;
            this.names = names;
            this.piecePos = piecePos.m_7949_();
            this.npcPos = npcPos.m_7949_();
            this.npcSupportPos = npcPos.m_7495_().m_7949_();
            // Both block states are captured when the fixture is built, giving the values to
            // compare against later.
            this.pieceStateBefore = level.m_8055_(piecePos);
            this.npcSupportStateBefore = level.m_8055_(this.npcSupportPos);
            this.sectId = sectIdFor(level, center);
            this.deferredPrefix = probeSectPrefix(level, center);
            this.npcId = SectSettlementFeature.sectNDurableNpcIdForGameTest(
                    level, center, "entity_storage_pending");
            // The name baseline is taken once, here, so expectedNameReservations() is always
            // measured against the reservations that existed before the fixture ran.
            this.nameBaseline = names.reservedNamesSnapshotForGameTest();
        }

        private void trackBody(final WanderingCultivatorEntity body) {
            // A null body is ignored, so callers can pass a lookup result without checking it
            // first.
            if (body != null) {
                trackedBodies.add(body);
            }
        }

        private void trackReservedBody(final WanderingCultivatorEntity body) {
            trackBody(body);
            if (body == null) {
                return;
            }
            final Set<String> keys = CultivatorNameSavedData.reservationKeysForGameTest(body);
            touchedNameKeys.addAll(keys);
            // Reserved bodies' keys go into both sets. Keys from trackTouchedBody go only into
            // touchedNameKeys, so they are not part of the expected reservations unless they were
            // already in the baseline.
            expectedNameKeys.addAll(keys);
        }

        private void trackTouchedBody(final WanderingCultivatorEntity body) {
            trackBody(body);
            if (body != null) {
                touchedNameKeys.addAll(CultivatorNameSavedData.reservationKeysForGameTest(body));
            }
        }

        private Set<String> expectedNameReservations() {
            final Set<String> expected = new LinkedHashSet<>(nameBaseline);
            expected.addAll(expectedNameKeys);
            return expected;
        }
    }

    /** Finds the ServerLevel's entity manager by scanning its declared fields for the matching type. */
    private static PersistentEntitySectionManager<Entity> persistentEntityManager(
            final ServerLevel level) {
        // Only fields declared directly on ServerLevel are scanned, and the first one whose type
        // is a PersistentEntitySectionManager wins. The generic cast is unchecked, so the element
        // type is not verified.
        for (final Field field : ServerLevel.class.getDeclaredFields()) {
            if (!PersistentEntitySectionManager.class.isAssignableFrom(field.getType())) {
                continue;
            }
            try {
                field.setAccessible(true);
                @SuppressWarnings("unchecked")
                final PersistentEntitySectionManager<Entity> manager =
                        (PersistentEntitySectionManager<Entity>) field.get(level);
                return manager;
            } catch (final IllegalAccessException exception) {
                throw new IllegalStateException(
                        "Could not access ServerLevel entity manager", exception);
            }
        }
        // With no matching field, this fails at once rather than returning null to the test.
        throw new IllegalStateException("ServerLevel entity manager field is unavailable");
    }

    private static CompoundTag requireSectMemberRow(
            final SectSavedData data,
            final String sectId,
            final UUID ownerId) {
        final CompoundTag snapshot = new CompoundTag();
        // The whole saved data is written into a fresh tag, so the lookup reads the same image a
        // save would produce.
        data.m_7176_(snapshot);
        // List type 10 is the NBT compound tag id, so entries of any other type are not read as
        // sect rows.
        final ListTag sects = snapshot.m_128437_("sects", 10);
        for (int sectIndex = 0; sectIndex < sects.size(); sectIndex++) {
            final CompoundTag sect = sects.m_128728_(sectIndex);
            if (!sectId.equals(sect.m_128461_("id"))) {
                continue;
            }
            final ListTag members = sect.m_128437_("members", 10);
            for (int memberIndex = 0; memberIndex < members.size(); memberIndex++) {
                final CompoundTag member = members.m_128728_(memberIndex);
                // Members without a uuid entry are skipped, not compared.
                if (member.m_128403_("uuid") && ownerId.equals(member.m_128342_("uuid"))) {
                    return member.m_6426_();
                }
            }
        }
        // Throws rather than failing softly, because the caller cannot continue without the row.
        throw new IllegalStateException(
                "Missing sect member snapshot " + sectId + "/" + ownerId);
    }

    private static int serializedNbtBytes(final CompoundTag tag) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The size is read only after the stream is closed, so anything still buffered is
            // counted.
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                NbtIo.m_128941_(tag, output);
            }
            return bytes.size();
        } catch (final IOException exception) {
            throw new IllegalStateException("Could not measure SECT-N NBT image", exception);
        }
    }

    private static CompoundTag requireChunkIntentRow(
            final GameTestHelper helper,
            final CompoundTag chunk,
            final String stableKey) {
        // A null chunk is read as an empty row list, so a missing chunk reaches the check below
        // with its message instead of throwing a NullPointerException.
        final ListTag rows = chunk == null
                ? new ListTag()
                : chunk.m_128437_("teldavoSectDeferredWork", 10);
        for (int i = 0; i < rows.size(); i++) {
            final CompoundTag row = rows.m_128728_(i);
            if (stableKey.equals(row.m_128461_("key"))) {
                return row.m_6426_();
            }
        }
        helper.m_246336_(false, "Natural unload save is missing chunk intent " + stableKey);
        // The empty tag keeps the result non-null when the check above does not stop the test.
        return new CompoundTag();
    }

    private static CompoundTag requireDeferredGlobalRow(
            final GameTestHelper helper,
            final CompoundTag root,
            final String stableKey) {
        // A null root is read as having no rows and ends up at the same failing check.
        final ListTag rows = root == null
                ? new ListTag()
                : root.m_128437_("deferredSectWork", 10);
        for (int i = 0; i < rows.size(); i++) {
            final CompoundTag row = rows.m_128728_(i);
            if (stableKey.equals(row.m_128461_("key"))) {
                return row.m_6426_();
            }
        }
        helper.m_246336_(false, "Missing global deferred recovery row " + stableKey);
        return new CompoundTag();
    }

    private static CompoundTag rewriteGlobalRowsChunkPos(
            final GameTestHelper helper, final CompoundTag root, final Set<String> stableKeys,
            final long chunkPos) {
        // Rows are changed on the result of m_6426_() rather than on root directly.
        final CompoundTag copy = root.m_6426_();
        final ListTag rows = copy.m_128437_("deferredSectWork", 10);
        int rewritten = 0;
        for (int i = 0; i < rows.size(); i++) {
            final CompoundTag row = rows.m_128728_(i);
            // Every row whose key is in the set is counted. Duplicate rows for one key therefore
            // add to the count, which is then compared with the number of distinct keys.
            if (stableKeys.contains(row.m_128461_("key"))) {
                row.m_128356_("chunkPos", chunkPos);
                rewritten++;
            }
        }
        helper.m_246336_(rewritten == stableKeys.size(),
                "Hydrate-residency fixture must rewrite every target row's chunkPos, got "
                        + rewritten + "/" + stableKeys.size());
        return copy;
    }

    /** Verifies one saved journal row kept its state, payload, attempts, sentinel ticks and steps. */
    private static void assertSavedJournalState(
            final GameTestHelper helper,
            final CompoundTag row,
            final String expectedState,
            final String message) {
        // Fixed tick sentinels are expected. For example, an "INCOMPLETE" row needs both ticks
        // equal to Long.MAX_VALUE, while any other state needs lastAttemptTick at Long.MAX_VALUE
        // and nextEligibleTick at Long.MIN_VALUE.
        helper.m_246336_(
                expectedState.equals(row.m_128461_("state"))
                        && row.m_128425_("payload", 10)
                        && !row.m_128469_("payload").m_128456_()
                        && row.m_128451_("attempts") > 0
                        && row.m_128454_("lastAttemptTick") == Long.MAX_VALUE
                        && row.m_128454_("nextEligibleTick") == (
                                "INCOMPLETE".equals(expectedState)
                                        ? Long.MAX_VALUE
                                        : Long.MIN_VALUE)
                        && row.m_128437_("completedSteps", 8)
                                .contains(StringTag.m_129297_("unload_saved_step")),
                message);
    }

    private static void assertRestoredJournalMatches(
            final GameTestHelper helper,
            final SectSavedData.DeferredSectWorkSnapshot restored,
            final CompoundTag saved,
            final String expectedState) {
        // Steps are compared as sets, so their order and any duplicate entries in the saved list
        // do not affect the match.
        final Set<String> savedSteps = new HashSet<>();
        final ListTag rows = saved.m_128437_("completedSteps", 8);
        for (int i = 0; i < rows.size(); i++) {
            savedSteps.add(rows.m_128778_(i));
        }
        helper.m_246336_(
                restored != null
                        && expectedState.equals(restored.state().name())
                        && restored.payload().equals(saved.m_128469_("payload"))
                        && restored.attempts() == saved.m_128451_("attempts")
                        && restored.lastAttemptTick() == saved.m_128454_("lastAttemptTick")
                        && restored.nextEligibleTick() == saved.m_128454_("nextEligibleTick")
                        && restored.completedSteps().equals(savedSteps),
                "Reloaded " + expectedState + " journal must retain payload, retry budget, "
                        + "and completed steps");
    }

}
