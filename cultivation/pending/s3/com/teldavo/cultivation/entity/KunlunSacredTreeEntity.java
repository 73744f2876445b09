package com.teldavo.cultivation.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class KunlunSacredTreeEntity extends Entity {
    public KunlunSacredTreeEntity(EntityType<? extends KunlunSacredTreeEntity> type, Level level) {
        super(type, level);
    }
}
