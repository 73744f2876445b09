/*
 * Builds the mod's Forge SimpleChannel and binds each listed packet class to a discriminator, an
 * encoder, a decoder and a handler. CHANNEL is created when the class loads, and both of its
 * acceptance predicates compare the peer's version string to PROTOCOL_VERSION with equals, so a
 * connection proceeds only when the strings are identical. register() then walks one fixed list,
 * numbering the entries upward from a local counter and pinning many of them to a single
 * direction. Client and server must run the same sequence so that each id names the same class on
 * both ends. The last step gives the storage bag menu a transport object taken from
 * StorageBagMirrorPacket.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.inventory.StorageBagMenu;
import com.teldavo.cultivation.tianji.TianjiActionPacket;
import com.teldavo.cultivation.tianji.TianjiSnapshotPacket;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Sets up the network channel and registers all packets.
 */
public final class ModNetwork {
    /** Protocol version that client and server must share. */
    private static final String PROTOCOL_VERSION = "122";

    /** The network channel. */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals);

    /**
     * Private and empty, so the class is never instantiated and serves only as a holder for
     * CHANNEL and register(). CHANNEL is built in the static initializer the first time the class
     * is touched. A call to register() therefore always finds the channel already created, with
     * its version predicates in place, before any message is added to it.
     */
    private ModNetwork() {}

    /** Register all packets. */
    public static void register() {
        // Discriminator counter, local to this call. Each registration below passes id++ as its
        // index, which hands over the current value and then adds one, so the first message gets
        // 0, the second 1 and the third 2. The counter starts at 0 on every call, so an id depends
        // only on the written order of the calls and on no stored state. Moving, inserting or
        // deleting a registration renumbers every message after it on that side.
        int id = 0;
        // Discriminator 0. The arguments are the index, the message class, an encoder that takes a
        // message and a FriendlyByteBuf, a decoder that builds a new message from a
        // FriendlyByteBuf, and a handler that takes a message and the network context supplier.
        // The encoder runs on the sender, and the decoder and then the handler run on the
        // receiver. encode and decode in each packet class must write and read the same fields in
        // the same order, or every field after the first mismatch in that payload is misread.
        CHANNEL.registerMessage(id++,
                SyncCultivationDataPacket.class,
                SyncCultivationDataPacket::encode,
                SyncCultivationDataPacket::decode,
                SyncCultivationDataPacket::handle);

        // Discriminator 1. This five-argument form passes no direction, so Forge does not check
        // which way the message travels. The same class may go from client to server or from
        // server to client, and whichever side receives it runs handle. The channel does no
        // filtering by side for entries like this, so handle has to cope with whichever side it
        // lands on.
        CHANNEL.registerMessage(id++,
                QiAbsorbedPacket.class,
                QiAbsorbedPacket::encode,
                QiAbsorbedPacket::decode,
                QiAbsorbedPacket::handle);

        // Discriminator 2. Forge calls the handler on the network thread, not on the main game
        // thread. Any work in a handler that reads or changes world or player state has to be
        // queued through the context's work queue. The channel does not switch threads by itself.
        CHANNEL.registerMessage(id++,
                SetMeditatingPacket.class,
                SetMeditatingPacket::encode,
                SetMeditatingPacket::decode,
                SetMeditatingPacket::handle);

        // Discriminator 3. On the wire, a message is identified only by its discriminator. The
        // sender looks up the id for the message's class and writes it ahead of the encoded body.
        // The receiver reads that id and picks this entry's decoder from it. Nothing in the
        // payload names the class, so the codec cannot notice when the two ends disagree about an
        // id.
        CHANNEL.registerMessage(id++,
                SetTimeAccelerationPacket.class,
                SetTimeAccelerationPacket::encode,
                SetTimeAccelerationPacket::decode,
                SetTimeAccelerationPacket::handle);

        // Discriminator 4. The version predicates protect against mismatched id tables only when
        // PROTOCOL_VERSION changes along with the table. Two builds that list these registrations
        // in a different order but share the same version string would still connect, and the same
        // id would then point at different classes on each end.
        CHANNEL.registerMessage(id++,
                RequestBreakthroughPacket.class,
                RequestBreakthroughPacket::encode,
                RequestBreakthroughPacket::decode,
                RequestBreakthroughPacket::handle);

        // Discriminator 5. The message class passed as the second argument is the lookup key used
        // on the sending side. Sending an object of a class that is not registered here gives the
        // channel no id to write, so every class that is sent through CHANNEL needs an entry in
        // this method.
        CHANNEL.registerMessage(id++,
                ToggleSpellPacket.class,
                ToggleSpellPacket::encode,
                ToggleSpellPacket::decode,
                ToggleSpellPacket::handle);

        // Discriminator 6. Each method reference must fit Forge's functional types. encode and
        // handle may each be a static method that takes the message first, or an instance method
        // on the message that takes the remaining argument. decode must take the buffer and return
        // the message type. A signature that does not fit fails at compile time here, not at
        // runtime.
        CHANNEL.registerMessage(id++,
                SetSpellTerrainDestructionPacket.class,
                SetSpellTerrainDestructionPacket::encode,
                SetSpellTerrainDestructionPacket::decode,
                SetSpellTerrainDestructionPacket::handle);

        // Discriminator 7, the first entry that passes a direction. With PLAY_TO_SERVER set, Forge
        // accepts this message only when it travels from client to server, and it is not decoded
        // or handled when it arrives the other way. The fully qualified java.util.Optional and
        // NetworkDirection names here refer to the same types as the imported Optional and
        // NetworkDirection used further down.
        CHANNEL.registerMessage(id++,
                EquipSpellPacket.class,
                EquipSpellPacket::encode,
                EquipSpellPacket::decode,
                EquipSpellPacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        // Discriminator 8. Inserting a registration anywhere above would move this one to 9 and
        // shift every later entry by one as well. Adding new messages at the end of the list
        // leaves the existing ids unchanged.
        CHANNEL.registerMessage(id++,
                SelectSpellSlotPacket.class,
                SelectSpellSlotPacket::encode,
                SelectSpellSlotPacket::decode,
                SelectSpellSlotPacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        // Discriminator 9. The list returns to the undirected form here. The five-argument
        // overload behaves like passing Optional.empty(), so either side may send this message.
        CHANNEL.registerMessage(id++,
                CastSpellPacket.class,
                CastSpellPacket::encode,
                CastSpellPacket::decode,
                CastSpellPacket::handle);

        CHANNEL.registerMessage(id++,
                EquipTechniquePacket.class,
                EquipTechniquePacket::encode,
                EquipTechniquePacket::decode,
                EquipTechniquePacket::handle);

        // Discriminators 11 and 12 are two separate classes with separate ids. Nothing in the
        // channel links one to the other or enforces the order in which they arrive, so any
        // pairing between them is up to their handlers.
        CHANNEL.registerMessage(id++,
                BeginChargeSpellPacket.class,
                BeginChargeSpellPacket::encode,
                BeginChargeSpellPacket::decode,
                BeginChargeSpellPacket::handle);

        CHANNEL.registerMessage(id++,
                EndChargeSpellPacket.class,
                EndChargeSpellPacket::encode,
                EndChargeSpellPacket::decode,
                EndChargeSpellPacket::handle);

        // Discriminator 13. Registration only records the codec and handler for the class. It
        // sends nothing, and no network traffic happens while this method runs.
        CHANNEL.registerMessage(id++,
                QiShieldHitPacket.class,
                QiShieldHitPacket::encode,
                QiShieldHitPacket::decode,
                QiShieldHitPacket::handle);

        CHANNEL.registerMessage(id++,
                PersonalSpiritShieldPacket.class,
                PersonalSpiritShieldPacket::encode,
                PersonalSpiritShieldPacket::decode,
                PersonalSpiritShieldPacket::handle);

        CHANNEL.registerMessage(id++,
                PersonalSpiritShieldStatusPacket.class,
                PersonalSpiritShieldStatusPacket::encode,
                PersonalSpiritShieldStatusPacket::decode,
                PersonalSpiritShieldStatusPacket::handle);

        CHANNEL.registerMessage(id++,
                FireSwordAuraPacket.class,
                FireSwordAuraPacket::encode,
                FireSwordAuraPacket::decode,
                FireSwordAuraPacket::handle);

        // Discriminator 17. Like 7 and 8, this entry is limited to PLAY_TO_SERVER, while the
        // registrations on either side of it accept both directions. Whether an entry is pinned is
        // decided here one entry at a time; there is no setting for the whole channel.
        CHANNEL.registerMessage(id++,
                ExecuteCultivatorTradePacket.class,
                ExecuteCultivatorTradePacket::encode,
                ExecuteCultivatorTradePacket::decode,
                ExecuteCultivatorTradePacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        // Discriminator 18, undirected. Its neighbours up to discriminator 23 also pass no
        // direction, so the channel accepts each of them whichever way it travels.
        CHANNEL.registerMessage(id++,
                SyncCultivatorOffersPacket.class,
                SyncCultivatorOffersPacket::encode,
                SyncCultivatorOffersPacket::decode,
                SyncCultivatorOffersPacket::handle);

        CHANNEL.registerMessage(id++,
                SelectCultivatorOfferPacket.class,
                SelectCultivatorOfferPacket::encode,
                SelectCultivatorOfferPacket::decode,
                SelectCultivatorOfferPacket::handle);

        CHANNEL.registerMessage(id++,
                SyncCultivatorInventoryPacket.class,
                SyncCultivatorInventoryPacket::encode,
                SyncCultivatorInventoryPacket::decode,
                SyncCultivatorInventoryPacket::handle);

        CHANNEL.registerMessage(id++,
                ExecuteSundryTradePacket.class,
                ExecuteSundryTradePacket::encode,
                ExecuteSundryTradePacket::decode,
                ExecuteSundryTradePacket::handle);

        // Discriminator 22. When a decoder throws while reading a malformed buffer, the failure
        // happens inside Forge's network pipeline before handle is called. For this reason decode
        // is a plain read of the buffer, and any checks on the decoded values belong in handle.
        CHANNEL.registerMessage(id++,
                ToggleAlchemyGhostPacket.class,
                ToggleAlchemyGhostPacket::encode,
                ToggleAlchemyGhostPacket::decode,
                ToggleAlchemyGhostPacket::handle);

        CHANNEL.registerMessage(id++,
                ExecuteAlchemyPacket.class,
                ExecuteAlchemyPacket::encode,
                ExecuteAlchemyPacket::decode,
                ExecuteAlchemyPacket::handle);

        CHANNEL.registerMessage(id++,
                AutoFillRecipePacket.class,
                AutoFillRecipePacket::encode,
                AutoFillRecipePacket::decode,
                AutoFillRecipePacket::handle);

        CHANNEL.registerMessage(id++,
                AirJumpPacket.class,
                AirJumpPacket::encode,
                AirJumpPacket::decode,
                AirJumpPacket::handle);

        CHANNEL.registerMessage(id++,
                ShadowStepPacket.class,
                ShadowStepPacket::encode,
                ShadowStepPacket::decode,
                ShadowStepPacket::handle);

        // Discriminator 27. Related classes such as this toggle, execute, auto-fill and retry
        // group each get their own consecutive ids (27 to 30). The ids carry no structure beyond
        // their position in the list.
        CHANNEL.registerMessage(id++,
                ToggleRefiningGhostPacket.class,
                ToggleRefiningGhostPacket::encode,
                ToggleRefiningGhostPacket::decode,
                ToggleRefiningGhostPacket::handle);

        CHANNEL.registerMessage(id++,
                ExecuteRefiningPacket.class,
                ExecuteRefiningPacket::encode,
                ExecuteRefiningPacket::decode,
                ExecuteRefiningPacket::handle);

        CHANNEL.registerMessage(id++,
                AutoFillRefiningRecipePacket.class,
                AutoFillRefiningRecipePacket::encode,
                AutoFillRefiningRecipePacket::decode,
                AutoFillRefiningRecipePacket::handle);

        CHANNEL.registerMessage(id++,
                SetRefiningAutoRetryPacket.class,
                SetRefiningAutoRetryPacket::encode,
                SetRefiningAutoRetryPacket::decode,
                SetRefiningAutoRetryPacket::handle);

        CHANNEL.registerMessage(id++,
                ToggleFormationPacket.class,
                ToggleFormationPacket::encode,
                ToggleFormationPacket::decode,
                ToggleFormationPacket::handle);

        // Discriminators 32, 33 and 34 are three consecutive undirected entries. Their order only
        // matters to the id table, not to the order in which the messages may be sent at runtime.
        CHANNEL.registerMessage(id++,
                OpenIdentityDrawPacket.class,
                OpenIdentityDrawPacket::encode,
                OpenIdentityDrawPacket::decode,
                OpenIdentityDrawPacket::handle);

        CHANNEL.registerMessage(id++,
                RevealNextCardPacket.class,
                RevealNextCardPacket::encode,
                RevealNextCardPacket::decode,
                RevealNextCardPacket::handle);

        CHANNEL.registerMessage(id++,
                ConfirmIdentityDrawPacket.class,
                ConfirmIdentityDrawPacket::encode,
                ConfirmIdentityDrawPacket::decode,
                ConfirmIdentityDrawPacket::handle);

        // Discriminator 35, undirected. Because the channel does not restrict direction here, a
        // client can send this class as well as the server, so the receiving handle is the only
        // place where that can be checked.
        CHANNEL.registerMessage(id++,
                SpendZhenyuanPacket.class,
                SpendZhenyuanPacket::encode,
                SpendZhenyuanPacket::decode,
                SpendZhenyuanPacket::handle);

        CHANNEL.registerMessage(id++,
                SetFormationNamePacket.class,
                SetFormationNamePacket::encode,
                SetFormationNamePacket::decode,
                SetFormationNamePacket::handle);

        // Discriminator 37. Classes with similar names, such as the formation flag sync, radius
        // and preview entries at 37 to 40, are registered independently. Renaming or removing one
        // does not affect the others' codecs, only the ids of the entries after it.
        CHANNEL.registerMessage(id++,
                SyncFormationFlagsPacket.class,
                SyncFormationFlagsPacket::encode,
                SyncFormationFlagsPacket::decode,
                SyncFormationFlagsPacket::handle);

        CHANNEL.registerMessage(id++,
                SetFormationFlagRadiusPacket.class,
                SetFormationFlagRadiusPacket::encode,
                SetFormationFlagRadiusPacket::decode,
                SetFormationFlagRadiusPacket::handle);

        CHANNEL.registerMessage(id++,
                SetFormationFlagPreviewPacket.class,
                SetFormationFlagPreviewPacket::encode,
                SetFormationFlagPreviewPacket::decode,
                SetFormationFlagPreviewPacket::handle);

        CHANNEL.registerMessage(id++,
                SyncFormationPreviewPacket.class,
                SyncFormationPreviewPacket::encode,
                SyncFormationPreviewPacket::decode,
                SyncFormationPreviewPacket::handle);

        // Discriminator 41. Each registration builds a new encoder, decoder and handler from
        // method references, so no packet instance is created while registering. Objects are made
        // only when code constructs a message to send or when decode runs on receipt.
        CHANNEL.registerMessage(id++,
                SyncDomePacket.class,
                SyncDomePacket::encode,
                SyncDomePacket::decode,
                SyncDomePacket::handle);

        CHANNEL.registerMessage(id++,
                SectShieldRipplePacket.class,
                SectShieldRipplePacket::encode,
                SectShieldRipplePacket::decode,
                SectShieldRipplePacket::handle);

        CHANNEL.registerMessage(id++,
                TimeStasisDomainPacket.class,
                TimeStasisDomainPacket::encode,
                TimeStasisDomainPacket::decode,
                TimeStasisDomainPacket::handle);

        // Discriminator 44. Entries at 43 and 44 are distinct classes with distinct ids. Forge
        // chooses the entry by the runtime class of the message object, so a subclass is not sent
        // under its parent's registration.
        CHANNEL.registerMessage(id++,
                TimeStasisTargetPacket.class,
                TimeStasisTargetPacket::encode,
                TimeStasisTargetPacket::decode,
                TimeStasisTargetPacket::handle);

        CHANNEL.registerMessage(id++,
                SpiritLockVisualPacket.class,
                SpiritLockVisualPacket::encode,
                SpiritLockVisualPacket::decode,
                SpiritLockVisualPacket::handle);

        CHANNEL.registerMessage(id++,
                LifeBalanceVisualPacket.class,
                LifeBalanceVisualPacket::encode,
                LifeBalanceVisualPacket::decode,
                LifeBalanceVisualPacket::handle);

        CHANNEL.registerMessage(id++,
                WitherTouchVisualPacket.class,
                WitherTouchVisualPacket::encode,
                WitherTouchVisualPacket::decode,
                WitherTouchVisualPacket::handle);

        CHANNEL.registerMessage(id++,
                SunFlareVisualPacket.class,
                SunFlareVisualPacket::encode,
                SunFlareVisualPacket::decode,
                SunFlareVisualPacket::handle);

        CHANNEL.registerMessage(id++,
                RealmPressureVisualPacket.class,
                RealmPressureVisualPacket::encode,
                RealmPressureVisualPacket::decode,
                RealmPressureVisualPacket::handle);

        CHANNEL.registerMessage(id++,
                BuddhaFireLotusFlashPacket.class,
                BuddhaFireLotusFlashPacket::encode,
                BuddhaFireLotusFlashPacket::decode,
                BuddhaFireLotusFlashPacket::handle);

        CHANNEL.registerMessage(id++,
                TribulationCloudPacket.class,
                TribulationCloudPacket::encode,
                TribulationCloudPacket::decode,
                TribulationCloudPacket::handle);

        CHANNEL.registerMessage(id++,
                SyncImmortalDarkVisionPacket.class,
                SyncImmortalDarkVisionPacket::encode,
                SyncImmortalDarkVisionPacket::decode,
                SyncImmortalDarkVisionPacket::handle);

        CHANNEL.registerMessage(id++,
                NascentSoulBodyPacket.class,
                NascentSoulBodyPacket::encode,
                NascentSoulBodyPacket::decode,
                NascentSoulBodyPacket::handle);

        CHANNEL.registerMessage(id++,
                DivineSenseScanPacket.class,
                DivineSenseScanPacket::encode,
                DivineSenseScanPacket::decode,
                DivineSenseScanPacket::handle);

        // Discriminator 55, the last entry before the first client-bound restriction.
        CHANNEL.registerMessage(id++,
                ClientOnlyGlowPacket.class,
                ClientOnlyGlowPacket::encode,
                ClientOnlyGlowPacket::decode,
                ClientOnlyGlowPacket::handle);

        // Discriminator 56, the first entry pinned to PLAY_TO_CLIENT. Only a message travelling
        // from server to client is handled, so the server sends this class and the client runs its
        // handler. A copy that a client sends to the server is not processed.
        CHANNEL.registerMessage(id++,
                DharmaBodyManifestationPacket.class,
                DharmaBodyManifestationPacket::encode,
                DharmaBodyManifestationPacket::decode,
                DharmaBodyManifestationPacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));

        // Discriminator 57. The list returns to undirected entries here and stays that way through
        // discriminator 101.
        CHANNEL.registerMessage(id++,
                VoidEscapeEntryEffectPacket.class,
                VoidEscapeEntryEffectPacket::encode,
                VoidEscapeEntryEffectPacket::decode,
                VoidEscapeEntryEffectPacket::handle);

        // Discriminator 58. The entries at 58 and 59 both pass no direction, so the channel does
        // not stop either of them from being sent by client or server.
        CHANNEL.registerMessage(id++,
                ChooseOriginPacket.class,
                ChooseOriginPacket::encode,
                ChooseOriginPacket::decode,
                ChooseOriginPacket::handle);

        CHANNEL.registerMessage(id++,
                OriginRandomizedPacket.class,
                OriginRandomizedPacket::encode,
                OriginRandomizedPacket::decode,
                OriginRandomizedPacket::handle);

        CHANNEL.registerMessage(id++,
                VoidStepPacket.class,
                VoidStepPacket::encode,
                VoidStepPacket::decode,
                VoidStepPacket::handle);

        CHANNEL.registerMessage(id++,
                ToggleBodyDefensePacket.class,
                ToggleBodyDefensePacket::encode,
                ToggleBodyDefensePacket::decode,
                ToggleBodyDefensePacket::handle);

        CHANNEL.registerMessage(id++,
                ToggleBonusCategoryPacket.class,
                ToggleBonusCategoryPacket::encode,
                ToggleBonusCategoryPacket::decode,
                ToggleBonusCategoryPacket::handle);

        CHANNEL.registerMessage(id++,
                SoulStatePacket.class,
                SoulStatePacket::encode,
                SoulStatePacket::decode,
                SoulStatePacket::handle);

        // Discriminators 62 to 64 (open, choice and request for the reincarnation screen) are all
        // undirected. Any rule about which side sends which of them lives in the packet classes,
        // not in this registration.
        CHANNEL.registerMessage(id++,
                OpenReincarnationPacket.class,
                OpenReincarnationPacket::encode,
                OpenReincarnationPacket::decode,
                OpenReincarnationPacket::handle);

        CHANNEL.registerMessage(id++,
                ReincarnationChoicePacket.class,
                ReincarnationChoicePacket::encode,
                ReincarnationChoicePacket::decode,
                ReincarnationChoicePacket::handle);

        CHANNEL.registerMessage(id++,
                RequestReincarnationScreenPacket.class,
                RequestReincarnationScreenPacket::encode,
                RequestReincarnationScreenPacket::decode,
                RequestReincarnationScreenPacket::handle);

        // Discriminator 65. The arguments are the same five as every undirected entry above. Only
        // the class and the three method references change from block to block.
        CHANNEL.registerMessage(id++,
                RequestGoDifuPacket.class,
                RequestGoDifuPacket::encode,
                RequestGoDifuPacket::decode,
                RequestGoDifuPacket::handle);

        CHANNEL.registerMessage(id++,
                SetCultivationNamePacket.class,
                SetCultivationNamePacket::encode,
                SetCultivationNamePacket::decode,
                SetCultivationNamePacket::handle);

        CHANNEL.registerMessage(id++,
                CycleGenderPacket.class,
                CycleGenderPacket::encode,
                CycleGenderPacket::decode,
                CycleGenderPacket::handle);

        CHANNEL.registerMessage(id++,
                SoulHookVisualPacket.class,
                SoulHookVisualPacket::encode,
                SoulHookVisualPacket::decode,
                SoulHookVisualPacket::handle);

        CHANNEL.registerMessage(id++,
                SoulHookProgressPacket.class,
                SoulHookProgressPacket::encode,
                SoulHookProgressPacket::decode,
                SoulHookProgressPacket::handle);

        // Discriminator 69, undirected like its neighbours. A handler reached by a message in
        // either direction receives the same context supplier, and the context reports which
        // direction the message arrived from.
        CHANNEL.registerMessage(id++,
                EditPlayerStatsPacket.class,
                EditPlayerStatsPacket::encode,
                EditPlayerStatsPacket::decode,
                EditPlayerStatsPacket::handle);

        CHANNEL.registerMessage(id++,
                OpenLooseImmortalChoicePacket.class,
                OpenLooseImmortalChoicePacket::encode,
                OpenLooseImmortalChoicePacket::decode,
                OpenLooseImmortalChoicePacket::handle);

        CHANNEL.registerMessage(id++,
                LooseImmortalChoicePacket.class,
                LooseImmortalChoicePacket::encode,
                LooseImmortalChoicePacket::decode,
                LooseImmortalChoicePacket::handle);

        CHANNEL.registerMessage(id++,
                PalmThunderVisualPacket.class,
                PalmThunderVisualPacket::encode,
                PalmThunderVisualPacket::decode,
                PalmThunderVisualPacket::handle);

        // Discriminators 74 to 77 (request and open for the sect screen, then request and open for
        // the join dialogue) form two request and open pairs, all undirected. Their position next
        // to each other in the list has no effect at runtime.
        CHANNEL.registerMessage(id++,
                RequestSectScreenPacket.class,
                RequestSectScreenPacket::encode,
                RequestSectScreenPacket::decode,
                RequestSectScreenPacket::handle);

        CHANNEL.registerMessage(id++,
                OpenSectScreenPacket.class,
                OpenSectScreenPacket::encode,
                OpenSectScreenPacket::decode,
                OpenSectScreenPacket::handle);

        CHANNEL.registerMessage(id++,
                RequestSectJoinDialoguePacket.class,
                RequestSectJoinDialoguePacket::encode,
                RequestSectJoinDialoguePacket::decode,
                RequestSectJoinDialoguePacket::handle);

        CHANNEL.registerMessage(id++,
                OpenSectJoinDialoguePacket.class,
                OpenSectJoinDialoguePacket::encode,
                OpenSectJoinDialoguePacket::decode,
                OpenSectJoinDialoguePacket::handle);

        CHANNEL.registerMessage(id++,
                SetSectFriendlyFirePacket.class,
                SetSectFriendlyFirePacket::encode,
                SetSectFriendlyFirePacket::decode,
                SetSectFriendlyFirePacket::handle);

        // Discriminator 79. The sect entries from 78 to 83 are registered back to back, so adding
        // a new sect message among them would renumber every later id, including those of
        // unrelated systems further down.
        CHANNEL.registerMessage(id++,
                JoinSectPacket.class,
                JoinSectPacket::encode,
                JoinSectPacket::decode,
                JoinSectPacket::handle);

        CHANNEL.registerMessage(id++,
                SectTaskActionPacket.class,
                SectTaskActionPacket::encode,
                SectTaskActionPacket::decode,
                SectTaskActionPacket::handle);

        CHANNEL.registerMessage(id++,
                TrackSectTaskIssuerPacket.class,
                TrackSectTaskIssuerPacket::encode,
                TrackSectTaskIssuerPacket::decode,
                TrackSectTaskIssuerPacket::handle);

        CHANNEL.registerMessage(id++,
                SectPlayerTaskPacket.class,
                SectPlayerTaskPacket::encode,
                SectPlayerTaskPacket::decode,
                SectPlayerTaskPacket::handle);

        CHANNEL.registerMessage(id++,
                SectWarehouseActionPacket.class,
                SectWarehouseActionPacket::encode,
                SectWarehouseActionPacket::decode,
                SectWarehouseActionPacket::handle);

        CHANNEL.registerMessage(id++,
                ToggleBagAutoPickupPacket.class,
                ToggleBagAutoPickupPacket::encode,
                ToggleBagAutoPickupPacket::decode,
                ToggleBagAutoPickupPacket::handle);

        CHANNEL.registerMessage(id++,
                SectTokenGuidePacket.class,
                SectTokenGuidePacket::encode,
                SectTokenGuidePacket::decode,
                SectTokenGuidePacket::handle);

        // Discriminator 86. The storage bag scroll message here is a separate class from the
        // storage bag search, mirror and ack messages registered near the end of the list. They
        // share no id or codec.
        CHANNEL.registerMessage(id++,
                ScrollStorageBagPacket.class,
                ScrollStorageBagPacket::encode,
                ScrollStorageBagPacket::decode,
                ScrollStorageBagPacket::handle);

        // Discriminators 87 to 92 are visual entries, all undirected here, unlike the visual
        // entries after discriminator 102, which are pinned to PLAY_TO_CLIENT.
        CHANNEL.registerMessage(id++,
                SurgingWaveCastVisualPacket.class,
                SurgingWaveCastVisualPacket::encode,
                SurgingWaveCastVisualPacket::decode,
                SurgingWaveCastVisualPacket::handle);

        CHANNEL.registerMessage(id++,
                LightningArcVisualPacket.class,
                LightningArcVisualPacket::encode,
                LightningArcVisualPacket::decode,
                LightningArcVisualPacket::handle);

        CHANNEL.registerMessage(id++,
                FlameDashVisualPacket.class,
                FlameDashVisualPacket::encode,
                FlameDashVisualPacket::decode,
                FlameDashVisualPacket::handle);

        CHANNEL.registerMessage(id++,
                VerdantBindCastVisualPacket.class,
                VerdantBindCastVisualPacket::encode,
                VerdantBindCastVisualPacket::decode,
                VerdantBindCastVisualPacket::handle);

        CHANNEL.registerMessage(id++,
                ThunderBlinkVisualPacket.class,
                ThunderBlinkVisualPacket::encode,
                ThunderBlinkVisualPacket::decode,
                ThunderBlinkVisualPacket::handle);

        CHANNEL.registerMessage(id++,
                MirrorWaterCloneVisualPacket.class,
                MirrorWaterCloneVisualPacket::encode,
                MirrorWaterCloneVisualPacket::decode,
                MirrorWaterCloneVisualPacket::handle);

        CHANNEL.registerMessage(id++,
                BloodthirstBladeFeedbackPacket.class,
                BloodthirstBladeFeedbackPacket::encode,
                BloodthirstBladeFeedbackPacket::decode,
                BloodthirstBladeFeedbackPacket::handle);

        CHANNEL.registerMessage(id++,
                SectOverheadCombatVisibilityPacket.class,
                SectOverheadCombatVisibilityPacket::encode,
                SectOverheadCombatVisibilityPacket::decode,
                SectOverheadCombatVisibilityPacket::handle);

        // Discriminator 96. The leave, shop and card removal entries that follow keep the
        // undirected form up to discriminator 101.
        CHANNEL.registerMessage(id++,
                LeaveSectPacket.class,
                LeaveSectPacket::encode,
                LeaveSectPacket::decode,
                LeaveSectPacket::handle);

        CHANNEL.registerMessage(id++,
                OpenSectShopPacket.class,
                OpenSectShopPacket::encode,
                OpenSectShopPacket::decode,
                OpenSectShopPacket::handle);

        CHANNEL.registerMessage(id++,
                RemoveDeceasedCardPacket.class,
                RemoveDeceasedCardPacket::encode,
                RemoveDeceasedCardPacket::decode,
                RemoveDeceasedCardPacket::handle);

        CHANNEL.registerMessage(id++,
                SwordFlightStatePacket.class,
                SwordFlightStatePacket::encode,
                SwordFlightStatePacket::decode,
                SwordFlightStatePacket::handle);

        CHANNEL.registerMessage(id++,
                SectShopExactQuantityPacket.class,
                SectShopExactQuantityPacket::encode,
                SectShopExactQuantityPacket::decode,
                SectShopExactQuantityPacket::handle);

        // Discriminator 102. From here to the end of the list, every registration passes a
        // direction, so each later class is accepted in only one direction.
        CHANNEL.registerMessage(id++,
                PlayerOverheadVitalsPacket.class,
                PlayerOverheadVitalsPacket::encode,
                PlayerOverheadVitalsPacket::decode,
                PlayerOverheadVitalsPacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(id++,
                DomainBleedingLevelPacket.class,
                DomainBleedingLevelPacket::encode,
                DomainBleedingLevelPacket::decode,
                DomainBleedingLevelPacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));

        // Discriminator 104, PLAY_TO_SERVER. It is registered between two PLAY_TO_CLIENT entries;
        // the direction is an argument of each call and is not inherited from the entries around
        // it.
        CHANNEL.registerMessage(id++,
                BloodShadowDashHoldPacket.class,
                BloodShadowDashHoldPacket::encode,
                BloodShadowDashHoldPacket::decode,
                BloodShadowDashHoldPacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        // Discriminators 105 to 107 (equip, input and wheel slot for the escape technique) are all
        // limited to client-to-server travel.
        CHANNEL.registerMessage(id++,
                EquipEscapeTechniquePacket.class,
                EquipEscapeTechniquePacket::encode,
                EquipEscapeTechniquePacket::decode,
                EquipEscapeTechniquePacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        CHANNEL.registerMessage(id++,
                EscapeTechniqueInputPacket.class,
                EscapeTechniqueInputPacket::encode,
                EscapeTechniqueInputPacket::decode,
                EscapeTechniqueInputPacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        CHANNEL.registerMessage(id++,
                SetEscapeWheelSlotPacket.class,
                SetEscapeWheelSlotPacket::encode,
                SetEscapeWheelSlotPacket::decode,
                SetEscapeWheelSlotPacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        // Discriminators 108 and 109 are limited to server-to-client travel. Sending either of
        // them from the client side reaches no handler on the server.
        CHANNEL.registerMessage(id++,
                ThunderCruiseStatePacket.class,
                ThunderCruiseStatePacket::encode,
                ThunderCruiseStatePacket::decode,
                ThunderCruiseStatePacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(id++,
                ItemShieldPassthroughPacket.class,
                ItemShieldPassthroughPacket::encode,
                ItemShieldPassthroughPacket::decode,
                ItemShieldPassthroughPacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));

        // Discriminator 110, PLAY_TO_SERVER. The equip, scroll and strike entries at 110 to 112
        // are all client-to-server.
        CHANNEL.registerMessage(id++,
                OpenCultivationEquipPacket.class,
                OpenCultivationEquipPacket::encode,
                OpenCultivationEquipPacket::decode,
                OpenCultivationEquipPacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        CHANNEL.registerMessage(id++,
                ScrollStorageNetworkPacket.class,
                ScrollStorageNetworkPacket::encode,
                ScrollStorageNetworkPacket::decode,
                ScrollStorageNetworkPacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        CHANNEL.registerMessage(id++,
                KunlunRootStrikePacket.class,
                KunlunRootStrikePacket::encode,
                KunlunRootStrikePacket::decode,
                KunlunRootStrikePacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        // Discriminators 113 and 114 are client-bound. They follow discriminator 112, which is
        // server-bound, so the direction changes from call to call and has to be read off each
        // entry.
        CHANNEL.registerMessage(id++,
                SyncKunlunRootStrikeReadyPacket.class,
                SyncKunlunRootStrikeReadyPacket::encode,
                SyncKunlunRootStrikeReadyPacket::decode,
                SyncKunlunRootStrikeReadyPacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(id++,
                SyncKunlunRootTargetMarkerPacket.class,
                SyncKunlunRootTargetMarkerPacket::encode,
                SyncKunlunRootTargetMarkerPacket::decode,
                SyncKunlunRootTargetMarkerPacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));

        // Discriminators 115 and 116, both PLAY_TO_SERVER.
        CHANNEL.registerMessage(id++,
                TechniqueSlotActionPacket.class,
                TechniqueSlotActionPacket::encode,
                TechniqueSlotActionPacket::decode,
                TechniqueSlotActionPacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        CHANNEL.registerMessage(id++,
                EquipmentSlotActionPacket.class,
                EquipmentSlotActionPacket::encode,
                EquipmentSlotActionPacket::decode,
                EquipmentSlotActionPacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        // Discriminator 117. The storage network entries at 117 to 121 alternate between
        // directions: the snapshot (117) and search ack (120) go to the client, while the recipe
        // transfer (118), search (119) and slot action (121) go to the server.
        CHANNEL.registerMessage(id++,
                SyncStorageNetworkSnapshotPacket.class,
                SyncStorageNetworkSnapshotPacket::encode,
                SyncStorageNetworkSnapshotPacket::decode,
                SyncStorageNetworkSnapshotPacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(id++,
                TransferStorageNetworkRecipePacket.class,
                TransferStorageNetworkRecipePacket::encode,
                TransferStorageNetworkRecipePacket::decode,
                TransferStorageNetworkRecipePacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        CHANNEL.registerMessage(id++,
                SetStorageNetworkSearchPacket.class,
                SetStorageNetworkSearchPacket::encode,
                SetStorageNetworkSearchPacket::decode,
                SetStorageNetworkSearchPacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        CHANNEL.registerMessage(id++,
                SyncStorageNetworkSearchAckPacket.class,
                SyncStorageNetworkSearchAckPacket::encode,
                SyncStorageNetworkSearchAckPacket::decode,
                SyncStorageNetworkSearchAckPacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(id++,
                StorageNetworkSlotActionPacket.class,
                StorageNetworkSlotActionPacket::encode,
                StorageNetworkSlotActionPacket::decode,
                StorageNetworkSlotActionPacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        // Discriminator 122, PLAY_TO_SERVER. The treasure entries at 122 to 125 alternate between
        // client-to-server and server-to-client.
        CHANNEL.registerMessage(id++,
                TreasureWheelSwapPacket.class,
                TreasureWheelSwapPacket::encode,
                TreasureWheelSwapPacket::decode,
                TreasureWheelSwapPacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        CHANNEL.registerMessage(id++,
                EquipmentProcVisualPacket.class,
                EquipmentProcVisualPacket::encode,
                EquipmentProcVisualPacket::decode,
                EquipmentProcVisualPacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(id++,
                ActivateTreasureLeftClickPacket.class,
                ActivateTreasureLeftClickPacket::encode,
                ActivateTreasureLeftClickPacket::decode,
                ActivateTreasureLeftClickPacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        CHANNEL.registerMessage(id++,
                TreasureAbilityVisualPacket.class,
                TreasureAbilityVisualPacket::encode,
                TreasureAbilityVisualPacket::decode,
                TreasureAbilityVisualPacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));

        // Discriminator 126, PLAY_TO_CLIENT.
        CHANNEL.registerMessage(id++,
                SetProcCooldownSyncPacket.class,
                SetProcCooldownSyncPacket::encode,
                SetProcCooldownSyncPacket::decode,
                SetProcCooldownSyncPacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));

        // Discriminator 127. The talisman-completion registration that follows takes 128.
        CHANNEL.registerMessage(id++,
                StormRiftVisualPacket.class,
                StormRiftVisualPacket::encode,
                StormRiftVisualPacket::decode,
                StormRiftVisualPacket::handle,
                java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));

        // The talisman-draft sync-and-complete packets travel only to the server.
        CHANNEL.registerMessage(id++,
                CompleteTalismanPacket.class,
                CompleteTalismanPacket::encode,
                CompleteTalismanPacket::decode,
                CompleteTalismanPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));
        // Discriminator 129. From here on, the entries use the imported simple name Optional
        // instead of java.util.Optional; both refer to the same class.
        CHANNEL.registerMessage(id++,
                UpdateTalismanDraftPacket.class,
                UpdateTalismanDraftPacket::encode,
                UpdateTalismanDraftPacket::decode,
                UpdateTalismanDraftPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        // Discriminator 130, PLAY_TO_SERVER.
        CHANNEL.registerMessage(id++,
                SetRealmLearningRestrictionsPacket.class,
                SetRealmLearningRestrictionsPacket::encode,
                SetRealmLearningRestrictionsPacket::decode,
                SetRealmLearningRestrictionsPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        // Discriminators 131 and 132 are both client-to-server. No blank line separates them,
        // which has no effect on numbering, since only the id++ calls count.
        CHANNEL.registerMessage(id++,
                CastCustomSpellPacket.class,
                CastCustomSpellPacket::encode,
                CastCustomSpellPacket::decode,
                CastCustomSpellPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++,
                ForgetCustomSpellPacket.class,
                ForgetCustomSpellPacket::encode,
                ForgetCustomSpellPacket::decode,
                ForgetCustomSpellPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        // Discriminator 133, PLAY_TO_CLIENT.
        CHANNEL.registerMessage(id++,
                PoisonMistVisualPacket.class,
                PoisonMistVisualPacket::encode,
                PoisonMistVisualPacket::decode,
                PoisonMistVisualPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(id++,
                GiftCultivatorItemPacket.class,
                GiftCultivatorItemPacket::encode,
                GiftCultivatorItemPacket::decode,
                GiftCultivatorItemPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));
        // Discriminator 135. This is a different class from ExecuteCultivatorTradePacket at
        // discriminator 17, with its own id and codec. Both remain registered and both are limited
        // to PLAY_TO_SERVER.
        CHANNEL.registerMessage(id++,
                ExecuteCultivatorTradeV2Packet.class,
                ExecuteCultivatorTradeV2Packet::encode,
                ExecuteCultivatorTradeV2Packet::decode,
                ExecuteCultivatorTradeV2Packet::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));
        // Discriminators 136 to 138 alternate between directions: the interaction state sync (136)
        // and the gift quote sync (138) go to the client, and the gift quote request (137) goes to
        // the server.
        CHANNEL.registerMessage(id++,
                SyncCultivatorInteractionStatePacket.class,
                SyncCultivatorInteractionStatePacket::encode,
                SyncCultivatorInteractionStatePacket::decode,
                SyncCultivatorInteractionStatePacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++,
                RequestCultivatorGiftQuotePacket.class,
                RequestCultivatorGiftQuotePacket::encode,
                RequestCultivatorGiftQuotePacket::decode,
                RequestCultivatorGiftQuotePacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++,
                SyncCultivatorGiftQuotePacket.class,
                SyncCultivatorGiftQuotePacket::encode,
                SyncCultivatorGiftQuotePacket::decode,
                SyncCultivatorGiftQuotePacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));

        // Discriminator 139, PLAY_TO_SERVER.
        CHANNEL.registerMessage(id++,
                SelectSpellWheelPagePacket.class,
                SelectSpellWheelPagePacket::encode,
                SelectSpellWheelPagePacket::decode,
                SelectSpellWheelPagePacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        // Discriminator 140, PLAY_TO_CLIENT.
        CHANNEL.registerMessage(id++,
                OrbitShieldSyncPacket.class,
                OrbitShieldSyncPacket::encode,
                OrbitShieldSyncPacket::decode,
                OrbitShieldSyncPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));

        // Discriminator 141, PLAY_TO_SERVER.
        CHANNEL.registerMessage(id++,
                SetBonusCategoryIntensityPacket.class,
                SetBonusCategoryIntensityPacket::encode,
                SetBonusCategoryIntensityPacket::decode,
                SetBonusCategoryIntensityPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        // Discriminators 142 and 143 are client-bound.
        CHANNEL.registerMessage(id++,
                XuantingRoarWavePacket.class,
                XuantingRoarWavePacket::encode,
                XuantingRoarWavePacket::decode,
                XuantingRoarWavePacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(id++,
                FrostHowlVisualPacket.class,
                FrostHowlVisualPacket::encode,
                FrostHowlVisualPacket::decode,
                FrostHowlVisualPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));

        // Discriminators 144 to 148. The beast form state (144) and spell vfx (147) entries are
        // client-bound, while pounce (145), melee (146) and heavy attack (148) are server-bound.
        CHANNEL.registerMessage(id++,
                BeastFormStatePacket.class,
                BeastFormStatePacket::encode,
                BeastFormStatePacket::decode,
                BeastFormStatePacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++,
                BeastPouncePacket.class,
                BeastPouncePacket::encode,
                BeastPouncePacket::decode,
                BeastPouncePacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++,
                BeastMeleePacket.class,
                BeastMeleePacket::encode,
                BeastMeleePacket::decode,
                BeastMeleePacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++,
                BeastSpellVfxPacket.class,
                BeastSpellVfxPacket::encode,
                BeastSpellVfxPacket::decode,
                BeastSpellVfxPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++,
                BeastHeavyAttackPacket.class,
                BeastHeavyAttackPacket::encode,
                BeastHeavyAttackPacket::decode,
                BeastHeavyAttackPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        // Discriminators 149 to 152 alternate: the action (149) and lift (151) entries go to the
        // server, and the screen (150) and visual (152) entries go to the client.
        CHANNEL.registerMessage(id++,
                TransportActionPacket.class,
                TransportActionPacket::encode,
                TransportActionPacket::decode,
                TransportActionPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++,
                TransportScreenPacket.class,
                TransportScreenPacket::encode,
                TransportScreenPacket::decode,
                TransportScreenPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++,
                TransportLiftPacket.class,
                TransportLiftPacket::encode,
                TransportLiftPacket::decode,
                TransportLiftPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++,
                TransportVisualPacket.class,
                TransportVisualPacket::encode,
                TransportVisualPacket::decode,
                TransportVisualPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        // Discriminators 153 to 155. The stall action (153) and buy (155) entries are
        // server-bound, and the snapshot (154) between them is client-bound.
        CHANNEL.registerMessage(id++,
                StallActionPacket.class,
                StallActionPacket::encode,
                StallActionPacket::decode,
                StallActionPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++,
                StallSnapshotPacket.class,
                StallSnapshotPacket::encode,
                StallSnapshotPacket::decode,
                StallSnapshotPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++,
                StallBuyPacket.class,
                StallBuyPacket::encode,
                StallBuyPacket::decode,
                StallBuyPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));
        // Discriminator 156 is server-bound and 157 is client-bound. They are registered with
        // opposite directions.
        CHANNEL.registerMessage(id++,
                BannerEditPacket.class,
                BannerEditPacket::encode,
                BannerEditPacket::decode,
                BannerEditPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++,
                BannerOpenPacket.class,
                BannerOpenPacket::encode,
                BannerOpenPacket::decode,
                BannerOpenPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        // Discriminator 158, PLAY_TO_CLIENT.
        CHANNEL.registerMessage(id++,
                QingqiuTailPacket.class,
                QingqiuTailPacket::encode,
                QingqiuTailPacket::decode,
                QingqiuTailPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        // Discriminator 159, PLAY_TO_SERVER.
        CHANNEL.registerMessage(id++,
                SelectBreakthroughRoutePacket.class,
                SelectBreakthroughRoutePacket::encode,
                SelectBreakthroughRoutePacket::decode,
                SelectBreakthroughRoutePacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));
        // Discriminator 160, PLAY_TO_CLIENT.
        CHANNEL.registerMessage(id++,
                AscensionEffectPacket.class,
                AscensionEffectPacket::encode,
                AscensionEffectPacket::decode,
                AscensionEffectPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        // Discriminator 161, PLAY_TO_SERVER.
        CHANNEL.registerMessage(id++,
                SetCultivationDifficultyPacket.class,
                SetCultivationDifficultyPacket::encode,
                SetCultivationDifficultyPacket::decode,
                SetCultivationDifficultyPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        // Discriminator 162 is client-bound, and 163 is server-bound.
        CHANNEL.registerMessage(id++,
                BeastHitMarkPacket.class,
                BeastHitMarkPacket::encode,
                BeastHitMarkPacket::decode,
                BeastHitMarkPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++,
                CorpseDecayPacket.class,
                CorpseDecayPacket::encode,
                CorpseDecayPacket::decode,
                CorpseDecayPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        // Discriminators 164 and 165 are registered with opposite directions: 164 travels to the
        // client and 165 to the server.
        CHANNEL.registerMessage(id++,
                WeaselDialogPacket.class,
                WeaselDialogPacket::encode,
                WeaselDialogPacket::decode,
                WeaselDialogPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(id++,
                WeaselAnswerPacket.class,
                WeaselAnswerPacket::encode,
                WeaselAnswerPacket::decode,
                WeaselAnswerPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        // Discriminators 166 and 167, to the client and to the server respectively.
        CHANNEL.registerMessage(id++,
                LotusVisualPacket.class,
                LotusVisualPacket::encode,
                LotusVisualPacket::decode,
                LotusVisualPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(id++,
                LotusJumpPacket.class,
                LotusJumpPacket::encode,
                LotusJumpPacket::decode,
                LotusJumpPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        // Discriminator 168, PLAY_TO_SERVER.
        CHANNEL.registerMessage(id++,
                BingyongCommandPacket.class,
                BingyongCommandPacket::encode,
                BingyongCommandPacket::decode,
                BingyongCommandPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        // Discriminator 169, PLAY_TO_CLIENT. This class and the one at 170 come from the tianji
        // package through imports. The other packet classes are referenced without imports, so
        // they resolve from this file's own package.
        CHANNEL.registerMessage(id++,
                TianjiSnapshotPacket.class,
                TianjiSnapshotPacket::encode,
                TianjiSnapshotPacket::decode,
                TianjiSnapshotPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++,
                TianjiActionPacket.class,
                TianjiActionPacket::encode,
                TianjiActionPacket::decode,
                TianjiActionPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));
        // Discriminator 171, PLAY_TO_CLIENT.
        CHANNEL.registerMessage(id++,
                DunGuangStatePacket.class,
                DunGuangStatePacket::encode,
                DunGuangStatePacket::decode,
                DunGuangStatePacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));

        // Discriminators 172 to 175 alternate: 172 and 174 travel to the client, and 173 and 175
        // travel to the server.
        CHANNEL.registerMessage(id++,
                OpenCorpseChoicePacket.class,
                OpenCorpseChoicePacket::encode,
                OpenCorpseChoicePacket::decode,
                OpenCorpseChoicePacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(id++,
                CorpseChoicePacket.class,
                CorpseChoicePacket::encode,
                CorpseChoicePacket::decode,
                CorpseChoicePacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        CHANNEL.registerMessage(id++,
                OpenSpiritRootWashPacket.class,
                OpenSpiritRootWashPacket::encode,
                OpenSpiritRootWashPacket::decode,
                OpenSpiritRootWashPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(id++,
                SpiritRootWashPacket.class,
                SpiritRootWashPacket::encode,
                SpiritRootWashPacket::decode,
                SpiritRootWashPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        // Discriminator 176, PLAY_TO_SERVER. From here, the entries use the imported
        // NetworkDirection simple name, which refers to the same enum as the fully qualified form
        // used above.
        CHANNEL.registerMessage(id++,
                StorageBagSearchPacket.class,
                StorageBagSearchPacket::encode,
                StorageBagSearchPacket::decode,
                StorageBagSearchPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        // Discriminator 177, PLAY_TO_CLIENT. StorageBagMirrorPacket is used again after the loop
        // for its NETWORK_TRANSPORT field. That use comes after this registration, so the class
        // already has an id by the time the menu receives the transport.
        CHANNEL.registerMessage(id++,
                StorageBagMirrorPacket.class,
                StorageBagMirrorPacket::encode,
                StorageBagMirrorPacket::decode,
                StorageBagMirrorPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        // Discriminator 178, client-bound, and 179 is server-bound.
        CHANNEL.registerMessage(id++,
                StorageBagFilterAckPacket.class,
                StorageBagFilterAckPacket::encode,
                StorageBagFilterAckPacket::decode,
                StorageBagFilterAckPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(id++,
                OpenEquippedStorageBagPacket.class,
                OpenEquippedStorageBagPacket::encode,
                OpenEquippedStorageBagPacket::decode,
                OpenEquippedStorageBagPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        // Discriminators 180 to 183. The natal sword state (180) and command sync (183) entries go
        // to the client, and the action (181) and command (182) entries go to the server.
        CHANNEL.registerMessage(id++,
                NatalSwordStatePacket.class,
                NatalSwordStatePacket::encode,
                NatalSwordStatePacket::decode,
                NatalSwordStatePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(id++,
                NatalSwordActionPacket.class,
                NatalSwordActionPacket::encode,
                NatalSwordActionPacket::decode,
                NatalSwordActionPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        CHANNEL.registerMessage(id++,
                NatalSwordCommandPacket.class,
                NatalSwordCommandPacket::encode,
                NatalSwordCommandPacket::decode,
                NatalSwordCommandPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        CHANNEL.registerMessage(id++,
                NatalSwordCommandSyncPacket.class,
                NatalSwordCommandSyncPacket::encode,
                NatalSwordCommandSyncPacket::decode,
                NatalSwordCommandSyncPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

                // Discriminator 184, PLAY_TO_SERVER. The deeper indentation of this block and the
                // next few has no effect on the code; each call still takes the next id in
                // sequence.
                CHANNEL.registerMessage(id++,
                                InsertSpellWheelSlotPacket.class,
                                InsertSpellWheelSlotPacket::encode,
                                InsertSpellWheelSlotPacket::decode,
                                InsertSpellWheelSlotPacket::handle,
                                Optional.of(NetworkDirection.PLAY_TO_SERVER));

                // Discriminators 185 to 189 are all PLAY_TO_CLIENT.
                CHANNEL.registerMessage(id++,
                                NatalSwordStagePacket.class,
                                NatalSwordStagePacket::encode,
                                NatalSwordStagePacket::decode,
                                NatalSwordStagePacket::handle,
                                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
                CHANNEL.registerMessage(id++,
                                NatalSwordSortiePacket.class,
                                NatalSwordSortiePacket::encode,
                                NatalSwordSortiePacket::decode,
                                NatalSwordSortiePacket::handle,
                                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
                CHANNEL.registerMessage(id++,
                                NatalSwordImpactPacket.class,
                                NatalSwordImpactPacket::encode,
                                NatalSwordImpactPacket::decode,
                                NatalSwordImpactPacket::handle,
                                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
                CHANNEL.registerMessage(id++,
                                DharmaSwarmPacket.class,
                                DharmaSwarmPacket::encode,
                                DharmaSwarmPacket::decode,
                                DharmaSwarmPacket::handle,
                                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
                CHANNEL.registerMessage(id++,
                                DharmaImpactPacket.class,
                                DharmaImpactPacket::encode,
                                DharmaImpactPacket::decode,
                                DharmaImpactPacket::handle,
                                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        // Discriminators 190 and 191 are PLAY_TO_SERVER. The fully qualified NetworkDirection
        // spelling returns here and names the same enum.
        CHANNEL.registerMessage(id++,
                TakeMengPoSoupPacket.class,
                TakeMengPoSoupPacket::encode,
                TakeMengPoSoupPacket::decode,
                TakeMengPoSoupPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));

        CHANNEL.registerMessage(id++,
                RequestMengPoDialoguePacket.class,
                RequestMengPoDialoguePacket::encode,
                RequestMengPoDialoguePacket::decode,
                RequestMengPoDialoguePacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));
        // Discriminators 192 to 196 alternate: the open (192), map (194) and debris (196) entries
        // go to the client, and the reincarnation choice (193) and map choice (195) entries go to
        // the server.
        CHANNEL.registerMessage(id++,
                OpenMengPoReincarnationPacket.class,
                OpenMengPoReincarnationPacket::encode,
                OpenMengPoReincarnationPacket::decode,
                OpenMengPoReincarnationPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++,
                MengPoReincarnationChoicePacket.class,
                MengPoReincarnationChoicePacket::encode,
                MengPoReincarnationChoicePacket::decode,
                MengPoReincarnationChoicePacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++,
                MengPoMapPacket.class,
                MengPoMapPacket::encode,
                MengPoMapPacket::decode,
                MengPoMapPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++,
                MengPoMapChoicePacket.class,
                MengPoMapChoicePacket::encode,
                MengPoMapChoicePacket::decode,
                MengPoMapChoicePacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++,
                MengPoDebrisPacket.class,
                MengPoDebrisPacket::encode,
                MengPoDebrisPacket::decode,
                MengPoDebrisPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        // Discriminators 197 to 200 are all PLAY_TO_CLIENT.
        CHANNEL.registerMessage(id++,
                DemonHatredNamesPacket.class,
                DemonHatredNamesPacket::encode,
                DemonHatredNamesPacket::decode,
                DemonHatredNamesPacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++,
                MengPoForceStatePacket.class,
                MengPoForceStatePacket::encode,
                MengPoForceStatePacket::decode,
                MengPoForceStatePacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++,
                TimeStasisPlayerStatePacket.class,
                TimeStasisPlayerStatePacket::encode,
                TimeStasisPlayerStatePacket::decode,
                TimeStasisPlayerStatePacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++,
                VoidEscapeStatePacket.class,
                VoidEscapeStatePacket::encode,
                VoidEscapeStatePacket::decode,
                VoidEscapeStatePacket::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));

        // Discriminators 201 and 202, PLAY_TO_CLIENT.
        CHANNEL.registerMessage(id++,
                DharmaSoundPacket.class,
                DharmaSoundPacket::encode,
                DharmaSoundPacket::decode,
                DharmaSoundPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(id++,
                MaidArtVisualPacket.class,
                MaidArtVisualPacket::encode,
                MaidArtVisualPacket::decode,
                MaidArtVisualPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        // Discriminators 203 to 206. The panel action (203) and book action (206) entries go to
        // the server, and the panel snapshot (204) and appearance prompt (205) entries go to the
        // client.
        CHANNEL.registerMessage(id++,
                MaidPanelActionPacket.class,
                MaidPanelActionPacket::encode,
                MaidPanelActionPacket::decode,
                MaidPanelActionPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++,
                MaidPanelSnapshotPacket.class,
                MaidPanelSnapshotPacket::encode,
                MaidPanelSnapshotPacket::decode,
                MaidPanelSnapshotPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++,
                MaidAppearancePromptPacket.class,
                MaidAppearancePromptPacket::encode,
                MaidAppearancePromptPacket::decode,
                MaidAppearancePromptPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++,
                MaidBookActionPacket.class,
                MaidBookActionPacket::encode,
                MaidBookActionPacket::decode,
                MaidBookActionPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        // Discriminators 207 and 208 are registered with opposite directions: 207 travels to the
        // server and 208 to the client.
        CHANNEL.registerMessage(id++,
                MaidCommandPacket.class,
                MaidCommandPacket::encode,
                MaidCommandPacket::decode,
                MaidCommandPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++,
                MaidCommandSnapshotPacket.class,
                MaidCommandSnapshotPacket::encode,
                MaidCommandSnapshotPacket::decode,
                MaidCommandSnapshotPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        // Discriminator 209 is server-bound, and 210 is client-bound.
        CHANNEL.registerMessage(id++,
                MengPoStaffAttackPacket.class,
                MengPoStaffAttackPacket::encode,
                MengPoStaffAttackPacket::decode,
                MengPoStaffAttackPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++,
                MengPoStaffStatePacket.class,
                MengPoStaffStatePacket::encode,
                MengPoStaffStatePacket::decode,
                MengPoStaffStatePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        // Discriminator 211, the last id handed out, after which the counter holds 212. The call
        // below runs only after every registration, so the storage bag menu's transport is
        // installed with the whole table already built.
        CHANNEL.registerMessage(id++,
                SetDeathRealmLossPacket.class,
                SetDeathRealmLossPacket::encode,
                SetDeathRealmLossPacket::decode,
                SetDeathRealmLossPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        // Hand the storage bag menu its network transport for search mirroring.
        StorageBagMenu.installSearchTransport(StorageBagMirrorPacket.NETWORK_TRANSPORT);
    }
}
