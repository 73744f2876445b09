// The host's client part (stand-in for the Minecraft client under Forge): posts the client registration events on the mod bus in the game's order, builds the registered renderers, and sums up what the mod registered.
// Then, as single-player runs client and server in one process, it joins the client to the server's player: a local
// player in a client level that shows the server level's blocks and entities, kept where the server's player is each
// tick; the client's tick events; the registered keys held down and let go; menus opened by the server shown in their
// registered screens, their slots and data sent to the client's menu; the open screen's buttons listed and pressed, the
// pointer moved and clicked on it (a frame drawn at the pointer), and text typed into it.
package host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterItemDecorationsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class HostClient {
    /** The registered key mappings by name. */
    private static final Map<String, net.minecraft.client.KeyMapping> KEYS = new java.util.LinkedHashMap<>();
    /** The keyboard's keys that `key NAME down` holds (by key code), as the window's key state. */
    private static final java.util.Set<Integer> HELD_KEYS = new java.util.HashSet<>();

    /** Whether the key with that code is held on the keyboard. */
    public static boolean keyHeld(int keyCode) {
        return HELD_KEYS.contains(keyCode);
    }
    /** The server's player that the client's local player follows, or null before the client joins. */
    private static net.minecraft.server.level.ServerPlayer serverPlayer;
    /** The client-bound messages sent since the client's last tick, which it reads on its next. */
    private static final List<Runnable> INCOMING = new ArrayList<>();

    private HostClient() {
    }

    /**
     * The client's start: the registrations the client makes while it starts (keys, reload listeners, tints,
     * particles, overlays, sky effects, item decorations), the client setup, then the first resource load
     * (the extra models the mods name, layer definitions, renderers, which are built, and the layers added to them).
     * Prints one summary line.
     */
    static void start(IEventBus modBus, List<String> modIds, PrintStream out) {
        // There is no native window here (its handle is 0) and GLFW is never initialised, so a GLFW call on the window
        // returns at once with GLFW's not-initialised error; LWJGL's null-handle checks, which would throw first, are off.
        org.lwjgl.system.Configuration.DISABLE_CHECKS.set(true);
        RegisterKeyMappingsEvent keys = post(modBus, new RegisterKeyMappingsEvent());
        KEYS.clear();
        // The game's own movement keys (its Options), then the mappings the mods registered.
        net.minecraft.client.Options options = net.minecraft.client.Minecraft.m_91087_().f_91066_;
        for (net.minecraft.client.KeyMapping k : List.of(options.f_92085_, options.f_92087_, options.f_92086_, options.f_92088_,
                options.f_92089_, options.f_92090_, options.f_92091_)) {
            KEYS.put(k.m_90860_(), k);
        }
        keys.mappings().forEach(k -> KEYS.put(k.m_90860_(), k));
        RegisterClientReloadListenersEvent reloads = post(modBus, new RegisterClientReloadListenersEvent());
        RegisterColorHandlersEvent.Block blockColors = post(modBus, new RegisterColorHandlersEvent.Block());
        RegisterColorHandlersEvent.Item itemColors = post(modBus, new RegisterColorHandlersEvent.Item());
        RegisterParticleProvidersEvent particles = post(modBus, new RegisterParticleProvidersEvent());
        int overlays = 0;
        for (String modId : modIds) {
            overlays += post(modBus, new RegisterGuiOverlaysEvent(modId)).overlays().size();
        }
        RegisterDimensionSpecialEffectsEvent skies = post(modBus, new RegisterDimensionSpecialEffectsEvent());
        RegisterItemDecorationsEvent decorations = post(modBus, new RegisterItemDecorationsEvent());
        modBus.post(new FMLClientSetupEvent());

        // The first resource load: the model loading asks for the extra models the mods name.
        post(modBus, new net.minecraftforge.client.event.ModelEvent.RegisterAdditional(new java.util.HashSet<>()));
        EntityModelSet models = new EntityModelSet();
        // The game's own layers that the mod's renderers bake: the wide and slim player models.
        for (boolean slim : new boolean[] {false, true}) {
            models.put(new net.minecraft.client.model.geom.ModelLayerLocation(new net.minecraft.resources.ResourceLocation("minecraft", slim ? "player_slim" : "player"), "main"),
                    net.minecraft.client.model.geom.builders.LayerDefinition.m_171565_(
                            net.minecraft.client.model.PlayerModel.m_170825_(net.minecraft.client.model.geom.builders.CubeDeformation.f_171458_, slim), 64, 64));
        }
        post(modBus, new EntityRenderersEvent.RegisterLayerDefinitions(models));
        EntityRenderersEvent.RegisterRenderers renderers = post(modBus, new EntityRenderersEvent.RegisterRenderers());
        // The game builds every registered renderer once the models are loaded; one that cannot be built is named.
        EntityRenderersEvent.AddLayers layers = new EntityRenderersEvent.AddLayers(models);
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(models);
        List<String> failed = new ArrayList<>();
        int built = 0;
        for (Map.Entry<EntityType<?>, EntityRendererProvider<?>> e : renderers.entityRenderers().entrySet()) {
            try {
                net.minecraft.client.renderer.entity.EntityRenderer<?> renderer = e.getValue().m_174009_(context);
                layers.addRenderer(e.getKey(), renderer);
                // The client's entity render dispatcher draws each entity of the type with it.
                net.minecraft.client.Minecraft.m_91087_().m_91290_().register(e.getKey(),
                        (net.minecraft.client.renderer.entity.EntityRenderer<net.minecraft.world.entity.Entity>) renderer);
                built++;
            } catch (RuntimeException | LinkageError ex) {
                failed.add(net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(e.getKey()) + ": " + cause(ex));
            }
        }
        for (String skin : List.of("default", "slim")) {
            try {
                layers.addSkin(skin, new PlayerRenderer(context, skin.equals("slim")));
            } catch (RuntimeException | LinkageError ex) {
                failed.add("player " + skin + ": " + cause(ex));
            }
        }
        BlockEntityRendererProvider.Context blockContext = new BlockEntityRendererProvider.Context(models);
        int builtBlocks = 0;
        for (Map.Entry<BlockEntityType<?>, BlockEntityRendererProvider<?>> e : renderers.blockEntityRenderers().entrySet()) {
            try {
                e.getValue().create(blockContext);
                builtBlocks++;
            } catch (RuntimeException | LinkageError ex) {
                failed.add(net.minecraftforge.registries.ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(e.getKey()) + ": " + cause(ex));
            }
        }
        modBus.post(layers);

        out.println("Client: " + renderers.entityRenderers().size() + " entity renderers (" + built + " built), "
                + renderers.blockEntityRenderers().size() + " block entity renderers (" + builtBlocks + " built), "
                + models.layers().size() + " layer definitions, " + MenuScreens.screens().size() + " screens, "
                + keys.mappings().size() + " key mappings, " + overlays + " overlays, "
                + particles.spriteSets().size() + " particle providers, " + skies.effects().size() + " dimension effects, "
                + decorations.decorators().size() + " decorated items, " + itemColors.colors().size() + " item colors, "
                + blockColors.colors().size() + " block colors, " + reloads.listeners().size() + " reload listeners, "
                + ItemProperties.properties().size() + " item properties, " + ItemBlockRenderTypes.renderLayers().size()
                + " block render layers");
        for (String f : failed) {
            out.println("Client: renderer not built: " + f);
        }
    }

    /** The client joins the server as the player: its level and local player, which the server's sync then reaches. */
    static void join(net.minecraft.server.level.ServerPlayer player) {
        serverPlayer = player;
        net.minecraftforge.network.simple.SimpleChannel.clientQueue = INCOMING::add;
        // The client's game mode, which sends the player's menu clicks to the server.
        net.minecraft.client.Minecraft.m_91087_().f_91072_ = new net.minecraft.client.multiplayer.MultiPlayerGameMode();
        net.minecraft.client.multiplayer.MultiPlayerGameMode.serverPlayer = player;
        follow();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingIn());
    }

    /**
     * The client's view follows the server (the game's position, inventory and entity packets): a client level for the
     * player's dimension that shows the server level's blocks and holds its entities, and the local player where the
     * server's player is, with its rotation, health, motion and inventory.
     */
    private static void follow() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        net.minecraft.world.level.Level server = serverPlayer.m_9236_();
        net.minecraft.client.multiplayer.ClientLevel level = mc.f_91073_;
        net.minecraft.client.player.LocalPlayer local = mc.f_91074_;
        if (level == null || level.blockView != server) {
            level = new net.minecraft.client.multiplayer.ClientLevel(server.m_46472_());
            level.blockView = server;
            local = new net.minecraft.client.player.LocalPlayer(level, serverPlayer.m_36316_());
            // Its connection to the server, whose player list holds the player (the game's login).
            local.f_108617_ = new net.minecraft.client.multiplayer.ClientPacketListener();
            local.f_108617_.server = serverPlayer.f_8906_;
            local.f_108617_.addPlayer(new net.minecraft.client.multiplayer.PlayerInfo(serverPlayer.m_36316_()));
            mc.f_91073_ = level;
            mc.level = level;
            mc.f_91074_ = local;
            mc.player = local;
        }
        level.m_104637_(server.m_46467_());
        level.entities().clear();
        for (net.minecraft.world.entity.Entity entity : server.entities()) {
            if (entity != serverPlayer) {
                level.entities().add(entity);
            }
        }
        level.entities().add(local);
        mirrorBlockEntities(level, server);
        // The client moves its own player: the server's position reaches it when the server moved the player itself (the
        // login, a teleport), and the server's motion when the server marked it changed (hurtMarked: a push, a launch).
        boolean joined = sentPosition == null || local != followed;
        followed = local;
        if (joined || !serverPlayer.m_20182_().equals(sentPosition)) {
            local.m_6034_(serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_());
            local.m_6853_(serverPlayer.m_20096_());
            sentPosition = serverPlayer.m_20182_();
        }
        // The client's player rides what the server's player rides, as the game's passenger packet tells the client (the
        // shared vehicle keeps the server's player as its only rider).
        if (local.m_20202_() != serverPlayer.m_20202_()) {
            local.hostRide(serverPlayer.m_20202_());
        }
        local.m_146922_(serverPlayer.m_146908_());
        local.m_146926_(serverPlayer.m_146909_());
        if (joined || serverPlayer.f_19864_) {
            local.m_20256_(serverPlayer.m_20184_());
            serverPlayer.f_19864_ = false;
        }
        local.m_21153_(serverPlayer.m_21223_());
        net.minecraft.world.entity.player.Inventory from = serverPlayer.m_150109_();
        net.minecraft.world.entity.player.Inventory to = local.m_150109_();
        for (int i = 0; i < from.m_6643_(); i++) {
            to.m_6836_(i, from.m_8020_(i).m_41777_());
        }
        to.f_35977_ = from.f_35977_;
    }

    /**
     * The client reads the messages sent to it since it last read, in their order (the game's connection handing its
     * packets to the client thread); what they send back comes at the next read. The host reads once after the login.
     */
    static void receive() {
        List<Runnable> incoming = new ArrayList<>(INCOMING);
        INCOMING.clear();
        incoming.forEach(Runnable::run);
    }

    /** The block entity types whose client copy could not be made, each named once. */
    private static final java.util.Set<String> UNMIRRORED = new java.util.HashSet<>();

    /**
     * The client's own block entities, as the game's chunk and block entity packets make them: for each block entity
     * the server level holds, one of the same type in the client level read from its update tag (and loaded there);
     * one whose block update the server sent reads its update packet again; one gone from the server goes.
     */
    private static void mirrorBlockEntities(net.minecraft.client.multiplayer.ClientLevel level, net.minecraft.world.level.Level server) {
        if (server.sentBlockUpdates == null) {
            server.sentBlockUpdates = new java.util.LinkedHashSet<>();
        }
        java.util.Set<net.minecraft.core.BlockPos> updated = new java.util.HashSet<>(server.sentBlockUpdates);
        server.sentBlockUpdates.clear();
        Map<Long, net.minecraft.world.level.block.entity.BlockEntity> copies = level.clientBlockEntities;
        java.util.Set<Long> present = new java.util.HashSet<>();
        for (net.minecraft.world.level.block.entity.BlockEntity from : server.allBlockEntities()) {
            long key = from.m_58899_().m_121878_();
            if (from.m_58901_()) {
                continue;
            }
            present.add(key);
            net.minecraft.world.level.block.entity.BlockEntity copy = copies.get(key);
            try {
                if (copy == null || copy.m_58903_() != from.m_58903_()) {
                    if (copy != null) {
                        copy.m_7651_();
                        copies.remove(key);
                    }
                    copy = from.m_58903_().create(from.m_58899_(), from.m_58900_());
                    if (copy == null) {
                        continue;
                    }
                    copy.m_142339_(level);
                    copy.handleUpdateTag(from.getUpdateTag());
                    copies.put(key, copy);
                    copy.onLoad();
                } else {
                    copy.m_155250_(from.m_58900_());
                    if (updated.contains(from.m_58899_())
                            && from.getUpdatePacket() instanceof net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket packet) {
                        copy.onDataPacket(null, packet);
                    }
                }
            } catch (RuntimeException | LinkageError e) {
                copies.remove(key);
                if (UNMIRRORED.add(from.getClass().getName())) {
                    System.out.println("[host] no client copy of the block entity " + from.getClass().getName() + ": " + cause(e));
                }
            }
        }
        copies.entrySet().removeIf(e -> {
            if (present.contains(e.getKey())) {
                return false;
            }
            e.getValue().m_7651_();
            return true;
        });
    }

    /**
     * One client tick, after the server's: the client's view follows the server, reads the messages sent to it since its
     * last tick, then Forge's client tick events around the open screen's tick.
     */
    static void tick() {
        if (serverPlayer == null) {
            return;
        }
        // The server sends the open menu's changes (the game's player tick broadcasts them).
        serverPlayer.f_36096_.m_38946_();
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91080_ instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> open
                && open.m_6262_().f_38840_ != serverPlayer.f_36096_.f_38840_) {
            // The server closed the menu: the client's screen closes with it.
            mc.m_91152_(null);
        }
        follow();
        receive();
        pick();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.ClientTickEvent(net.minecraftforge.event.TickEvent.Phase.START));
        // The open screen ticks with the client.
        if (mc.f_91080_ != null) {
            mc.f_91080_.m_86600_();
        }
        // The local player's tick reads the movement keys, then moves the player.
        input();
        move();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.ClientTickEvent(net.minecraftforge.event.TickEvent.Phase.END));
    }

    /**
     * A menu the server opened for its player (the game's open-screen packet): the client builds its own menu of the
     * type from the extra data, shows the screen registered for the type, and the server's menu sends its slots and
     * data to the client's from now on. A type with no client factory or no screen opens no screen.
     */
    public static void openMenu(net.minecraft.world.inventory.AbstractContainerMenu menu, net.minecraft.network.FriendlyByteBuf extra,
            net.minecraft.network.chat.Component title) {
        if (serverPlayer == null || menu.m_6772_() == null) {
            return;
        }
        // The client knows of what the server's level holds before the open-screen packet arrives.
        follow();
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        @SuppressWarnings("unchecked")
        MenuScreens.ScreenConstructor<net.minecraft.world.inventory.AbstractContainerMenu, ?> screen =
                (MenuScreens.ScreenConstructor<net.minecraft.world.inventory.AbstractContainerMenu, ?>) MenuScreens.screens().get(menu.m_6772_());
        try {
            net.minecraft.world.inventory.AbstractContainerMenu client = menu.m_6772_().create(menu.f_38840_, mc.f_91074_.m_150109_(), extra);
            if (client == null || screen == null) {
                return;
            }
            mc.f_91074_.f_36096_ = client;
            mc.f_91074_.containerMenu = client;
            menu.m_150416_(new net.minecraft.world.inventory.ContainerSynchronizer() {
                @Override
                public void m_142589_(net.minecraft.world.inventory.AbstractContainerMenu from, net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> items,
                        net.minecraft.world.item.ItemStack carried, int[] data) {
                    for (int i = 0; i < items.size() && i < client.f_38839_.size(); i++) {
                        client.m_182406_(i, 0, items.get(i));
                    }
                    client.m_142503_(carried);
                    for (int i = 0; i < data.length; i++) {
                        client.m_7511_(i, data[i]);
                    }
                }

                @Override
                public void m_142074_(net.minecraft.world.inventory.AbstractContainerMenu from, int slot, net.minecraft.world.item.ItemStack stack) {
                    if (slot < client.f_38839_.size()) {
                        client.m_182406_(slot, 0, stack);
                    }
                }

                @Override
                public void m_142529_(net.minecraft.world.inventory.AbstractContainerMenu from, net.minecraft.world.item.ItemStack stack) {
                    client.m_142503_(stack);
                }

                @Override
                public void m_142145_(net.minecraft.world.inventory.AbstractContainerMenu from, int id, int value) {
                    client.m_7511_(id, value);
                }
            });
            mc.m_91152_(screen.create(client, mc.f_91074_.m_150109_(), title));
        } catch (RuntimeException e) {
            System.out.println("[host] no client screen for the menu " + menu.getClass().getName() + ": " + cause(e));
        }
    }

    /**
     * Holds the named key down for the given client ticks (the host's tick runs each), then lets it go and ticks once
     * more so the release is read. With a screen open, the press goes to the screen, as the game's keyboard does.
     */
    static String key(String name, int ticks, Runnable tick) {
        net.minecraft.client.KeyMapping key = KEYS.get(name);
        if (key == null || serverPlayer == null) {
            return key == null ? "key: no key mapping " + name + " is registered" : "key: start the host with --client";
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        net.minecraftforge.eventbus.api.IEventBus bus = net.minecraftforge.common.MinecraftForge.EVENT_BUS;
        if (mc.f_91080_ != null) {
            mc.f_91080_.m_7933_(key.keyCode(), 0, 0);
        } else {
            key.m_7249_(true);
        }
        bus.post(new net.minecraftforge.client.event.InputEvent.Key(key.keyCode(), 0, 1, 0));
        java.util.Set<String> shown = new java.util.LinkedHashSet<>();
        for (int i = 0; i < ticks; i++) {
            tick.run();
            if (mc.f_91080_ != null) {
                shown.add(mc.f_91080_.getClass().getName());
            }
        }
        if (mc.f_91080_ != null) {
            mc.f_91080_.m_7920_(key.keyCode(), 0, 0);
        }
        key.m_7249_(false);
        bus.post(new net.minecraftforge.client.event.InputEvent.Key(key.keyCode(), 0, 0, 0));
        tick.run();
        return "key " + name + ": held " + ticks + " tick(s)" + (shown.isEmpty() ? "" : "; screens while held: " + String.join(", ", shown))
                + (mc.f_91080_ != null ? "; screen " + mc.f_91080_.getClass().getName() : "");
    }

    /**
     * Puts the named key down and leaves it held (down) or lets it go (up), then ticks once so the client reads it; other
     * words run while it stays held. With a screen open, the press and release go to the screen too.
     */
    static String keyHold(String name, boolean down, Runnable tick) {
        net.minecraft.client.KeyMapping key = KEYS.get(name);
        if (key == null || serverPlayer == null) {
            return key == null ? "key: no key mapping " + name + " is registered" : "key: start the host with --client";
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (down) {
            HELD_KEYS.add(key.keyCode());
        } else {
            HELD_KEYS.remove(key.keyCode());
        }
        if (mc.f_91080_ != null) {
            if (down) {
                mc.f_91080_.m_7933_(key.keyCode(), 0, 0);
            } else {
                mc.f_91080_.m_7920_(key.keyCode(), 0, 0);
            }
        }
        if (mc.f_91080_ == null || !down) {
            key.m_7249_(down);
        }
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.InputEvent.Key(key.keyCode(), 0, down ? 1 : 0, 0));
        tick.run();
        net.minecraft.client.player.LocalPlayer local = mc.f_91074_;
        return "key " + name + ": " + (down ? "held down" : "let go") + "; player " + (local.m_6144_() ? "sneaking" : "not sneaking")
                + (local.m_20142_() ? ", sprinting" : "") + (mc.f_91080_ != null ? "; screen " + mc.f_91080_.getClass().getName() : "");
    }

    /**
     * The local player's movement input, read from the held keys as the game's keyboard input does each client tick
     * (a sneaking player moves at 0.3 of the impulse); a change of sneaking or sprinting is sent to the server's player
     * (the game's player command packet), and both players take the crouching pose while sneaking.
     */
    private static void input() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        net.minecraft.client.player.LocalPlayer local = mc.f_91074_;
        net.minecraft.client.Options options = mc.f_91066_;
        net.minecraft.client.player.Input input = local.f_108618_;
        input.f_108568_ = options.f_92085_.m_90857_();
        input.f_108569_ = options.f_92087_.m_90857_();
        input.f_108570_ = options.f_92086_.m_90857_();
        input.f_108571_ = options.f_92088_.m_90857_();
        input.f_108572_ = options.f_92089_.m_90857_();
        input.f_108573_ = options.f_92090_.m_90857_();
        float slow = input.f_108573_ ? 0.3F : 1.0F;
        input.f_108567_ = (input.f_108568_ == input.f_108569_ ? 0.0F : input.f_108568_ ? 1.0F : -1.0F) * slow;
        input.f_108566_ = (input.f_108570_ == input.f_108571_ ? 0.0F : input.f_108570_ ? 1.0F : -1.0F) * slow;
        input.forwardImpulse = input.f_108567_;
        input.leftImpulse = input.f_108566_;
        input.jumping = input.f_108572_;
        if (input.f_108573_ != local.m_6144_()) {
            net.minecraft.world.entity.Pose pose = input.f_108573_ ? net.minecraft.world.entity.Pose.CROUCHING : net.minecraft.world.entity.Pose.STANDING;
            for (net.minecraft.world.entity.player.Player each : List.of(local, serverPlayer)) {
                each.m_20260_(input.f_108573_);
                each.m_20124_(pose);
            }
        }
        // Sprinting starts with the sprint key held while walking forward, not sneaking; it stops when forward is let go.
        boolean sprint = local.m_20142_() ? input.f_108567_ > 0.0F : options.f_92091_.m_90857_() && input.f_108567_ > 0.0F && !input.f_108573_;
        if (sprint != local.m_20142_()) {
            local.m_6858_(sprint);
            serverPlayer.m_6858_(sprint);
        }
    }

    /** Where the client last put its player on the server (null before the login), to tell the server's own moves. */
    private static net.minecraft.world.phys.Vec3 sentPosition;
    /** The local player that the client last moved to the server's place. */
    private static net.minecraft.client.player.LocalPlayer followed;

    /**
     * The local player's movement in its tick (the game's aiStep: the input's impulses, a jump from the ground, travel),
     * then the game's move-player packet: the server's player takes the client's position and ground (and a
     * landing's fall on the block below), unless the server moved the player itself meanwhile (its teleport wins).
     */
    private static void move() {
        net.minecraft.client.player.LocalPlayer local = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        if (local == null || serverPlayer.m_213877_() || serverPlayer.m_20159_()) {
            return;
        }
        local.f_20900_ = local.f_108618_.f_108566_;
        local.f_20902_ = local.f_108618_.f_108567_;
        float falling = local.f_19789_;
        local.aiStepMove(local.f_108618_.f_108572_);
        if (!serverPlayer.m_20182_().equals(sentPosition) || serverPlayer.m_9236_() != local.m_9236_().blockView) {
            return;
        }
        serverPlayer.m_6034_(local.m_20185_(), local.m_20186_(), local.m_20189_());
        serverPlayer.m_6853_(local.m_20096_());
        serverPlayer.f_19789_ = local.f_19789_;
        if (local.m_20096_() && falling > 0.0F) {
            net.minecraft.core.BlockPos below = net.minecraft.core.BlockPos.m_274561_(local.m_20185_(), local.m_20186_() - 0.2D, local.m_20189_());
            net.minecraft.world.level.block.state.BlockState state = serverPlayer.m_9236_().m_8055_(below);
            state.m_60734_().m_142072_(serverPlayer.m_9236_(), state, below, serverPlayer, falling);
        }
        sentPosition = serverPlayer.m_20182_();
    }

    /**
     * The crosshair pick (the game's GameRenderer.pick, at partial tick 1): the block the local player's look meets
     * within block reach, or a nearer pickable entity within entity reach, becomes the client's hitResult; a living
     * entity picked is also the crosshair's entity.
     */
    static void pick() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        net.minecraft.client.player.LocalPlayer local = mc.f_91074_;
        if (local == null || mc.f_91073_ == null) {
            return;
        }
        double entityReach = local.getEntityReach();
        net.minecraft.world.phys.HitResult hit = local.m_19907_(local.getBlockReach(), 1.0F, false);
        net.minecraft.world.phys.Vec3 eye = local.m_20299_(1.0F);
        net.minecraft.world.phys.Vec3 look = local.m_20252_(1.0F);
        net.minecraft.world.phys.EntityHitResult entityHit = net.minecraft.world.entity.projectile.ProjectileUtil.m_37287_(local, eye,
                eye.m_82549_(look.m_82490_(entityReach)), local.m_20191_().m_82369_(look.m_82490_(entityReach)).m_82400_(1.0D),
                e -> !e.m_5833_() && e.m_6087_(), Math.min(hit.m_82450_().m_82557_(eye), entityReach * entityReach));
        mc.f_91076_ = null;
        if (entityHit != null) {
            hit = entityHit;
            if (entityHit.m_82443_() instanceof net.minecraft.world.entity.LivingEntity) {
                mc.f_91076_ = entityHit.m_82443_();
            }
        }
        mc.f_91077_ = hit;
        mc.hitResult = hit;
    }

    /**
     * The local player's use key (right click), as the game's startUseItem: the crosshair is picked, then Forge's
     * InteractionKeyMappingTriggered is posted for each hand until a listener cancels it (it took the click); the
     * client ticks once after, so what the server answered reaches it.
     */
    static String rightClick(Runnable tick) {
        if (serverPlayer == null) {
            return "rightclick: start the host with --client";
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91080_ != null) {
            // As in the game, an open screen has the mouse; the use key does not reach the world.
            return "rightclick: the open screen " + mc.f_91080_.getClass().getName() + " has the mouse (close it first)";
        }
        follow();
        pick();
        String aim = mc.f_91077_ instanceof net.minecraft.world.phys.EntityHitResult e
                ? net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(e.m_82443_().m_6095_()) + " (id " + e.m_82443_().m_19879_() + ")"
                : mc.f_91077_ instanceof net.minecraft.world.phys.BlockHitResult b && b.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK
                ? "block " + b.m_82425_().m_123341_() + " " + b.m_82425_().m_123342_() + " " + b.m_82425_().m_123343_() : "nothing";
        for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values()) {
            net.minecraftforge.client.event.InputEvent.InteractionKeyMappingTriggered use =
                    new net.minecraftforge.client.event.InputEvent.InteractionKeyMappingTriggered(1, mc.f_91066_.f_92095_, hand);
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(use)) {
                tick.run();
                return "rightclick: aimed at " + aim + "; taken by the mod's use-key handler"
                        + (mc.f_91080_ != null ? "; screen " + mc.f_91080_.getClass().getName() : "");
            }
        }
        return "rightclick: aimed at " + aim + "; no handler took it (the game's own use: click X Y Z, interact ID, use ITEM)";
    }

    /**
     * The local player's left click that meets nothing (the attack key into the air), as the game's startAttack: Forge's
     * InteractionKeyMappingTriggered for the main hand, and unless a listener took it (cancelled it; the client then ticks
     * once, so what the server answered reaches it), Forge's LeftClickEmpty on the client.
     */
    static String leftClick(Runnable tick) {
        if (serverPlayer == null) {
            return "leftclick: start the host with --client";
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.InputEvent.InteractionKeyMappingTriggered(
                0, mc.f_91066_.f_92096_, net.minecraft.world.InteractionHand.MAIN_HAND))) {
            tick.run();
            return "leftclick: taken by the mod's attack-key handler";
        }
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.LeftClickEmpty(
                mc.f_91074_));
        return "leftclick: into the air";
    }

    /**
     * Moves the pointer to X, Y in the open screen's GUI coordinates (the window's GUI-scaled size, which `screen` prints):
     * the mouse handler's cursor goes to the window pixels that scale to them and the screen hears the move, then a frame
     * is drawn at the pointer, as the game draws the screen each frame. With a button (0 left, 1 right), it is then pressed
     * and released there through the screen's mouse handlers, a frame drawn after each.
     */
    static String mouse(double x, double y, int button) {
        if (serverPlayer == null) {
            return "mouse: start the host with --client";
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        com.mojang.blaze3d.platform.Window window = mc.m_91268_();
        net.minecraft.client.MouseHandler handler = mc.f_91067_;
        handler.onMove(window.m_85439_(), x * window.m_85443_() / window.m_85445_(), y * window.m_85444_() / window.m_85446_());
        StringBuilder out = new StringBuilder("mouse " + fmt(x) + " " + fmt(y) + ": pointer at " + fmt(handler.m_91589_()) + ","
                + fmt(handler.m_91594_()) + " in the window");
        String drawn = render();
        if (button >= 0) {
            if (mc.f_91080_ == null) {
                return out + "; no screen is open (the world's clicks: leftclick, rightclick)";
            }
            String clicked = mc.f_91080_.getClass().getName();
            boolean pressed = handler.onPress(window.m_85439_(), button, 1, 0);
            drawn = render();
            boolean released = handler.onPress(window.m_85439_(), button, 0, 0);
            drawn = render();
            out.append("; button ").append(button).append(" clicked on ").append(clicked).append(" (press ")
                    .append(pressed ? "taken" : "not taken").append(", release ").append(released ? "taken" : "not taken").append(")");
        }
        return out + drawn + "; screen " + (mc.f_91080_ == null ? "none" : mc.f_91080_.getClass().getName());
    }

    /**
     * Types the text into the open screen, a character at a time as the game's keyboard hands typed characters to the
     * screen (which gives them to its focused child); prints what the focused text box then holds.
     */
    static String type(String text) {
        net.minecraft.client.gui.screens.Screen open = net.minecraft.client.Minecraft.m_91087_().f_91080_;
        if (open == null) {
            return "type: no screen is open";
        }
        int taken = 0;
        for (char c : text.toCharArray()) {
            if (open.m_5534_(c, 0)) {
                taken++;
            }
        }
        String box = open.m_7222_() instanceof net.minecraft.client.gui.components.EditBox edit
                ? "; text box " + label(edit) + " holds \"" + edit.m_94155_() + "\"" : "; no text box has the focus";
        return "type: " + taken + " of " + text.length() + " character(s) taken by " + open.getClass().getName() + box;
    }

    /**
     * One frame of the open screen at the pointer, as the game's renderer draws it: Forge's Render.Pre (which may skip
     * it), the screen's render, then Render.Post. Returns "" or, if drawing failed, what failed.
     */
    private static String render() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        return render(new net.minecraft.client.gui.GuiGraphics(mc, mc.m_91269_().m_110104_()));
    }

    private static String render(net.minecraft.client.gui.GuiGraphics graphics) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        net.minecraft.client.gui.screens.Screen open = mc.f_91080_;
        if (open == null) {
            return "";
        }
        com.mojang.blaze3d.platform.Window window = mc.m_91268_();
        int x = (int) (mc.f_91067_.m_91589_() * window.m_85445_() / window.m_85443_());
        int y = (int) (mc.f_91067_.m_91594_() * window.m_85446_() / window.m_85444_());
        net.minecraftforge.eventbus.api.IEventBus bus = net.minecraftforge.common.MinecraftForge.EVENT_BUS;
        try {
            if (!bus.post(new net.minecraftforge.client.event.ScreenEvent.Render.Pre(open, graphics, x, y, 1.0F))) {
                open.m_88315_(graphics, x, y, 1.0F);
                bus.post(new net.minecraftforge.client.event.ScreenEvent.Render.Post(open, graphics, x, y, 1.0F));
            }
            graphics.m_280262_();
        } catch (RuntimeException | LinkageError e) {
            return "; the screen could not be drawn: " + cause(e);
        }
        return "";
    }

    private static String fmt(double value) {
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    /** The open screen's class and its buttons' labels (translation keys where they have them). */
    static String screen() {
        net.minecraft.client.gui.screens.Screen open = net.minecraft.client.Minecraft.m_91087_().f_91080_;
        if (open == null) {
            return "screen: none";
        }
        com.mojang.blaze3d.platform.Window window = net.minecraft.client.Minecraft.m_91087_().m_91268_();
        StringBuilder out = new StringBuilder("screen: " + open.getClass().getName() + " (size " + window.m_85445_() + "x" + window.m_85446_() + ")");
        for (net.minecraft.client.gui.components.events.GuiEventListener child : open.m_6702_()) {
            if (child instanceof net.minecraft.client.gui.components.Button button) {
                out.append("\n  button ").append(label(button)).append(button.f_93623_ && button.active ? "" : " (inactive)");
            }
        }
        // The text the screen draws in one frame at the pointer (its render, with Forge's Render events), then a menu
        // screen's labels (its renderLabels), e.g. a cultivator's name and favour; a tooltip's lines as "tooltip".
        List<String> texts = new ArrayList<>();
        net.minecraft.client.gui.GuiGraphics recorder = new net.minecraft.client.gui.GuiGraphics(net.minecraft.client.Minecraft.m_91087_(),
                net.minecraft.client.Minecraft.m_91087_().m_91269_().m_110104_()) {
            @Override
            public int m_280614_(net.minecraft.client.gui.Font font, net.minecraft.network.chat.Component text, int x, int y, int color, boolean shadow) {
                texts.add("text " + text.getString());
                return super.m_280614_(font, text, x, y, color, shadow);
            }

            @Override
            public int m_280056_(net.minecraft.client.gui.Font font, String text, int x, int y, int color, boolean shadow) {
                texts.add("text " + text);
                return super.m_280056_(font, text, x, y, color, shadow);
            }

            @Override
            public int m_280649_(net.minecraft.client.gui.Font font, net.minecraft.util.FormattedCharSequence text, int x, int y, int color, boolean shadow) {
                StringBuilder chars = new StringBuilder();
                text.m_13731_((index, style, codePoint) -> {
                    chars.appendCodePoint(codePoint);
                    return true;
                });
                texts.add("text " + chars);
                return super.m_280649_(font, text, x, y, color, shadow);
            }

            @Override
            public void m_280653_(net.minecraft.client.gui.Font font, net.minecraft.network.chat.Component text, int centerX, int y, int color) {
                texts.add("text " + text.getString());
            }

            @Override
            public void m_280137_(net.minecraft.client.gui.Font font, String text, int centerX, int y, int color) {
                texts.add("text " + text);
            }

            @Override
            public void m_280554_(net.minecraft.client.gui.Font font, net.minecraft.network.chat.FormattedText text, int x, int y, int width, int color) {
                texts.add("text " + text.getString());
            }

            @Override
            public void m_280666_(net.minecraft.client.gui.Font font, List<net.minecraft.network.chat.Component> lines, int x, int y) {
                lines.forEach(line -> texts.add("tooltip " + line.getString()));
            }

            @Override
            public void m_280557_(net.minecraft.client.gui.Font font, net.minecraft.network.chat.Component text, int mouseX, int mouseY) {
                texts.add("tooltip " + text.getString());
            }

            @Override
            public void m_280677_(net.minecraft.client.gui.Font font, List<net.minecraft.network.chat.Component> lines,
                    java.util.Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> image, int mouseX, int mouseY) {
                lines.forEach(line -> texts.add("tooltip " + line.getString()));
            }
        };
        String failed = render(recorder);
        if (!failed.isEmpty()) {
            texts.add("(frame not drawn" + failed + ")");
        }
        if (open instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) {
            try {
                java.lang.reflect.Method labels = net.minecraft.client.gui.screens.inventory.AbstractContainerScreen.class.getDeclaredMethod("m_280003_",
                        net.minecraft.client.gui.GuiGraphics.class, int.class, int.class);
                labels.setAccessible(true);
                labels.invoke(open, recorder, 0, 0);
            } catch (ReflectiveOperationException | RuntimeException e) {
                texts.add("(labels not drawn: " + cause(e) + ")");
            }
        }
        texts.forEach(text -> out.append("\n  ").append(text));
        return out.toString();
    }

    /**
     * Clicks the open screen's button with that label: the first, or the Nth when the text ends in a number N and no
     * button's label is the whole text.
     */
    static String press(String text) {
        net.minecraft.client.gui.screens.Screen open = net.minecraft.client.Minecraft.m_91087_().f_91080_;
        if (open == null) {
            return "press: no screen is open";
        }
        String label = text;
        int nth = 1;
        int space = text.lastIndexOf(' ');
        if (space > 0 && text.substring(space + 1).matches("\\d+") && buttons(open, text).isEmpty()) {
            label = text.substring(0, space).trim();
            nth = Integer.parseInt(text.substring(space + 1));
        }
        List<net.minecraft.client.gui.components.Button> matching = buttons(open, label);
        if (nth < 1 || nth > matching.size()) {
            return matching.isEmpty() ? "press: no button " + label + " on " + open.getClass().getName()
                    : "press " + label + " " + nth + ": " + open.getClass().getName() + " has " + matching.size() + " such button(s)";
        }
        net.minecraft.client.gui.components.Button button = matching.get(nth - 1);
        String named = label + (nth > 1 ? " " + nth : "");
        if (!(button.f_93623_ && button.active && button.f_93624_)) {
            return "press " + named + ": the button is inactive";
        }
        button.onPress();
        net.minecraft.client.gui.screens.Screen now = net.minecraft.client.Minecraft.m_91087_().f_91080_;
        return "press " + named + ": pressed; screen " + (now == null ? "none" : now.getClass().getName());
    }

    /** The open screen's buttons with that label, in their order. */
    private static List<net.minecraft.client.gui.components.Button> buttons(net.minecraft.client.gui.screens.Screen open, String label) {
        List<net.minecraft.client.gui.components.Button> found = new ArrayList<>();
        for (net.minecraft.client.gui.components.events.GuiEventListener child : open.m_6702_()) {
            if (child instanceof net.minecraft.client.gui.components.Button button && label(button).equals(label)) {
                found.add(button);
            }
        }
        return found;
    }

    /**
     * A click on the open menu screen's slot (the menu's slot index), as the screen's slotClicked makes it: the client's
     * menu takes it and the server's menu too. Button 0 is the left button, 1 the right; the type is a ClickType
     * (PICKUP unless named, QUICK_MOVE for a shift-click). Prints the slot and the cursor after it.
     */
    static String slot(int index, int button, String type) {
        if (!(net.minecraft.client.Minecraft.m_91087_().f_91080_ instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> open)) {
            return "slot: no menu screen is open";
        }
        net.minecraft.world.inventory.AbstractContainerMenu menu = open.m_6262_();
        if (index < 0 || index >= menu.f_38839_.size()) {
            return "slot: the menu has no slot " + index;
        }
        try {
            java.lang.reflect.Method clicked = net.minecraft.client.gui.screens.inventory.AbstractContainerScreen.class.getDeclaredMethod("m_6597_",
                    net.minecraft.world.inventory.Slot.class, int.class, int.class, net.minecraft.world.inventory.ClickType.class);
            clicked.setAccessible(true);
            clicked.invoke(open, menu.f_38839_.get(index), index, button, net.minecraft.world.inventory.ClickType.valueOf(type));
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            return "slot: " + cause(e);
        }
        net.minecraft.world.item.ItemStack in = serverPlayer.f_36096_.f_38839_.size() > index ? serverPlayer.f_36096_.f_38839_.get(index).m_7993_() : menu.f_38839_.get(index).m_7993_();
        return "slot " + index + ": " + stack(in) + "; cursor " + stack(serverPlayer.f_36096_.m_142621_());
    }

    private static String stack(net.minecraft.world.item.ItemStack stack) {
        return stack.m_41619_() ? "empty" : stack.m_41613_() + " " + net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(stack.m_41720_());
    }

    /** Closes the open screen; a menu's screen also closes the server's menu, as the game's close packet does. */
    static String close() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        net.minecraft.client.gui.screens.Screen open = mc.f_91080_;
        if (open == null) {
            return "close: no screen is open";
        }
        open.m_7379_();
        if (mc.f_91080_ == open) {
            mc.m_91152_(null);
        }
        if (open instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> && serverPlayer != null) {
            serverPlayer.m_6915_();
            mc.f_91074_.f_36096_ = mc.f_91074_.f_36095_;
            mc.f_91074_.containerMenu = mc.f_91074_.f_36095_;
        }
        return "close: closed " + open.getClass().getName();
    }

    private static String label(net.minecraft.client.gui.components.AbstractWidget widget) {
        net.minecraft.network.chat.Component message = widget.m_6035_();
        return message.m_214077_() instanceof net.minecraft.network.chat.contents.TranslatableContents t ? t.m_237508_() : message.getString();
    }

    /** The innermost cause of a failure, which names what was missing. */
    private static String cause(Throwable error) {
        while (error.getCause() != null) {
            error = error.getCause();
        }
        return error.toString();
    }

    private static <E extends net.minecraftforge.eventbus.api.Event> E post(IEventBus bus, E event) {
        bus.post(event);
        return event;
    }
}
