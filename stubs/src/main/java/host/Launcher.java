// The host's part (stand-in for the Forge mod loader and the Minecraft server): loads the mod the way
// Forge does, starts one server with one level and one player, then reads lines from standard
// input. "/..." runs through the registered command tree (with the game's /give, /setblock, /summon, /kill and /place); "tick N",
// "use [ITEM]", "hold ITEM [N]", "click X Y Z", "interact [ID]", "attack [ID]", "gametest [NAME]" (runs the mod's game
// tests) and "quit" do the game's part. With --client the client runs in the same process, as single-player does, and
// "key NAME [TICKS|down|up]", "leftclick", "rightclick", "screen", "press LABEL [N]", "slot N [BUTTON] [TYPE]", "mouse X Y [click [BUTTON]]",
// "type TEXT" and "close" do the player's part on the client.
package host;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class Launcher {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    private static final String GAME_TEST_HOLDER = "Lnet/minecraftforge/gametest/GameTestHolder;";
    private static final String LITTLE_MAID_EXTENSION = "Lcom/github/tartaricacid/touhoulittlemaid/api/LittleMaidExtension;";
    /** Set by --maid: the host starts as the game does with Touhou Little Maid installed (HostMaid). */
    static boolean touhouLittleMaid;
    /** Set by --lootr: the host starts as the game does with Lootr installed (HostLootr). */
    static boolean lootr;
    /** Registries whose entries others refer to are fired first, as the game does. */
    private static final List<String> FIRST = List.of("block", "fluid", "item", "mob_effect", "sound_event", "entity_type", "block_entity_type");

    public final PrintStream out;
    public final Dist dist;
    public final List<Object> mods = new ArrayList<>();
    public final List<String> subscribers = new ArrayList<>();
    /** The @GameTestHolder classes found by the scan (run by the host word "gametest"). */
    public final List<String> gameTestHolders = new ArrayList<>();
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    public MinecraftServer server;
    public ServerLevel level;
    public ServerPlayer player;

    private Launcher(Dist dist, PrintStream out) {
        this.dist = dist;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        Dist dist = List.of(args).contains("--client") ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        touhouLittleMaid = List.of(args).contains("--maid");
        lootr = List.of(args).contains("--lootr");
        Launcher host = start(dist, System.out);
        host.serve(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        host.stop();
    }

    /**
     * Runs the words read from the input until quit or its end. As the game's server reads its console on a thread of
     * its own and runs what was typed between ticks, the words are read on another thread, and while no word waits the
     * server ticks on, twenty times a second as the game's does: waiting for a word is never part of a tick.
     */
    public void serve(BufferedReader in) {
        java.util.concurrent.BlockingQueue<java.util.Optional<String>> words = new java.util.concurrent.LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    words.add(java.util.Optional.of(line));
                }
            } catch (IOException e) {
                out.println("[host] the input failed: " + e);
            } finally {
                words.add(java.util.Optional.empty());
            }
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        out.print("> ");
        out.flush();
        while (true) {
            java.util.Optional<String> word;
            try {
                word = words.poll(50L, java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (word == null) {
                tickOnce();
                continue;
            }
            if (word.isEmpty() || !run(word.get().trim())) {
                return;
            }
            out.print("> ");
            out.flush();
        }
    }

    /** Loads the mod, fires registration and setup, and starts the server with its level and player. */
    public static Launcher start(Dist dist, PrintStream out) {
        Launcher host = new Launcher(dist, out);
        FMLEnvironment.dist = dist;
        FMLJavaModLoadingContext.reset();
        host.load();
        host.startServer();
        return host;
    }

    private void load() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        List<Scanned> scanned = scan();
        for (Scanned s : scanned) {
            if (s.modId != null) {
                try {
                    mods.add(Class.forName(s.name).getDeclaredConstructor().newInstance());
                    ModList.get().add(s.modId);
                    out.println("Constructed mod " + s.modId + " (" + s.name + ")");
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot construct mod " + s.name, e);
                }
            }
        }
        for (Scanned s : scanned) {
            if (s.gameTests) {
                gameTestHolders.add(s.name);
            }
            if (s.subscriber && (s.dists.isEmpty() || s.dists.contains(dist.name()))) {
                try {
                    Class<?> cls = Class.forName(s.name);
                    (s.modBus ? modBus : MinecraftForge.EVENT_BUS).register(cls);
                    subscribers.add(s.name);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        if (touhouLittleMaid) {
            HostMaid.load(scanned.stream().filter(s -> s.maidExtension).map(s -> s.name).toList(), dist, out);
        }
        if (lootr) {
            HostLootr.load(modBus, out);
        }
        List<ForgeRegistry<?>> registries = new ArrayList<>(ForgeRegistry.all());
        registries.sort((a, b) -> Integer.compare(rank(a), rank(b)));
        int entries = 0;
        for (ForgeRegistry<?> registry : registries) {
            modBus.post(new RegisterEvent(registry));
            entries += registry.getKeys().size();
        }
        // Once the registries are filled, mods give the default attributes of their living entity types; each type
        // keeps its set, and a creature of the type starts with those values.
        net.minecraftforge.event.entity.EntityAttributeCreationEvent attributes = new net.minecraftforge.event.entity.EntityAttributeCreationEvent();
        modBus.post(attributes);
        attributes.attributes().forEach(net.minecraft.world.entity.EntityType::setDefaultAttributes);
        // The data packs load once the registries are filled: the data-driven registries take their entries from them.
        HostData.load();
        // ... with the features that the biome modifiers add to the chunks the host makes.
        HostDecor.load();
        // Mods register the types of their capabilities before setup, as Forge asks them to.
        modBus.post(new net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent());
        for (net.minecraftforge.fml.config.ModConfig config : net.minecraftforge.fml.ModLoadingContext.get().getConfigs()) {
            modBus.post(new net.minecraftforge.fml.event.config.ModConfigEvent.Loading(config));
        }
        modBus.post(new FMLCommonSetupEvent());
        if (dist == Dist.CLIENT) {
            List<String> modIds = new ArrayList<>();
            for (net.minecraftforge.fml.ModList.ModInfo info : ModList.get().getMods()) {
                if (!info.getModId().equals("minecraft") && !info.getModId().equals("forge")) {
                    modIds.add(info.getModId());
                }
            }
            HostClient.start(modBus, modIds, out);
        }
        int messages = 0;
        for (SimpleChannel channel : NetworkRegistry.channels().values()) {
            messages += channel.messageTypes().size();
        }
        out.println("Loaded " + mods.size() + " mod(s): " + entries + " registry entries in " + registries.size()
                + " registries, " + messages + " network messages on " + NetworkRegistry.channels().size()
                + " channel(s), " + subscribers.size() + " event subscribers");
    }

    private static int rank(ForgeRegistry<?> registry) {
        int i = FIRST.indexOf(registry.getRegistryKey().m_135782_().m_135815_());
        return i < 0 ? FIRST.size() : i;
    }

    private void startServer() {
        server = new MinecraftServer(out);
        // The server's commands are the tree the mods register into (with the game's own commands).
        server.setCommands(new net.minecraft.commands.Commands(dispatcher));
        level = new ServerLevel(server, ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld")));
        server.addLevel(level);
        // The server loads the data packs' recipes into its recipe manager as it starts.
        HostData.recipes(level);
        // ... and their advancements into its advancement manager.
        HostData.advancements(server);
        // ... and the global loot modifiers that Forge applies to every loot table roll.
        HostData.lootModifiers(server);
        // ... and the loot tables.
        HostData.lootTables(server);
        // As the game does, the server also creates the Nether, the End and one level for every dimension that the
        // mods' data packs declare (data/NS/dimension/NAME.json).
        List<ResourceKey<net.minecraft.world.level.Level>> dimensions = new ArrayList<>(
                List.of(net.minecraft.world.level.Level.f_46429_, net.minecraft.world.level.Level.f_46430_));
        for (ResourceLocation id : HostData.dimensions()) {
            dimensions.add(ResourceKey.m_135785_(Registries.f_256858_, id));
        }
        for (ResourceKey<net.minecraft.world.level.Level> dimension : dimensions) {
            if (server.m_129880_(dimension) == null) {
                ServerLevel other = new ServerLevel(server, dimension);
                server.addLevel(other);
            }
        }
        // The server's dimensions layer holds each level's stem (HostData.stem, from the dimension's data) ...
        net.minecraft.core.MappedRegistry<net.minecraft.world.level.dimension.LevelStem> stems =
                new net.minecraft.core.MappedRegistry<>(Registries.f_256862_, com.mojang.serialization.Lifecycle.stable());
        int stemId = 0;
        for (ServerLevel each : server.m_129785_()) {
            stems.m_203704_(stemId++, ResourceKey.m_135785_(Registries.f_256862_, each.m_46472_().m_135782_()), HostData.stem(each),
                    com.mojang.serialization.Lifecycle.stable());
        }
        server.f_244176_ = server.m_247573_().m_247705_(net.minecraft.server.RegistryLayer.DIMENSIONS,
                new net.minecraft.core.RegistryAccess.Frozen(List.of(stems.m_203521_())));
        // The server's data packs load before it starts: Forge's AddReloadListenerEvent, then each listener's reload.
        net.minecraftforge.event.AddReloadListenerEvent reload = new net.minecraftforge.event.AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(reload);
        for (net.minecraft.server.packs.resources.PreparableReloadListener listener : reload.listeners()) {
            if (listener instanceof net.minecraft.server.packs.resources.SimplePreparableReloadListener<?> simple) {
                simple.hostReload(net.minecraft.server.packs.resources.ResourceManager.dataPacks());
            }
        }
        net.minecraftforge.server.ServerLifecycleHooks.setCurrentServer(server);
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        // ... and each level's generator is its stem's, as the about-to-start handlers left the layer.
        net.minecraft.core.Registry<net.minecraft.world.level.dimension.LevelStem> built = server.m_206579_().m_175515_(Registries.f_256862_);
        for (ServerLevel each : server.m_129785_()) {
            each.m_7726_().setGenerator(built.m_7745_(each.m_46472_().m_135782_()).f_63976_(), new net.minecraft.world.level.levelgen.RandomState(0L));
        }
        // The server creates its level between about-to-start and starting, as the game does.
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.LevelEvent.Load(level));
        for (ServerLevel other : server.m_129785_()) {
            if (other != level) {
                MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.LevelEvent.Load(other));
            }
        }
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        // The game's own commands are in the tree before the mods add theirs.
        VanillaCommands.register(dispatcher);
        HostPlace.register(dispatcher);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev"));
        // A new player stands on the ground at the world spawn, in the middle of its block (no spread, chosen); the
        // spawn's chunk is made first, as the game prepares the spawn area.
        level.m_6325_(0, 0);
        net.minecraft.core.BlockPos spawn = level.m_220360_();
        player.m_7678_(spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D, level.m_220361_(), 0.0F);
        player.m_6853_(true);
        // With no client the host moves the player by its motion, as a client would; with one, the client moves it.
        player.movesItself = dist != Dist.CLIENT;
        server.m_6846_().m_11314_().add(player);
        level.m_8834_(player);
        SimpleChannel.localPlayer = player;
        if (dist == Dist.CLIENT) {
            // Single-player: the client joins the server in this process, before the login syncs reach it.
            HostClient.join(player);
        }
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        // The player joins the started server, as a real login does (mods sync their player data here).
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(player));
        if (dist == Dist.CLIENT) {
            // The client reads what the login sent before the player does anything.
            HostClient.receive();
        }
        out.println("Server started: level " + level.m_46472_().m_135782_() + ", player " + player.m_7755_().getString()
                + ", " + dispatcher.getRoot().getChildren().size() + " commands");
    }

    /** Runs one input line; false once the host should stop. */
    public boolean run(String line) {
        if (line.isEmpty()) {
            return true;
        }
        if (line.startsWith("/")) {
            command(line.substring(1));
            return true;
        }
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "quit" -> {
                return false;
            }
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "use" -> use(words.length > 1 ? words[1] : "");
            case "hold" -> hold(words.length > 1 ? words[1] : "", words.length > 2 ? Integer.parseInt(words[2]) : 1);
            case "click" -> {
                if (words.length < 4) {
                    out.println("click: give the block's X Y Z");
                } else {
                    click(new net.minecraft.core.BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])));
                }
            }
            case "interact" -> interact(words.length > 1 ? Integer.parseInt(words[1]) : -1);
            case "attack" -> attack(words.length > 1 ? Integer.parseInt(words[1]) : -1);
            case "key" -> out.println(words.length > 2 && (words[2].equals("down") || words[2].equals("up"))
                    ? HostClient.keyHold(words[1], words[2].equals("down"), this::tickOnce)
                    : HostClient.key(words.length > 1 ? words[1] : "", words.length > 2 ? Integer.parseInt(words[2]) : 1, this::tickOnce));
            case "leftclick" -> out.println(HostClient.leftClick(this::tickOnce));
            case "rightclick" -> out.println(HostClient.rightClick(this::tickOnce));
            case "screen" -> out.println(HostClient.screen());
            case "press" -> out.println(words.length > 1 ? HostClient.press(line.substring(line.indexOf(' ') + 1).trim()) : "press: give the button's label");
            case "close" -> out.println(HostClient.close());
            case "mouse" -> out.println(words.length < 3 ? "mouse: give the pointer's X Y (in the screen's size, which screen prints)"
                    : HostClient.mouse(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                            words.length > 3 && words[3].equals("click") ? (words.length > 4 ? Integer.parseInt(words[4]) : 0) : -1));
            case "type" -> out.println(words.length > 1 ? HostClient.type(line.substring(line.indexOf(' ') + 1)) : "type: give the text");
            case "slot" -> out.println(words.length > 1 ? HostClient.slot(Integer.parseInt(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 0,
                    words.length > 3 ? words[3] : "PICKUP") : "slot: give the menu's slot index");
            case "gametest" -> gameTests(words.length > 1 ? words[1] : "");
            default -> out.println("Unknown host word '" + words[0] + "' (try /command, tick N, use [ITEM], hold ITEM [N], click X Y Z, interact [ID], attack [ID], "
                    + "key NAME [TICKS|down|up], leftclick, rightclick, screen, press LABEL [N], mouse X Y [click [BUTTON]], type TEXT, close, gametest [NAME], quit)");
        }
        return true;
    }

    /**
     * Uses an item as the player would: a stack of the item (looked up by id in the item registry) goes into the
     * player's main hand, or with no id the main hand's stack is used as it is; the item's use method runs, and what it
     * leaves in the hand stays there. Prints the result.
     */
    public net.minecraft.world.InteractionResult use(String id) {
        net.minecraft.world.InteractionHand hand = net.minecraft.world.InteractionHand.MAIN_HAND;
        if (id.isEmpty()) {
            if (player.m_21120_(hand).m_41619_()) {
                out.println("use: the main hand is empty (use ITEM puts one there)");
                return net.minecraft.world.InteractionResult.PASS;
            }
            id = String.valueOf(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(player.m_21120_(hand).m_41720_()));
        } else {
            net.minecraft.world.item.Item named = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
            if (named == null) {
                out.println("use: no item " + id + " can be used here");
                return net.minecraft.world.InteractionResult.PASS;
            }
            player.m_21008_(hand, new net.minecraft.world.item.ItemStack(named));
        }
        net.minecraft.world.item.Item item = player.m_21120_(hand).m_41720_();
        // As in the game, listeners hear of the right click first; one that cancels it answers instead of the item.
        net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickItem click =
                new net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickItem(player, hand);
        if (MinecraftForge.EVENT_BUS.post(click)) {
            out.println("use " + id + ": " + click.getCancellationResult() + " (canceled)");
            return click.getCancellationResult();
        }
        net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> result = item.m_7203_(level, player, hand);
        net.minecraft.world.item.ItemStack left = result.m_19095_();
        if (left != player.m_21120_(hand)) {
            player.m_21008_(hand, left);
        }
        out.println("use " + id + ": " + result.m_19089_() + " (main hand: " + left.m_41613_() + " left)");
        return result.m_19089_();
    }

    /** Puts a stack of N of the item (by id) in the player's main hand, without using it. */
    public void hold(String id, int count) {
        net.minecraft.world.item.Item item = id.isEmpty() ? null
                : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        if (item == null) {
            out.println("hold: no item " + id);
            return;
        }
        player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(item, count));
        out.println("hold " + id + ": main hand " + player.m_21205_().m_41613_() + " " + id);
    }

    /**
     * The player right-clicks the block's top face with what the main hand holds, in the game's order: Forge's
     * RightClickBlock event (which may cancel the click or deny the block or the item), the block's use (skipped for a
     * sneaking player with a held item that does not let the sneak through), then (unless the block took it) the held item's useOn. Prints the result.
     */
    public net.minecraft.world.InteractionResult click(net.minecraft.core.BlockPos pos) {
        net.minecraft.world.InteractionHand hand = net.minecraft.world.InteractionHand.MAIN_HAND;
        net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(
                net.minecraft.world.phys.Vec3.m_82512_(pos).m_82520_(0.0D, 0.5D, 0.0D), net.minecraft.core.Direction.UP, pos, false);
        net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock event =
                new net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
        String block = String.valueOf(net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(player.m_9236_().m_8055_(pos).m_60734_()));
        net.minecraft.world.InteractionResult result;
        if (MinecraftForge.EVENT_BUS.post(event)) {
            result = event.getCancellationResult();
            out.println("click " + block + ": " + result + " (canceled)" + menuShown());
            return result;
        }
        net.minecraft.world.item.ItemStack held = player.m_21120_(hand);
        result = net.minecraft.world.InteractionResult.PASS;
        // A sneaking player skips the block's use unless the event allows it or both hands' stacks let the sneak through
        // (Forge's doesSneakBypassUse: an empty hand does), as the game does.
        boolean sneakPast = player.m_6144_()
                && !(held.doesSneakBypassUse(player.m_9236_(), pos, player) && player.m_21206_().doesSneakBypassUse(player.m_9236_(), pos, player));
        if (event.getUseBlock() == net.minecraftforge.eventbus.api.Event.Result.ALLOW
                || event.getUseBlock() != net.minecraftforge.eventbus.api.Event.Result.DENY && !sneakPast) {
            result = player.m_9236_().m_8055_(pos).m_60664_(player.m_9236_(), player, hand, hit);
        }
        if (!result.m_19077_() && !held.m_41619_() && event.getUseItem() != net.minecraftforge.eventbus.api.Event.Result.DENY) {
            result = held.m_41661_(new net.minecraft.world.item.context.UseOnContext(player, hand, hit));
        }
        out.println("click " + block + " at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + ": " + result
                + menuShown());
        return result;
    }

    /** The menu the player has open (unless his own inventory's), with what its container slots hold (slot=count id). */
    private String menuShown() {
        if (player.f_36096_ == player.f_36095_) {
            return "";
        }
        StringBuilder held = new StringBuilder();
        for (int i = 0; i < player.f_36096_.f_38839_.size(); i++) {
            net.minecraft.world.inventory.Slot slot = player.f_36096_.f_38839_.get(i);
            if (!(slot.f_40218_ instanceof net.minecraft.world.entity.player.Inventory) && slot.m_6657_()) {
                held.append(held.length() == 0 ? ": " : ", ").append(i).append('=').append(slot.m_7993_().m_41613_()).append(' ')
                        .append(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(slot.m_7993_().m_41720_()));
            }
        }
        return " (menu " + player.f_36096_.getClass().getSimpleName() + held + ")";
    }

    /** The entity with that id in the player's level, or (id -1) the nearest other entity; null when there is none. */
    private net.minecraft.world.entity.Entity target(int id) {
        net.minecraft.world.level.Level here = player.m_9236_();
        if (id >= 0) {
            return here.m_6815_(id);
        }
        net.minecraft.world.entity.Entity nearest = null;
        for (net.minecraft.world.entity.Entity entity : here.entities()) {
            if (entity != player && !entity.m_213877_() && (nearest == null || entity.m_20280_(player) < nearest.m_20280_(player))) {
                nearest = entity;
            }
        }
        return nearest;
    }

    /** The player right-clicks the entity: Forge's EntityInteract event, then the entity's interaction, then the held item's. */
    public net.minecraft.world.InteractionResult interact(int id) {
        net.minecraft.world.entity.Entity target = target(id);
        if (target == null) {
            out.println("interact: no entity" + (id >= 0 ? " with id " + id : ""));
            return net.minecraft.world.InteractionResult.PASS;
        }
        net.minecraft.world.InteractionHand hand = net.minecraft.world.InteractionHand.MAIN_HAND;
        String name = target.m_7755_().getString() + " (id " + target.m_19879_() + ")";
        net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract event =
                new net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract(player, hand, target);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            out.println("interact " + name + ": " + event.getCancellationResult() + " (canceled)");
            return event.getCancellationResult();
        }
        net.minecraft.world.InteractionResult result = target.m_6096_(player, hand);
        net.minecraft.world.item.ItemStack held = player.m_21120_(hand);
        if (!result.m_19077_() && !held.m_41619_() && target instanceof net.minecraft.world.entity.LivingEntity living) {
            result = held.m_41720_().m_6880_(held, player, living, hand);
        }
        out.println("interact " + name + ": " + result
                + menuShown());
        return result;
    }

    /** One melee hit by the player on the entity (the nearest one, or the one with that id). */
    public void attack(int id) {
        net.minecraft.world.entity.Entity target = target(id);
        if (target == null) {
            out.println("attack: no entity" + (id >= 0 ? " with id " + id : ""));
            return;
        }
        player.m_5706_(target);
        out.println("attack " + target.m_7755_().getString() + " (id " + target.m_19879_() + ")"
                + (target instanceof net.minecraft.world.entity.LivingEntity living ? ": health " + living.m_21223_() : "")
                + (target.m_213877_() ? ", removed" : ""));
    }

    /** Runs a command as the player, with operator permission; the answer or the error is printed. */
    public int command(String input) {
        CommandSourceStack source = new CommandSourceStack(server, level, player, 4);
        try {
            return dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            server.say("error", Component.m_237113_(e.getMessage()));
            return 0;
        }
    }

    /** Runs the game tests of the holder classes whose name contains the filter (all for ""); answers the failures. */
    public int gameTests(String filter) {
        List<Class<?>> classes = new ArrayList<>();
        for (String name : gameTestHolders) {
            if (name.contains(filter)) {
                try {
                    classes.add(Class.forName(name));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                } catch (LinkageError e) {
                    out.println("FAIL " + name + ": the class does not load: " + e);
                }
            }
        }
        // While the tests run, the server is a game test server (their seams refuse to run elsewhere).
        net.minecraftforge.gametest.ForgeGameTestHooks.setGametestServer(true);
        try {
            return GameTestRunner.run(classes, level, this::tickOnce, out);
        } finally {
            net.minecraftforge.gametest.ForgeGameTestHooks.setGametestServer(false);
        }
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            tickOnce();
        }
        out.println("Ticked " + count + "; game time " + level.m_46467_());
    }

    void tickOnce() {
        {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level));
            level.tickTime();
            // Block ticks scheduled for this game time run now, on the block still standing there.
            for (Object[] due : level.takeDueBlockTicks()) {
                net.minecraft.core.BlockPos pos = (net.minecraft.core.BlockPos) due[0];
                net.minecraft.world.level.block.state.BlockState state = level.m_8055_(pos);
                if (state.m_60734_() == due[1]) {
                    state.m_60734_().m_213897_(state, level, pos, level.m_213780_());
                }
            }
            List<ServerLevel> levels = new ArrayList<>();
            server.m_129785_().forEach(levels::add);
            for (ServerLevel each : levels) {
                // Every other level's tick is framed by its own level tick events, as the game ticks each level.
                if (each != level) {
                    MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, each));
                }
                each.m_7726_().tick();
                tickEntities(each);
                tickBlockEntities(each);
                if (each != level) {
                    MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, each));
                }
            }
            // The player ticks as the game's connection ticks it: Forge's player tick events around its own tick.
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            if (!player.m_213877_()) {
                guarded(player, () -> {
                    player.f_19797_++;
                    player.m_8119_();
                    checkInsideBlocks(player.m_284548_(), player);
                    // A riding player is put on its vehicle's seat after its tick, as the game's ride tick does.
                    net.minecraft.world.entity.Entity vehicle = player.m_20202_();
                    if (vehicle != null && !vehicle.m_213877_()) {
                        vehicle.m_7332_(player);
                    }
                });
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level));
            server.tickCount();
            GameTestRunner.tickTests();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            // In single-player the client ticks in the same process, after the server.
            HostClient.tick();
        }
    }

    /** The entity classes whose tick has failed once (each is reported once). */
    private final java.util.Set<Class<?>> failedTicks = new java.util.HashSet<>();

    /**
     * The level's entity tick, as the game does it: every entity in the level that is not removed ticks once (on a
     * copy of the list, so entities that come or go during the tick do no harm); a rider is ticked by its vehicle,
     * right after it. Entities removed (discarded, killed) then leave the level. An entity whose tick throws is
     * reported once per entity class and the tick goes on.
     */
    private void tickEntities(ServerLevel lvl) {
        List<net.minecraft.world.entity.Entity> ticking = new ArrayList<>(lvl.entities());
        java.util.Set<net.minecraft.world.entity.Entity> inLevel = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        inLevel.addAll(ticking);
        for (net.minecraft.world.entity.Entity entity : ticking) {
            net.minecraft.world.entity.Entity vehicle = entity.m_20202_();
            if (vehicle != null && inLevel.contains(vehicle) && !vehicle.m_213877_()) {
                continue;
            }
            tickEntity(lvl, entity, inLevel);
        }
        for (net.minecraft.world.entity.Entity entity : new ArrayList<>(lvl.entities())) {
            if (entity.m_213877_() && lvl.entities().remove(entity)) {
                entity.onRemovedFromWorld();
            }
        }
    }

    private void tickEntity(ServerLevel lvl, net.minecraft.world.entity.Entity entity, java.util.Set<net.minecraft.world.entity.Entity> inLevel) {
        if (entity.m_213877_() || entity.m_9236_() != lvl) {
            return;
        }
        guarded(entity, () -> {
            entity.f_19797_++;
            entity.m_8119_();
            checkInsideBlocks(lvl, entity);
        });
        for (net.minecraft.world.entity.Entity rider : entity.m_20197_()) {
            if (inLevel.contains(rider) && rider.m_20202_() == entity) {
                tickEntity(lvl, rider, inLevel);
                if (!rider.m_213877_() && rider.m_20202_() == entity) {
                    guarded(rider, () -> entity.m_7332_(rider));
                }
            }
        }
    }

    /** The level's block entity tickers; a failing ticker is reported once per block entity class and the tick goes on. */
    private void tickBlockEntities(ServerLevel lvl) {
        try {
            lvl.tickBlockEntities();
        } catch (RuntimeException | LinkageError e) {
            if (failedTicks.add(e.getClass())) {
                System.out.println("[host] a block entity tick failed: " + e);
                e.printStackTrace(System.out);
            }
        }
    }

    /** checkInsideBlocks: each block the entity's box stands in hears of it (entityInside), as the game's move does. */
    private static void checkInsideBlocks(net.minecraft.world.level.Level lvl, net.minecraft.world.entity.Entity entity) {
        if (entity.m_213877_() || lvl == null) {
            return;
        }
        net.minecraft.world.phys.AABB box = entity.m_20191_().m_82406_(1.0E-7D);
        net.minecraft.core.BlockPos min = net.minecraft.core.BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_);
        net.minecraft.core.BlockPos max = net.minecraft.core.BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_);
        for (int x = min.m_123341_(); x <= max.m_123341_(); x++) {
            for (int y = min.m_123342_(); y <= max.m_123342_(); y++) {
                for (int z = min.m_123343_(); z <= max.m_123343_(); z++) {
                    net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, y, z);
                    net.minecraft.world.level.block.state.BlockState state = lvl.m_8055_(pos);
                    if (!state.m_60795_() && !entity.m_213877_() && entity.m_9236_() == lvl) {
                        state.m_60734_().m_7892_(state, lvl, pos, entity);
                    }
                }
            }
        }
    }

    /** Runs an entity's part of the tick; a failure is printed once per entity class and the tick goes on. */
    private void guarded(net.minecraft.world.entity.Entity entity, Runnable step) {
        try {
            step.run();
        } catch (RuntimeException | LinkageError | AssertionError | StackOverflowError e) {
            if (failedTicks.add(entity.getClass())) {
                out.println("Entity tick failed: " + entity.getClass().getName() + " " + entity.m_20148_() + ": " + e);
            }
        }
    }

    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.LevelEvent.Unload(level));
        server.stop();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        net.minecraftforge.server.ServerLifecycleHooks.setCurrentServer(null);
        out.println("Server stopped");
    }

    private static final class Scanned {
        String name;
        String modId;
        boolean subscriber;
        boolean gameTests;
        boolean modBus;
        boolean maidExtension;
        final List<String> dists = new ArrayList<>();
    }

    /** Finds @Mod and @Mod.EventBusSubscriber classes in every classpath root that holds a mods.toml. */
    private static List<Scanned> scan() {
        List<Scanned> found = new ArrayList<>();
        try {
            for (URL url : Collections.list(Launcher.class.getClassLoader().getResources("META-INF/mods.toml"))) {
                if (url.getProtocol().equals("jar")) {
                    String file = url.getPath().substring("file:".length(), url.getPath().indexOf("!/"));
                    try (JarFile jar = new JarFile(Paths.get(new java.net.URI("file:" + file)).toFile())) {
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            if (entry.getName().endsWith(".class")) {
                                try (InputStream in = jar.getInputStream(entry)) {
                                    read(in, found);
                                }
                            }
                        }
                    }
                } else {
                    Path root = Paths.get(url.toURI()).getParent().getParent();
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class")).sorted()::iterator) {
                            try (InputStream in = Files.newInputStream(p)) {
                                read(in, found);
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot scan the mod classes", e);
        }
        return found;
    }

    private static void read(InputStream in, List<Scanned> found) throws IOException {
        Scanned s = new Scanned();
        new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                s.name = name.replace('/', '.');
            }

            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (descriptor.equals(LITTLE_MAID_EXTENSION)) {
                    s.maidExtension = true;
                    return null;
                }
                if (descriptor.equals(GAME_TEST_HOLDER)) {
                    s.gameTests = true;
                    return null;
                }
                if (descriptor.equals(MOD)) {
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            s.modId = String.valueOf(value);
                        }
                    };
                }
                if (!descriptor.equals(SUBSCRIBER)) {
                    return null;
                }
                s.subscriber = true;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitEnum(String name, String descriptor, String value) {
                        if ("bus".equals(name)) {
                            s.modBus = value.equals("MOD");
                        }
                    }

                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        return "value".equals(name) ? new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitEnum(String n, String d, String value) {
                                s.dists.add(value);
                            }
                        } : null;
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (s.modId != null || s.subscriber || s.gameTests || s.maidExtension) {
            found.add(s);
        }
    }
}
