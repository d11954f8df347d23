// Stand-in for Minecraft's Minecraft (host class): the client's root object; the host creates it, fills it and sets it as the instance.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static volatile Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public GameRenderer gameRenderer;
    public LevelRenderer levelRenderer;
    public Screen screen;
    public final Options options = new Options();
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    /** GUI pixels per window pixel divisor: screens are sized window size / guiScale. */
    public int guiScale = 1;

    private Window window;
    private DeltaTracker deltaTracker = new DeltaTracker.Manual(0.0F);
    private TextureManager textureManager;
    private ResourceManager resourceManager;
    private EntityRenderDispatcher entityRenderDispatcher;
    private BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private ModelManager modelManager;
    private AtlasManager atlasManager;
    private IntegratedServer singleplayerServer;

    /**
     * Minecraft's own constructor makes the new object the instance, but this stub's constructor
     * does nothing, so getInstance returns null until setInstance is called.
     */
    public Minecraft() {
    }

    /** The instance the host set, or null before that. */
    public static Minecraft getInstance() {
        return instance;
    }

    public static void setInstance(Minecraft minecraft) {
        instance = minecraft;
    }

    // ---- screens ----

    /** Closes the open screen (calling its removed()) and opens {@code next} at the GUI size; null returns to the game. */
    public void setScreen(Screen next) {
        // Minecraft swaps a null screen for the title screen when no level is loaded, and for the
        // death screen when the player is dead; this stub does neither, so null always just clears
        // the screen.
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        if (next != null) next.init(this, guiWidth(), guiHeight());
    }

    public void setScreenAndShow(Screen next) {
        setScreen(next);
    }

    public int guiWidth() {
        return window == null ? 0 : Math.max(1, window.getWidth() / Math.max(1, guiScale));
    }

    public int guiHeight() {
        return window == null ? 0 : Math.max(1, window.getHeight() / Math.max(1, guiScale));
    }

    // ---- parts the host provides ----

    public Window getWindow() {
        return window;
    }

    public void setWindow(Window window) {
        this.window = window;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public void setDeltaTracker(DeltaTracker tracker) {
        deltaTracker = tracker;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public void setTextureManager(TextureManager manager) {
        textureManager = manager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(ResourceManager manager) {
        resourceManager = manager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public void setEntityRenderDispatcher(EntityRenderDispatcher dispatcher) {
        entityRenderDispatcher = dispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public void setBlockEntityRenderDispatcher(BlockEntityRenderDispatcher dispatcher) {
        blockEntityRenderDispatcher = dispatcher;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public void setModelManager(ModelManager manager) {
        modelManager = manager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public void setAtlasManager(AtlasManager manager) {
        atlasManager = manager;
    }

    /** The single-player server, or null when there is none. */
    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(IntegratedServer server) {
        singleplayerServer = server;
    }
}
