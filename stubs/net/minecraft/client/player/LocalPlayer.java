// Stand-in for Minecraft's LocalPlayer: the client's copy of the in-process server player; each tick it takes the server player's place and view, and reads its movement input (posting Forge's input event), driving the vehicle it controls and telling the server where that went; inventory, effects, attributes, mount and mode are the server player's.
package net.minecraft.client.player;

import java.util.Collection;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

public class LocalPlayer extends AbstractClientPlayer {
    public Input f_108618_;
    protected final Minecraft f_108619_;
    private final Player server;
    public LocalPlayer(Minecraft mc, ClientLevel level, Player server) {
        super(level, server.m_36316_());
        f_108619_ = mc;
        this.server = server;
        f_108618_ = new KeyboardInput(mc.f_91066_);
        m_20234_(server.m_19879_());
        follow();
        m_146867_();
    }
    public Player serverPlayer() { return server; }
    public boolean m_7578_() { return true; }
    private void follow() {
        m_19890_(server.m_20185_(), server.m_20186_(), server.m_20189_(), server.m_146908_(), server.m_146909_());
        f_20885_ = server.f_20885_;
        f_20883_ = server.f_20883_;
    }
    public void clientTick() {
        m_146867_();
        f_20886_ = f_20885_;
        f_20884_ = f_20883_;
        follow();
        f_19797_++;
        // The slow factor stays 0.3 and only crouching slows; the game adds the swift-sneak bonus
        // and slows crawling too.
        f_108618_.m_214106_(m_6047_(), 0.3F);
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, f_108618_));
        // Impulses are not cut while an item is in use, as the game's client player cuts them to a
        // fifth.
        f_20900_ = f_108618_.f_108566_;
        f_20902_ = f_108618_.f_108567_;
        // a vehicle driven here tells the server where it went, as the game's vehicle-move packet does
        Entity root = server.m_20201_(), drive = root == server ? null : m_9236_().m_6815_(root.m_19879_());
        if (drive != null && drive.m_6109_()) {
            root.m_6478_(MoverType.PLAYER, drive.m_20182_().m_82546_(root.m_20182_()));
            root.m_19890_(drive.m_20185_(), drive.m_20186_(), drive.m_20189_(), drive.m_146908_(), drive.m_146909_());
        }
    }
    /**
     * Vehicle, modes, abilities, inventory, equipment, effects, attributes and health come from
     * the server player; the game's client player keeps its own, filled from packets.
     */
    @Nullable public Entity m_20202_() { return server == null ? super.m_20202_() : server.m_20202_(); }
    public boolean m_5833_() { return server != null && server.m_5833_(); }
    public boolean m_7500_() { return server != null && server.m_7500_(); }
    public Abilities m_150110_() { return server == null ? super.m_150110_() : server.m_150110_(); }
    public Inventory m_150109_() { return server == null ? super.m_150109_() : server.m_150109_(); }
    public ItemStack m_6844_(EquipmentSlot slot) { return server == null ? super.m_6844_(slot) : server.m_6844_(slot); }
    public boolean m_21023_(MobEffect effect) { return server == null ? super.m_21023_(effect) : server.m_21023_(effect); }
    @Nullable public MobEffectInstance m_21124_(MobEffect effect) { return server == null ? super.m_21124_(effect) : server.m_21124_(effect); }
    public Collection<MobEffectInstance> m_21220_() { return server == null ? super.m_21220_() : server.m_21220_(); }
    public double m_21133_(Attribute attribute) { return server == null ? super.m_21133_(attribute) : server.m_21133_(attribute); }
    public float m_21223_() { return server == null ? super.m_21223_() : server.m_21223_(); }
}
