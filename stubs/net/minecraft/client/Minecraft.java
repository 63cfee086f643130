// Stand-in for Minecraft's Minecraft: the client singleton holding options, renderers, sounds, GUI, the client level and local player; ticks and frames are driven by the client launcher.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import javax.annotation.Nullable;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.gui.overlay.ForgeGui;

public class Minecraft {
    private static Minecraft instance;
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final ItemColors itemColors = new ItemColors();
    private final Window window = new Window(427, 240);
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final ItemRenderer itemRenderer;
    private final ItemInHandRenderer itemInHandRenderer;
    private final EntityRenderDispatcher entityRenderDispatcher;
    public final GameRenderer f_91063_;
    public final LevelRenderer f_91060_;
    public final Gui f_91065_;
    @Nullable public ClientLevel f_91073_;
    @Nullable public LocalPlayer f_91074_;
    @Nullable public MultiPlayerGameMode f_91072_;
    @Nullable public Screen f_91080_;
    @Nullable public HitResult f_91077_;
    @Nullable public Entity f_91076_;
    private float partialTick;
    public Minecraft() {
        instance = this;
        blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(entityModels);
        itemRenderer = new ItemRenderer(itemColors, new BlockEntityWithoutLevelRenderer(blockEntityRenderDispatcher, entityModels));
        itemInHandRenderer = new ItemInHandRenderer(itemRenderer);
        entityRenderDispatcher = new EntityRenderDispatcher(f_91062_, itemRenderer, itemInHandRenderer, blockRenderer, entityModels, f_91066_);
        f_91063_ = new GameRenderer(this);
        f_91060_ = new LevelRenderer(this, entityRenderDispatcher);
        f_91065_ = new ForgeGui(this);
    }
    public static Minecraft m_91087_() { return instance; }
    public void m_91156_(ClientLevel level) { f_91073_ = level; f_91060_.m_109701_(level); }
    /**
     * Always the local player here; the game returns its separately set camera entity, which can
     * be another entity.
     */
    public Entity m_91288_() { return f_91074_; }
    /**
     * A null screen just closes here; the game opens a title screen when no level is loaded, or a
     * death screen for a dead player.
     */
    public void m_91152_(@Nullable Screen screen) {
        if (f_91080_ != null) f_91080_.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }
    /**
     * The game pauses only in single player with an unpublished world; here any open pausing
     * screen counts.
     */
    public boolean m_91104_() { return f_91080_ != null && f_91080_.m_7043_(); }
    public float m_91296_() { return partialTick; }
    /**
     * Fixed at 1; the game returns the frame's elapsed tick fraction.
     */
    public float m_91297_() { return 1F; }
    public void setPartialTick(float pt) { partialTick = pt; }
    public Window m_91268_() { return window; }
    public TextureManager m_91097_() { return textureManager; }
    public SoundManager m_91106_() { return soundManager; }
    public MusicManager m_91397_() { return musicManager; }
    public EntityModelSet m_167973_() { return entityModels; }
    public RenderBuffers m_91269_() { return renderBuffers; }
    public BlockRenderDispatcher m_91289_() { return blockRenderer; }
    public BlockEntityRenderDispatcher m_167982_() { return blockEntityRenderDispatcher; }
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }
    public ItemRenderer m_91291_() { return itemRenderer; }
    public ItemInHandRenderer m_91292_() { return itemInHandRenderer; }
}
