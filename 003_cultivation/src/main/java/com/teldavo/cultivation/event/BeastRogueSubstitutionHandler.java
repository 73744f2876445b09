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
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuRegionIdentity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Replaces a naturally spawned beast of high enough realm with a demon rogue in human form, when the substitution rules allow it.
 * The decision is made when the beast joins the level.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BeastRogueSubstitutionHandler {

    /**
     * Not instantiated; holds only the join-event handler.
     */
    private BeastRogueSubstitutionHandler() {
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_) {
            return;
        }
        if (!(event.getEntity() instanceof BeastCombatant beast)) {
            return;
        }
        // Most joins end here, before any block is looked at.
        if (!beast.pendingNaturalSpawnSubstitution()) {
            return;
        }
        // The flag is cleared before any other check, so each beast gets exactly one attempt. A
        // beast rejected below is not retried when it joins again.
        beast.clearPendingNaturalSpawnSubstitution();

        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Only beasts at Nascent Soul or above can take human form.
        if (beast.getRealm().ordinal() < Realm.NASCENT_SOUL.ordinal()) {
            return;
        }

        // The joining beast itself; the rogue copies its position and facing.
        Entity substitute = event.getEntity();
        BlockPos pos = substitute.m_20183_();
        // Both rule checks must pass. If either fails, the beast stays and joins as usual.
        if (!BeastRogueSubstitutionRules.isHabitableForHumanForm(!level.m_6425_(pos).m_76178_())) {
            return;
        }

        if (!BeastRogueSubstitutionRules.substitutes(level.m_7328_(), pos)) {
            return;
        }

        // The join is cancelled only when a rogue was actually added, so a failed spawn never
        // leaves the spot empty.
        if (spawnDemonRogue(level, beast, substitute, pos) != null) {
            // The rogue takes the beast's place.
            event.setCanceled(true);
        }
    }

    /**
     * Spawns a demon rogue of the beast's bloodline and realm where the beast stood. Returns null when nothing was spawned.
     */
    @Nullable
    private static WanderingCultivatorEntity spawnDemonRogue(ServerLevel level,
                                                             BeastCombatant beast,
                                                             Entity victim,
                                                             BlockPos victimPos) {
        // Without a bloodline there is no rogue and the beast stays.
        BeastLineage lineage = beast.bloodline();
        if (lineage == null) {
            return null;
        }

        // Entity creation may yield null; the beast then stays.
        WanderingCultivatorEntity rogue = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (rogue == null) {
            return null;
        }
        rogue.m_7678_(victim.m_20185_(), victim.m_20186_(), victim.m_20189_(), victim.m_146908_(), victim.m_146909_());

        // These keys force the rogue's race, bloodline, human form and realm when it is
        // initialised below. The realm key is left out when the beast has none.
        CompoundTag spawnTag = new CompoundTag();
        spawnTag.m_128359_("raceSpawnSource", RaceDrawRules.Source.WILD_ROGUE.name());
        spawnTag.m_128359_("forcedRaceId", Race.DEMON.id());
        spawnTag.m_128359_("forcedBloodlineId", lineage.id());
        spawnTag.m_128379_("forcedHumanForm", true);
        Realm beastRealm = beast.getRealm();
        if (beastRealm != null) {
            spawnTag.m_128359_("forcedRealmId", beastRealm.id());
        }

        // Block to chunk coordinates: >> 4 divides by 16 rounding down, so x = 37 gives chunk 2
        // and x = -1 gives chunk -1. When no chunk is returned, 0 is used instead of the chunk's
        // value.
        LevelChunk chunk = level.m_7726_().m_7131_(
                victimPos.m_123341_() >> 4, victimPos.m_123343_() >> 4);
        DifficultyInstance difficulty = new DifficultyInstance(level.m_46791_(), level.m_46468_(),
                chunk == null ? 0L : chunk.m_6319_(), level.m_46940_());

        // Initialised with the forced values before it is added to the level.
        rogue.m_6518_(level, difficulty, MobSpawnType.NATURAL, null, spawnTag);

        // A Qingqiu fox rogue joins the clan of the Qingqiu region it spawned in, if any.
        if (lineage == BeastLineage.QINGQIU_FOX
                && level.m_7726_().m_8481_().m_62218_()
                instanceof QingqiuBiomeSource qingqiu) {
            // Outside any region the lookup is null and the rogue gets no clan.
            QingqiuRegionIdentity.Region region = qingqiu.regionAt(
                    victimPos.m_123341_(), victimPos.m_123343_(),
                    level.m_7726_().m_214994_().m_224579_());
            if (region != null) {
                rogue.initializeQingqiuIdentity(QingqiuRole.RESIDENT, region.clan());
            }
        }
        // Adding the entity may fail; the unused rogue is discarded then.
        if (!level.m_7967_(rogue)) {
            rogue.m_146870_();
            return null;
        }

        return rogue;
    }
}
