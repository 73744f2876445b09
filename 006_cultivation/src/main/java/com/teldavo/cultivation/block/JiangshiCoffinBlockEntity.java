/*
 * Keeps a coffin's occupant as a payload in JiangshiStorage under the token UUID, and loads it as
 * an entity when it must be fed, grown, inspected or released. Loaded coffins register per level
 * so qi sources can pick the nearest coffin whose occupant is still short of qi or cultivation,
 * and receiveQi writes each gain straight into the stored payload. Player clicks go through use
 * and usePicked, while the ticker ages the occupant, matures or converts it every 20 ticks and
 * releases unowned occupants when conditions allow. release only starts a burst animation, and the
 * tick finishes it with releaseNow. The state round-trips through write and load, both for world
 * saves and for the carrier tag of the coffin item.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.beast.JiangshiFeeding;
import com.teldavo.cultivation.cultivation.beast.JiangshiInteraction;
import com.teldavo.cultivation.cultivation.beast.JiangshiManualRecall;
import com.teldavo.cultivation.cultivation.beast.JiangshiOrders;
import com.teldavo.cultivation.cultivation.beast.JiangshiRecall;
import com.teldavo.cultivation.cultivation.beast.JiangshiRules;
import com.teldavo.cultivation.cultivation.beast.JiangshiStorage;
import com.teldavo.cultivation.cultivation.beast.JiangshiWorld;
import com.teldavo.cultivation.cultivation.qi.IQiConsumer;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.entity.SeatEntity;
import com.teldavo.cultivation.entity.npc.CorpseAptitudeSnapshot;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.item.CorpseBagItem;
import com.teldavo.cultivation.item.HumanBloodEssenceItem;
import com.teldavo.cultivation.network.CoffinInfoPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.registry.ModBlockEntities;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * As an IQiConsumer, the coffin passes qi on to the stored occupant's CultivationData; it holds no
 * qi of its own.
 */
public final class JiangshiCoffinBlockEntity extends BlockEntity implements IQiConsumer {
    // Coffins currently loaded, per level, so qi sources can find the nearest one.
    private static final Map<Level, Set<JiangshiCoffinBlockEntity>> LOADED = new WeakHashMap<>();
    /**
     * On the server this is filled only by load; write never stores it, and getUpdateTag rebuilds
     * it from the stored payload for clients.
     */
    public CompoundTag appearance = new CompoundTag();
    /**
     * Storage key of the current occupant; null means nothing is stored.
     */
    public UUID token;
    /**
     * UUID of an owned jiangshi released from this coffin that is still out; a coffin with this
     * set is not empty() even without a token.
     */
    public UUID away;
    /**
     * Storage token of the last owned occupant released, kept so recoverReturned can take that
     * occupant back through JiangshiRecall.
     */
    public UUID returnBond;
    /**
     * True while the burst animation runs; it blocks use, usePicked and wantsMore until the tick
     * ends it.
     */
    public boolean releasing;
    /**
     * Ticks the occupant has spent inside; the tick adds elapsed game time and blood essence adds
     * 24000 per age unit, both capped below Long.MAX_VALUE.
     */
    public long ageTicks;
    /**
     * Game time of the previous tick; zero is treated as unset and replaced, so the first tick
     * adds no age.
     */
    public long lastTick;
    public long animationStart;
    public boolean open;
    public boolean grave;
    public boolean initialized;
    public boolean removing;
    /**
     * Stage of the stored occupant, or -1 when unknown or empty; wantsMore and the automatic
     * release both require it to be at least 0.
     */
    public int occupantStage = -1;
    /**
     * Lid value (0 to 48) shown when the current animation began, so a reversed animation starts
     * from where the lid was.
     */
    private float lidStart;
    public String animation = "closed";
    /**
     * Three offering slots, filled from slot 0 upward and emptied from slot 2 downward.
     */
    public final NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    /**
     * Entity loaded from the payload to show a stored corpse's loot; while it exists the token is
     * claimed in storage for this coffin, and closeView must run before it is dropped.
     */
    private CorpseEntity corpseView;
    private UUID viewToken;
    /**
     * Game time of the last capacity read, or -1 to force a fresh read; capacity holds the cached
     * result.
     */
    private long capacityChecked = -1;
    private boolean capacity;

    @Override
    public void onLoad() {
        super.onLoad();
        // WeakHashMap keys let unloaded levels and coffins drop out even if setRemoved never runs.
        if (level != null) synchronized (LOADED) {
            LOADED.computeIfAbsent(level, k -> Collections.newSetFromMap(new WeakHashMap<>())).add(this);
        }
    }

    /**
     * Returns a copy made under the lock, so callers can iterate while other coffins load or
     * unload.
     */
    public static Set<JiangshiCoffinBlockEntity> loaded(Level level) {
        synchronized (LOADED) {
            return Set.copyOf(LOADED.getOrDefault(level, Set.of()));
        }
    }

    @Override
    public void setRemoved() {
        // The view is written back and its storage claim released before the coffin leaves the
        // registry.
        closeView();
        synchronized (LOADED) {
            if (level != null && LOADED.containsKey(level)) LOADED.get(level).remove(this);
        }
        super.setRemoved();
    }

    /**
     * max is a squared distance, and each accepted candidate lowers it to its own distance, so
     * only strictly closer coffins replace it later; with equal distances the first found is kept.
     */
    public static JiangshiCoffinBlockEntity nearest(ServerLevel level, Vec3 at, double max) {
        JiangshiCoffinBlockEntity best = null;
        for (var candidate : loaded(level)) {
            double distance = candidate.position().distanceToSqr(at);
            // 576 is 24 squared, matching attractRadius; for example, a coffin 10 blocks away
            // gives 100 and qualifies, one 25 blocks away gives 625 and never does.
            if (distance < max && distance <= 576 && candidate.wantsMore()) {
                best = candidate;
                max = distance;
            }
        }
        return best;
    }

    public Vec3 position() {
        return Vec3.atCenterOf(worldPosition);
    }

    public double attractRadius() {
        return 24;
    }

    public boolean wantsMore() {
        // Refuses when the coffin is removed, client-side, holding nothing, of unknown stage,
        // releasing, in an unloaded chunk, or when storage reports the token unavailable to this
        // coffin.
        if (isRemoved() || !(level instanceof ServerLevel server) || token != null && !JiangshiStorage.get(server).available(token, this) || !level.hasChunkAt(worldPosition) || token == null || occupantStage < 0 || releasing) return false;
        // Re-read the stored occupant at most once per second.
        if (capacityChecked < 0 || level.getGameTime() - capacityChecked >= 20) {
            var payload = JiangshiStorage.get(server).peek(token);
            var data = new CultivationData(false);
            data.deserializeNBT(payload.getCompound("Jiangshi173"));
            // There is room for more while either current qi is below max qi or cultivation
            // progress is below max cultivation.
            capacity = data.getCurrentQi() < data.getMaxQi() || data.getCultivationProgress() < data.getMaxCultivation();
            capacityChecked = level.getGameTime();
        }
        return capacity;
    }

    /**
     * Returns how much of the offered qi the occupant actually took; 0 means the payload was left
     * unchanged.
     */
    public int receiveQi(QiElement element, int amount) {
        if (!wantsMore() || amount <= 0) return 0;
        var storage = JiangshiStorage.get((ServerLevel) level);
        var payload = storage.peek(token);
        if (!payload.contains("Jiangshi173")) return 0;
        var data = new CultivationData(false);
        data.deserializeNBT(payload.getCompound("Jiangshi173"));
        long before = data.getCultivationProgress();
        long beforeQi = data.getCurrentQi();
        // The offered amount is scaled by the realm's absorb multiplier plus 10, at least 1; for
        // example, a multiplier of 2 and an amount of 5 give a gain of 60.
        int gain = Math.min(Integer.MAX_VALUE, Math.max(1, data.getRealm().baseAbsorbMult() + 10) * amount);
        JiangshiRules.gain(data, gain);
        data.setCurrentQi(beforeQi + gain);
        // Whichever of the progress increase and the qi increase is larger counts as the amount
        // absorbed.
        long delta = Math.max(data.getCultivationProgress() - before, data.getCurrentQi() - beforeQi);
        // The cached capacity is dropped so the next wantsMore sees the new totals.
        capacityChecked = -1;
        if (delta == 0) return 0;
        // Occupants without an owner also get the NPC advancement step on every gain.
        if (!payload.getCompound("ForgeData").hasUUID("JiangshiOwner173")) JiangshiRules.advanceNpc(data);
        payload.put("Jiangshi173", data.serializeNBT());
        storage.update(token, payload);
        // The stage is recomputed so the burst duration and the release checks in tick use the new
        // value.
        occupantStage = JiangshiRules.stage(data);
        changed();
        return (int) Math.min(Integer.MAX_VALUE, delta);
    }

    /**
     * Lid opening from 0 (shut) to 48 (fully open); during open or close it moves one unit per
     * tick from lidStart, with time as the partial tick. For example, opening from 10 after 5
     * ticks gives 15, and closing from 48 after 20 ticks gives 28.
     */
    public float lidTicks(float time) {
        if (animation.equals("open") || animation.equals("close")) return Mth.clamp(lidStart + (animation.equals("open") ? 1 : -1) * Math.max(0, level.getGameTime() - animationStart + time), 0, 48);
        if (animation.equals("closed")) return 0;
        if (animation.equals("lie")) return 48;
        // Other animations, such as burst, follow the open flag.
        return open ? 48 : 0;
    }

    /**
     * The corpse settles any portable capture and is saved before the claim is released, so the
     * payload is written while this coffin still holds it.
     */
    private void closeView() {
        if (corpseView != null) {
            corpseView.settlePortableCapture();
            saveView();
            if (level instanceof ServerLevel server) JiangshiStorage.get(server).unclaim(viewToken, this);
            corpseView = null;
            viewToken = null;
        }
    }

    private void saveView() {
        // Writes only while the view still belongs to the current token, so a view of an old
        // occupant cannot overwrite a new one.
        if (corpseView != null && viewToken != null && viewToken.equals(token) && level instanceof ServerLevel server) {
            var payload = new CompoundTag();
            if (corpseView.saveAsPassenger(payload)) JiangshiStorage.get(server).update(viewToken, payload);
        }
    }

    /**
     * Reuses the existing view when it matches the token; otherwise it closes the old view and
     * loads the payload fresh.
     */
    private InteractionResult inspect(ServerPlayer player) {
        if (token == null) return InteractionResult.PASS;
        var payload = JiangshiStorage.get(player.serverLevel()).peek(token);
        if (corpseView == null || !token.equals(viewToken)) {
            closeView();
            var entity = EntityType.loadEntityRecursive(payload, player.serverLevel(), value -> value);
            if (entity instanceof CorpseEntity corpse) {
                // A corpse that storage will not let this coffin claim cannot be viewed, and the
                // click fails.
                if (!JiangshiStorage.get(player.serverLevel()).claim(token, this)) return InteractionResult.FAIL;
                corpseView = corpse;
                viewToken = token;
                corpse.moveTo(position());
                // The supplier keeps the view valid only while this exact block entity is loaded
                // at its position, open, not releasing and still holding the same token.
                corpse.bindStoredView(this::saveView, () -> !isRemoved() && open && !releasing && token != null && token.equals(viewToken) && level.hasChunkAt(worldPosition) && level.getBlockEntity(worldPosition) == this);
            } else if (entity instanceof JiangshiEntity jiangshi) {
                // A jiangshi is not kept as a view; only its aptitude snapshot goes to the
                // clicking player.
                ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new CoffinInfoPacket(CorpseAptitudeSnapshot.ofNativeBeast(jiangshi).toNbt()));
                return InteractionResult.CONSUME;
            }
        }
        if (corpseView == null) return InteractionResult.PASS;
        return corpseView.openStoredLoot(player);
    }

    private InteractionResult rejectReleasing(Player player) {
        // The message goes out on the server only, but FAIL is returned on both sides.
        if (!level.isClientSide) player.displayClientMessage(Component.translatable("message.teldavo_cultivation.coffin_releasing"), true);
        return InteractionResult.FAIL;
    }

    private boolean hasStoredCorpse() {
        if (token == null || !(level instanceof ServerLevel server)) return false;
        // A stored corpse is recognised by comparing the payload's "id" with the registry key of
        // the corpse entity type.
        var key = BuiltInRegistries.ENTITY_TYPE.getKey(ModEntities.CORPSE.get()).toString();
        return key.equals(JiangshiStorage.get(server).peek(token).getString("id"));
    }

    /**
     * Checks run in this order: releasing, stored corpse, lid toggle, inspect, then the general
     * use path with a hit at the block centre. That centre sits 0.5 above the block base, which is
     * below the 0.7 limit, so the lie-down branch in use can still match.
     */
    public InteractionResult usePicked(ServerPlayer player, boolean lid) {
        if (releasing) return rejectReleasing(player);
        if (hasStoredCorpse()) return use(player, InteractionHand.MAIN_HAND, new BlockHitResult(position(), Direction.UP, worldPosition, false));
        if (lid && player.getMainHandItem().isEmpty()) {
            open = !open;
            animate(open ? "open" : "close");
            return InteractionResult.CONSUME;
        }
        if (open && token != null && player.getMainHandItem().isEmpty() && !player.isShiftKeyDown()) return inspect(player);
        return use(player, InteractionHand.MAIN_HAND, new BlockHitResult(position(), Direction.UP, worldPosition, false));
    }

    public JiangshiCoffinBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.JIANGSHI_COFFIN.get(), pos, state);
    }

    public boolean empty() {
        return token == null && away == null;
    }

    /**
     * Flag 3 on the block update sends the new update tag to clients and marks the block for
     * re-render.
     */
    public void changed() {
        capacityChecked = -1;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    public void animate(String name) {
        // Start the new animation from the lid position currently shown.
        float visible = lidTicks(0);
        // Any animation change also closes an open corpse view.
        closeView();
        lidStart = visible;
        animation = name;
        animationStart = level.getGameTime();
        changed();
    }

    /**
     * Checks 18 positions, a 3 by 3 area oriented by the facing, at one and two blocks above the
     * coffin. Any unloaded or solid position blocks the exit.
     */
    public boolean clearExit() {
        if (level == null) return false;
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) for (int y = 1; y <= 2; y++) {
            var point = JiangshiCoffinBlock.offset(worldPosition, getBlockState().getValue(JiangshiCoffinBlock.FACING), x, z).above(y);
            if (!level.hasChunkAt(point) || !level.getBlockState(point).getCollisionShape(level, point).isEmpty()) return false;
        }
        return true;
    }

    /**
     * Holds the same fields as the saved block data, but without the base BlockEntity data and
     * without appearance.
     */
    public CompoundTag carrier() {
        var tag = new CompoundTag();
        write(tag);
        return tag;
    }

    /**
     * After loading, any burst is dropped, the lid is shown still (lying open or closed), and
     * lastTick is set to now so time spent outside the world does not count as age.
     */
    public void readCarrier(CompoundTag tag) {
        load(tag);
        releasing = false;
        animation = open ? "lie" : "closed";
        animationStart = level == null ? 0 : level.getGameTime();
        lastTick = level == null ? 0 : level.getGameTime();
        changed();
    }

    private void write(CompoundTag tag) {
        if (token != null) tag.putUUID("Payload", token);
        // LidStart178 is saved so an animation interrupted by unload resumes from the same lid
        // position.
        if (away != null) tag.putUUID("Away", away); if (returnBond != null) tag.putUUID("JiangshiReturnBond344", returnBond); tag.putLong("Age", ageTicks); tag.putLong("Last", lastTick); tag.putBoolean("Releasing", releasing); tag.putBoolean("Open", open); tag.putBoolean("Grave", grave); tag.putBoolean("Initialized", initialized); tag.putInt("Stage", occupantStage); tag.putString("Animation", animation); tag.putLong("AnimationStart", animationStart); tag.putFloat("LidStart178", lidStart);
        ContainerHelper.saveAllItems(tag, items);
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        super.saveAdditional(tag);
        write(tag);
    }

    @Override public void load(CompoundTag tag) {
        // Missing values fall back to -1 for the stage, "closed" for the animation, and a lid
        // start of 48 for a close animation or 0 otherwise. Negative age is clamped to 0, and
        // items are cleared first because loadAllItems only fills the slots present in the tag.
        super.load(tag); appearance = tag.getCompound("Appearance").copy(); token = tag.hasUUID("Payload") ? tag.getUUID("Payload") : null; away = tag.hasUUID("Away") ? tag.getUUID("Away") : null; returnBond = tag.hasUUID("JiangshiReturnBond344") ? tag.getUUID("JiangshiReturnBond344") : null; ageTicks = Math.max(0, tag.getLong("Age")); lastTick = tag.getLong("Last"); releasing = tag.getBoolean("Releasing"); open = tag.getBoolean("Open"); grave = tag.getBoolean("Grave"); initialized = tag.getBoolean("Initialized"); occupantStage = tag.contains("Stage") ? tag.getInt("Stage") : -1; animation = tag.contains("Animation") ? tag.getString("Animation") : "closed"; animationStart = tag.getLong("AnimationStart"); lidStart = tag.contains("LidStart178") ? tag.getFloat("LidStart178") : animation.equals("close") ? 48 : 0; items.clear();
        ContainerHelper.loadAllItems(tag, items);
    }

    // Sends the carrier data plus the occupant's visual tags to the client.
    public CompoundTag getUpdateTag() {
        var tag = carrier(); var appearance = new CompoundTag();
        // The appearance exists only on the server side, where storage can be read; only the
        // listed keys are copied, and Paper records whether the occupant carries a paper.
        if (token != null && level instanceof ServerLevel server) {
            var payload = JiangshiStorage.get(server).peek(token);
            for (var key : List.of("id", "UUID", "ownerName", "ownerUuid", "npcCorpse", "npcSkinVariant", "npcDifuReaper", "npcSurnameIdx", "npcGivenIdx", "BeastAppearance")) if (payload.contains(key)) appearance.put(key, payload.get(key).copy());
            appearance.putBoolean("Paper", payload.getCompound("ForgeData").contains("JiangshiPaper173"));
        }
        tag.put("Appearance", appearance); return tag;
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet carries getUpdateTag, so clients receive the appearance together with the
        // carrier fields.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Rendering is culled with a box reaching 5 blocks past the block on every side.
     */
    @Override public AABB getRenderBoundingBox() { return new AABB(worldPosition).inflate(5); }

    public void dropCarrier() {
        if (!(level instanceof ServerLevel server)) return;
        // The view is closed first so the payload is saved before it is copied into the item's
        // Coffin173 tag.
        closeView();
        var stack = new ItemStack(ModItems.JIANGSHI_COFFIN.get());
        stack.getOrCreateTag().put("Coffin173", carrier());
        Block.popResource(server, worldPosition, stack);
    }

    public InteractionResult use(Player player, InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        var held = player.getItemInHand(hand);
        if (releasing) return rejectReleasing(player);
        // The client only reports success; every state change below happens on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // A returned occupant is recovered first, so the branches below see the current token.
        recoverReturned();
        var server = (ServerPlayer) player;
        var storage = JiangshiStorage.get(server.serverLevel());
        // Shift-clicking with blood essence works only for the occupant's owner and only when
        // storage lets this coffin use the token.
        if (player.isShiftKeyDown() && held.getItem() instanceof HumanBloodEssenceItem && token != null) {
            if (!storage.available(token, this)) return InteractionResult.FAIL;
            var payload = storage.peek(token);
            var forge = payload.getCompound("ForgeData");
            if (!forge.hasUUID("JiangshiOwner173") || !player.getUUID().equals(forge.getUUID("JiangshiOwner173"))) return InteractionResult.FAIL;
            var entity = EntityType.loadEntityRecursive(payload, server.serverLevel(), value -> value);
            if (entity instanceof JiangshiEntity corpse) {
                // The callback writes the fed jiangshi back into its payload; a failed save or
                // failed feeding makes the click fail.
                if (!JiangshiFeeding.feed(server, corpse, held, () -> {
                    if (!corpse.saveAsPassenger(payload)) return false;
                    storage.update(token, payload);
                    return true;
                })) return InteractionResult.FAIL;
                occupantStage = corpse.stage();
                changed();
                return InteractionResult.CONSUME;
            }
            // Occupants that are not jiangshi gain age instead: for example, an essence of age 3
            // adds 72000 ticks, and grow may then convert the occupant at once.
            long add = HumanBloodEssenceItem.age(held) * 24000L;
            ageTicks += Math.min(add, Long.MAX_VALUE - ageTicks);
            if (!player.getAbilities().instabuild) held.shrink(1);
            grow();
            changed();
            return InteractionResult.CONSUME;
        }
        // A filled corpse bag empties into a coffin with no token and no away jiangshi; corpses
        // must pass the humanoid check. Age and stage restart, and the lid closes.
        if (CorpseBagItem.filled(held) && held.getItem() instanceof CorpseBagItem && empty()) {
            var uuid = held.getTag().getUUID("JiangshiPayload173");
            var payload = storage.peek(uuid);
            if (payload.isEmpty()) return InteractionResult.FAIL;
            var entity = EntityType.loadEntityRecursive(payload, server.serverLevel(), value -> value);
            if (entity instanceof CorpseEntity corpse && !JiangshiInteraction.humanoid(corpse)) return InteractionResult.FAIL;
            token = uuid;
            ageTicks = 0;
            occupantStage = -1;
            held.getTag().remove("JiangshiPayload173");
            held.getTag().remove("StoredName");
            open = false;
            animate("close");
            return InteractionResult.CONSUME;
        }
        // A stored corpse is opened and inspected whatever the player holds.
        if (hasStoredCorpse()) {
            if (!open) { open = true; animate("open"); }
            return inspect(server);
        }
        // Recalls the owned jiangshi within 4 blocks that is nearest the player, limited to the
        // away one if set. The manual recall edits a carrier tag, and readCarrier then applies it.
        if (player.isShiftKeyDown() && held.isEmpty() && token == null) {
            var target = level.getEntitiesOfClass(JiangshiEntity.class, new AABB(worldPosition).inflate(4), value -> player.getUUID().equals(JiangshiOrders.owner(value)) && (away == null || away.equals(value.getUUID()))).stream().min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
            var tag = carrier();
            if (target != null) {
                if (!JiangshiManualRecall.direct(server, tag, target, false)) return InteractionResult.FAIL;
                readCarrier(tag);
                open = false;
                animate("close");
                return InteractionResult.CONSUME;
            }
            // Without a target, a hint is shown unless the coffin is open with offerings in it;
            // the method then continues to the branches below.
            boolean care = open && !items.stream().allMatch(ItemStack::isEmpty);
            boolean expected = !level.getEntitiesOfClass(JiangshiEntity.class, new AABB(worldPosition).inflate(16), value -> player.getUUID().equals(JiangshiOrders.owner(value))).isEmpty();
            if (!care && (away != null || returnBond != null || expected)) {
                var conflict = returnBond == null ? new CompoundTag() : storage.recallRecord(returnBond);
                // not_owner is chosen only when the return bond's recall record names a different
                // owner.
                JiangshiManualRecall.message(server, conflict.hasUUID("Owner") && !player.getUUID().equals(conflict.getUUID("Owner")) ? "not_owner" : "not_nearby");
            }
        }
        if (open && token != null && held.isEmpty() && !player.isShiftKeyDown()) return inspect(server);
        if (open && token != null && held.isEmpty() && player.isShiftKeyDown()) {
            var payload = storage.peek(token);
            var forge = payload.getCompound("ForgeData");
            // Shift-clicking an unowned sealed occupant removes the seal and hands the stored
            // paper back, dropping it if the inventory is full.
            if (forge.getBoolean("JiangshiSealed173") && !forge.hasUUID("JiangshiOwner173")) {
                var paper = ItemStack.of(forge.getCompound("JiangshiPaper173"));
                if (!player.getInventory().add(paper)) player.drop(paper, false);
                forge.remove("JiangshiSealed173");
                forge.remove("JiangshiPaper173");
                payload.put("ForgeData", forge);
                storage.update(token, payload);
                changed();
                return InteractionResult.CONSUME;
            }
            // Otherwise only the owner, or anyone for an unowned occupant, may release it, and
            // only when recall rules and a clear exit allow.
            if (forge.hasUUID("JiangshiOwner173") && !forge.getUUID("JiangshiOwner173").equals(player.getUUID())) return InteractionResult.FAIL;
            if (!JiangshiRecall.mayRelease(server, token)) return InteractionResult.FAIL;
            if (clearExit()) { release(); return InteractionResult.CONSUME; }
            return InteractionResult.FAIL;
        }
        if (open && !held.isEmpty()) {
            // Places a single item from the held stack in the first empty slot; FAIL when all
            // three are full.
            for (int index = 0; index < 3; index++) if (items.get(index).isEmpty()) { items.set(index, held.copyWithCount(1)); if (!player.getAbilities().instabuild) held.shrink(1); changed(); return InteractionResult.CONSUME; }
            return InteractionResult.FAIL;
        }
        // Lying down in an empty open coffin when clicking its lower part.
        if (open && empty() && held.isEmpty() && !player.isShiftKeyDown() && hit.getLocation().y - worldPosition.getY() < 0.7) {
            // Fails when the exit is blocked, the player is already riding, or a seat already
            // exists within 0.7 blocks.
            if (!clearExit() || player.isPassenger() || !level.getEntitiesOfClass(SeatEntity.class, new AABB(worldPosition).inflate(0.7)).isEmpty()) return InteractionResult.FAIL;
            var seat = new SeatEntity(level, worldPosition);
            if (level.addFreshEntity(seat) && player.startRiding(seat, true)) { animate("lie"); return InteractionResult.CONSUME; }
            // A seat that could not be spawned or ridden is removed so it is not left behind.
            seat.discard();
            return InteractionResult.FAIL;
        }
        if (open && player.isShiftKeyDown() && token == null) {
            // Takes back the last filled slot, dropping the item if the inventory is full.
            for (int index = 2; index >= 0; index--) if (!items.get(index).isEmpty()) { var removed = items.get(index); items.set(index, ItemStack.EMPTY); if (!player.getInventory().add(removed)) player.drop(removed, false); changed(); return InteractionResult.CONSUME; }
        }
        // Any click not handled above toggles the lid.
        open = !open;
        animate(open ? "open" : "close");
        return InteractionResult.CONSUME;
    }

    /**
     * Age in days: the larger of the rules' age and the stored ticks divided by 24000; for
     * example, 50000 stored ticks count as 2.
     */
    public static long baseAge(JiangshiEntity jiangshi) { return Math.max(JiangshiRules.ageFor(jiangshi.data()), jiangshi.getPersistentData().getLong("JiangshiAgeTicks173") / 24000); }
    /**
     * The same comparison as baseAge, kept in ticks.
     */
    public static long baseAgeTicks(JiangshiEntity jiangshi) { return Math.max(JiangshiRules.ageTicksFor(jiangshi.data()), jiangshi.getPersistentData().getLong("JiangshiAgeTicks173")); }

    // Matures a stored jiangshi, or turns a stored corpse or zombie into one after a day.
    private void grow() {
        // Skips while a corpse view is open, when storage denies the token, or before a full day
        // (24000 ticks) has built up.
        if (corpseView != null || token != null && level instanceof ServerLevel world && !JiangshiStorage.get(world).available(token, this) || token == null || ageTicks < 24000 || !(level instanceof ServerLevel server)) return;
        var storage = JiangshiStorage.get(server); var payload = storage.peek(token); if (payload.isEmpty()) return;
        var entity = EntityType.loadEntityRecursive(payload, server, value -> value); if (entity == null) return;
        if (entity instanceof JiangshiEntity jiangshi) {
            var data = jiangshi.data();
            // The entity is refreshed and written back only when matureTicks reports a change.
            if (JiangshiRules.matureTicks(data, ageTicks)) { jiangshi.refresh(false); jiangshi.saveAsPassenger(payload); storage.update(token, payload); changed(); }
            occupantStage = jiangshi.stage();
            return;
        }
        // Only corpses and zombies convert; any other stored entity is left as it is.
        if (!(entity instanceof CorpseEntity) && !(entity instanceof Zombie)) return;
        var spawned = ModEntities.JIANGSHI.get().create(server); if (spawned == null) return;
        // A corpse passes on its aptitude snapshot, while a zombie starts as mortal, early
        // sub-stage, 0.
        if (entity instanceof CorpseEntity source) JiangshiRules.inherit(spawned.data(), source.snapshot());
        else JiangshiRules.assign(spawned.data(), Realm.MORTAL, SubStage.EARLY, 0);
        // The first day pays for the conversion and the rest adds to the base age; for example, a
        // base of 48000 and ageTicks of 30000 give 48000 plus 6000, which is 54000.
        long base = JiangshiRules.ageTicksFor(spawned.data());
        long extra = ageTicks - 24000;
        long grown = base + Math.min(extra, Long.MAX_VALUE - base);
        JiangshiRules.matureTicks(spawned.data(), grown);
        // The old persistent data is merged in, but an owned result loses the sealed mark.
        spawned.refresh(true); spawned.getPersistentData().merge(entity.getPersistentData().copy()); if (JiangshiOrders.owner(spawned) != null) spawned.getPersistentData().remove("JiangshiSealed173");
        // A converted corpse keeps a reference to its old payload as relics; a zombie's equipment
        // is copied and its old payload consumed instead.
        if (entity instanceof CorpseEntity) spawned.getPersistentData().putUUID("JiangshiRelics173", token);
        else for (var slot : EquipmentSlot.values()) spawned.setItemSlot(slot, ((LivingEntity) entity).getItemBySlot(slot).copy());
        // If storing the new jiangshi fails, the old token stays and nothing else changes.
        var uuid = storage.storeUnspawned(spawned); if (uuid == null) return;
        if (!(entity instanceof CorpseEntity)) storage.consumeConverted(token);
        token = uuid; ageTicks = grown; occupantStage = spawned.stage(); changed();
    }

    private void recoverReturned() {
        // Runs only when the coffin holds nothing but still has a return bond; syncCarrier fills
        // the carrier tag with the returned occupant's payload, stage and age.
        if (token != null || returnBond == null || !(level instanceof ServerLevel server)) return;
        var carrier = carrier();
        if (!JiangshiRecall.syncCarrier(server, carrier)) return;
        token = carrier.getUUID("Payload"); away = null; occupantStage = carrier.getInt("Stage"); ageTicks = carrier.getLong("Age"); changed();
    }

    // Starts the burst animation; the occupant actually leaves in releaseNow.
    public Entity release() {
        // Always returns null; a sealed occupant or one with recall time remaining blocks the
        // start of the burst.
        if (releasing || token == null || !clearExit() || !(level instanceof ServerLevel server)) return null;
        if (JiangshiStorage.get(server).peek(token).getCompound("ForgeData").getBoolean("JiangshiSealed173")) return null;
        if (JiangshiRecall.remaining(server, JiangshiStorage.get(server).peek(token)) > 0) return null;
        // The view is closed before the burst so the occupant is saved and unclaimed before it
        // leaves.
        closeView();
        releasing = true; open = true; animate("burst"); return null;
    }

    private Entity releaseNow() {
        if (token == null || !clearExit() || !(level instanceof ServerLevel server)) return null;
        // A conversion that is due happens first, so the form that leaves is the grown one.
        grow();
        var storage = JiangshiStorage.get(server); var payload = storage.peek(token);
        if (payload.getCompound("ForgeData").getBoolean("JiangshiSealed173")) return null;
        var facing = getBlockState().getValue(JiangshiCoffinBlock.FACING);
        // The exit is 2.75 blocks ahead along the facing and 0.1 up; for example, facing east
        // gives x plus 2.75.
        var exit = Vec3.atBottomCenterOf(worldPosition).add(facing.getStepX() * 2.75, 0.1, facing.getStepZ() * 2.75);
        var released = storage.release(server, token, exit, facing.toYRot());
        // A grave coffin that cannot place the occupant outside releases it at its own centre,
        // 0.66 above the base.
        if (released == null && grave) released = storage.release(server, token, Vec3.atBottomCenterOf(worldPosition).add(0, 0.66, 0), facing.toYRot());
        if (released != null) {
            // returnBond is set from the token before the token is cleared, so the owner can later
            // recall it.
            if (released instanceof JiangshiEntity released_jiangshi && JiangshiOrders.owner(released_jiangshi) != null) { returnBond = token; away = released_jiangshi.getUUID(); }
            token = null; occupantStage = -1; open = true; releasing = false; animate("lie");
            // The age is stored on the jiangshi for baseAge, and a grave occupant also records its
            // home so it counts as away from this coffin.
            if (released instanceof JiangshiEntity jiangshi) { jiangshi.setTrack(0); jiangshi.getPersistentData().putLong("JiangshiAgeTicks173", ageTicks); if (grave) { away = jiangshi.getUUID(); jiangshi.getPersistentData().putLong("JiangshiHome173", worldPosition.asLong()); } } changed();
        }
        return released;
    }

    /**
     * Block entity ticker; it runs the burst, ages the occupant every tick, and does heavier work
     * every 20 ticks.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, JiangshiCoffinBlockEntity be) {
        long game = level.getGameTime();
        if (be.lastTick == 0) be.lastTick = game;
        long delta = Math.max(0, game - be.lastTick); be.lastTick = game;
        // Age grows only while something is stored, using the real elapsed ticks, so skipped ticks
        // are made up.
        if (be.token != null) { be.ageTicks += Math.min(delta, Long.MAX_VALUE - be.ageTicks); be.setChanged(); }
        if (be.releasing) {
            // Burst animation length depends on the occupant's stage.
            int duration = be.occupantStage == 0 ? 118 : be.occupantStage == 1 ? 101 : 84;
            // Stage 0 takes 118 ticks, stage 1 takes 101 and other stages take 84; if releaseNow
            // places nothing, the coffin resets to closed.
            if (game - be.animationStart >= duration && be.releaseNow() == null) { be.releasing = false; be.open = false; be.animate("closed"); }
            return;
        }
        // A corpse view nobody is looking at is closed and saved.
        if (be.corpseView != null && !be.corpseView.hasStoredViewers()) be.closeView();
        if (game % 20 != 0) return;
        be.recoverReturned(); JiangshiWorld.initializeGrave(be); be.grow();
        if (be.token == null || be.corpseView != null) return;
        var payload = JiangshiStorage.get((ServerLevel) level).peek(be.token); var forge = payload.getCompound("ForgeData");
        // Unowned, unsealed occupants of known stage leave on their own when the exit is clear;
        // grave occupants do so only at night unless daylightRoam allows it.
        if (!forge.hasUUID("JiangshiOwner173") && !forge.getBoolean("JiangshiSealed173") && be.occupantStage >= 0 && be.clearExit() && (!be.grave || level.isNight() || JiangshiWorld.daylightRoam((ServerLevel) level, forge, be.occupantStage))) be.release();
        payload.put("ForgeData", forge); if (be.token != null) JiangshiStorage.get((ServerLevel) level).update(be.token, payload);
    }
}
