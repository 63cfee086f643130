// Stand-in for Minecraft's ClientLevel: the client's view of the in-process server level, sharing its level data and chunks; it holds its own copy of each entity the server tracks for the local player (made from its type here, kept in step with the server's each tick, ticked here, removed with it, taking its entity events) beside the local player; the local player's sounds go to the sound manager.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.ticks.LevelTickAccess;

public class ClientLevel extends Level implements ChunkMap.Client {
    private final Minecraft minecraft;
    private final Level server;
    private final PersistentEntitySectionManager<Entity> entities = new PersistentEntitySectionManager<>(chunk -> true, e -> {}, e -> {});
    public ClientLevel(Minecraft mc, Level server) {
        super((WritableLevelData) server.m_6106_(), server.m_46472_(), true); minecraft = mc; this.server = server;
        if (server instanceof ServerLevel s) s.m_7726_().f_8325_.client = this;
    }
    public Iterable<Entity> m_104735_() { return m_142646_().m_142273_(); }
    public Entity m_6815_(int id) { return m_142646_().m_142597_(id); }
    public LevelEntityGetter<Entity> m_142646_() {
        LevelEntityGetter<Entity> all = entities.m_157567_();
        LocalPlayer me = minecraft.f_91074_;
        return new LevelEntityGetter<>() {
            public Entity m_142597_(int id) { return me != null && me.m_19879_() == id ? me : all.m_142597_(id); }
            public Entity m_142694_(UUID id) { return me != null && me.m_20148_().equals(id) ? me : all.m_142694_(id); }
            public Iterable<Entity> m_142273_() { List<Entity> l = new ArrayList<>(); all.m_142273_().forEach(l::add); if (me != null) l.add(me); return l; }
            public void m_142232_(AABB box, Consumer<Entity> to) { all.m_142232_(box, to); if (me != null && me.m_20191_().m_82381_(box)) to.accept(me); }
        };
    }
    // the server's tracker: copies made, kept in step, removed and told of entity events
    public boolean serves(ServerPlayer p) { return minecraft.f_91074_ != null && p.m_20148_().equals(minecraft.f_91074_.m_20148_()); }
    public void add(Entity e, List<SynchedEntityData.DataValue<?>> data) {
        Entity c = e.m_6095_().m_20615_(this);
        if (c == null) return;
        remove(e);
        c.m_20234_(e.m_19879_()); c.m_20084_(e.m_20148_());
        c.m_7678_(e.m_20185_(), e.m_20186_(), e.m_20189_(), e.m_146908_(), e.m_146909_());
        if (!entities.m_157533_(c)) return;
        sync(e, data);
        if (e.m_20202_() != null) sync(e.m_20202_(), null);
    }
    public void sync(Entity e, List<SynchedEntityData.DataValue<?>> data) {
        Entity c = copy(e.m_19879_());
        if (c == null || c.m_213877_()) return;
        if (data != null) c.m_20088_().m_135356_(data);
        c.m_146867_();
        Vec3 v = e.m_20184_();
        // a copy driven here keeps its own place and motion
        if (!c.m_6109_()) { c.m_6453_(e.m_20185_(), e.m_20186_(), e.m_20189_(), e.m_146908_(), e.m_146909_(), 3, false); c.m_6853_(e.m_20096_());
            c.m_6001_(Mth.m_14008_(v.f_82479_, -3.9, 3.9), Mth.m_14008_(v.f_82480_, -3.9, 3.9), Mth.m_14008_(v.f_82481_, -3.9, 3.9)); }
        c.m_5616_(e.m_6080_());
        if (c instanceof LivingEntity l && e instanceof LivingEntity s)
            for (EquipmentSlot slot : EquipmentSlot.values()) if (!ItemStack.m_41728_(l.m_6844_(slot), s.m_6844_(slot))) l.m_8061_(slot, s.m_6844_(slot).m_41777_());
        List<Entity> riders = new ArrayList<>();
        for (Entity r : e.m_20197_()) { Entity q = m_6815_(r.m_19879_()); if (q != null) riders.add(q); }
        if (!riders.equals(c.m_20197_())) { c.m_20153_(); for (Entity q : riders) q.m_7998_(c, true); }
    }
    public void remove(Entity e) { Entity c = copy(e.m_19879_()); if (c != null && !c.m_213877_()) c.m_142687_(Entity.RemovalReason.DISCARDED); }
    public void event(Entity e, byte id) { Entity c = m_6815_(e.m_19879_()); if (c != null) c.m_7822_(id); }
    public void m_104804_() { for (Entity c : entities.all()) if (!c.m_213877_() && !c.m_20159_()) tick(c, null); }
    private void tick(Entity c, Entity vehicle) {
        // Old position and rotation are not saved before the tick here as in the game's entity
        // tick; sync saves them instead.
        c.f_19797_++;
        // A failing tick is printed and the loop goes on; the game's guarded entity tick turns the
        // error into a crash report.
        try { if (vehicle != null) c.m_6083_(); else if (c.canUpdate()) c.m_8119_(); } catch (RuntimeException x) { System.err.println("Error ticking " + c + " on the client: " + x); x.printStackTrace(); }
        for (Entity r : new ArrayList<>(c.m_20197_())) if (copy(r.m_19879_()) == r && !r.m_213877_() && r.m_20202_() == c) tick(r, c);
    }
    private Entity copy(int id) { return entities.m_157567_().m_142597_(id); }
    public ChunkSource m_7726_() { return server.m_7726_(); }
    /**
     * Only the local player is listed; the game's client level lists every player it holds.
     */
    public List<? extends Player> m_6907_() { return minecraft.f_91074_ == null ? List.of() : List.of(minecraft.f_91074_); }
    public RecipeManager m_7465_() { return server.m_7465_(); }
    /**
     * Scheduled block and fluid ticks reach the server level here; the game's client level hands
     * out tick lists that drop them.
     */
    public LevelTickAccess<Block> m_183326_() { return server.m_183326_(); }
    public LevelTickAccess<Fluid> m_183324_() { return server.m_183324_(); }
    public MapItemSavedData m_7489_(String id) { return server.m_7489_(id); }
    public void m_142325_(String id, MapItemSavedData data) { server.m_142325_(id, data); }
    public int m_7354_() { return server.m_7354_(); }
    public String m_46464_() { return "Client level of " + server.m_46472_(); }
    /**
     * Block changes and break progress are dropped; the game's client level passes both on to its
     * level renderer.
     */
    public void m_7260_(BlockPos pos, BlockState old, BlockState now, int flags) {}
    public void m_6801_(int id, BlockPos pos, int progress) {}
    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (player == minecraft.f_91074_) m_7785_(x, y, z, sound, source, volume, pitch, false);
    }
    /**
     * The delay flag is ignored; the game delays a far local sound by its distance before playing
     * it.
     */
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delay) {
        minecraft.m_91106_().m_120367_(new SimpleSoundInstance(sound, source, volume, pitch, m_213780_(), x, y, z));
    }
}
