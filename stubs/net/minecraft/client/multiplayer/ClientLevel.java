// Stand-in for Minecraft's ClientLevel: the client's view of the in-process server level, sharing its level data, chunks and entities (no packets), with the local player in its server twin's place; the local player's sounds go to the sound manager.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.ticks.LevelTickAccess;

public class ClientLevel extends Level {
    private final Minecraft minecraft;
    private final Level server;
    public ClientLevel(Minecraft mc, Level server) { super((WritableLevelData) server.m_6106_(), server.m_46472_(), true); minecraft = mc; this.server = server; }
    private Entity local(Entity e) { return e != null && minecraft.f_91074_ != null && e.m_19879_() == minecraft.f_91074_.m_19879_() ? minecraft.f_91074_ : e; }
    public Iterable<Entity> m_104735_() { return m_142646_().m_142273_(); }
    public Entity m_6815_(int id) { return local(server.m_6815_(id)); }
    public LevelEntityGetter<Entity> m_142646_() {
        LevelEntityGetter<Entity> all = server.m_142646_();
        return new LevelEntityGetter<>() {
            public Entity m_142597_(int id) { return local(all.m_142597_(id)); }
            public Entity m_142694_(UUID id) { return local(all.m_142694_(id)); }
            public Iterable<Entity> m_142273_() { List<Entity> l = new ArrayList<>(); all.m_142273_().forEach(e -> l.add(local(e))); return l; }
            public void m_142232_(AABB box, Consumer<Entity> to) { all.m_142232_(box, e -> to.accept(local(e))); }
        };
    }
    public ChunkSource m_7726_() { return server.m_7726_(); }
    public List<? extends Player> m_6907_() { return server.m_6907_().stream().map(p -> (Player) local(p)).toList(); }
    public RecipeManager m_7465_() { return server.m_7465_(); }
    public LevelTickAccess<Block> m_183326_() { return server.m_183326_(); }
    public LevelTickAccess<Fluid> m_183324_() { return server.m_183324_(); }
    public MapItemSavedData m_7489_(String id) { return server.m_7489_(id); }
    public void m_142325_(String id, MapItemSavedData data) { server.m_142325_(id, data); }
    public int m_7354_() { return server.m_7354_(); }
    public String m_46464_() { return "Client level of " + server.m_46472_(); }
    public void m_7260_(BlockPos pos, BlockState old, BlockState now, int flags) {}
    public void m_6801_(int id, BlockPos pos, int progress) {}
    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (player == minecraft.f_91074_) m_7785_(x, y, z, sound, source, volume, pitch, false);
    }
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delay) {
        minecraft.m_91106_().m_120367_(new SimpleSoundInstance(sound, source, volume, pitch, m_213780_(), x, y, z));
    }
}
