package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeSpawnEggItem;

import org.jetbrains.annotations.NotNull;

/**
 * A wandering cultivator spawn egg of one realm: used on a block, it places a cultivator born from the egg
 * (SPAWN_EGG) with its realm handed as the spawn tag's {@code forcedRealmId}, as the NPC game tests spawn them.
 */
public class CultivatorRealmSpawnEggItem extends ForgeSpawnEggItem {
    private final Realm realm;

    public CultivatorRealmSpawnEggItem(Realm realm, int bgColor, int hlColor, Item.Properties props) {
        super(ModEntities.WANDERING_CULTIVATOR, bgColor, hlColor, props);
        this.realm = realm;
    }

    /** The realm the egg's cultivator is born at. */
    public Realm realm() {
        return realm;
    }

    /**
     * useOn: the cultivator stands in the block next to the clicked face; the egg is spent (not in creative) once it
     * joined the level, and kept when it could not be created or added.
     */
    @Override
    @NotNull
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        if (level.f_46443_ || !(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.m_19078_(level.f_46443_);
        }
        BlockPos spawnPos = context.m_8083_().m_121945_(context.m_43719_());
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(serverLevel);
        if (npc == null) return InteractionResult.FAIL;
        npc.m_7678_(spawnPos.m_123341_() + 0.5D, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5D,
                serverLevel.m_213780_().m_188501_() * 360f, 0f);
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("forcedRealmId", realm.id());
        npc.m_6518_(serverLevel, serverLevel.m_6436_(spawnPos), MobSpawnType.SPAWN_EGG, null, tag);
        npc.m_21530_();
        if (!serverLevel.m_7967_(npc)) return InteractionResult.FAIL;
        Player player = context.m_43723_();
        if (player != null && !player.m_150110_().f_35937_) {
            context.m_43722_().m_41774_(1);
        }
        return InteractionResult.CONSUME;
    }
}
