/*
 * Turns a stored soul row into a client-side LivingEntity and draws it clipped into a square.
 * model builds the entity once per Id from the row's Type, Visual and Synced data and caches it.
 * Any Id that fails at any step goes into failed and yields null until it is removed from that
 * set. portrait calls model and renders the result. Both sets are package-visible so an owning
 * screen can prune them when its rows change.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.registries.ForgeRegistries;

public final class BannerSoulPortraits {
    final Map<UUID, LivingEntity> models = new HashMap<>();
    final Set<UUID> failed = new HashSet<>();

    public LivingEntity model(CompoundTag row) {
        UUID id = row.m_128342_("Id");
        // failed is checked before the cache, so an Id that broke while rendering stays hidden.
        if (failed.contains(id)) return null;
        if (models.containsKey(id)) return models.get(id);
        try {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(
                    ResourceLocation.m_135820_(row.m_128461_("Type")));
            LivingEntity entity;
            if (type == EntityType.f_20532_) {
                GameProfile profile = NbtUtils.m_129228_(row.m_128469_("Profile"));
                if (profile == null) profile = new GameProfile(id, "Soul");
                // profile is reassigned above, so it is not effectively final; this copy lets the
                // anonymous subclass capture it.
                GameProfile saved = profile;
                entity = new RemotePlayer(Minecraft.m_91087_().f_91073_, saved) {
                    @Override
                    public ResourceLocation m_108560_() {
                        return Minecraft.m_91087_().m_91109_().m_240306_(saved);
                    }
                };
            } else {
                Entity created = type == null ? null : type.m_20615_(Minecraft.m_91087_().f_91073_);
                // An unknown type id, or an entity that is not living, marks the Id failed instead
                // of throwing.
                if (!(created instanceof LivingEntity living)) {
                    failed.add(id);
                    return null;
                }
                entity = living;
            }
            CompoundTag visual = row.m_128469_("Visual").m_6426_();
            visual.m_128350_("Health", 20F);
            entity.m_20258_(visual);
            // Synced is a run of entries, each an index byte plus a value, ended by 0xFF or by the
            // end of the bytes; an empty array skips this step entirely.
            byte[] bytes = row.m_128463_("Synced");
            if (bytes.length > 0) {
                var buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
                try {
                    ArrayList<SynchedEntityData.DataValue<?>> fields = new ArrayList<>();
                    // Entries are read until the 0xFF end marker.
                    while (buffer.isReadable()) {
                        int index = buffer.readUnsignedByte();
                        if (index == 0xFF) break;
                        fields.add(SynchedEntityData.DataValue.m_252860_(buffer, index));
                    }
                    entity.m_20088_().m_135356_(fields);
                } finally {
                    // The buffer is released even when decoding throws; the exception then reaches
                    // the outer catch and marks the Id failed.
                    buffer.release();
                }
            }
            entity.m_21153_(entity.m_21233_());
            entity.f_20919_ = 0;
            entity.f_20916_ = 0;
            if (entity instanceof Mob mob) mob.m_21557_(true);
            entity.m_20340_(false);
            models.put(id, entity);
            return entity;
        } catch (RuntimeException exception) {
            failed.add(id);
            return null;
        }
    }

    public void portrait(GuiGraphics graphics, CompoundTag row, int x, int y, int size, float scale) {
        LivingEntity entity = model(row);
        if (entity == null) return;
        // Fits the model into size minus 5 pixels: with size 27 and a height of 2, entityScale is
        // 11 and there is no shrink; at a height of 30, entityScale floors at 1 and the pose
        // shrinks by 22/30.
        double height = Math.max(1.1D, Math.max(entity.m_20206_(), entity.m_20205_() * 1.2D));
        int entityScale = Math.max(1, (int) ((size - 5) / height));
        float visibleRatio = (float) Math.min(1D, (size - 5) / height);
        // The clip is given in coordinates multiplied by scale, because the caller draws under a
        // pose scaled by scale.
        graphics.m_280588_((int) (x * scale), (int) (y * scale), (int) ((x + size) * scale), (int) ((y + size) * scale));
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x + size / 2F, y + size - 3, 0F);
        graphics.m_280168_().m_85841_(visibleRatio, visibleRatio, 1F);
        try {
            InventoryScreen.m_274545_(
                    graphics, 0, 0, entityScale, 0F, 0F, entity);
        } catch (RuntimeException exception) {
            failed.add(row.m_128342_("Id"));
            models.remove(row.m_128342_("Id"));
        } finally {
            graphics.m_280168_().m_85849_();
            graphics.m_280618_();
        }
    }
}
