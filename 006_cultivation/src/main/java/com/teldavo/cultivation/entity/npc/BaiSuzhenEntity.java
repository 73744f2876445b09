/*
 * Spawns a fixed named NPC. Its spawn setup writes forced realm, sub-stage, race, bloodline and
 * human-form entries into the spawn tag, delegates to WanderingCultivatorEntity, and then applies
 * its presentation.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jetbrains.annotations.Nullable;

/**
 * 白素贞 — a wandering cultivator that always spawns as a peak Tribulation
 * Transcendence demon of the Baishe lineage, in human form.
 */
public final class BaiSuzhenEntity extends WanderingCultivatorEntity {
    public BaiSuzhenEntity(EntityType<? extends WanderingCultivatorEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public MutableComponent getCultivatorName() {
        // The displayed name comes from a translation key, while the storage name below is a fixed
        // literal.
        return Component.m_237115_("entity.teldavo_cultivation.bai_suzhen");
    }

    @Override
    public String getCultivatorNameStorage() {
        return "白素贞";
    }

    @Override
    @Nullable
    public SpawnGroupData m_6518_(
            ServerLevelAccessor level,
            DifficultyInstance difficulty,
            MobSpawnType reason,
            @Nullable SpawnGroupData data,
            @Nullable CompoundTag tag
    ) {
        // Writes into a copy so the caller's tag is not modified; a null tag starts empty. Forced
        // keys already present in the tag are overwritten.
        var copy = tag == null ? new CompoundTag() : tag.m_6426_();
        copy.m_128359_("forcedRealmId", Realm.TRIBULATION_TRANSCENDENCE.id());
        copy.m_128359_("forcedSubStageId", SubStage.PEAK.id());
        copy.m_128359_("forcedRaceId", Race.DEMON.id());
        copy.m_128359_("forcedBloodlineId", BeastLineage.BAISHE.id());
        copy.m_128379_("forcedHumanForm", true);
        // The copy, not the original tag, is passed up, so the forced entries reach the superclass
        // spawn setup.
        var spawn = super.m_6518_(level, difficulty, reason, data, copy);
        // Runs only after the superclass setup has finished; the superclass result is returned
        // unchanged.
        configureBaiSuzhenPresentation();
        return spawn;
    }
}
