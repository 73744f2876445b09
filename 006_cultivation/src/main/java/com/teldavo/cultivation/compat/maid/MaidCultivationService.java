/*
 * Connects the maid cultivation system to the rest of the mod: it is installed once as the hooks
 * object of MaidCultivationAccess, and it also answers panel packets and two entity events.
 * Identity setup (initialize, resetAppearance) goes through the shared redraw step, which picks
 * race, spirit root, physique and innate origin from the maid's own random source. Each server
 * tick runs the maid's subsystems, and heavier upkeep runs once per second. The busy checks gate
 * meditation, automatic combat and technique loadout changes. Panel actions are checked for owner,
 * entity and open menu before they change the state, and the maid is then synced and the menu
 * snapshot refreshed.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.HongmengPurpleQi;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.beast.BeastLearnedArts;
import com.teldavo.cultivation.cultivation.companion.CompanionMeditation;
import com.teldavo.cultivation.cultivation.draw.IdentityDrawSampler;
import com.teldavo.cultivation.cultivation.equipment.EquipmentQiRestorationHelper;
import com.teldavo.cultivation.cultivation.race.InnateOrigin;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.event.CompanionRealmAdvancements;
import com.teldavo.cultivation.event.DunGuangHandler;
import com.teldavo.cultivation.event.MengPoTravelHandler;
import com.teldavo.cultivation.event.NatalSwordSortieHandler;
import com.teldavo.cultivation.event.SustainedDomainCoordinator;
import com.teldavo.cultivation.maidspell.MaidSpellService;
import com.teldavo.cultivation.network.MaidAppearancePromptPacket;
import com.teldavo.cultivation.network.MaidPanelActionPacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MaidCultivationService implements MaidCultivationAccess.Hooks {
    /**
     * Only install creates an instance.
     */
    private MaidCultivationService() {}

    public static void install() {
        // Hands a fresh instance to MaidCultivationAccess, which routes maid initialization,
        // ticks, combat and panel opening to the methods here.
        MaidCultivationAccess.hooks(new MaidCultivationService());
    }

    @Override
    public void initialize(LivingEntity maid, MaidCultivationState state) {
        // The redraw comes first so that the fox check below reads the same lineage state that
        // picked the race.
        redraw(maid, state);
        // Foxes start with BEAST_WILD_INTAKE and every other maid with BASIC_MIND; the technique
        // is learned before it is equipped.
        Technique starting = MaidKnowledge.isFox(state)
                ? Technique.BEAST_WILD_INTAKE : Technique.BASIC_MIND;
        state.data().learnTechnique(starting.id());
        state.data().equipTechnique(starting.id());
        state.data().setBoneAge(18.0D);
        state.data().initializeChronologicalAge();
        MaidKnowledge.refreshLineage(state);
        // The stats are recomputed last, after race, technique and age have all been set.
        MaidCultivationStats.update(maid, state);
    }

    private void redraw(LivingEntity maid, MaidCultivationState state) {
        CultivationData d = state.data();
        // The generator is seeded from a value taken from the maid, so the spirit root and
        // physique draws below all come from one seed.
        Random random = new Random(maid.m_217043_().m_188505_());
        boolean fox = MaidKnowledge.isFox(state);
        // Fox maids become DEMON with no spirit root, a mortal body and a random innate origin;
        // all other maids become HUMAN with a drawn root and physique and the MORTAL_BEAST origin.
        d.setRace(fox ? Race.DEMON : Race.HUMAN);
        // Any earlier bloodline is cleared, and human form is forced on, whatever the previous
        // lineage was.
        d.setBloodline(null);
        d.setHumanForm(true);
        d.setSpiritRoot(fox ? SpiritRoot.NONE : IdentityDrawSampler.randomSpiritRoot(random));
        d.setPhysique(fox ? Physique.MORTAL_BODY
                : IdentityDrawSampler.randomPhysique(random, Race.HUMAN));
        d.setInnateOrigin(fox ? InnateOrigin.random(random) : InnateOrigin.MORTAL_BEAST);
        d.setRealmLearningRestrictionsEnabled(true);
    }

    @Override
    public void resetAppearance(LivingEntity maid, MaidCultivationState state,
            MaidCultivationState.Lineage previous) {
        // Cancel running work, then change identity while keeping the same state and extra equipment.
        MaidCultivationProgression.cancel(maid, state);
        MaidSpellService.cancel(maid);
        MaidOrdinarySpellCaster.cancel(maid);
        // Copies of the first 14 extra-equipment slots are taken before the data is reset, so the
        // items survive the identity change; the handler must have at least 14 slots.
        ItemStack[] hidden = new ItemStack[14];
        for (int i = 0; i < hidden.length; i++) {
            hidden[i] = state.extraEquipment().getStackInSlot(i).m_41777_();
        }
        CultivationData d = state.data();
        // The old data is serialized, and a freshly built CultivationData gives the default tag
        // that the listed keys are copied into.
        net.minecraft.nbt.CompoundTag old = d.serializeNBT();
        net.minecraft.nbt.CompoundTag blank = new CultivationData().serializeNBT();
        // User and training history is carried over into the otherwise fresh data.
        for (String preserve : List.of("customName", "gender", "genderEditsLeft", "boneAge",
                "chronologicalAge", "spells", "techniques", "disabledSpells", "customSpellBook",
                "runeInsights", "RefiningKnowledge", "NatalSwordInsightHalf",
                "NatalSwordBondId", "CompanionPractice247")) {
            if (old.m_128441_(preserve)) {
                // Each preserved entry is copied rather than shared, so the new data does not
                // alias the old tag.
                blank.m_128365_(preserve, old.m_128423_(preserve).m_6426_());
            }
        }
        d.deserializeNBT(blank);
        // The keys are collected into a list before any are removed, so the key set is never
        // changed while it is being iterated; this clears all progression and view state.
        state.progressState().m_128431_().stream().toList().forEach(state.progressState()::m_128473_);
        // After the reset the lineage is drawn again, so race, root and physique can change while
        // name, age and learned spells stay.
        redraw(maid, state);
        MaidKnowledge.refreshLineage(state);
        for (int i = 0; i < hidden.length; i++) {
            // Hongmeng purple qi items are not restored; all other equipment is.
            state.extraEquipment().setStackInSlot(i, HongmengPurpleQi.isItem(hidden[i])
                    ? ItemStack.f_41583_ : hidden[i]);
        }
        // The manifestation check runs after the equipment is restored, because restored data may
        // still own purple qi that has to be carried in slot 1.
        reconcileManifestation(maid, state);
        // The starting technique is given again because the preserved techniques entry may not
        // hold one that fits the new lineage.
        Technique starting = MaidKnowledge.isFox(state)
                ? Technique.BEAST_WILD_INTAKE : Technique.BASIC_MIND;
        d.learnTechnique(starting.id());
        d.equipTechnique(starting.id());
        MaidCultivationStats.update(maid, state);
    }

    @Override
    public void tick(LivingEntity maid, MaidCultivationState state, boolean meditating) {
        // During companion meditation only longevity and passive effects advance, and the
        // meditating flag is held false so the ordinary cultivation path stays idle.
        if (CompanionMeditation.active(maid)) {
            state.data().setMeditating(false);
            MaidLongevity.tick(maid, state);
            MaidPassiveEffects.tick(maid, state);
            return;
        }
        // The maid counts as meditating only when the caller says so and she either
        // auto-cultivates or has the MEDITATE order.
        state.data().setMeditating(meditating && (state.autoCultivate()
                || MaidCommands.order(state) == MaidCommands.Order.MEDITATE));
        MaidOrdinarySpellCaster.tick(maid, state);
        MaidSedimentation.tick(maid, state);
        MaidCultivationProgression.tick(maid, state);
        // Casting, sedimentation and progression tick before this check; consumables, passive
        // effects, sword sortie and longevity run only when the maid passes both entity checks
        // here.
        if (maid.m_213877_() || !maid.m_6084_()) {
            return;
        }
        MaidConsumables.tick(maid, state);
        MaidPassiveEffects.tick(maid, state);
        NatalSwordSortieHandler.tickMaid(maid);
        MaidLongevity.tick(maid, state);
        // The rest runs once per second, staggered by entity id.
        if (maid.f_19797_ % 20 != Math.floorMod(maid.m_19879_(), 20)) {
            return;
        }
        MaidCultivationStats.update(maid, state);
        MaidKnowledge.refreshLineage(state);
        CompanionRealmAdvancements.updateMaid(maid, state);
        // Inventory upkeep is skipped while a panel for this maid is open.
        if (!MaidCultivationMenu.isOpen(maid) && !MaidCultivationAccess.menuOpen(maid)) {
            // Resources are not taken from the inventory while the maid is eating.
            if (!MaidConsumables.isEating(maid)) {
                MaidInventoryResources.learnAndRecover(maid, state);
            }
            // The technique loadout is only adjusted while the maid is idle and has no heart trial
            // session; when it changes, the stats are recomputed and the new state is synced at
            // once.
            if (!busy(maid) && !MaidHeartTrial.hasSession(state)
                    && MaidTechniqueLoadout.update(state)) {
                MaidCultivationStats.update(maid, state);
                MaidCultivationAccess.sync(maid);
            }
        }
        CultivationData d = state.data();
        // The aggregated bonus is read once and used for regeneration and fire immunity below.
        Technique.Bonus bonus = d.getAggregatedTechniqueBonus();
        reconcileManifestation(maid, state);
        HongmengPurpleQi.advanceSecond(d);
        MaidPassiveEffects.tickSecond(maid, state);
        // Natural qi recovery is skipped while a sustained domain blocks it; otherwise the
        // computed amount goes through the equipment restoration helper.
        if (!SustainedDomainCoordinator.blocksNaturalQiRecovery(maid)) {
            long qi = MaidCultivationStats.qiRecovery(maid, state);
            EquipmentQiRestorationHelper.restore(maid, qi);
        }
        if (bonus.autoRegenPerMinute > 0) {
            // This block runs once per second, so the per-minute amount is split into sixtieths:
            // 120 per minute gives 2.0 on each run.
            maid.m_5634_(bonus.autoRegenPerMinute / 60.0F);
        }
        if (bonus.fireImmune && maid.m_6060_()) {
            maid.m_20095_();
        }
    }

    /**
     * When Hongmeng purple qi is owned but not active, moves the item in extra slot 1 into the
     * maid's inventory, or drops it; if neither works the item stays in the slot.
     */
    static void reconcileManifestation(LivingEntity maid, MaidCultivationState state) {
        CultivationData d = state.data();
        // Reconciling first makes owns and active reflect the current data before deciding whether
        // the item must move.
        HongmengPurpleQi.reconcile(d);
        boolean carried = HongmengPurpleQi.owns(d) && !HongmengPurpleQi.active(d);
        if (!carried) return;
        // Slot 1 of the extra equipment is the only slot this method handles.
        int slot = 1;
        net.minecraft.world.item.ItemStack carriedItem = state.extraEquipment().getStackInSlot(slot).m_41777_();
        // The slot is emptied before the insert, so the stack is never both in the slot and in the
        // inventory.
        state.extraEquipment().setStackInSlot(slot, net.minecraft.world.item.ItemStack.f_41583_);
        net.minecraft.world.item.ItemStack remaining = ItemHandlerHelper
                .insertItemStacked(MaidCultivationAccess.inventory(maid), carriedItem, false);
        if (!remaining.m_41619_()) {
            // Inventory full: drop the rest, and put it back if the drop did not enter the world.
            ItemEntity dropped = maid.m_19983_(remaining);
            // The drop counts only if the item entity exists, was added, is still present and is
            // the entity that the server level holds under its UUID.
            boolean stored = dropped != null
                    && dropped.isAddedToWorld() && !dropped.m_213877_()
                    && maid.m_9236_() instanceof ServerLevel sl && sl.m_8791_(dropped.m_20148_()) == dropped;
            if (!stored) {
                // Only the uninserted remainder returns to slot 1; any part already inserted stays
                // in the inventory, and the second reconcile is skipped.
                state.extraEquipment().setStackInSlot(slot, remaining);
                return;
            }
        }
        // Reconciling again after the move lets the data see that the item has left the slot.
        HongmengPurpleQi.reconcile(d);
    }

    @Override
    public boolean busy(LivingEntity maid) {
        return busy(maid, true);
    }

    @Override
    public boolean blocksMeditation(LivingEntity maid) {
        // Peaceful eating passes false, so it does not block meditation; any other eating still
        // does.
        return busy(maid, !MaidConsumables.isPeacefulEating(maid));
    }

    private static boolean busy(LivingEntity maid, boolean heldFood) {
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        // A pending loose immortal choice, or a progression status of "rolling" or "tribulation",
        // makes the maid busy; with no state found, only the other checks apply.
        boolean choice = state != null && (state.data().isLooseImmortalChoicePending()
                || MaidCultivationProgression.status(state).equals("rolling")
                || MaidCultivationProgression.status(state).equals("tribulation"));
        return choice || (heldFood && MaidConsumables.isEating(maid))
                || MaidSpellService.isBusy(maid) || MaidOrdinarySpellCaster.isBusy(maid)
                || DunGuangHandler.isActive(maid) || MengPoTravelHandler.isPending(maid);
    }

    @Override
    public boolean combat(LivingEntity maid, MaidCultivationState state, LivingEntity target) {
        // Automatic combat needs an idle maid with auto cast on and a target that is not friendly.
        if (busy(maid) || !state.autoCast() || MaidCultivationAccess.friendly(maid, target)) return false;
        // Candidates are learned spells that resolve, are usable and configured; demon bloodline
        // spells are kept only if allowed for automatic combat. They are sorted by priority, and
        // equal priorities put the higher tier first.
        List<Spell> known = state.data().getLearnedSpells().stream()
                .map(Spell::byId).filter(Objects::nonNull)
                .filter(spell -> MaidKnowledge.usable(state, spell) && state.configured(spell)
                        && (!spell.isDemonBloodSpell() || BeastLearnedArts.automaticCombat(spell)))
                .sorted(Comparator.comparingInt((Spell spell) -> spellPriority(state, spell))
                        .thenComparing(Comparator.comparingInt((Spell spell) -> spell.tier().ordinal())
                                .reversed()))
                .toList();
        long now = maid.m_9236_().m_46467_();
        // Cooldown between automatic casts.
        if (state.progressState().m_128454_("NextCombatCast") > now) return false;
        for (Spell spell : known) {
            // Maid-exclusive spells use MaidSpellService with the target's vector minus the
            // maid's; all other spells use the ordinary caster.
            boolean cast = spell.isMaidExclusive()
                    ? MaidSpellService.tryCast(maid, state.data(), spell, target,
                            target.m_146892_().m_82546_(maid.m_146892_())).success()
                    : MaidOrdinarySpellCaster.tryCast(maid, state, spell, target);
            // The first spell that casts ends the loop; if none casts, no cooldown is set and
            // false is returned.
            if (cast) {
                state.progressState().m_128356_("NextCombatCast", now + 12L);
                if (target != null && MaidOrdinarySpellCaster.usesRangedPosition(spell)) {
                    // Keep ranged positioning against this target for a short while.
                    state.command().m_128356_("RangedUntil", now + 40L);
                    state.command().m_128362_("RangedTarget", target.m_20148_());
                }
                return true;
            }
        }
        return false;
    }

    private static int spellPriority(MaidCultivationState state, Spell spell) {
        // Escape techniques come first, the equipped one before the others.
        if (spell.isEscapeTechnique()) {
            // Escape techniques always sort ahead of wheel spells: the equipped one gets -2 and
            // others -1, then wheel slots 0, 1, 2 and so on, and everything else gets 100.
            return spell.id().equals(state.data().getEquippedEscapeTechniqueId()) ? -2 : -1;
        }
        // When spell prioritizing is off, all non-escape spells tie at 100 and only tier decides
        // their order.
        if (!state.prioritizeSpells()) return 100;
        // Spells on the current wheel page are ordered by their slot.
        for (int i = 0; i < state.data().getSpellWheelSlotCount(state.data().getSpellWheelPage()); i++) {
            if (state.data().getEquippedSpellAt(state.data().getSpellWheelPage(), i).equals(spell.id())) {
                return i;
            }
        }
        return 100;
    }

    @Override
    public void appearanceConfirmation(ServerPlayer owner, LivingEntity maid, String nonce,
            String appearance) {
        // The prompt goes only to the owner; the accept or cancel reply arrives as an appearance
        // action handled in action, carrying the packet value on to confirmAppearance.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> owner),
                new MaidAppearancePromptPacket(maid.m_19879_(), maid.m_20148_(), nonce, appearance));
    }

    @Override
    public void openPanel(ServerPlayer owner, LivingEntity maid) {
        open(owner, maid);
    }

    public static void open(ServerPlayer owner, LivingEntity maid) {
        MaidCultivationState state = CompanionCultivationAccess.find(maid);
        // Nothing opens for a maid without state or for a player who is not a valid owner.
        if (state == null || !CompanionCultivationAccess.validOwner(maid, owner)) return;
        // The breakthrough view is refreshed before the snapshot is written, so the screen opens
        // with current routes.
        MaidCultivationProgression.refreshView(maid, state);
        NetworkHooks.openScreen(owner, new SimpleMenuProvider((id, inv, p) ->
                new MaidCultivationMenu(id, inv, maid), maid.m_5446_()), buf -> {
                    // The extra data is written as entity id, UUID, inventory slot count, then the
                    // snapshot; the reading side has to follow the same order.
                    buf.m_130130_(maid.m_19879_());
                    buf.m_130077_(maid.m_20148_());
                    buf.m_130130_(CompanionCultivationAccess.inventory(maid).getSlots());
                    buf.m_130079_(CompanionCultivationAccess.snapshot(maid, state));
                });
    }

    public static void action(ServerPlayer player, MaidPanelActionPacket packet) {
        Entity entity = player.m_9236_().m_6815_(packet.entityId());
        // The packet must name a living entity in the player's level whose UUID matches, and the
        // player must be its valid owner.
        if (!(entity instanceof LivingEntity maid) || !maid.m_20148_().equals(packet.entityUuid())
                || !CompanionCultivationAccess.validOwner(maid, player)) return;
        MaidCultivationState state = CompanionCultivationAccess.find(maid);
        // A jiangshi maid only accepts this limited set of actions.
        if (state == null || (state.isJiangshi()
                && !Set.of("open", "page", "backpack_page", "return_cursor", "lock_technique",
                "place_technique", "remove_technique", "equip_technique", "unequip_technique",
                "breakthrough", "preferred_route", "open_bag").contains(packet.action()))) return;
        // Opening and appearance replies are handled before the menu check because they do not
        // need an open cultivation menu.
        if (packet.action().equals("open")) {
            open(player, maid);
            return;
        }
        if (packet.action().equals("appearance_accept")
                || packet.action().equals("appearance_cancel")) {
            MaidCultivationAccess.confirmAppearance(maid, player, packet.value(),
                    packet.action().equals("appearance_accept"));
            return;
        }
        // All other actions need the player's open menu to be a MaidCultivationMenu with the same
        // container id and maid, matching the packet and still valid for the player.
        if (!(player.f_36096_ instanceof MaidCultivationMenu menu)
                || menu.f_38840_ != packet.containerId() || menu.maid() != maid
                || !menu.matches(packet.entityId(), packet.entityUuid()) || !menu.m_6875_(player)) {
            return;
        }
        switch (packet.action()) {
            case "craft_alchemy", "craft_refining", "craft_stop" ->
                    MaidCraftingJobs.configure(player, maid, packet.action(), packet.value(), packet.index());
            case "page" -> menu.setPage(packet.index());
            case "backpack_page" -> menu.setBackpackPage(packet.index());
            case "auto_cast" -> {
                state.autoCast(!state.autoCast());
                // Turning auto cast off also cancels any cast in progress.
                if (!state.autoCast()) {
                    MaidSpellService.cancel(maid);
                    MaidOrdinarySpellCaster.cancel(maid);
                }
            }
            case "auto_cultivate" -> state.autoCultivate(!state.autoCultivate());
            case "auto_sedimentation" -> {
                state.autoSedimentation(!state.autoSedimentation());
                // Sedimentation is ticked at once so the toggle takes effect without waiting for
                // the next tick.
                MaidSedimentation.tick(maid, state);
            }
            case "auto_minor" -> state.autoMinorBreakthrough(!state.autoMinorBreakthrough());
            case "auto_major" -> {
                // The major breakthrough toggle is ignored while automatic major routing is on.
                if (!state.autoMajorRoute()) state.autoMajorBreakthrough(!state.autoMajorBreakthrough());
            }
            case "auto_major_route" -> state.autoMajorRoute(!state.autoMajorRoute());
            case "only_configured" -> state.onlyConfiguredSpells(!state.onlyConfiguredSpells());
            case "preferred_route" -> {
                CompoundTag view = state.progressState().m_128469_("BreakthroughView");
                // Tag type 10 reads the Routes list as compound tags; the action does something
                // only when the sent value equals one route's Id.
                ListTag routes = view.m_128437_("Routes", 10);
                for (int i = 0; i < routes.size(); i++) {
                    if (!routes.m_128728_(i).m_128461_("Id").equals(packet.value())) continue;
                    // The chosen route is the foundation route, or the golden core route once in foundation building.
                    CultivationData data = state.data();
                    boolean selected = false;
                    // While the foundation can be chosen, the value becomes the foundation route
                    // and the golden core choice is kept; in FOUNDATION_BUILDING it becomes the
                    // golden core route instead; in any other realm nothing is selected but the
                    // view still refreshes.
                    if (data.canChooseFoundation()) {
                        selected = data.progression().selectRoutes(packet.value(),
                                data.progression().selectedGoldenCore());
                    } else if (data.getRealm() == Realm.FOUNDATION_BUILDING) {
                        selected = data.progression().selectRoutes(
                                data.progression().selectedFoundation(), packet.value());
                    }
                    if (selected) {
                        MaidBreakthroughLedger.ownerRouteChosen(state, true);
                    }
                    MaidCultivationProgression.refreshView(maid, state);
                }
            }
            case "open_bag" -> {
                MaidStorageBags.open(player, maid);
                // Returning here skips the sync and snapshot refresh, because another screen is
                // being opened.
                return;
            }
            case "auto_techniques" -> state.autoTechniques(!state.autoTechniques());
            case "auto_consume" -> state.autoConsume(!state.autoConsume());
            case "auto_combat_medicine" -> state.autoCombatMedicine(!state.autoCombatMedicine());
            case "auto_flight" -> state.autoFlight(!state.autoFlight());
            case "return_cursor" -> {
                // The stack on the cursor is cleared from the menu and handed to the player's own
                // inventory.
                net.minecraft.world.item.ItemStack carried = menu.m_142621_();
                menu.m_142503_(net.minecraft.world.item.ItemStack.f_41583_);
                player.m_150109_().m_150079_(carried);
            }
            case "lock_technique" -> state.toggleTechniqueLock(packet.index());
            case "place_technique" -> MaidTechniqueLoadout.place(state, packet.value(), packet.index());
            case "remove_technique" -> {
                // The value must match the current occupant, so a stale click removes nothing.
                int slot = packet.index();
                // Technique slots run 0 to 8, and a slot outside that range is ignored.
                if (slot >= 0 && slot < 9
                        && state.data().getEquippedTechniqueSlots().get(slot).equals(packet.value())) {
                    state.data().unequipTechnique(packet.value());
                }
            }
            case "equip_technique" -> {
                Technique t = Technique.byId(packet.value());
                if (MaidTechniqueLoadout.eligible(state, t)) {
                    // The technique is equipped only if the loadout rules find it eligible.
                    state.data().equipTechnique(t.id());
                }
            }
            case "unequip_technique" -> {
                state.data().unequipTechnique(packet.value());
            }
            case "place_spell" -> {
                Spell spell = Spell.byId(packet.value());
                int slot = packet.index();
                // Spells go to page 0, slots 0 to 7, and only usable active spells that are not
                // escape techniques are accepted.
                if (slot >= 0 && slot < 8 && MaidKnowledge.usable(state, spell)
                        && spell.type() == SpellType.ACTIVE && !spell.isEscapeTechnique()) {
                    // A spell already in another slot swaps places with the replaced occupant.
                    String previous = state.data().getEquippedSpellAt(0, slot);
                    // Example: spell X sits in slot 3 and is placed into slot 5, which holds Y;
                    // slot 3 gets Y and slot 5 gets X. If X was nowhere else, Y is simply
                    // replaced.
                    for (int i = 0; i < 8; i++) {
                        if (i != slot && state.data().getEquippedSpellAt(0, i).equals(spell.id())) {
                            state.data().trySetEquippedSpellAt(0, i, previous);
                        }
                    }
                    state.data().trySetEquippedSpellAt(0, slot, spell.id());
                    // Placing a spell turns on prioritizing, so combat then orders spells by these
                    // slots.
                    state.prioritizeSpells(true);
                }
            }
            case "remove_spell" -> {
                // As with techniques, an empty string is written only if the sent id still holds
                // that slot.
                if (packet.index() >= 0 && packet.index() < 8
                        && state.data().getEquippedSpellAt(0, packet.index()).equals(packet.value())) {
                    state.data().trySetEquippedSpellAt(0, packet.index(), "");
                }
            }
            case "toggle_spell" -> {
                Spell spell = Spell.byId(packet.value());
                // Only spells the maid has can be enabled or disabled.
                if (spell != null && state.data().hasSpell(spell)) {
                    state.setSpellEnabled(spell, !state.spellEnabled(spell));
                }
            }
            case "breakthrough" -> {
                Component outcome = MaidCultivationProgression.request(
                        maid, state, player, packet.value());
                // A null outcome sends no message to the player.
                if (outcome != null) player.m_213846_(outcome);
            }
            // Unknown actions return without a sync.
            default -> { return; }
        }
        // Every handled menu action ends here, so the client state and the open menu both show the
        // change.
        CompanionCultivationAccess.sync(maid);
        menu.refreshSnapshot();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectFriends(LivingAttackEvent event) {
        // Only attacks whose source gives a living entity are checked.
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) return;
        // Running at the highest priority, this cancels an attack made by a maid with cultivation
        // state on a target she counts as friendly, before lower-priority handlers see it.
        if (MaidCultivationAccess.find(attacker) != null
                && MaidCultivationAccess.friendly(attacker, event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // A dying maid's spell casts are cancelled on both the maid-exclusive and the ordinary
        // path.
        if (MaidCultivationAccess.find(event.getEntity()) != null) {
            MaidSpellService.cancel(event.getEntity());
            MaidOrdinarySpellCaster.cancel(event.getEntity());
        }
    }
}
