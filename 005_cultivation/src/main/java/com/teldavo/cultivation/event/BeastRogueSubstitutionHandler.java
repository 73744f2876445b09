/*
 * Intercepts beasts joining a server level while their natural-spawn substitution flag is set. If
 * the realm is at least Nascent Soul and both the habitability check and a random draw pass, it
 * spawns a wandering cultivator in the beast's place and cancels the beast's join. spawnDemonRogue
 * builds a spawn tag that forces demon race, human form, the wild-rogue source and the beast's
 * bloodline and realm. It finalizes the rogue with a difficulty built from the chunk, and gives
 * Qingqiu foxes a resident clan identity taken from the biome source.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.BeastRogueSubstitutionRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.RaceDrawRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.QingqiuRole;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuBiomeSource;

import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** Replaces some natural spawns of Nascent Soul or higher beasts with a human-form demon rogue. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BeastRogueSubstitutionHandler {
    private BeastRogueSubstitutionHandler() {}

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_) {
            return;
        }
        if (!(event.getEntity() instanceof BeastCombatant beast)) {
            return;
        }
        // Only natural spawns flagged for substitution are considered.
        if (!beast.pendingNaturalSpawnSubstitution()) {
            return;
        }
        // The flag is consumed once, whatever the outcome.
        beast.clearPendingNaturalSpawnSubstitution();
        // Realms are compared by enum ordinal, so the enum's declaration order decides which
        // realms count as at least Nascent Soul.
        if (!(event.getLevel() instanceof ServerLevel level)
                || beast.getRealm().ordinal() < Realm.NASCENT_SOUL.ordinal()) {
            return;
        }
        Entity entity = event.getEntity();
        BlockPos pos = entity.m_20183_();
        // The rules receive only whether m_76178_ is false for the fluid state at the spawn
        // position.
        if (!BeastRogueSubstitutionRules.isHabitableForHumanForm(
                !level.m_6425_(pos).m_76178_())) {
            return;
        }
        // Random draw deciding whether this spawn becomes a rogue.
        if (!BeastRogueSubstitutionRules.substitutes(level.m_7328_(), pos)) {
            return;
        }
        // The beast's join is cancelled only when a rogue was actually added; otherwise the beast
        // spawns normally.
        if (spawnDemonRogue(level, beast, entity, pos) != null) {
            event.setCanceled(true);
        }
    }

    @Nullable
    private static WanderingCultivatorEntity spawnDemonRogue(
            ServerLevel level, BeastCombatant beast, Entity original, BlockPos pos
    ) {
        BeastLineage lineage = beast.bloodline();
        // A beast without a bloodline gets no rogue and keeps its spawn.
        if (lineage == null) {
            return null;
        }
        WanderingCultivatorEntity rogue = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (rogue == null) {
            return null;
        }
        // The rogue takes the original's position, yaw and pitch.
        rogue.m_7678_(original.m_20185_(), original.m_20186_(), original.m_20189_(),
                original.m_146908_(), original.m_146909_());

        // This tag is passed to m_6518_ as its tag argument alongside the NATURAL spawn type.
        CompoundTag spawnTag = new CompoundTag();
        spawnTag.m_128359_("raceSpawnSource", RaceDrawRules.Source.WILD_ROGUE.name());
        spawnTag.m_128359_("forcedRaceId", Race.DEMON.id());
        spawnTag.m_128359_("forcedBloodlineId", lineage.id());
        spawnTag.m_128379_("forcedHumanForm", true);

        Realm realm = beast.getRealm();
        // A null realm leaves forcedRealmId out of the tag.
        if (realm != null) {
            spawnTag.m_128359_("forcedRealmId", realm.id());
        }

        // Shifting right by 4 gives chunk coordinates, so x = -17 maps to chunk -2. A null chunk
        // contributes 0L to the difficulty.
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        DifficultyInstance difficulty = new DifficultyInstance(
                level.m_46791_(), level.m_46468_(), chunk == null ? 0L : chunk.m_6319_(),
                level.m_46940_());
        rogue.m_6518_(level, difficulty, MobSpawnType.NATURAL, null, spawnTag);
        // The clan lookup runs only when the chunk generator's biome source is a
        // QingqiuBiomeSource.
        if ((lineage == BeastLineage.QINGQIU_FOX)
                && (level.m_7726_().m_8481_().m_62218_()
                instanceof QingqiuBiomeSource source)) {
            // Qingqiu foxes join the clan that owns the spawn position, if any.
            java.util.OptionalInt clan = source.clanAt(pos.m_123341_(), pos.m_123343_());
            if (clan.isPresent()) {
                rogue.initializeQingqiuIdentity(QingqiuRole.RESIDENT, clan.getAsInt());
            }
        }
        // If the level rejects the rogue, m_146870_ is called on it and null is returned, so the
        // beast's join goes ahead.
        if (!level.m_7967_(rogue)) {
            rogue.m_146870_();
            return null;
        }
        return rogue;
    }
}
