package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.realm.Realm;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * The retired standalone soul reaper. Its role moved to Difu-resident wandering cultivators;
 * this type stays registered only so old saves still load, and SoulReaperOrderHandler discards
 * every one that joins a server level. It keeps the realm it was saved with ("Realm").
 */
public class SoulReaperEntity extends PathfinderMob {
    private Realm realm = Realm.MORTAL;

    public SoulReaperEntity(EntityType<? extends SoulReaperEntity> type, Level level) {
        super(type, level);
    }

    /** The realm the reaper was saved with. */
    public Realm getRealm() {
        return realm;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Realm")) realm = Realm.byId(tag.m_128461_("Realm"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("Realm", realm.id());
    }
}
