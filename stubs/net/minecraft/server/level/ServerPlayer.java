// Stand-in for Minecraft's ServerPlayer: the launcher's player, with game mode, permissions and respawn point; messages go to stdout; no network client.
package net.minecraft.server.level;
import com.mojang.authlib.GameProfile; import com.mojang.datafixers.util.Either; import java.util.*;
import net.minecraft.core.BlockPos; import net.minecraft.nbt.CompoundTag; import net.minecraft.network.chat.Component; import net.minecraft.resources.ResourceKey; import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer; import net.minecraft.server.network.ServerGamePacketListenerImpl; import net.minecraft.util.Unit; import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource; import net.minecraft.world.entity.Entity; import net.minecraft.world.entity.monster.Monster; import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu; import net.minecraft.world.level.GameType; import net.minecraft.world.level.Level; import net.minecraft.world.level.block.BedBlock; import net.minecraft.world.phys.AABB; import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks; import net.minecraftforge.event.ForgeEventFactory;
public class ServerPlayer extends Player {
  public final MinecraftServer f_8924_; public final ServerPlayerGameMode f_8941_; public ServerGamePacketListenerImpl f_8906_; public int f_8943_;
  private ResourceKey<Level> respawnDimension = Level.f_46428_; private BlockPos respawnPosition; private boolean respawnForced; private float respawnAngle; private int containerCounter;
  public ServerPlayer(MinecraftServer s, ServerLevel l, GameProfile g) {
    super(l, l.m_220360_(), l.m_220361_(), g); f_8924_ = s; f_8941_ = new ServerPlayerGameMode(this);
    BlockPos sp = l.m_220360_(); m_7678_(sp.m_123341_() + 0.5, sp.m_123342_(), sp.m_123343_() + 0.5, 0.0F, 0.0F);
  }
  public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
  public void m_9015_(ServerPlayer old, boolean keepAll) {
    if (keepAll) { m_150109_().m_36006_(old.m_150109_()); m_21153_(old.m_21223_()); f_36097_ = old.f_36097_; f_36078_ = old.f_36078_; f_36079_ = old.f_36079_; f_36080_ = old.f_36080_; }
    else if (m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46133_) || old.m_5833_()) { m_150109_().m_36006_(old.m_150109_()); f_36078_ = old.f_36078_; f_36079_ = old.f_36079_; f_36080_ = old.f_36080_; }
    respawnPosition = old.respawnPosition; respawnDimension = old.respawnDimension; respawnAngle = old.respawnAngle; respawnForced = old.respawnForced;
    if (old.getPersistentData().m_128441_("PlayerPersisted")) getPersistentData().m_128365_("PlayerPersisted", old.getPersistentData().m_128423_("PlayerPersisted")); f_8941_.m_143473_(old.f_8941_.m_9290_());
  }
  public net.minecraft.server.PlayerAdvancements m_8960_() { return f_8924_.m_6846_().m_11296_(this); }
  public MinecraftServer m_20194_() { return f_8924_; }
  public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }
  public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }
  public boolean m_143403_(GameType t) { if (!f_8941_.m_143473_(t)) return false; if (t == GameType.SPECTATOR) m_8127_(); return true; }
  protected int m_8088_() { return f_8924_.m_129944_(m_36316_()); }
  public boolean m_20310_(int lvl) { return m_8088_() >= lvl; }
  /**
   * Messages only print their text to standard output here, and the action-bar or overlay flag is
   * ignored; Minecraft's ServerPlayer sends them to the client instead.
   */
  public void m_5661_(Component c, boolean actionBar) { System.out.println(c.getString()); }
  public void m_213846_(Component c) { System.out.println(c.getString()); }
  public void m_240418_(Component c, boolean overlay) { System.out.println(c.getString()); }
  public void m_8119_() { f_8941_.m_9279_(); if (f_19802_ > 0) --f_19802_; if (f_36096_ != null) f_36096_.m_38946_(); }
  public void m_9240_() { super.m_8119_(); }
  public void m_6667_(DamageSource s) {
    if (ForgeHooks.onLivingDeath(this, s)) return;
    // The death message is printed here rather than broadcast to the other players' chat as in
    // Minecraft.
    if (m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46142_)) System.out.println(s.m_6157_(this).getString());
    if (!m_5833_()) m_6668_(s); m_20095_(); m_9236_().m_7605_(this, (byte) 3);
  }
  public boolean m_6469_(DamageSource s, float a) { if (m_6673_(s)) return false; return super.m_6469_(s, a); }
  /**
   * Keeps the same coordinates and rotation, with no portal search or coordinate scaling, unlike
   * Minecraft's changeDimension.
   */
  public Entity m_5489_(ServerLevel dest) { m_8999_(dest, m_20185_(), m_20186_(), m_20189_(), m_146908_(), m_146909_()); return this; }
  public void m_8999_(ServerLevel l, double x, double y, double z, float yr, float xr) {
    if (l != m_9236_()) { ServerLevel from = m_284548_(); from.m_143261_(this, RemovalReason.CHANGED_DIMENSION); m_146912_(); m_284535_(l); m_7678_(x, y, z, yr, xr); l.m_8817_(this);
      ForgeEventFactory.firePlayerChangedDimensionEvent(this, from.m_46472_(), l.m_46472_()); } else m_7678_(x, y, z, yr, xr);
  }
  // respawn point and sleeping
  public ResourceKey<Level> m_8963_() { return respawnDimension; }
  public BlockPos m_8961_() { return respawnPosition; }
  public void m_9158_(ResourceKey<Level> dim, BlockPos p, float angle, boolean forced, boolean msg) {
    if (ForgeEventFactory.onPlayerSpawnSet(this, p == null ? Level.f_46428_ : dim, p, forced)) return;
    if (p != null) { boolean same = p.equals(respawnPosition) && dim.equals(respawnDimension); if (msg && !same) m_213846_(Component.m_237115_("block.minecraft.set_spawn"));
      respawnPosition = p; respawnDimension = dim; respawnAngle = angle; respawnForced = forced; }
    else { respawnPosition = null; respawnDimension = Level.f_46428_; respawnAngle = 0; respawnForced = false; }
  }
  public Either<BedSleepingProblem, Unit> m_7720_(BlockPos p) {
    BedSleepingProblem ev = ForgeEventFactory.onPlayerSleepInBed(this, Optional.of(p)); if (ev != null) return Either.left(ev);
    // Unlike Minecraft's startSleepInBed, there is no check that beds work in this dimension or
    // that the bed is obstructed.
    if (m_5803_() || !m_6084_()) return Either.left(BedSleepingProblem.OTHER_PROBLEM);
    if (Vec3.m_82539_(p).m_82557_(m_20182_()) > 9.0 && Vec3.m_82512_(p).m_82557_(m_20182_()) > 9.0) return Either.left(BedSleepingProblem.TOO_FAR_AWAY);
    m_9158_(m_9236_().m_46472_(), p, m_146908_(), false, true);
    if (m_9236_().m_46461_()) return Either.left(BedSleepingProblem.NOT_POSSIBLE_NOW);
    if (!m_7500_()) { Vec3 c = Vec3.m_82539_(p); List<Monster> l = m_9236_().m_6443_(Monster.class, new AABB(c.f_82479_ - 8, c.f_82480_ - 5, c.f_82481_ - 8, c.f_82479_ + 8, c.f_82480_ + 5, c.f_82481_ + 8), m -> m.m_6935_(this));
      if (!l.isEmpty()) return Either.left(BedSleepingProblem.NOT_SAFE); }
    Either<BedSleepingProblem, Unit> r = super.m_7720_(p); r.ifRight(u -> m_284548_().m_8878_()); return r;
  }
  public void m_6145_(boolean now, boolean update) { if (m_5803_()) m_284548_().m_8878_(); super.m_6145_(now, update); }
  // menus
  public void m_9217_() { containerCounter = containerCounter % 100 + 1; }
  public OptionalInt m_5893_(MenuProvider p) {
    if (p == null) return OptionalInt.empty(); if (f_36096_ != f_36095_) m_6915_(); m_9217_();
    AbstractContainerMenu m = p.m_7208_(containerCounter, m_150109_(), this); if (m == null) return OptionalInt.empty();
    // The menu is only recorded and logged here: no open-screen packet is sent and Forge's
    // container-open event is not posted, unlike Minecraft with Forge.
    f_36096_ = m; System.out.println("Opened " + p.m_5446_().getString() + " (" + m.f_38839_.size() + " slots)"); return OptionalInt.of(containerCounter);
  }
  public void m_6915_() { f_36096_.m_6877_(this); f_36096_ = f_36095_; }
  // NBT
  public void m_7380_(CompoundTag t) {
    // Beyond what Player saves, only the game type and the respawn point are written here;
    // Minecraft also stores the previous game type and more player state.
    super.m_7380_(t); t.m_128405_("playerGameType", f_8941_.m_9290_().m_46392_());
    if (respawnPosition != null) { t.m_128405_("SpawnX", respawnPosition.m_123341_()); t.m_128405_("SpawnY", respawnPosition.m_123342_()); t.m_128405_("SpawnZ", respawnPosition.m_123343_());
      t.m_128379_("SpawnForced", respawnForced); t.m_128350_("SpawnAngle", respawnAngle); t.m_128359_("SpawnDimension", respawnDimension.m_135782_().toString()); }
  }
  public void m_7378_(CompoundTag t) {
    super.m_7378_(t); if (t.m_128425_("playerGameType", 99)) f_8941_.m_143473_(GameType.m_46393_(t.m_128451_("playerGameType")));
    if (t.m_128425_("SpawnX", 99)) { respawnPosition = new BlockPos(t.m_128451_("SpawnX"), t.m_128451_("SpawnY"), t.m_128451_("SpawnZ")); respawnForced = t.m_128471_("SpawnForced"); respawnAngle = t.m_128457_("SpawnAngle");
      if (t.m_128441_("SpawnDimension")) respawnDimension = ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, new ResourceLocation(t.m_128461_("SpawnDimension"))); }
  }
}
