/*
 * Seals a Mob into a talisman stack and lets the player release it later, with storage kept in
 * BeastTalismanStorage for the holder's ServerLevel. Capture runs through two Forge
 * entity-interact handlers at HIGH priority, which cancel the event whenever this item is held.
 * Release runs on right-click in the air or on a block, but only once the stack is filled, meaning
 * it carries the BeastSeal237 key. Both paths pass 10 to the item cooldown. snapshot() encodes a
 * pet's status as a list of serialized text components, and the tooltip decodes lines in the same
 * format from BeastSummary237.
 */
package com.teldavo.cultivation.item.talisman;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.cultivation.yuling.BeastTalismanStorage;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.NativeBeastCommerce;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 缚兽符：对生物右键捕捉，满符右键放出所封生物。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BeastTalismanItem extends InscribedTalismanItem {

    public BeastTalismanItem() { super(new Properties().m_41487_(1)); }

    /**
     * Builds a stack from an ATTACH-mode plan holding the single given glyph; m_7968_ uses
     * BEAST_STORAGE, so the default stack is an unfilled beast talisman.
     */
    public static ItemStack paper(ResourceLocation glyph) {
        return create(TalismanPlan.current(TalismanUseMode.ATTACH, List.of(glyph)));
    }

    @Override public ItemStack m_7968_() { return paper(TalismanGlyphCatalog.BEAST_STORAGE); }

    /**
     * Only the presence of the key is tested, not its contents; this result drives m_5812_,
     * release and the tooltip.
     */
    public static boolean filled(ItemStack stack) { return stack.m_41782_() && stack.m_41783_().m_128403_("BeastSeal237"); }
    @Override public boolean m_5812_(ItemStack stack) { return filled(stack); }
    @Override public net.minecraft.network.chat.Component m_7626_(ItemStack stack) { return net.minecraft.network.chat.Component.m_237115_("item.teldavo_cultivation.beast_talisman"); }

    /**
     * Off a ServerLevel these helpers return false or null without touching storage, which callers
     * report as a failed capture or release.
     */
    public static boolean capture(LivingEntity owner, Mob pet, ItemStack paper) {
        return owner.m_9236_() instanceof ServerLevel level && BeastTalismanStorage.get(level).capture(owner, pet, paper);
    }
    public static Mob release(LivingEntity owner, ItemStack paper) {
        return owner.m_9236_() instanceof ServerLevel level ? BeastTalismanStorage.get(level).release(owner, paper) : null;
    }

    // 满符右键放出所封生物，之后进入短暂冷却；空符不做处理。
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Unfilled talismans do nothing on use, because capturing happens in the event handlers
        // below.
        if (!filled(stack)) return InteractionResultHolder.m_19098_(stack);
        if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
        // While the cooldown is active the use fails and no release is attempted.
        if (player.m_36335_().m_41519_(this)) return InteractionResultHolder.m_19100_(stack);
        boolean ok = release(player, stack) != null;
        // The cooldown is set on success and on failure alike, so repeated clicks cannot retry a
        // release every tick.
        player.m_36335_().m_41524_(this, 10);
        if (!ok) player.m_5661_(net.minecraft.network.chat.Component.m_237115_("beast_seal.teldavo_cultivation.release_failed"), true);
        return ok ? InteractionResultHolder.m_19096_(stack) : InteractionResultHolder.m_19100_(stack);
    }
    @Override public InteractionResult m_6225_(UseOnContext context) {
        return context.m_43723_() == null ? InteractionResult.PASS : m_7203_(context.m_43725_(), context.m_43723_(), context.m_43724_()).m_19089_();
    }
    /**
     * Always FAIL; entity capture goes through captureEvent instead of this method.
     */
    @Override public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.FAIL;
    }

    // 以高优先级接管手持缚兽符时的所有生物交互。
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        // Both interact events route to the same handler, so either one alone can trigger a
        // capture.
        captureEvent(event, event.getTarget());
    }
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void precise(PlayerInteractEvent.EntityInteractSpecific event) {
        captureEvent(event, event.getTarget());
    }
    private static void captureEvent(PlayerInteractEvent event, net.minecraft.world.entity.Entity target) {
        if (!(event.getItemStack().m_41720_() instanceof BeastTalismanItem)) return;
        // Cancellation happens before the f_46443_ check, so the event is cancelled on both sides
        // whenever a talisman is held, even if nothing is captured.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getLevel().f_46443_) return;
        Player player = event.getEntity();
        // During the cooldown the handler returns silently and the result stays SUCCESS.
        if (player.m_36335_().m_41519_(event.getItemStack().m_41720_())) return;
        // Non-Mob targets fail. Unlike release, the cooldown is only applied after a successful
        // capture, and a failure just sends the message.
        boolean ok = target instanceof Mob pet && capture(player, pet, event.getItemStack());
        if (ok) player.m_36335_().m_41524_(event.getItemStack().m_41720_(), 10);
        else player.m_5661_(net.minecraft.network.chat.Component.m_237115_("beast_seal.teldavo_cultivation.capture_failed"), true);
        event.setCancellationResult(ok ? InteractionResult.SUCCESS : InteractionResult.FAIL);
    }

    /**
     * Each entry is the JSON form of a translatable component under the beast_seal prefix, which
     * is the encoding the tooltip decodes.
     */
    private static void line(ListTag list, String key, Object... args) {
        list.add(StringTag.m_129297_(net.minecraft.network.chat.Component.Serializer.m_130703_(net.minecraft.network.chat.Component.m_237110_("beast_seal.teldavo_cultivation." + key, args))));
    }

    /** 生成所封生物状态的结构化快照，每行为序列化后的文本组件。 */
    public static CompoundTag snapshot(LivingEntity owner, Mob pet) {
        // The cast requires the pet to implement CultivatorLike; any other Mob throws
        // ClassCastException here.
        CultivatorLike like = (CultivatorLike) pet;
        CompoundTag tag = new CompoundTag();
        ListTag lines = new ListTag();
        line(lines, "name", like.getCultivatorName(), like.bloodline().bloodlineName(like.getRealm()));
        line(lines, "realm", like.realmDisplayName(), like.stageDisplayName());
        line(lines, "owner", owner.m_5446_(), com.teldavo.cultivation.cultivation.yuling.BeastCare.intimacy(pet), com.teldavo.cultivation.cultivation.yuling.BeastPacts.favor(pet, owner));
        line(lines, "state", net.minecraft.network.chat.Component.m_237115_(com.teldavo.cultivation.cultivation.yuling.BeastCare.sleeping(pet) ? "beast_seal.teldavo_cultivation.sleeping" : "beast_seal.teldavo_cultivation.awake"), net.minecraft.network.chat.Component.m_237115_(like.humanForm() ? "beast_seal.teldavo_cultivation.human" : "beast_seal.teldavo_cultivation.beast"));
        // Health is rounded to whole numbers, so 17.6 of 20.0 prints as 18 and 20.
        line(lines, "health", Math.round(pet.m_21223_()), Math.round(pet.m_21233_()), like.currentQi(), like.maxQi());
        line(lines, "cultivation", like.currentCultivation(), like.maxCultivation());
        line(lines, "attack", like.detailBodyAttack(), like.getNaturalQiRecoveryPerSecond());
        MutableComponent equipment = net.minecraft.network.chat.Component.m_237119_();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack item = pet.m_6844_(slot);
            if (!item.m_41619_()) {
                // The separator goes in only once the joined text already has content, so a sword
                // and a helmet give "sword、helmet". If no slot has an item, the none key is used.
                if (!equipment.m_7360_().isEmpty()) equipment.m_130946_("、");
                equipment.m_7220_(item.m_41786_());
            }
        }
        line(lines, "equipment", equipment.m_7360_().isEmpty() ? net.minecraft.network.chat.Component.m_237115_("beast_seal.teldavo_cultivation.none") : equipment);
        WanderingCultivatorEntity trader = NativeBeastCommerce.trader(like);
        // A trader returned for the pet supplies the inventory instead of the pet's own container.
        SimpleContainer inventory = trader == null ? like.m_35311_() : trader.m_35311_();
        int slots = 0; long count = 0L;
        // Counts occupied slots and sums their stack sizes; stacks of 64, 64 and 10 give 3 slots
        // and 138 items.
        for (int i = 0; i < inventory.m_6643_(); i++) if (!inventory.m_8020_(i).m_41619_()) { slots++; count += inventory.m_8020_(i).m_41613_(); }
        line(lines, "inventory", slots, count);
        int[] values = like.getEffectiveZhenyuanAttrs();
        // Both attribute lines need at least five values; a shorter array omits them, and indexes
        // past 4 are ignored.
        if (values.length >= 5) {
            line(lines, "attrs_a", values[0], values[1], values[2]);
            line(lines, "attrs_b", values[3], values[4], like.getBodyDefense());
        }
        // Root and physique lines are left out when the value is null rather than shown as none.
        if (like.getSpiritRoot() != null) line(lines, "root", net.minecraft.network.chat.Component.m_237115_(like.getSpiritRoot().translationKey()));
        if (like.getPhysique() != null) line(lines, "physique", net.minecraft.network.chat.Component.m_237115_(like.getPhysique().translationKey()));
        MutableComponent techniques = net.minecraft.network.chat.Component.m_237119_();
        for (String id : like.getTechniqueIds()) {
            var technique = com.teldavo.cultivation.cultivation.technique.Technique.byId(id);
            // Unknown technique ids are skipped silently, and unknown spell ids are skipped the
            // same way below.
            if (technique != null) {
                if (!techniques.m_7360_().isEmpty()) techniques.m_130946_("、");
                techniques.m_7220_(technique.displayName());
            }
        }
        line(lines, "techniques", techniques.m_7360_().isEmpty() ? net.minecraft.network.chat.Component.m_237115_("beast_seal.teldavo_cultivation.none") : techniques);
        MutableComponent spells = net.minecraft.network.chat.Component.m_237119_();
        for (String id : like.getSpellIds()) {
            var spell = Spell.byId(id);
            if (spell != null) {
                if (!spells.m_7360_().isEmpty()) spells.m_130946_("、");
                spells.m_7220_(spell.displayName());
            }
        }
        line(lines, "spells", spells.m_7360_().isEmpty() ? net.minecraft.network.chat.Component.m_237115_("beast_seal.teldavo_cultivation.none") : spells);
        tag.m_128365_("Lines", lines);
        return tag;
    }

    @Override public void m_7373_(ItemStack stack, Level level, java.util.List<net.minecraft.network.chat.Component> out, TooltipFlag flag) {
        out.add(net.minecraft.network.chat.Component.m_237115_("beast_seal.teldavo_cultivation.hint").m_130940_(ChatFormatting.GRAY));
        if (filled(stack)) {
            out.add(net.minecraft.network.chat.Component.m_237115_("beast_seal.teldavo_cultivation.paused").m_130940_(ChatFormatting.DARK_GRAY));
            // A missing summary tag or missing list yields an empty list, so a filled talisman can
            // show only the hint and paused lines.
            ListTag lines = stack.m_41783_().m_128469_("BeastSummary237").m_128437_("Lines", 8);
            // At most 64 lines are shown, whatever the list length.
            for (int i = 0; i < Math.min(64, lines.size()); i++) {
                try {
                    // Oversized entries are skipped, and any parse exception drops only that line,
                    // so one bad entry does not hide the rest.
                    String encoded = lines.m_128778_(i); if (encoded.length() > 16_384) continue;
                    var line = net.minecraft.network.chat.Component.Serializer.m_130701_(encoded);
                    if (line != null) out.add(line.m_6881_().m_130940_(ChatFormatting.AQUA));
                } catch (RuntimeException ignored) { }
            }
        }
    }
}
