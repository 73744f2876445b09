// Stand-in for Minecraft's client (Minecraft): the single client instance and the parts the mod reads (level, player, options, font, window, renderers). No game loop runs.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.util.function.Function;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static Minecraft instance;

    /** ON_OSX: whether the client runs on macOS */
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac");

    /** level: the client's world, null when not in a world */
    public ClientLevel f_91073_;
    /** player: the local player, null when not in a world */
    public LocalPlayer f_91074_;
    /** options */
    public final Options f_91066_ = new Options();
    /** font */
    public final Font f_91062_ = new Font();
    /** screen: the open screen, or null */
    public Screen f_91080_;
    /** gameRenderer */
    public final GameRenderer f_91063_ = new GameRenderer();

    private final Window window = new Window(854, 480);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final TextureManager textureManager = new TextureManager();
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    private ResourceManager resourceManager = ResourceManager.classpath();
    private Entity cameraEntity;

    /** getInstance */
    public static synchronized Minecraft m_91087_() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /** getWindow */
    public Window m_91268_() {
        return window;
    }

    /** renderBuffers */
    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    /** getResourceManager */
    public ResourceManager m_91098_() {
        return resourceManager;
    }

    /** getTextureManager */
    public TextureManager m_91097_() {
        return textureManager;
    }

    /** getMainRenderTarget */
    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    /** getCameraEntity: the entity the camera follows (the player unless set) */
    public Entity m_91288_() {
        return cameraEntity != null ? cameraEntity : f_91074_;
    }

    /** getTextureAtlas: sprite lookup in the named atlas */
    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) {
        return sprite -> textureManager.m_118506_(atlas) instanceof net.minecraft.client.renderer.texture.TextureAtlas a
                ? a.m_118316_(sprite) : new TextureAtlasSprite(atlas, sprite);
    }

    private final net.minecraft.client.model.geom.EntityModelSet entityModels = new net.minecraft.client.model.geom.EntityModelSet();
    private final net.minecraft.client.renderer.entity.ItemRenderer itemRenderer = new net.minecraft.client.renderer.entity.ItemRenderer();
    /** The host draws no frames between ticks: the frame stands at its tick's end (partial tick 1). */
    private float frameTime = 1.0F;

    /** getEntityModels: the registered model layers */
    public net.minecraft.client.model.geom.EntityModelSet m_167973_() {
        return entityModels;
    }

    private final net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher blockEntityRenderDispatcher =
            new net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher();

    /** getBlockEntityRenderDispatcher */
    public net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }

    /** getItemRenderer */
    public net.minecraft.client.renderer.entity.ItemRenderer m_91291_() {
        return itemRenderer;
    }

    private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher = new net.minecraft.client.renderer.entity.EntityRenderDispatcher();

    /** getEntityRenderDispatcher */
    public net.minecraft.client.renderer.entity.EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    /** getFrameTime: the partial tick of the frame being drawn (1: the host's frame stands at the tick) */
    public float m_91296_() {
        return frameTime;
    }

    /** setScreen */
    public void m_91152_(Screen screen) {
        if (this.f_91080_ != null && this.f_91080_ != screen) {
            this.f_91080_.m_7861_();
        }
        this.f_91080_ = screen;
        this.screen = screen;
        if (screen != null) {
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    /** isPaused: the host's client is single-player, so an open pause screen pauses the game */
    public boolean m_91104_() {
        return f_91080_ != null && f_91080_.m_7043_();
    }

    private final net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderer = new net.minecraft.client.renderer.block.BlockRenderDispatcher();

    /** getBlockRenderer */
    public net.minecraft.client.renderer.block.BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    /** gui: the in-game HUD */
    public final net.minecraft.client.gui.Gui f_91065_ = new net.minecraftforge.client.gui.overlay.ForgeGui(this);

    private final net.minecraft.client.resources.SkinManager skinManager = new net.minecraft.client.resources.SkinManager();

    /** getSkinManager */
    public net.minecraft.client.resources.SkinManager m_91109_() {
        return skinManager;
    }

    /** levelRenderer */
    public final net.minecraft.client.renderer.LevelRenderer f_91060_ = new net.minecraft.client.renderer.LevelRenderer();
    /** hitResult: what the crosshair points at, null when nothing was picked */
    public net.minecraft.world.phys.HitResult f_91077_;
    /** crosshairPickEntity: the entity under the crosshair, or null */
    public Entity f_91076_;
    /** mouseHandler */
    public final MouseHandler f_91067_ = new MouseHandler();
    /** gameMode: the client's side of the player's actions, null when not in a world */
    public net.minecraft.client.multiplayer.MultiPlayerGameMode f_91072_;

    private net.minecraft.client.multiplayer.ClientPacketListener connection;
    private final net.minecraft.client.color.block.BlockColors blockColors = new net.minecraft.client.color.block.BlockColors();
    private final net.minecraft.client.sounds.SoundManager soundManager = new net.minecraft.client.sounds.SoundManager();
    private final net.minecraft.client.resources.model.ModelManager modelManager = new net.minecraft.client.resources.model.ModelManager();

    /** getConnection: the local player's connection, null when not connected */
    public net.minecraft.client.multiplayer.ClientPacketListener m_91403_() {
        return f_91074_ == null ? connection : f_91074_.f_108617_;
    }

    /** getBlockColors */
    public net.minecraft.client.color.block.BlockColors m_91298_() {
        return blockColors;
    }

    /** getSoundManager */
    public net.minecraft.client.sounds.SoundManager m_91106_() {
        return soundManager;
    }

    /** getModelManager */
    public net.minecraft.client.resources.model.ModelManager m_91304_() {
        return modelManager;
    }

    /** isWindowActive: the stand-in window always has focus */
    public boolean m_91302_() {
        return true;
    }

    /** useShaderTransparency: the "fabulous" graphics mode, off here */
    public static boolean m_91085_() {
        return false;
    }

    // --- readable names used by newer files ---

    /** getInstance (readable name) */
    public static Minecraft getInstance() {
        return m_91087_();
    }

    /** level (readable name): like f_91073_, null when not in a world */
    public ClientLevel level;
    /** player (readable name): like f_91074_, null when not in a world */
    public LocalPlayer player;
    /** screen (readable name): kept equal to f_91080_ by setScreen */
    public Screen screen;
    /** options (readable name) */
    public final Options options = f_91066_;
    /** font (readable name) */
    public final Font font = f_91062_;
    /** gui (readable name) */
    public final net.minecraft.client.gui.Gui gui = f_91065_;

    /** setScreen (readable name) */
    public void setScreen(Screen screen) {
        m_91152_(screen);
    }

    /** getWindow (readable name) */
    public Window getWindow() {
        return m_91268_();
    }

    /** getFrameTime (readable name) */
    public float getFrameTime() {
        return m_91296_();
    }

    /** execute: runs a task on the client thread (here at once, on the caller's thread) */
    public void execute(Runnable task) {
        task.run();
    }

    /** getPartialTick (readable name): how far the frame is between two ticks */
    public float getPartialTick() {
        return m_91296_();
    }

    /** hitResult (readable name; like f_91077_, null when nothing was picked) */
    public net.minecraft.world.phys.HitResult hitResult;

    /** getMinecraftSessionService: an offline session service (it knows no textures) */
    public com.mojang.authlib.minecraft.MinecraftSessionService m_91108_() {
        return (profile, requireSecure) -> java.util.Map.of();
    }

    /** shouldEntityAppearGlowing: the entity glows (its own glowing flag) */
    public boolean m_91314_(net.minecraft.world.entity.Entity entity) {
        return entity.m_142038_();
    }

    private final net.minecraft.client.resources.language.LanguageManager languageManager =
            new net.minecraft.client.resources.language.LanguageManager();

    /** getLanguageManager */
    public net.minecraft.client.resources.language.LanguageManager m_91102_() {
        return languageManager;
    }

    /** getDeltaFrameTime: ticks since the last frame (the stand-in draws one frame per tick) */
    public float m_91297_() {
        return 1.0F;
    }

    /** renderNames: name tags are drawn while the GUI is shown */
    public static boolean m_91404_() {
        Minecraft mc = m_91087_();
        return mc.f_91066_ == null || !mc.f_91066_.f_92062_;
    }
}
