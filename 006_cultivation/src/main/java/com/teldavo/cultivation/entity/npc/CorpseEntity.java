/*
 * Implements a non-living corpse entity that keeps the identity and loot of a dead player,
 * villager, wandering NPC or beast, and later replaces itself with bone remains blocks. One of the
 * setup methods fills the synced identity and appearance data and stamps the creation time. The
 * tick then applies gravity, handles lava, burning and revival, and tries to decay once the
 * effective age reaches one day, retrying later with jitter when no bones can be placed. Loot
 * lives in the inner container: changes made by this class raise internalLootMutationDepth, while
 * outside changes to a corpse bound to an NPC death receipt must be approved by
 * prepareExternalLootMutation or are rolled back to lootMutationBaseline. Open loot menus are
 * tracked per player and are closed, with the cursor item returned, before any bulk move of the
 * loot.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.block.BoneRemainsBlockEntity;
import com.teldavo.cultivation.cultivation.BloodEssenceRules;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.sect.StoredNameResolver;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.event.EarthOriginRevivalHandler;
import com.teldavo.cultivation.inventory.CorpseLootMenu;
import com.teldavo.cultivation.inventory.GrowingNpcInventory;
import com.teldavo.cultivation.inventory.JournaledLootMenu;
import com.teldavo.cultivation.inventory.PlayerItemReturn;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.floating.FloatingSectInheritance;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuWarehouse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.ForgeGameTestHooks;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Non-living corpse left behind by players, NPCs, villagers and beasts. It holds the dead owner's
 * loot, cannot be damaged, and decays into bone remains after a while.
 */
public class CorpseEntity extends Entity {
    /** One full Minecraft day at 20 ticks/second before the body turns to bones. */
    public static final long DECAY_AFTER_GAME_TICKS = 24000L;
    /** Decay runs this many times faster once the loot has been disturbed. */
    public static final int DISTURBED_DECAY_MULTIPLIER = 4;
    /**
     * 24000 / 4 = 6000 ticks. A corpse whose loot is disturbed at the moment it is created reaches
     * the 24000-tick limit after 6000 ticks, because effectiveDecayAgeTicks counts every tick
     * after the disturbance four times.
     */
    public static final long DISTURBED_DECAY_AFTER_GAME_TICKS = DECAY_AFTER_GAME_TICKS / DISTURBED_DECAY_MULTIPLIER;
    // Current movement provenance version; saves without it are treated as legacy (version 0).
    private static final int MOVEMENT_PROVENANCE_SCHEMA_VERSION = 1;
    /** Initial loot capacity of a corpse. */
    public static final int LOOT_SLOTS = 54;
    /**
     * Reads the live container size rather than LOOT_SLOTS, because ensureCapacity can grow the
     * container past 54 slots. Every slot loop in this class calls this again, so loops stay
     * correct after growth.
     */
    private int lootSlots() { return lootInventory.m_6643_(); }

    /**
     * Each accessor is registered against CorpseEntity, given its default in m_8097_, written by
     * the setup methods and by load, and read through the getters. Because the values sit in the
     * entity's synced data, the client sees the same identity and appearance as the server.
     */
    private static final EntityDataAccessor<String> DATA_OWNER_NAME =
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Boolean> DATA_NPC_CORPSE =
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_NPC_SKIN_VARIANT =
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_NPC_DIFU_REAPER =
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_NPC_SURNAME_IDX =
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_NPC_GIVEN_IDX =
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<String> DATA_BEAST_APPEARANCE =
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135030_);
    /** Synchronized aptitude snapshot recorded at death. */
    private static final EntityDataAccessor<CompoundTag> DATA_APTITUDE =
            SynchedEntityData.m_135353_(CorpseEntity.class, EntityDataSerializers.f_135042_);

    /** Vanilla entity reach distances, used with a small buffer for precise corpse picking. */
    private static final double SURVIVAL_ENTITY_REACH = 4.5D;
    /**
     * Each reach is extended by CORPSE_PRECISE_REACH_BUFFER for the picking ray: 4.5 + 0.75 = 5.25
     * in survival and 5.0 + 0.75 = 5.75 in creative. accelerateDecay uses these two reaches
     * without the buffer.
     */
    private static final double CREATIVE_ENTITY_REACH = 5.0D;
    private static final double CORPSE_PRECISE_REACH_BUFFER = 0.75D;
    /**
     * Inflates the box around the view ray by 1.35 blocks on every side, only to collect candidate
     * corpses; a candidate counts only if its oriented box is actually hit within reach.
     */
    private static final double CORPSE_PRECISE_SCAN_MARGIN = 1.35D;
    /** Half extents and center height of the yaw-oriented body box used for precise picking. */
    private static final double CORPSE_PRECISE_HALF_WIDTH = 0.42D;
    /**
     * Full box size is 0.84 wide, 2.1 long and 0.9 high. With the centre 0.35 above the entity
     * position, the box spans from 0.1 below the feet to 0.8 above them.
     */
    private static final double CORPSE_PRECISE_HALF_LENGTH = 1.05D;
    private static final double CORPSE_PRECISE_HALF_HEIGHT = 0.45D;
    private static final double CORPSE_PRECISE_CENTER_Y = 0.35D;
    /**
     * Squared distance, so a loot menu stays valid up to 8 blocks from the corpse (8 × 8 = 64).
     */
    private static final double OPEN_MENU_MAX_DISTANCE_SQR = 64.0D;

    /**
     * Sole store of the loot. Its overrides route outside changes of a receipt-bound corpse
     * through the receipt journal and keep lootMutationBaseline in step.
     */
    private final CorpseLootContainer lootInventory = new CorpseLootContainer();
    /** Slot contents as of the last accepted loot mutation. */
    private final List<ItemStack> lootMutationBaseline = new ArrayList<>();
    /**
     * One entry per player UUID; opening again replaces the entry. The map lets closeOpenLootMenus
     * reach every live view before loot is moved, cleared or the entity is removed.
     */
    private final Map<UUID, OpenLootMenu> openLootMenus = new HashMap<>();
    /**
     * Set together with npcDeathLootCommitSnapshot by either commitNpcDeathLoot overload, and
     * restored on load only when it equals the owner UUID. A non-null value means a second commit
     * can only report ALREADY_COMMITTED or REJECTED.
     */
    @Nullable private UUID npcDeathLootCommitOwner;
    /**
     * Non-null only while npcDeathLootCommitOwner is also set; load enforces this pairing. A
     * non-null id switches the container overrides to the journal-approved path.
     */
    @Nullable private UUID npcDeathReceiptId;
    /**
     * Ownership snapshot as committed, with empty stacks dropped. matchesReceipt and
     * matchesCommittedNpcDeathLoot compare against it slot by slot, in order and by count.
     */
    private final List<ItemStack> npcDeathLootCommitSnapshot = new ArrayList<>();
    /**
     * When true, decay places a single bone block and no skull, and moveItemIntoLoot skips its fit
     * check for corpses with a beast appearance.
     */
    private boolean demonRemains;

    public boolean hasDemonRemains() {
        return demonRemains;
    }

    /**
     * Set when the owner's realm rank is 2. Immortal remains are extinguished every tick, ignore
     * lava and fire damage, refuse flint and steel, and decay into the immortal bone block.
     */
    private boolean immortalRemains;

    public boolean hasImmortalRemains() {
        return immortalRemains;
    }

    /**
     * Long.MIN_VALUE means the value is unset. Creation time is filled by ensureCreationTime on
     * the first server tick when a setup method ran on the client or the save lacked it.
     */
    private long createdGameTime = Long.MIN_VALUE;
    /**
     * Stays Long.MIN_VALUE until markLootDisturbed records the first outside loot change; later
     * changes keep the first time.
     */
    private long lootDisturbedGameTime = Long.MIN_VALUE;
    /**
     * Counter rather than flag so nested internal mutations restore correctly in their finally
     * blocks. While above zero, container changes skip journal approval and never count as
     * disturbance.
     */
    private int internalLootMutationDepth;
    /**
     * Age read from the lifeTicks field of saves that lack createdGameTime. It is converted once
     * into a creation time, then zeroed.
     */
    private int legacyLifeTicks;
    /**
     * Not saved, so the guard-fall repair check runs once for each loaded instance.
     */
    private boolean movementSafetyRepairChecked;
    /** Depth of loot mutations already approved through the receipt journal. */
    private int journalAuthorizedLootMutationDepth;
    /**
     * New corpses start at the current version; load sets 0 when the save has no version.
     */
    private int movementProvenanceSchemaVersion = MOVEMENT_PROVENANCE_SCHEMA_VERSION;

    public CorpseEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = false;
        this.f_19811_ = true;
        // Records 54 empty slots as the baseline, so the first container change has a full
        // slot-aligned list to compare against.
        refreshLootMutationBaseline();
    }

    /**
     * Player path. When the owner has no cultivation capability, the qi layer is not stored, both
     * remains flags stay false and the aptitude becomes UNKNOWN.
     */
    public void setupCorpse(ServerPlayer owner) {
        // Snapshot the owner's qi layer for Tao Tie.
        CultivationCapability.get(owner).ifPresent(data ->
                getPersistentData().m_128356_("TaotieCorpseQiLayer158", data.getQiLayer()));
        EarthOriginRevivalHandler.rememberPlayerCorpse(owner, this);
        CultivationCapability.get(owner).ifPresent(data -> {
            demonRemains = data.getRace() == Race.DEMON;
            // Rank 2 is the only rank that produces immortal remains here; every other rank leaves
            // the flag false.
            immortalRemains = BloodEssenceRules.rank(data.getRealm()) == 2;
        });
        f_19804_.m_135381_(DATA_OWNER_NAME, owner.m_36316_().getName());
        f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        setAptitude(CultivationCapability.get(owner)
                .map(data -> CorpseAptitudeSnapshot.ofPlayer(data, owner.m_36316_().getName()))
                .orElse(CorpseAptitudeSnapshot.UNKNOWN));
        copyRotation(owner.m_146908_());
        initializeCreationTime();
    }

    /**
     * Villagers carry no cultivation data. Store the serialized display name and a compact
     * appearance signature built from the villager data and baby flag.
     */
    public void setupVillagerCorpse(net.minecraft.world.entity.npc.Villager owner) {
        // Stores the villager's name in serialized text form, unlike the player path, which stores
        // the profile name; getOwnerDisplayName passes either string to
        // StoredNameResolver.display.
        f_19804_.m_135381_(DATA_OWNER_NAME, Component.Serializer.m_130703_(owner.m_7755_()));
        f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        f_19804_.m_135381_(DATA_NPC_CORPSE, true);
        net.minecraft.nbt.CompoundTag snapshot = new net.minecraft.nbt.CompoundTag();
        owner.m_20240_(snapshot);
        // The signature has the form "villager|" + villager data tag + "|" + baby flag. Load
        // relies on the "villager|" prefix to keep villager corpses from being inferred as demon
        // remains.
        f_19804_.m_135381_(DATA_BEAST_APPEARANCE, "villager|"
                + snapshot.m_128469_("VillagerData") + "|" + owner.m_6162_());
        copyRotation(owner.m_146908_());
        initializeCreationTime();
    }

    public void setupNpcCorpse(WanderingCultivatorEntity owner) {
        // Preserve the NPC's qi layer for Tao Tie and its Qingqiu settlement site, if any.
        getPersistentData().m_128356_("TaotieCorpseQiLayer158", owner.qiLayer());
        CompoundTag family = owner.getPersistentData().m_128469_("QingqiuSettlement");
        // Tag type 4 is the NBT long type, so the settlement site is copied only when it was
        // stored as a long.
        if (family.m_128425_("Site", 4)) {
            getPersistentData().m_128356_("QingqiuOwnerSite", family.m_128454_("Site"));
        }
        demonRemains = owner.race() == Race.DEMON;
        immortalRemains = BloodEssenceRules.rank(owner.getRealm()) == 2;
        f_19804_.m_135381_(DATA_OWNER_NAME, owner.getCultivatorNameStorage());
        f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        f_19804_.m_135381_(DATA_NPC_CORPSE, true);
        f_19804_.m_135381_(DATA_NPC_SKIN_VARIANT, owner.getSkinVariant());
        f_19804_.m_135381_(DATA_NPC_DIFU_REAPER, owner.isDifuReaper());
        f_19804_.m_135381_(DATA_NPC_SURNAME_IDX, owner.getSurnameIdx());
        f_19804_.m_135381_(DATA_NPC_GIVEN_IDX, owner.getGivenIdx());
        f_19804_.m_135381_(DATA_BEAST_APPEARANCE, BeastCorpseAppearance.fromNpc(owner));
        setAptitude(CorpseAptitudeSnapshot.ofNpc(owner));
        copyRotation(owner.m_146908_());
        initializeCreationTime();
    }

    /**
     * Rebuilds an NPC corpse's identity and appearance from a stored death receipt instead of a
     * live NPC.
     */
    public void setupNpcCorpse(NpcDeathReceiptSavedData.Receipt receipt) {
        // A null receipt leaves the corpse at its defaults, including an unset creation time,
        // which the first server tick then fills.
        if (receipt == null) {
            return;
        }
        demonRemains = receipt.demonRemains();
        immortalRemains = receipt.immortalRemains();
        f_19804_.m_135381_(DATA_OWNER_NAME, receipt.ownerName());
        f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(receipt.ownerUuid()));
        f_19804_.m_135381_(DATA_NPC_CORPSE, true);
        f_19804_.m_135381_(DATA_NPC_SKIN_VARIANT, receipt.skinVariant());
        f_19804_.m_135381_(DATA_NPC_DIFU_REAPER, receipt.difuReaper());
        f_19804_.m_135381_(DATA_NPC_SURNAME_IDX, receipt.surnameIdx());
        f_19804_.m_135381_(DATA_NPC_GIVEN_IDX, receipt.givenIdx());
        f_19804_.m_135381_(DATA_BEAST_APPEARANCE, receipt.beastAppearance());
        setAptitude(receipt.aptitude());
        copyRotation(receipt.yaw());
        initializeCreationTime();
    }

    public void setupBeastCorpse(BeastCombatant beast) {
        // Carries the beast's MowuConverted171 flag over to the corpse's own persistent data,
        // false when the beast lacks it.
        getPersistentData().m_128379_("MowuConverted171",
                beast.asEntity().getPersistentData().m_128471_("MowuConverted171"));
        // Every beast corpse is demon remains, so its bones take one block with no skull.
        demonRemains = true;
        immortalRemains = BloodEssenceRules.rank(beast.getRealm()) == 2;
        net.minecraft.world.entity.LivingEntity body = beast.asEntity();
        f_19804_.m_135381_(DATA_OWNER_NAME, body.m_7755_().getString());
        f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(body.m_20148_()));
        f_19804_.m_135381_(DATA_NPC_CORPSE, true);
        // Xuanyuan bodies are drawn at 0.8; Jiaoren always at full size; other babies use their own scale.
        float scale = beast.beastLineage() == BeastLineage.XUAN_YUAN ? 0.8F : 1.0F;
        // Worked example: a XUAN_YUAN baby whose own scale is 0.5 ends at 0.8 × 0.5 = 0.4; a
        // JIAO_REN baby stays at 1.0; any other adult stays at 1.0.
        if (beast.beastLineage() == BeastLineage.JIAO_REN) {
            scale = 1.0F;
        } else if (body.m_6162_()) {
            scale *= body.m_6134_();
        }
        // Checked last, so a ShiyuanGuyanEntity's bodyScale overrides both the lineage and the
        // baby adjustments.
        if (body instanceof com.teldavo.cultivation.entity.ShiyuanGuyanEntity ancient) {
            scale = ancient.bodyScale();
        }
        // The corpse keeps the visible appearance, including gender, of the body it replaces.
        f_19804_.m_135381_(DATA_BEAST_APPEARANCE,
                beast.beastLineage() == BeastLineage.QINGQIU_FOX
                        ? BeastCorpseAppearance.fromFox(body)
                        : beast.beastLineage() == BeastLineage.MAOYAO
                        ? BeastCorpseAppearance.fromCat(body)
                        : BeastCorpseAppearance.encode(beast.beastLineage(), beast.isGenderMale(), scale));
        setAptitude(CorpseAptitudeSnapshot.ofNativeBeast(beast));
        copyRotation(body.m_146908_());
        initializeCreationTime();
    }

    /**
     * Decodes the synced aptitude tag on every call, so any change written through setAptitude is
     * visible to later reads on both sides.
     */
    public CorpseAptitudeSnapshot snapshot() {
        return CorpseAptitudeSnapshot.fromNbt(f_19804_.m_135370_(DATA_APTITUDE));
    }

    /**
     * A null snapshot is stored as UNKNOWN, so the synced tag always holds a decodable value.
     */
    private void setAptitude(CorpseAptitudeSnapshot snapshot) {
        f_19804_.m_135381_(DATA_APTITUDE, (snapshot == null
                ? CorpseAptitudeSnapshot.UNKNOWN : snapshot).toNbt());
    }

    /** Server-side: marks one aptitude kind as stolen; returns false if unknown or already stolen. */
    public boolean markStolen(CorpseAptitudeSnapshot.Kind kind) {
        // Only the server changes the stolen marks; a client call always returns false.
        if (m_9236_().f_46443_ || kind == null) {
            return false;
        }
        CorpseAptitudeSnapshot current = snapshot();
        if (!current.known() || current.isStolen(kind)) {
            return false;
        }
        // Writes the whole updated snapshot back into synced data, so the client learns of the
        // stolen kind too.
        setAptitude(current.withStolen(kind));
        return true;
    }

    /** Turns the corpse into bones now; loot moves into the remains rather than dropping. */
    public boolean devourIntoBones() {
        // A client call or an already removed entity does nothing.
        if (m_9236_().f_46443_ || m_213877_()) {
            return false;
        }
        if (decayIntoBones()) {
            return true;
        }
        // No room for bones right now: mark the body fully decayed so the next tick retries.
        acceleratedDecayTicks = DECAY_AFTER_GAME_TICKS;
        nextDecayAttemptGameTime = Long.MIN_VALUE;
        return false;
    }

    /** Empty for player corpses; otherwise an encoded appearance signature. */
    public String beastAppearance() {
        return f_19804_.m_135370_(DATA_BEAST_APPEARANCE);
    }

    private void copyRotation(float yaw) {
        m_146922_(yaw);
        this.f_19859_ = yaw;
    }

    private void initializeCreationTime() {
        // On the client this leaves createdGameTime unset; on a server it stamps the current game
        // time.
        if (m_9236_() instanceof ServerLevel serverLevel) {
            createdGameTime = serverLevel.m_46467_();
        }
    }

    public String getOwnerName() {
        return this.f_19804_.m_135370_(DATA_OWNER_NAME);
    }

    public Component getOwnerDisplayName() {
        return StoredNameResolver.display(getOwnerName());
    }

    @Nullable
    public UUID getOwnerUuid() {
        // Returns null when no UUID was ever set, as for a corpse still at its defaults.
        return this.f_19804_.m_135370_(DATA_OWNER_UUID).orElse(null);
    }

    public boolean isNpcCorpse() {
        return f_19804_.m_135370_(DATA_NPC_CORPSE);
    }

    public int getNpcSkinVariant() {
        return f_19804_.m_135370_(DATA_NPC_SKIN_VARIANT);
    }

    public boolean isNpcDifuReaperCorpse() {
        return f_19804_.m_135370_(DATA_NPC_DIFU_REAPER);
    }

    public int getNpcSurnameIdx() {
        return f_19804_.m_135370_(DATA_NPC_SURNAME_IDX);
    }

    public int getNpcGivenIdx() {
        return f_19804_.m_135370_(DATA_NPC_GIVEN_IDX);
    }

    /** Stores a copy of the stack; returns true only if all of it was stored. Nothing is dropped. */
    public boolean moveItemIntoLoot(ItemStack stack) {
        // An empty stack counts as fully stored, without touching the container.
        if (stack.m_41619_()) {
            return true;
        }
        // A demon corpse with a beast appearance tries the insert even when canFitCompletely would
        // fail; the return value then reports whether a remainder was left. Any other corpse
        // inserts only when the whole stack fits, so it is stored all or nothing.
        if ((demonRemains && !beastAppearance().isEmpty()) || canFitCompletely(stack)) {
            // Internal mutation: does not count as the loot being disturbed.
            internalLootMutationDepth++;
            try {
                // Inserts a copy, so the caller's stack is never changed by this method.
                ItemStack remainder = lootInventory.m_19173_(stack.m_41777_());
                // The change notification runs while the depth is raised, so the container
                // override skips journal approval and disturbance and just refreshes the baseline.
                lootInventory.m_6596_();
                return remainder.m_41619_();
            } finally {
                internalLootMutationDepth--;
            }
        }
        return false;
    }

    public enum NpcDeathLootCommitResult {
        COMMITTED,
        ALREADY_COMMITTED,
        REJECTED
    }

    @Nullable
    public UUID getNpcDeathReceiptId() {
        return npcDeathReceiptId;
    }

    public boolean hasNpcDeathReceipt() {
        return npcDeathReceiptId != null;
    }

    /**
     * True for a corpse that holds loot but has no death receipt bound to it.
     */
    public boolean isMarkerlessAndNonEmpty() {
        return npcDeathReceiptId == null && hasLoot();
    }

    public boolean matchesReceipt(NpcDeathReceiptSavedData.Receipt receipt) {
        // All four checks must hold: the receipt id, its owner equal to the committed owner, its
        // destination equal to this entity's UUID, and its ownership snapshot equal to the
        // committed one in order and count.
        return receipt != null
                && receipt.receiptId().equals(npcDeathReceiptId)
                && receipt.ownerUuid().equals(npcDeathLootCommitOwner)
                && receipt.destinationUuid().equals(m_20148_())
                && NpcDeathReceiptSavedData.sameOrderedStacks(npcDeathLootCommitSnapshot, receipt.ownershipSnapshot());
    }

    /** Matches the receipt and also holds exactly the receipt's remaining loot. */
    public boolean matchesReceiptRemainder(NpcDeathReceiptSavedData.Receipt receipt) {
        // Also compares the current non-empty loot, in slot order, with the receipt's remaining
        // loot; any taken, added or reordered stack makes this false.
        return matchesReceipt(receipt)
                && NpcDeathReceiptSavedData.sameOrderedStacks(lootSnapshot(), receipt.remainingLoot());
    }

    /** Removes this corpse as a duplicate once its receipt's loot has already moved to bones. */
    public boolean discardDuplicateAfterBoneExternalization(NpcDeathReceiptSavedData.Receipt receipt) {
        // Only on the server and only when this body still holds exactly the receipt's remainder;
        // the loot is cleared internally before the entity is discarded.
        if (!m_9236_().f_46443_ && matchesReceiptRemainder(receipt)) {
            clearLootInternally();
            m_146870_();
            return true;
        }
        return false;
    }

    /** True only for the exact snapshot already committed under this owner. */
    public boolean matchesCommittedNpcDeathLoot(UUID ownerUuid, List<ItemStack> ownershipSnapshot) {
        // The incoming snapshot is normalized by dropping empty stacks before the ordered
        // comparison, so empty entries do not change the outcome.
        return ownerUuid != null && ownershipSnapshot != null
                && ownerUuid.equals(npcDeathLootCommitOwner)
                && sameOrderedSnapshot(npcDeathLootCommitSnapshot, copyNonEmpty(ownershipSnapshot));
    }

    /**
     * Adds an NPC's death loot to this corpse, all or nothing. A repeated commit with the same owner
     * and ownership snapshot reports ALREADY_COMMITTED; any other second commit is rejected.
     */
    public NpcDeathLootCommitResult commitNpcDeathLoot(
            UUID ownerUuid, List<ItemStack> ownershipSnapshot, List<ItemStack> lootStacks) {
        // Refused on the client, for null arguments, for a non-NPC corpse, or when the given owner
        // is not this corpse's owner.
        if (m_9236_().f_46443_ || ownerUuid == null || ownershipSnapshot == null
                || lootStacks == null || !isNpcCorpse() || !ownerUuid.equals(getOwnerUuid())) {
            return NpcDeathLootCommitResult.REJECTED;
        }
        List<ItemStack> normalizedOwnership = copyNonEmpty(ownershipSnapshot);
        // Once a commit exists, the same owner and ownership snapshot report ALREADY_COMMITTED
        // without adding loot again; anything else is REJECTED.
        if (npcDeathLootCommitOwner != null) {
            return npcDeathLootCommitOwner.equals(ownerUuid)
                    && sameOrderedSnapshot(npcDeathLootCommitSnapshot, normalizedOwnership)
                    ? NpcDeathLootCommitResult.ALREADY_COMMITTED
                    : NpcDeathLootCommitResult.REJECTED;
        }
        // Stages the insert on a copy of the current slots, so a stack that does not fit rejects
        // the whole commit and leaves the real loot unchanged.
        GrowingNpcInventory staged = new GrowingNpcInventory(lootSlots(), false);
        for (int slot = 0; slot < lootSlots(); slot++) {
            staged.m_6836_(slot, lootInventory.m_8020_(slot).m_41777_());
        }
        List<ItemStack> legalLootStacks = new ArrayList<>();
        for (ItemStack incoming : lootStacks) {
            // Each incoming stack is handed to NpcCultivationLoadout.addLegalStackCopies, which
            // appends what it accepts to legalLootStacks; only that list is inserted.
            NpcCultivationLoadout.addLegalStackCopies(legalLootStacks, incoming);
        }
        for (ItemStack incoming : legalLootStacks) {
            // Any remainder from the staged insert rejects the commit; nothing has been written to
            // the real container at this point.
            if (!staged.m_19173_(incoming.m_41777_()).m_41619_()) {
                return NpcDeathLootCommitResult.REJECTED;
            }
        }
        // The staged inventory may have grown; grow the real container to match before copying.
        lootInventory.ensureCapacity(staged.m_6643_());
        // Closes live menus before the real slots change, so no open view keeps acting on contents
        // that are about to be replaced.
        closeOpenLootMenus();
        // Internal mutation: does not count as the loot being disturbed.
        internalLootMutationDepth++;
        try {
            for (int slot = 0; slot < lootSlots(); slot++) {
                // Copies the staged slots into the real container one by one; the raised depth
                // keeps these writes off the journal path.
                lootInventory.m_6836_(slot, staged.m_8020_(slot).m_41777_());
            }
            npcDeathLootCommitOwner = ownerUuid;
            npcDeathLootCommitSnapshot.clear();
            npcDeathLootCommitSnapshot.addAll(copyNonEmpty(normalizedOwnership));
            // This notification refreshes the baseline and, because the depth is raised, does not
            // mark the loot disturbed.
            lootInventory.m_6596_();
        } finally {
            internalLootMutationDepth--;
        }
        return NpcDeathLootCommitResult.COMMITTED;
    }

    /** Fills an empty corpse with exactly the receipt's remaining loot and binds it to the receipt. */
    public NpcDeathLootCommitResult commitNpcDeathLoot(NpcDeathReceiptSavedData.Receipt receipt) {
        // The receipt must be of kind CORPSE, name this entity as its destination, and have this
        // corpse's owner.
        if (receipt == null || receipt.kind() != NpcDeathReceiptSavedData.Kind.CORPSE
                || !receipt.destinationUuid().equals(m_20148_())
                || !receipt.ownerUuid().equals(getOwnerUuid())) {
            return NpcDeathLootCommitResult.REJECTED;
        }
        // A corpse already bound to a receipt answers ALREADY_COMMITTED only while it still holds
        // exactly that receipt's remainder.
        if (npcDeathReceiptId != null) {
            return matchesReceiptRemainder(receipt)
                    ? NpcDeathLootCommitResult.ALREADY_COMMITTED : NpcDeathLootCommitResult.REJECTED;
        }
        // Only an empty corpse may be filled from a receipt.
        if (hasLoot()) {
            return NpcDeathLootCommitResult.REJECTED;
        }
        List<ItemStack> exactRemainder = copyNonEmpty(receipt.remainingLoot());
        // One slot per remaining stack; every stack must have a valid count for its slot.
        lootInventory.ensureCapacity(exactRemainder.size());
        for (ItemStack stack : exactRemainder) {
            // Each stack count must lie between 1 and the lower of the item's own maximum and the
            // container's slot limit; one bad stack rejects the commit before any slot is written.
            if (stack.m_41613_() <= 0
                    || stack.m_41613_() > Math.min(stack.m_41741_(), lootInventory.m_6893_())) {
                return NpcDeathLootCommitResult.REJECTED;
            }
        }
        closeOpenLootMenus();
        internalLootMutationDepth++;
        try {
            // Places the remainder in order from slot 0 and empties every slot after it; for
            // example three remaining stacks land in slots 0 to 2.
            for (int slot = 0; slot < lootSlots(); slot++) {
                lootInventory.m_6836_(slot,
                        slot < exactRemainder.size() ? exactRemainder.get(slot).m_41777_() : ItemStack.f_41583_);
            }
            npcDeathLootCommitOwner = receipt.ownerUuid();
            npcDeathLootCommitSnapshot.clear();
            npcDeathLootCommitSnapshot.addAll(copyNonEmpty(receipt.ownershipSnapshot()));
            // Binding the receipt id switches the container's outside-change overrides onto the
            // journal-approved path from now on.
            npcDeathReceiptId = receipt.receiptId();
            lootInventory.m_6596_();
        } finally {
            internalLootMutationDepth--;
        }
        return NpcDeathLootCommitResult.COMMITTED;
    }

    /**
     * Null and empty entries are skipped and every kept stack is copied, so the returned list
     * shares no stack with the input.
     */
    private static List<ItemStack> copyNonEmpty(List<ItemStack> stacks) {
        List<ItemStack> copied = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (stack != null && !stack.m_41619_()) {
                copied.add(stack.m_41777_());
            }
        }
        return copied;
    }

    /**
     * Lists of different length never match; otherwise each index must hold equal counts and pass
     * ItemStack.m_150942_.
     */
    private static boolean sameOrderedSnapshot(List<ItemStack> first, List<ItemStack> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int index = 0; index < first.size(); index++) {
            if (!sameStackAndCount(first.get(index), second.get(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sums the room available to the incoming stack and returns early once it covers the count. An
     * empty slot adds the item's own maximum; a matching slot adds its maximum, capped by the
     * container limit, minus its count. Example: 20 items with maximum 16, a matching stack of 10
     * gives 6, then an empty slot adds 16, so 22 ≥ 20 returns true.
     */
    private boolean canFitCompletely(ItemStack incoming) {
        int capacity = 0;
        for (int i = 0; i < lootInventory.m_6643_(); i++) {
            ItemStack stored = lootInventory.m_8020_(i);
            if (stored.m_41619_()) {
                capacity += incoming.m_41741_();
            } else if (ItemStack.m_150942_(stored, incoming)) {
                capacity += Math.max(0, Math.min(stored.m_41741_(), lootInventory.m_6893_()) - stored.m_41613_());
            }
            if (capacity >= incoming.m_41613_()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasLoot() {
        for (int i = 0; i < lootInventory.m_6643_(); i++) {
            if (!lootInventory.m_8020_(i).m_41619_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums counts over every slot; empty slots add zero.
     */
    public int lootItemCount() {
        int count = 0;
        for (int i = 0; i < lootInventory.m_6643_(); i++) {
            count += lootInventory.m_8020_(i).m_41613_();
        }
        return count;
    }

    /**
     * Moves all live items only after the destination reports success.  The caller owns the
     * transaction; failure therefore leaves the corpse intact.
     */
    public boolean transferLootForRecovery(Function<List<ItemStack>, Boolean> destinationCommit) {
        // A client call or a null callback returns false and leaves the loot in place.
        if (m_9236_().f_46443_ || destinationCommit == null) {
            return false;
        }
        closeOpenLootMenus();
        List<ItemStack> snapshot = new ArrayList<>();
        for (int slot = 0; slot < lootInventory.m_6643_(); slot++) {
            ItemStack stored = lootInventory.m_8020_(slot);
            if (!stored.m_41619_()) {
                snapshot.add(stored.m_41777_());
            }
        }
        // An empty corpse succeeds at once, without calling the destination.
        if (snapshot.isEmpty()) {
            // Nothing to move.
            return true;
        }
        // The destination receives an immutable list of detached copies.
        List<ItemStack> detached = new ArrayList<>(snapshot.size());
        for (ItemStack stack : snapshot) {
            detached.add(stack.m_41777_());
        }
        // Only an explicit TRUE counts as success; false or null from the destination leaves the
        // corpse intact. Here the loot is cleared internally without asking the receipt journal.
        if (!Boolean.TRUE.equals(destinationCommit.apply(List.copyOf(detached)))) {
            return false;
        }
        clearLootInternally();
        return true;
    }

    /** Moves the loot into a settlement once the destination has staged it, then marks the corpse recovered. */
    public boolean transferLootToSettlement(Function<List<ItemStack>, Boolean> stageDestination) {
        // A client call or a null callback returns false and leaves the loot in place.
        if (m_9236_().f_46443_ || stageDestination == null) {
            return false;
        }
        closeOpenLootMenus();
        List<ItemStack> snapshot = lootSnapshot();
        if (snapshot.isEmpty()) {
            return true;
        }
        if (!Boolean.TRUE.equals(stageDestination.apply(snapshot))) {
            return false;
        }
        // Asks the journal to approve an all-empty loot; this is refused under the floating
        // recovery lock, or when a bound receipt no longer matches this corpse.
        if (!prepareExternalLootMutation(List.of())) {
            return false;
        }
        // Records this corpse's UUID under QingqiuRecoveryCommitted before the loot is cleared.
        getPersistentData().m_128362_("QingqiuRecoveryCommitted", m_20148_());
        clearLootInternally();
        return true;
    }

    /** Whether this body was saved before the current movement provenance version. */
    public boolean hasLegacyMovementProvenance() {
        // Saves without a version load as 0, which is below the current version 1.
        return movementProvenanceSchemaVersion < MOVEMENT_PROVENANCE_SCHEMA_VERSION;
    }

    /** GameTest-only: marks this corpse as carrying legacy movement provenance. */
    public void markLegacyMovementProvenanceForGameTest() {
        // Outside a GameTest server the call throws instead of changing the version.
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Corpse provenance mutation is GameTest-only");
        }
        movementProvenanceSchemaVersion = 0;
    }

    /** First item currently in the corpse's personal loot, or empty when nothing remains. */
    public ItemStack takeLootStack() {
        return takeLootStack(stack -> true);
    }

    /**
     * Returns the first non-empty slot accepted by the predicate. Removal and the following
     * notification go through the container overrides, so for a receipt-bound corpse the journal
     * must approve, and a refused removal yields an empty stack.
     */
    public ItemStack takeLootStack(java.util.function.Predicate<ItemStack> predicate) {
        for (int i = 0; i < lootInventory.m_6643_(); i++) {
            ItemStack stack = lootInventory.m_8020_(i);
            if (!stack.m_41619_() && predicate.test(stack)) {
                ItemStack taken = lootInventory.m_8016_(i);
                lootInventory.m_6596_();
                return taken;
            }
        }
        return ItemStack.f_41583_;
    }

    @Override
    protected void m_8097_() {
        // Registers all nine accessors with their defaults; an empty appearance marks a player
        // corpse and an empty aptitude tag stands for no snapshot.
        this.f_19804_.m_135372_(DATA_OWNER_NAME, "");
        this.f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        this.f_19804_.m_135372_(DATA_NPC_CORPSE, false);
        this.f_19804_.m_135372_(DATA_NPC_SKIN_VARIANT, 0);
        this.f_19804_.m_135372_(DATA_NPC_DIFU_REAPER, false);
        this.f_19804_.m_135372_(DATA_NPC_SURNAME_IDX, 0);
        this.f_19804_.m_135372_(DATA_NPC_GIVEN_IDX, 0);
        this.f_19804_.m_135372_(DATA_BEAST_APPEARANCE, "");
        this.f_19804_.m_135372_(DATA_APTITUDE, new CompoundTag());
    }

    @Override
    public void m_8119_() {
        // Once every 20 ticks on the server, before the base entity tick, the corpse is reported
        // to FloatingSectInheritance.
        if (!m_9236_().f_46443_ && f_19797_ % 20 == 0) {
            FloatingSectInheritance.observe(this);
        }
        super.m_8119_();
        // Run the legacy guard-fall repair once per loaded corpse.
        if (!m_9236_().f_46443_ && !movementSafetyRepairChecked
                && m_9236_() instanceof ServerLevel serverLevel) {
            movementSafetyRepairChecked = true;
            if (SectSavedData.get(serverLevel).repairLegacyEarlyGuardFallCorpse(serverLevel, this)) {
                return;
            }
        }
        // Immortal remains never burn.
        if (immortalRemains) {
            m_20095_();
        }
        // Gravity runs on both sides, before the client returns, so movement is simulated locally
        // as well.
        applyGravity();
        if (m_9236_().f_46443_) {
            return;
        }
        // Runs once, on the tick when the tick counter equals 1.
        if (f_19797_ == 1) {
            QingqiuWarehouse.identify(this);
        }
        // Earth-Origin revival may take over this corpse.
        if (EarthOriginRevivalHandler.tickCorpse(this)) {
            return;
        }
        long now = m_9236_().m_46467_();
        // Fixes the creation time from the saved legacy age before any age is computed this tick.
        ensureCreationTime(now);
        if (!immortalRemains && m_20077_()) {
            // Lava destroys mortal remains and their loot, if the loot journal allows it.
            closeOpenLootMenus();
            // When the journal refuses, the corpse and its loot stay in the lava and the same
            // attempt repeats on the next tick.
            if (prepareExternalLootMutation(List.of())) {
                clearLootInternally();
                m_146870_();
            }
            return;
        }
        if (!immortalRemains && m_6060_()) {
            // Burning for three seconds pushes the corpse straight to full decay.
            if (++burningTicks >= 60) {
                acceleratedDecayTicks = DECAY_AFTER_GAME_TICKS;
            }
        }
        // Decay is tried only when the effective age has reached a full day and the retry time has
        // come; success removes the entity. After a failure the next try comes 100 to 200 ticks
        // later, so at now = 30000 it falls between 30100 and 30200.
        if (effectiveDecayAgeTicks(now) >= DECAY_AFTER_GAME_TICKS && now >= nextDecayAttemptGameTime
                && !decayIntoBones()) {
            nextDecayAttemptGameTime = now + DECAY_RETRY_MIN_TICKS + f_19796_.m_188503_(DECAY_RETRY_JITTER_TICKS);
        }
    }

    /** Next server tick at which an expired corpse may replace this entity with bones again. */
    private long nextDecayAttemptGameTime = Long.MIN_VALUE, acceleratedDecayTicks; private int burningTicks;
    /** Five seconds, plus random jitter, spreads retries for many corpses. */
    private static final int DECAY_RETRY_MIN_TICKS = 100;
    /**
     * nextInt(101) yields 0 to 100, so retries land 100 to 200 ticks after a failure.
     */
    private static final int DECAY_RETRY_JITTER_TICKS = 101;
    /**
     * True only while transferLootToFloatingSect runs, so prepareExternalLootMutation lets that
     * transfer through the floating recovery lock; the finally block resets it.
     */
    private boolean floatingTransferInProgress;
    /**
     * Called after every baseline refresh, so a bound stored view learns of each loot change.
     */
    private Runnable storedChanged;
    /**
     * Null for a corpse that lives in the world; when set, menus open with entity id -1 and loot
     * opens only while the supplier returns true.
     */
    private BooleanSupplier storedValid;

    /**
     * In the air the corpse gains 0.04 downward speed per tick, moves, then is damped by 0.96
     * horizontally and 0.98 vertically. On the ground any leftover speed loses its vertical part
     * and half its horizontal part each tick, so 0.4 becomes 0.2, then 0.1, until its squared
     * length falls to 1.0E-6.
     */
    private void applyGravity() {
        if (!m_20096_()) {
            m_20256_(m_20184_().m_82520_(0.0, -0.04, 0.0));
            m_6478_(MoverType.SELF, m_20184_());
            m_20256_(m_20184_().m_82542_(0.96, 0.98, 0.96));
        } else if (m_20184_().m_82556_() > 1.0E-6) {
            m_20256_(m_20184_().m_82542_(0.5, 0.0, 0.5));
            m_6478_(MoverType.SELF, m_20184_());
        }
    }

    /**
     * Tao Tie consumption: the corpse becomes bones and, when eaten, the bone and skull blocks are
     * removed again. Locked floating-recovery corpses cannot be eaten.
     */
    public boolean consumeForTaotie(net.minecraft.world.entity.LivingEntity eater) {
        // A removed corpse or one under the floating recovery lock returns false before any block
        // is touched.
        return !m_213877_() && !getPersistentData().m_128471_("FloatingRecoveryLock") && decayIntoBones(eater);
    }

    private boolean decayIntoBones() {
        return decayIntoBones(null);
    }

    /**
     * Places bones, and a skull unless demon, moves the loot into the bone block entity, then
     * discards the corpse. Each failing step restores the blocks it already changed and returns
     * false, so the corpse stays intact and the tick retries later.
     */
    private boolean decayIntoBones(@Nullable net.minecraft.world.entity.LivingEntity eater) {
        boolean eaten = eater != null;
        // Block placement needs a server level; a client always returns false.
        if (!(m_9236_() instanceof ServerLevel serverLevel)) {
            return false;
        }
        BlockPos head = findBonePlacement(serverLevel);
        if (head == null) {
            return false;
        }
        Direction bodyDirection = Direction.m_122364_(m_146908_());
        // Demon remains take a single block; otherwise the bones lie one block behind the skull.
        BlockPos bonePosition = demonRemains ? head : head.m_121945_(bodyDirection.m_122424_());
        // Tao Tie may only eat where it is allowed to edit both blocks.
        if (eaten && (!com.teldavo.cultivation.cultivation.beast.TaotieArts.allowed(eater, head)
                || !com.teldavo.cultivation.cultivation.beast.TaotieArts.allowed(eater, bonePosition))) {
            return false;
        }
        // The bone position must be loaded and replaceable. For demon remains it is the head
        // position, which findBonePlacement has already checked.
        BlockState boneState = loadedBlockState(serverLevel, bonePosition);
        // Never displace existing blocks; the corpse stays and tries again later.
        if (boneState == null || !boneState.m_247087_()) {
            return false;
        }
        // Close live loot views before the loot moves to the remains.
        closeOpenLootMenus();
        // Remember both blocks so every failed step can be rolled back.
        BlockStateSnapshot previous = new BlockStateSnapshot(serverLevel.m_8055_(head), boneState);
        // Flag 3 both updates neighbours and sends the change to clients; the bone block faces the
        // body direction.
        boolean bonePlaced = serverLevel.m_7731_(bonePosition,
                (immortalRemains ? ModBlocks.IMMORTAL_BONE_BLOCK : ModBlocks.BONE_BLOCK).get()
                        .m_49966_().m_61124_(HorizontalDirectionalBlock.f_54117_, bodyDirection), 3);
        if (!bonePlaced) {
            return false;
        }
        if (serverLevel.m_7702_(bonePosition) instanceof BoneRemainsBlockEntity remains) {
            // Converts the body direction's angle to sixteenths of a circle. For 90 degrees: 90 ×
            // 16 / 360 = 4, plus 0.5 and floored gives 4, so the skull's rotation becomes (4 + 8)
            // & 15 = 12.
            int bodyRotation = Mth.m_14107_(bodyDirection.m_122435_() * 16.0F / 360.0F + 0.5D) & 15;
            // The skull faces the opposite way of the body axis, in sixteenths of a circle.
            int rotation = (bodyRotation + 8) & 15;
            // Demon remains leave no skull.
            boolean skullPlaced = demonRemains || serverLevel.m_7731_(head,
                    Blocks.f_50310_.m_49966_().m_61124_(SkullBlock.f_56314_, rotation), 3);
            // A failed skull undoes only the bone block, since the head position was not changed.
            if (!skullPlaced) {
                serverLevel.m_7731_(bonePosition, previous.bone(), 3);
                return false;
            }
            // A refused loot transfer restores both blocks; for demon remains no skull was placed,
            // so only the bone is restored.
            if (!transferLootTo(remains)) {
                if (!demonRemains) {
                    serverLevel.m_7731_(head, previous.head(), 3);
                }
                serverLevel.m_7731_(bonePosition, previous.bone(), 3);
                return false;
            }
            if (eaten) {
                // Tao Tie consumes both the bones and the skull.
                serverLevel.m_7471_(bonePosition, false);
                if (!demonRemains) {
                    serverLevel.m_7471_(head, false);
                }
            }
            // The corpse is discarded only after every step has succeeded.
            m_146870_();
            return true;
        }
        // No bone remains block entity appeared; undo the bone block.
        serverLevel.m_7731_(bonePosition, previous.bone(), 3);
        return false;
    }

    /**
     * Sends a slot-aligned snapshot that keeps empty slots, unlike lootSnapshot. The corpse is
     * cleared only after the remains accept it, so a refusal leaves the loot in place.
     */
    private boolean transferLootTo(BoneRemainsBlockEntity remains) {
        List<ItemStack> snapshot = new ArrayList<>(lootSlots());
        for (int slot = 0; slot < lootSlots(); slot++) {
            snapshot.add(lootInventory.m_8020_(slot).m_41777_());
        }
        // Receipt-bound loot carries its receipt id and owner over to the remains.
        boolean accepted = npcDeathReceiptId != null && npcDeathLootCommitOwner != null
                ? remains.acceptCorpseSnapshot(snapshot, npcDeathReceiptId, npcDeathLootCommitOwner)
                : remains.acceptCorpseSnapshot(snapshot);
        if (!accepted) {
            return false;
        }
        clearLootInternally();
        return true;
    }

    /**
     * The raised depth makes the container's clear skip the journal path and keeps the following
     * notification from marking the loot disturbed.
     */
    private void clearLootInternally() {
        internalLootMutationDepth++;
        try {
            lootInventory.m_6211_();
            lootInventory.m_6596_();
        } finally {
            internalLootMutationDepth--;
        }
    }

    private void markLootDisturbed() {
        // Ignored on the client and during internal mutations; only the first outside change is
        // recorded.
        if (m_9236_().f_46443_ || internalLootMutationDepth > 0) {
            return;
        }
        if (lootDisturbedGameTime == Long.MIN_VALUE) {
            long now = m_9236_().m_46467_();
            // Fixes the creation time first, so a legacy corpse's age base exists before the
            // disturbance time is compared with it.
            ensureCreationTime(now);
            lootDisturbedGameTime = now;
        }
    }

    /**
     * Moves the loot to a floating sect once the destination has staged it. This is the one
     * transfer allowed past the floating recovery lock; if the loot journal refuses, the corpse is
     * left unchanged.
     */
    public boolean transferLootToFloatingSect(java.util.function.Function<List<ItemStack>, Boolean> stageDestination) {
        if (m_9236_().f_46443_) {
            return false;
        }
        closeOpenLootMenus();
        List<ItemStack> snapshot = lootSnapshot();
        // Unlike the settlement transfer, the destination is called even for an empty snapshot;
        // anything but TRUE leaves the corpse unchanged.
        if (!Boolean.TRUE.equals(stageDestination.apply(snapshot))) {
            return false;
        }
        floatingTransferInProgress = true;
        try {
            if (!prepareExternalLootMutation(List.of())) {
                return false;
            }
            clearLootInternally();
            return true;
        } finally {
            floatingTransferInProgress = false;
        }
    }

    /**
     * Approves an outside change of the loot to the proposed slots. Corpses bound to an NPC death
     * receipt must still match that receipt and have the new remainder recorded first.
     */
    private boolean prepareExternalLootMutation(List<ItemStack> proposedSlots) {
        // A floating recovery lock blocks every loot change except the floating transfer itself.
        if (getPersistentData().m_128471_("FloatingRecoveryLock") && !floatingTransferInProgress) {
            return false;
        }
        // A corpse with no bound receipt, or running outside a server level, needs only the lock
        // check to pass.
        if (npcDeathReceiptId == null || !(m_9236_() instanceof ServerLevel serverLevel)) {
            return true;
        }
        NpcDeathReceiptSavedData.Receipt receipt = NpcDeathReceiptSavedData.get(serverLevel.m_7654_())
                .find(npcDeathReceiptId);
        // The receipt must still match this corpse, and the non-empty stacks of the baseline,
        // which are the contents before this change, must equal the receipt's recorded remainder.
        if (!matchesReceipt(receipt)
                || !NpcDeathReceiptSavedData.sameOrderedStacks(
                copyNonEmpty(lootMutationBaseline), receipt.remainingLoot())) {
            return false;
        }
        List<ItemStack> remaining = new ArrayList<>();
        // Empty and null proposals are skipped; every other stack must have a valid count for its
        // slot, or the whole change is refused.
        for (ItemStack stack : proposedSlots) {
            if (stack == null || stack.m_41619_()) {
                continue;
            }
            if (stack.m_41613_() <= 0
                    || stack.m_41613_() > Math.min(stack.m_41741_(), lootInventory.m_6893_())) {
                return false;
            }
            remaining.add(stack.m_41777_());
        }
        // Approval means the journal recorded the new remainder. Example: baseline of 5 iron and 3
        // gold, a player takes 2 iron, so the remainder recorded is 3 iron and 3 gold.
        return NpcDeathReceiptSavedData.get(serverLevel.m_7654_()).markExternalized(
                serverLevel.m_7654_(), npcDeathReceiptId, remaining);
    }

    /**
     * Keeps empty slots, so list indices match slot numbers; the override paths set one index of
     * it to build a proposal.
     */
    private List<ItemStack> lootSlotSnapshot() {
        List<ItemStack> snapshot = new ArrayList<>(lootSlots());
        for (int slot = 0; slot < lootSlots(); slot++) {
            snapshot.add(lootInventory.m_8020_(slot).m_41777_());
        }
        return snapshot;
    }

    private List<ItemStack> lootSnapshot() {
        List<ItemStack> snapshot = new ArrayList<>();
        for (int slot = 0; slot < lootSlots(); slot++) {
            ItemStack stack = lootInventory.m_8020_(slot);
            if (!stack.m_41619_()) {
                snapshot.add(stack.m_41777_());
            }
        }
        return snapshot;
    }

    /**
     * A size mismatch, as after the container grows, always counts as a change.
     */
    private boolean lootDiffersFromMutationBaseline() {
        if (lootMutationBaseline.size() != lootSlots()) {
            return true;
        }
        for (int slot = 0; slot < lootSlots(); slot++) {
            ItemStack current = lootInventory.m_8020_(slot);
            ItemStack previous = lootMutationBaseline.get(slot);
            if (!sameStackAndCount(current, previous)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies every slot, so later edits to live stacks cannot alter the baseline.
     */
    private void refreshLootMutationBaseline() {
        lootMutationBaseline.clear();
        for (int slot = 0; slot < lootSlots(); slot++) {
            lootMutationBaseline.add(lootInventory.m_8020_(slot).m_41777_());
        }
        if (storedChanged != null) {
            storedChanged.run();
        }
    }

    /**
     * Converts only once. Example: now = 50000 and a legacy age of 3000 give a creation time of
     * 47000; an age larger than now clamps the time to 0.
     */
    private void ensureCreationTime(long now) {
        if (createdGameTime != Long.MIN_VALUE) {
            return;
        }
        // Older corpses store only legacy lifeTicks; convert them into a creation time once the
        // current world clock is known.
        createdGameTime = Math.max(0L, now - Math.max(0, legacyLifeTicks));
        legacyLifeTicks = 0;
    }

    /**
     * Age counted towards decay: time since creation, running four times faster after the loot was
     * disturbed, plus any accelerated decay. Saturates at Long.MAX_VALUE instead of overflowing.
     */
    private long effectiveDecayAgeTicks(long now) {
        if (createdGameTime == Long.MIN_VALUE) {
            return Math.max(0, legacyLifeTicks);
        }
        long chronologicalAge = Math.max(0L, now - createdGameTime);
        if (lootDisturbedGameTime == Long.MIN_VALUE) {
            return chronologicalAge + acceleratedDecayTicks;
        }
        long clampedDisturbedTime = Math.max(createdGameTime, Math.min(now, lootDisturbedGameTime));
        long ageWhenDisturbed = clampedDisturbedTime - createdGameTime;
        long acceleratedElapsed = Math.max(0L, now - clampedDisturbedTime);
        // Returns Long.MAX_VALUE when multiplying the elapsed time by four would push the sum past
        // the long range.
        if (acceleratedElapsed > (Long.MAX_VALUE - ageWhenDisturbed) / DISTURBED_DECAY_MULTIPLIER) {
            return Long.MAX_VALUE;
        }
        return ageWhenDisturbed + acceleratedElapsed * DISTURBED_DECAY_MULTIPLIER + acceleratedDecayTicks;
    }

    /**
     * Block states at the head and bone positions before placement, used to undo each failing
     * step.
     */
    private record BlockStateSnapshot(BlockState head, BlockState bone) {}

    /** Prefer the corpse's own block; otherwise the block above it, if replaceable. */
    @Nullable
    private BlockPos findBonePlacement(ServerLevel level) {
        BlockPos base = m_20183_();
        BlockState baseState = loadedBlockState(level, base);
        if (baseState == null) {
            // Unloaded or out-of-bounds positions are never treated as free space.
            return null;
        }
        if (baseState.m_247087_()) {
            return base;
        }
        BlockPos above = base.m_7494_();
        BlockState aboveState = loadedBlockState(level, above);
        return aboveState != null && aboveState.m_247087_() ? above : null;
    }

    @Nullable
    private static BlockState loadedBlockState(ServerLevel level, BlockPos pos) {
        // Positions outside the build height or the world border yield null, as does a chunk
        // lookup that returns null. Block x and z are shifted right by 4 to get chunk coordinates.
        if (level.m_151570_(pos) || !level.m_6857_().m_61937_(pos)) {
            return null;
        }
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return chunk == null ? null : chunk.m_8055_(pos);
    }

    /** Pickable so players can target and open the corpse. */
    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public float m_6143_() {
        return 0.0F;
    }

    @NotNull
    @Override
    public InteractionResult m_6096_(@NotNull Player player, @NotNull InteractionHand hand) {
        // A locked corpse ignores interaction entirely.
        if (getPersistentData().m_128471_("FloatingRecoveryLock")) {
            return InteractionResult.PASS;
        }
        // Only the main hand interacts.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        // The client reports success without acting; all effects happen on the server.
        if (m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // Pick the corpse whose oriented body box the crosshair actually hits.
        CorpseEntity target = preciseInteractionTarget(player, this);
        // Flint and steel sets a mortal corpse alight; immortal remains refuse.
        if (player.m_21120_(hand).m_150930_(Items.f_42409_)) {
            if (target.immortalRemains) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.corpse_immortal_fireproof"), true);
            } else {
                // Sets the target alight for 5 seconds and costs the item one durability point;
                // the sound plays at this corpse's position.
                target.m_20254_(5);
                player.m_21120_(hand).m_41622_(1, player, holder -> holder.m_21190_(hand));
                m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11942_, SoundSource.BLOCKS, 1.0F, 1.0F);
            }
            return InteractionResult.CONSUME;
        }
        // Otherwise open the loot menu.
        return target.openCorpseLoot(player);
    }

    public void bindStoredView(Runnable changed, BooleanSupplier valid) {
        storedChanged = changed;
        storedValid = valid;
    }

    public boolean hasStoredViewers() {
        return !openLootMenus.isEmpty();
    }

    public net.minecraft.world.InteractionResult openStoredLoot(Player player) {
        return openCorpseLoot(player);
    }

    /**
     * A player that fails canPlayerOpenLoot gets PASS. A non-server player gets CONSUME without a
     * screen.
     */
    private InteractionResult openCorpseLoot(Player player) {
        if (!canPlayerOpenLoot(player)) {
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            NetworkHooks.openScreen(serverPlayer, new SimpleMenuProvider(
                    (containerId, playerInventory, ignored) -> new OwnedCorpseLootMenu(containerId, playerInventory),
                    Component.m_237110_("screen.teldavo_cultivation.corpse.title",
                            getOwnerDisplayName())), this::writeLootMenuOpenData);
            // Records the menu the player holds after the screen opens, so a later close can check
            // that it is still that same menu.
            openLootMenus.put(serverPlayer.m_20148_(), new OpenLootMenu(serverPlayer, serverPlayer.f_36096_));
        }
        return InteractionResult.CONSUME;
    }

    public void writeLootMenuOpenData(FriendlyByteBuf buf) {
        // Writes the entity id for a world corpse and -1 for a stored view, then the aptitude
        // snapshot's tag.
        CorpseLootMenu.writeOpenData(buf, storedValid == null ? m_19879_() : -1);
        buf.m_130079_(snapshot().toNbt());
    }

    public boolean canPlayerOpenLoot(@Nullable Player player) {
        // Both the player and the corpse must be alive, and a stored view's validity check must
        // also pass.
        return player != null && player.m_6084_() && m_6084_()
                && (storedValid == null || storedValid.getAsBoolean());
    }

    public void settlePortableCapture() {
        closeOpenLootMenus();
    }

    private void closeOpenLootMenus() {
        // Iterates over a copy because closing a menu removes its own entry from the map. A player
        // who has since switched to another menu is skipped and keeps it.
        for (OpenLootMenu open : List.copyOf(openLootMenus.values())) {
            ServerPlayer player = open.player();
            AbstractContainerMenu menu = open.menu();
            if (player.f_36096_ != menu) {
                continue;
            }
            settleCarriedItem(player, menu);
            // The cursor item has already been returned before the menu closes.
            player.m_6915_();
        }
        openLootMenus.clear();
    }

    private static PlayerItemReturn.Outcome settleCarriedItem(ServerPlayer player, AbstractContainerMenu menu) {
        // An empty cursor needs no return and reports NOTHING.
        if (menu.m_142621_().m_41619_()) {
            return PlayerItemReturn.Outcome.NOTHING;
        }
        // The cursor is only cleared if it still holds exactly the stack that was returned.
        return PlayerItemReturn.returnOwned(player, new PlayerItemReturn.OwnedSource() {
            @Override
            public ItemStack snapshot() {
                return menu.m_142621_().m_41777_();
            }

            // Clears the cursor only when it still holds exactly the stack that was returned; any
            // other stack leaves the cursor untouched.
            @Override
            public boolean commitRemoval(ItemStack expected) {
                ItemStack current = menu.m_142621_();
                if (!sameStackAndCount(current, expected)) {
                    return false;
                }
                menu.m_142503_(ItemStack.f_41583_);
                return true;
            }
        }, -1);
    }

    /**
     * Equal counts are required in addition to ItemStack.m_150942_, so two otherwise equal stacks
     * of 3 and 4 differ.
     */
    private static boolean sameStackAndCount(ItemStack first, ItemStack second) {
        return first.m_41613_() == second.m_41613_() && ItemStack.m_150942_(first, second);
    }

    private final class OwnedCorpseLootMenu extends CorpseLootMenu {
        private OwnedCorpseLootMenu(int containerId, Inventory playerInventory) {
            // Every menu works on the live lootInventory and carries this entity's id.
            super(containerId, playerInventory, lootInventory, m_19879_());
        }

        @Override
        public void m_6877_(@NotNull Player player) {
            // Returns the cursor only when this menu is still the player's open one.
            if (player instanceof ServerPlayer serverPlayer && serverPlayer.f_36096_ == this) {
                settleCarriedItem(serverPlayer, this);
            }
            OpenLootMenu open = openLootMenus.get(player.m_20148_());
            // Removes the entry only when it refers to this menu, so an entry for a newer menu of
            // the same player survives.
            if (open != null && open.menu() == this) {
                openLootMenus.remove(player.m_20148_());
            }
            super.m_6877_(player);
        }
    }

    @Override
    public void m_142687_(@NotNull RemovalReason reason) {
        // Closes menus on the server before the entity goes away, so no view keeps working on a
        // removed corpse.
        if (!m_9236_().f_46443_) {
            closeOpenLootMenus();
        }
        super.m_142687_(reason);
    }

    @Override
    public void onRemovedFromWorld() {
        if (!m_9236_().f_46443_) {
            closeOpenLootMenus();
        }
        super.onRemovedFromWorld();
    }

    private final class CorpseLootContainer extends GrowingNpcInventory implements JournaledLootMenu.Loot {
        @Override
        public boolean commitMenuContents(List<ItemStack> expected, List<ItemStack> replacement) {
            // The menu's view must match the current slots exactly; stale views are rejected.
            if (replacement.size() == lootSlots() && JournaledLootMenu.same(expected, lootSlotSnapshot())) {
                // An unchanged replacement succeeds without touching the journal or the
                // disturbance time.
                if (JournaledLootMenu.same(expected, replacement)) {
                    return true;
                }
                // A grown container is compacted: non-empty stacks first, empty slots padded after.
                if (lootSlots() > LOOT_SLOTS) {
                    // Only a grown container is compacted: for example [empty, 4 iron, empty]
                    // becomes [4 iron, empty, empty].
                    replacement = new ArrayList<>(copyNonEmpty(replacement));
                    while (replacement.size() < lootSlots()) {
                        replacement.add(ItemStack.f_41583_);
                    }
                }
                // A receipt-bound body must still hold exactly the receipt's remainder.
                if (npcDeathReceiptId != null && m_9236_() instanceof ServerLevel serverLevel
                        && !matchesReceiptRemainder(NpcDeathReceiptSavedData.get(serverLevel.m_7654_())
                        .find(npcDeathReceiptId))) {
                    return false;
                }
                // The journal must approve the replacement; a refusal leaves every slot unchanged.
                if (!prepareExternalLootMutation(replacement)) {
                    return false;
                }
                internalLootMutationDepth++;
                try {
                    for (int slot = 0; slot < lootSlots(); slot++) {
                        // Write through super to bypass this container's journaled setter.
                        super.m_6836_(slot, replacement.get(slot).m_41777_());
                    }
                } finally {
                    internalLootMutationDepth--;
                }
                refreshLootMutationBaseline();
                // Runs after the depth is lowered again, so a committed menu change counts as a
                // disturbance.
                markLootDisturbed();
                return true;
            }
            return false;
        }

        private CorpseLootContainer() {
            super(LOOT_SLOTS, false);
        }

        @Override
        public void m_6596_() {
            boolean changed = lootDiffersFromMutationBaseline();
            // Outside changes that the loot journal refuses are rolled back to the baseline.
            if (changed && internalLootMutationDepth == 0 && journalAuthorizedLootMutationDepth == 0
                    && !prepareExternalLootMutation(lootSlotSnapshot())) {
                restoreMutationBaseline();
                changed = false;
            }
            super.m_6596_();
            if (changed) {
                markLootDisturbed();
            }
            refreshLootMutationBaseline();
        }

        @Override
        @NotNull
        public ItemStack m_7407_(int slot, int amount) {
            // Only a receipt-bound corpse outside internal mutations, with a positive amount and a
            // slot in range, takes the journal path.
            if (internalLootMutationDepth <= 0 && npcDeathReceiptId != null
                    && amount > 0 && slot >= 0 && slot < lootSlots()) {
                ItemStack current = m_8020_(slot);
                if (current.m_41619_()) {
                    return ItemStack.f_41583_;
                }
                List<ItemStack> proposed = lootSlotSnapshot();
                ItemStack remaining = current.m_41777_();
                // Builds the proposal with the slot reduced; 10 items with amount 4 leave 6 in the
                // proposal, and an amount over the count empties it.
                remaining.m_41774_(Math.min(amount, remaining.m_41613_()));
                proposed.set(slot, remaining);
                if (!prepareExternalLootMutation(proposed)) {
                    return ItemStack.f_41583_;
                }
                // Marks the removal as already approved, so the notification that follows does not
                // ask the journal a second time.
                journalAuthorizedLootMutationDepth++;
                try {
                    return super.m_7407_(slot, amount);
                } finally {
                    journalAuthorizedLootMutationDepth--;
                }
            }
            return super.m_7407_(slot, amount);
        }

        @Override
        @NotNull
        public ItemStack m_8016_(int slot) {
            // Only a receipt-bound corpse outside internal mutations, with a slot in range, takes
            // the journal path; a refusal returns an empty stack and keeps the item.
            if (internalLootMutationDepth <= 0 && npcDeathReceiptId != null
                    && slot >= 0 && slot < lootSlots()) {
                ItemStack current = m_8020_(slot);
                if (current.m_41619_()) {
                    return ItemStack.f_41583_;
                }
                List<ItemStack> proposed = lootSlotSnapshot();
                proposed.set(slot, ItemStack.f_41583_);
                if (!prepareExternalLootMutation(proposed)) {
                    return ItemStack.f_41583_;
                }
                journalAuthorizedLootMutationDepth++;
                try {
                    ItemStack removed = super.m_8016_(slot);
                    // This path sends no change notification, so it marks disturbance and
                    // refreshes the baseline here itself.
                    if (!removed.m_41619_()) {
                        markLootDisturbed();
                    }
                    refreshLootMutationBaseline();
                    return removed;
                } finally {
                    journalAuthorizedLootMutationDepth--;
                }
            }
            return super.m_8016_(slot);
        }

        @Override
        public void m_6836_(int slot, @NotNull ItemStack stack) {
            if (internalLootMutationDepth <= 0 && npcDeathReceiptId != null
                    && slot >= 0 && slot < lootSlots()) {
                List<ItemStack> proposed = lootSlotSnapshot();
                ItemStack normalized = stack.m_41777_();
                // The proposal clamps the count to the container limit, so 100 with a limit of 64
                // is written as 64.
                if (!normalized.m_41619_() && normalized.m_41613_() > m_6893_()) {
                    normalized.m_41764_(m_6893_());
                }
                proposed.set(slot, normalized);
                // A refused write returns the slots to the baseline instead of writing.
                if (!prepareExternalLootMutation(proposed)) {
                    restoreMutationBaseline();
                    return;
                }
                journalAuthorizedLootMutationDepth++;
                try {
                    super.m_6836_(slot, normalized);
                } finally {
                    journalAuthorizedLootMutationDepth--;
                }
                return;
            }
            super.m_6836_(slot, stack);
        }

        @Override
        public void m_6211_() {
            // A receipt-bound corpse outside internal mutations proposes all-empty slots to the
            // journal; a refusal keeps every slot.
            if (internalLootMutationDepth <= 0 && npcDeathReceiptId != null) {
                List<ItemStack> proposed = new ArrayList<>(lootSlots());
                for (int slot = 0; slot < lootSlots(); slot++) {
                    proposed.add(ItemStack.f_41583_);
                }
                if (!prepareExternalLootMutation(proposed)) {
                    return;
                }
                journalAuthorizedLootMutationDepth++;
                try {
                    super.m_6211_();
                } finally {
                    journalAuthorizedLootMutationDepth--;
                }
                return;
            }
            super.m_6211_();
        }

        /**
         * Raises both depths and writes through super, so the rollback triggers neither the
         * journal nor disturbance. Only slots present in both the container and the baseline are
         * restored.
         */
        private void restoreMutationBaseline() {
            List<ItemStack> baseline = new ArrayList<>(lootMutationBaseline.size());
            for (ItemStack stack : lootMutationBaseline) {
                baseline.add(stack.m_41777_());
            }
            internalLootMutationDepth++;
            journalAuthorizedLootMutationDepth++;
            try {
                for (int slot = 0; slot < Math.min(lootSlots(), baseline.size()); slot++) {
                    super.m_6836_(slot, baseline.get(slot).m_41777_());
                }
            } finally {
                journalAuthorizedLootMutationDepth--;
                internalLootMutationDepth--;
            }
        }

        @Override
        public boolean m_6542_(@NotNull Player player) {
            // The menu stays valid only while loot may be opened, the player is in the same level
            // and within 8 blocks.
            return canPlayerOpenLoot(player) && player.m_9236_() == m_9236_()
                    && player.m_20280_(CorpseEntity.this) <= OPEN_MENU_MAX_DISTANCE_SQR;
        }
    }

    private record OpenLootMenu(ServerPlayer player, AbstractContainerMenu menu) {
    }

    private static CorpseEntity preciseInteractionTarget(Player player, CorpseEntity fallback) {
        // Reach example: survival 4.5 + 0.75 = 5.25 blocks along the view ray.
        double reach = (player.m_7500_() ? CREATIVE_ENTITY_REACH : SURVIVAL_ENTITY_REACH)
                + CORPSE_PRECISE_REACH_BUFFER;
        return preciseInteractionTarget(player.m_9236_(), player.m_146892_(), player.m_20252_(1.0F), reach,
                fallback);
    }

    /** Test entry point for precise corpse picking. */
    static CorpseEntity preciseInteractionTargetForTest(Level level, Vec3 eyePosition, Vec3 viewVector,
                                                        double reach, CorpseEntity fallback) {
        return preciseInteractionTarget(level, eyePosition, viewVector, reach, fallback);
    }

    private static CorpseEntity preciseInteractionTarget(Level level, Vec3 eyePosition, Vec3 viewVector,
                                                         double reach, CorpseEntity fallback) {
        // Missing input or a non-positive reach returns the fallback unchanged.
        if (level == null || eyePosition == null || viewVector == null || reach <= 0.0) {
            return fallback;
        }
        // A near-zero view vector cannot be normalized and yields the fallback.
        Vec3 direction = viewVector.m_82556_() > 1.0E-7 ? viewVector.m_82541_() : Vec3.f_82478_;
        if (direction.m_82556_() <= 1.0E-7) {
            return fallback;
        }
        Vec3 end = eyePosition.m_82549_(direction.m_82490_(reach));
        // The scan margin only finds candidates; the hit itself must lie within reach. Ties favour the fallback.
        AABB scanBox = new AABB(eyePosition, end).m_82400_(CORPSE_PRECISE_SCAN_MARGIN);
        CorpseEntity best = null;
        double bestHit = Double.MAX_VALUE;
        // Only live corpses inside the inflated scan box are tested.
        for (CorpseEntity corpse : level.m_6443_(CorpseEntity.class, scanBox, Entity::m_6084_)) {
            double hit = clipPreciseCorpse(corpse, eyePosition, end);
            // The hit is a fraction of the eye-to-end segment; only 0 to 1 lies within reach. A
            // hit of 0.4 with reach 5.25 is 2.1 blocks away.
            if (Double.isNaN(hit) || hit < 0.0 || hit > 1.0) {
                continue;
            }
            // The smallest fraction wins; values within 1.0E-5 of the best let the fallback corpse
            // take the win.
            if (hit < bestHit || (Math.abs(hit - bestHit) <= 1.0E-5 && corpse == fallback)) {
                bestHit = hit;
                best = corpse;
            }
        }
        return best != null ? best : fallback;
    }

    /** Slab intersection against a yaw-oriented body box; returns NaN on a miss. */
    private static double clipPreciseCorpse(CorpseEntity corpse, Vec3 start, Vec3 end) {
        Vec3 forward = corpseForward(corpse.m_146908_());
        // Horizontal axis perpendicular to the body's length.
        Vec3 right = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_);
        Vec3 center = corpse.m_20182_().m_82520_(0.0, CORPSE_PRECISE_CENTER_Y, 0.0);
        Vec3 localStart = toCorpseLocal(start.m_82546_(center), right, forward);
        Vec3 localEnd = toCorpseLocal(end.m_82546_(center), right, forward);
        Vec3 localDelta = localEnd.m_82546_(localStart);
        double[] interval = {0.0, 1.0};
        if (!clipAxis(localStart.f_82479_, localDelta.f_82479_, -CORPSE_PRECISE_HALF_WIDTH,
                CORPSE_PRECISE_HALF_WIDTH, interval)) {
            return Double.NaN;
        }
        if (!clipAxis(localStart.f_82480_, localDelta.f_82480_, -CORPSE_PRECISE_HALF_HEIGHT,
                CORPSE_PRECISE_HALF_HEIGHT, interval)) {
            return Double.NaN;
        }
        if (!clipAxis(localStart.f_82481_, localDelta.f_82481_, -CORPSE_PRECISE_HALF_LENGTH,
                CORPSE_PRECISE_HALF_LENGTH, interval)) {
            return Double.NaN;
        }
        return interval[0];
    }

    /**
     * Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0), since the x part is minus the sine.
     */
    private static Vec3 corpseForward(float yaw) {
        double radians = Math.toRadians(yaw);
        return new Vec3(-Math.sin(radians), 0.0, Math.cos(radians)).m_82541_();
    }

    /**
     * Projects the offset onto the right and forward axes; height is taken unchanged.
     */
    private static Vec3 toCorpseLocal(Vec3 worldOffset, Vec3 right, Vec3 forward) {
        return new Vec3(worldOffset.m_82526_(right), worldOffset.f_82480_, worldOffset.m_82526_(forward));
    }

    /**
     * Narrows the shared interval to where the segment lies inside this slab. A segment parallel
     * to the slab passes only when it starts inside. Example: start -2, delta 4, half width 0.42
     * gives t from 0.395 to 0.605.
     */
    private static boolean clipAxis(double start, double delta, double min, double max, double[] interval) {
        if (Math.abs(delta) < 1.0E-7) {
            return start >= min && start <= max;
        }
        double t1 = (min - start) / delta;
        double t2 = (max - start) / delta;
        if (t1 > t2) {
            double swap = t1;
            t1 = t2;
            t2 = swap;
        }
        interval[0] = Math.max(interval[0], t1);
        interval[1] = Math.min(interval[1], t2);
        return interval[0] <= interval[1];
    }

    @Override
    public boolean m_20147_() {
        return true;
    }

    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        // Fire damage sets a mortal corpse alight; no damage is ever taken.
        if (!immortalRemains && source.m_269533_(DamageTypeTags.f_268745_)) {
            m_20254_(5);
        }
        return false;
    }

    /** Game time of the last manual decay step; steps are at least four ticks apart. */
    private long lastManualDecayTick = Long.MIN_VALUE;

    public void accelerateDecay(ServerPlayer player) {
        // Requires a server level, a live corpse and a living non-spectator player whose two menu
        // fields refer to the same menu.
        if (!(m_9236_() instanceof ServerLevel serverLevel)
                || !m_6084_() || !player.m_6084_() || player.m_5833_()
                || player.f_36096_ != player.f_36095_) {
            return;
        }
        Vec3 eye = player.m_146892_();
        // The player must be looking at the corpse within entity reach, with no block in between.
        Vec3 end = eye.m_82549_(player.m_20252_(1.0F).m_82490_(player.m_7500_() ? CREATIVE_ENTITY_REACH : SURVIVAL_ENTITY_REACH));
        // The view ray must enter the corpse's bounding box, grown by 0.1, within plain entity
        // reach.
        Optional<Vec3> hit = m_20191_().m_82400_(0.1D).m_82371_(eye, end);
        if (hit.isEmpty()) {
            return;
        }
        BlockHitResult block = ChunkResidency.residentClip(
                serverLevel, eye, hit.get(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player);
        // Any block between the eye and the hit point cancels the step.
        if (block.m_6662_() != HitResult.Type.MISS) {
            return;
        }
        long now = serverLevel.m_46467_();
        // Steps closer than 4 ticks apart are ignored.
        if (lastManualDecayTick != Long.MIN_VALUE && now - lastManualDecayTick < 4L) {
            return;
        }
        lastManualDecayTick = now;
        // Each step adds 800 ticks, capped at a full day, so 30 steps alone fill the cap.
        acceleratedDecayTicks = Math.min(DECAY_AFTER_GAME_TICKS, acceleratedDecayTicks + 800L);
        serverLevel.m_8767_(immortalRemains ? ParticleTypes.f_123810_ : ParticleTypes.f_123783_,
                m_20185_(), m_20186_() + 0.25D, m_20189_(), 5, 0.35D, 0.10D, 0.35D, 0.015D);
        // The sound plays only when the tick counter modulo 8 is below 4, thinning it during held
        // use.
        if (f_19797_ % 8 < 4) {
            serverLevel.m_5594_(null, m_20183_(), SoundEvents.f_12333_, SoundSource.BLOCKS, 0.35F, 0.8F);
        }
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.corpse_decay_progress",
                Math.min(100L, effectiveDecayAgeTicks(now) * 100L / DECAY_AFTER_GAME_TICKS)), true);
    }

    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        // The owner name and UUID are written only when the save has them; otherwise the current
        // values stay.
        if (tag.m_128441_("ownerName")) {
            this.f_19804_.m_135381_(DATA_OWNER_NAME, tag.m_128461_("ownerName"));
        }
        if (tag.m_128403_("ownerUuid")) {
            this.f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(tag.m_128342_("ownerUuid")));
        }
        this.f_19804_.m_135381_(DATA_NPC_CORPSE, tag.m_128471_("npcCorpse"));
        this.f_19804_.m_135381_(DATA_NPC_SKIN_VARIANT, tag.m_128451_("npcSkinVariant"));
        this.f_19804_.m_135381_(DATA_NPC_DIFU_REAPER, tag.m_128471_("npcDifuReaper"));
        this.f_19804_.m_135381_(DATA_NPC_SURNAME_IDX, tag.m_128451_("npcSurnameIdx"));
        this.f_19804_.m_135381_(DATA_NPC_GIVEN_IDX, tag.m_128451_("npcGivenIdx"));
        this.f_19804_.m_135381_(DATA_BEAST_APPEARANCE, tag.m_128461_("BeastAppearance"));
        setAptitude(CorpseAptitudeSnapshot.fromNbt(tag.m_128469_("AptitudeSnapshot")));
        // Beast corpses saved without the flag still count as demon remains; villagers do not.
        demonRemains = tag.m_128471_("DemonRemains")
                || !beastAppearance().isEmpty() && !beastAppearance().startsWith("villager|");
        immortalRemains = tag.m_128471_("ImmortalRemains");
        // Clamped to 0 through a full day, so a saved value cannot push decay beyond the maximum
        // or make it negative.
        acceleratedDecayTicks = Math.max(0L, Math.min(
                tag.m_128454_("AcceleratedDecay"), DECAY_AFTER_GAME_TICKS));
        burningTicks = Mth.m_14045_(tag.m_128451_("BurningTicks"), 0, 60);
        // Tag type 9 is a list; its entries are read as compounds, type 10.
        if (tag.m_128425_("LootInventory", 9)) {
            // Loading is an internal mutation and does not count as the loot being disturbed.
            internalLootMutationDepth++;
            try {
                lootInventory.m_7797_(tag.m_128437_("LootInventory", 10));
            } finally {
                internalLootMutationDepth--;
            }
        }
        // Commit data is reset first, so a save without valid commit fields loads as uncommitted.
        npcDeathLootCommitOwner = null;
        npcDeathReceiptId = null;
        npcDeathLootCommitSnapshot.clear();
        if (tag.m_128403_("npcDeathLootCommitOwner") && tag.m_128425_("npcDeathLootCommitSnapshot", 9)) {
            UUID loadedOwner = tag.m_128342_("npcDeathLootCommitOwner");
            // A commit owner that differs from the corpse's owner discards all saved commit data.
            if (loadedOwner.equals(getOwnerUuid())) {
                npcDeathLootCommitOwner = loadedOwner;
                ListTag committed = tag.m_128437_("npcDeathLootCommitSnapshot", 10);
                for (int index = 0; index < committed.size(); index++) {
                    ItemStack stack = ItemStack.m_41712_(committed.m_128728_(index));
                    if (!stack.m_41619_()) {
                        npcDeathLootCommitSnapshot.add(stack.m_41777_());
                    }
                }
            }
        }
        // A receipt id is restored only together with a restored commit owner.
        if (tag.m_128403_("npcDeathReceiptId") && npcDeathLootCommitOwner != null) {
            npcDeathReceiptId = tag.m_128342_("npcDeathReceiptId");
        }
        // Type 4 means the times are read only when stored as longs; anything else leaves them
        // unset.
        createdGameTime = tag.m_128425_("createdGameTime", 4)
                ? tag.m_128454_("createdGameTime") : Long.MIN_VALUE;
        legacyLifeTicks = Math.max(0, tag.m_128451_("lifeTicks"));
        lootDisturbedGameTime = tag.m_128425_("lootDisturbedGameTime", 4)
                ? tag.m_128454_("lootDisturbedGameTime") : Long.MIN_VALUE;
        // A corpse saved without a provenance version is legacy.
        movementProvenanceSchemaVersion = tag.m_128425_("movementProvenanceSchemaVersion", 3)
                ? Math.max(0, tag.m_128451_("movementProvenanceSchemaVersion")) : 0;
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        tag.m_128379_("DemonRemains", demonRemains);
        tag.m_128379_("ImmortalRemains", immortalRemains);
        tag.m_128356_("AcceleratedDecay", acceleratedDecayTicks);
        tag.m_128405_("BurningTicks", burningTicks);
        tag.m_128359_("ownerName", getOwnerName());
        UUID owner = getOwnerUuid();
        if (owner != null) {
            tag.m_128362_("ownerUuid", owner);
        }
        tag.m_128379_("npcCorpse", isNpcCorpse());
        tag.m_128405_("npcSkinVariant", getNpcSkinVariant());
        tag.m_128379_("npcDifuReaper", isNpcDifuReaperCorpse());
        tag.m_128405_("npcSurnameIdx", getNpcSurnameIdx());
        tag.m_128405_("npcGivenIdx", getNpcGivenIdx());
        tag.m_128359_("BeastAppearance", f_19804_.m_135370_(DATA_BEAST_APPEARANCE));
        CorpseAptitudeSnapshot aptitude = snapshot();
        // An unknown aptitude is not written; load then decodes the empty tag it gets for the
        // missing key.
        if (aptitude.known()) {
            tag.m_128365_("AptitudeSnapshot", aptitude.toNbt());
        }
        tag.m_128365_("LootInventory", lootInventory.m_7927_());
        if (npcDeathLootCommitOwner != null) {
            // Commit owner, optional receipt id and the committed ownership snapshot.
            tag.m_128362_("npcDeathLootCommitOwner", npcDeathLootCommitOwner);
            if (npcDeathReceiptId != null) {
                tag.m_128362_("npcDeathReceiptId", npcDeathReceiptId);
            }
            ListTag committed = new ListTag();
            for (ItemStack stack : npcDeathLootCommitSnapshot) {
                if (!stack.m_41619_()) {
                    committed.add(stack.m_41739_(new CompoundTag()));
                }
            }
            tag.m_128365_("npcDeathLootCommitSnapshot", committed);
        }
        if (createdGameTime != Long.MIN_VALUE) {
            tag.m_128356_("createdGameTime", createdGameTime);
        }
        if (lootDisturbedGameTime != Long.MIN_VALUE) {
            tag.m_128356_("lootDisturbedGameTime", lootDisturbedGameTime);
        }
        // Legacy field still carries the corpse's age.
        tag.m_128405_("lifeTicks", (int) Math.min(Integer.MAX_VALUE, ageTicks()));
        tag.m_128405_("movementProvenanceSchemaVersion", movementProvenanceSchemaVersion);
    }

    /** Plain age since creation, without disturbance or accelerated decay. */
    public long ageTicks() {
        return ageTicks(m_9236_().m_46467_());
    }

    /**
     * Without a creation time the legacy age is returned; otherwise elapsed time, never below 0.
     */
    private long ageTicks(long now) {
        if (createdGameTime == Long.MIN_VALUE) {
            return Math.max(0, legacyLifeTicks);
        }
        return Math.max(0L, now - createdGameTime);
    }

    /** The non-negative age counted against the decay limit. */
    public long effectiveDecayAgeTicks() {
        return effectiveDecayAgeTicks(m_9236_().m_46467_());
    }

    public boolean hasLootBeenDisturbed() {
        return lootDisturbedGameTime != Long.MIN_VALUE;
    }

    /** Test hook; not reachable by normal entity interaction. */
    public void setCreatedGameTimeForTest(long gameTime) {
        // Clearing the legacy age makes the given creation time the only age base.
        createdGameTime = gameTime;
        legacyLifeTicks = 0;
    }

    /** Test hook; not reachable by normal entity interaction. */
    public void setLootDisturbedGameTimeForTest(long gameTime) {
        lootDisturbedGameTime = gameTime;
    }

    @NotNull
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
