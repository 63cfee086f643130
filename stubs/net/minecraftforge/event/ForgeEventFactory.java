// Stand-in for Forge's ForgeEventFactory: helpers that post Forge's events and read back their outcome.
package net.minecraftforge.event;
import java.util.*;
import java.util.function.*;
import net.minecraft.core.*;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.*;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.*;
import net.minecraftforge.event.entity.living.*;
import net.minecraftforge.event.entity.player.*;
import net.minecraftforge.event.level.*;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.LogicalSide;
public class ForgeEventFactory {
    private static boolean post(Event e) { return MinecraftForge.EVENT_BUS.post(e); }
    public static boolean onBlockPlace(Entity entity, BlockSnapshot blockSnapshot, Direction direction) {
        BlockState placedAgainst = blockSnapshot.getLevel().m_8055_(blockSnapshot.getPos().m_121945_(direction.m_122424_()));
        return post(new BlockEvent.EntityPlaceEvent(blockSnapshot, placedAgainst, entity));
    }
    public static BlockState fireFluidPlaceBlockEvent(LevelAccessor level, BlockPos pos, BlockPos liquidPos, BlockState state) {
        BlockEvent.FluidPlaceBlockEvent e = new BlockEvent.FluidPlaceBlockEvent(level, pos, liquidPos, state);
        return post(e) ? e.getOriginalState() : e.getNewState();
    }
    public static boolean getMobGriefingEvent(Level level, Entity entity) {
        boolean rule = level.m_46469_().m_46207_(GameRules.f_46132_);
        if (entity == null) return rule;
        EntityMobGriefingEvent e = new EntityMobGriefingEvent(entity);
        post(e);
        Event.Result result = e.getResult();
        return result == Event.Result.DEFAULT ? rule : result == Event.Result.ALLOW;
    }
    public static boolean onEntityDestroyBlock(LivingEntity entity, BlockPos pos, BlockState state) { return !post(new LivingDestroyBlockEvent(entity, pos, state)); }
    public static boolean canLivingConvert(LivingEntity entity, EntityType<? extends LivingEntity> outcome, Consumer<Integer> timer) { return !post(new LivingConversionEvent.Pre(entity, outcome, timer)); }
    public static void onLivingConvert(LivingEntity entity, LivingEntity outcome) { post(new LivingConversionEvent.Post(entity, outcome)); }
    public static int onItemUseStart(LivingEntity entity, ItemStack item, int duration) { LivingEntityUseItemEvent e = new LivingEntityUseItemEvent.Start(entity, item, duration); return post(e) ? -1 : e.getDuration(); }
    public static int onItemUseTick(LivingEntity entity, ItemStack item, int duration) { LivingEntityUseItemEvent e = new LivingEntityUseItemEvent.Tick(entity, item, duration); return post(e) ? -1 : e.getDuration(); }
    public static boolean onUseItemStop(LivingEntity entity, ItemStack item, int duration) { return post(new LivingEntityUseItemEvent.Stop(entity, item, duration)); }
    public static ItemStack onItemUseFinish(LivingEntity entity, ItemStack item, int duration, ItemStack result) {
        LivingEntityUseItemEvent.Finish e = new LivingEntityUseItemEvent.Finish(entity, item, duration, result); post(e); return e.getResultStack();
    }
    public static boolean onProjectileImpact(Projectile projectile, HitResult ray) { return post(new ProjectileImpactEvent(projectile, ray)); }
    public static ProjectileImpactEvent.ImpactResult onProjectileImpactResult(Projectile projectile, HitResult ray) { ProjectileImpactEvent e = new ProjectileImpactEvent(projectile, ray); post(e); return e.getImpactResult(); }
    public static boolean checkSpawnPosition(Mob mob, ServerLevelAccessor level, MobSpawnType spawnType) {
        MobSpawnEvent.PositionCheck e = new MobSpawnEvent.PositionCheck(mob, level, spawnType, null);
        post(e);
        if (e.getResult() == Event.Result.DEFAULT) return mob.m_5545_(level, spawnType) && mob.m_6914_(level);
        return e.getResult() == Event.Result.ALLOW;
    }
    public static SpawnGroupData onFinalizeSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData spawnData, CompoundTag spawnTag) {
        MobSpawnEvent.FinalizeSpawn e = new MobSpawnEvent.FinalizeSpawn(mob, level, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), difficulty, spawnType, spawnData, spawnTag, null);
        boolean cancel = post(e);
        if (!cancel) return mob.m_6518_(level, e.getDifficulty(), e.getSpawnType(), e.getSpawnData(), e.getSpawnTag());
        return null;
    }
    public static boolean canEntityDespawn(Mob entity, ServerLevelAccessor level) {
        MobSpawnEvent.AllowDespawn e = new MobSpawnEvent.AllowDespawn(entity, level);
        post(e);
        return e.getResult() != Event.Result.DENY;
    }
    public static int getExperienceDrop(LivingEntity entity, Player attackingPlayer, int originalExperience) {
        LivingExperienceDropEvent e = new LivingExperienceDropEvent(entity, attackingPlayer, originalExperience);
        return post(e) ? 0 : e.getDroppedExperience();
    }
    public static boolean onEntityStruckByLightning(Entity entity, LightningBolt bolt) { return post(new EntityStruckByLightningEvent(entity, bolt)); }
    public static boolean onPlayerSpawnSet(Player player, ResourceKey<Level> levelKey, BlockPos pos, boolean forced) { return post(new PlayerSetSpawnEvent(player, levelKey, pos, forced)); }
    public static Player.BedSleepingProblem onPlayerSleepInBed(Player player, Optional<BlockPos> pos) { PlayerSleepInBedEvent e = new PlayerSleepInBedEvent(player, pos); post(e); return e.getResultStatus(); }
    /**
     * On DEFAULT this stub only checks whether the block at sleepingLocation is a BedBlock; Forge
     * instead reads the entity's own sleeping position and asks that block's isBed hook, so beds
     * that are not BedBlocks also count there.
     */
    public static boolean fireSleepingLocationCheck(LivingEntity player, BlockPos sleepingLocation) {
        SleepingLocationCheckEvent e = new SleepingLocationCheckEvent(player, sleepingLocation);
        post(e);
        return e.getResult() == Event.Result.DEFAULT ? player.m_9236_().m_8055_(sleepingLocation).m_60734_() instanceof net.minecraft.world.level.block.BedBlock : e.getResult() == Event.Result.ALLOW;
    }
    public static long onSleepFinished(ServerLevel level, long newTime, long minTime) { SleepFinishedTimeEvent e = new SleepFinishedTimeEvent(level, newTime, minTime); post(e); return e.getNewTime(); }
    public static void onPlayerWakeup(Player player, boolean wakeImmediately, boolean updateLevel) { post(new PlayerWakeUpEvent(player, wakeImmediately, updateLevel)); }
    public static void onPlayerDestroyItem(Player player, ItemStack stack, InteractionHand hand) { post(new PlayerDestroyItemEvent(player, stack, hand)); }
    public static void onDifficultyChange(Difficulty difficulty, Difficulty oldDifficulty) { post(new DifficultyChangeEvent(difficulty, oldDifficulty)); }
    public static ItemTooltipEvent onItemTooltip(ItemStack itemStack, Player entityPlayer, List<Component> list, TooltipFlag flags) { ItemTooltipEvent e = new ItemTooltipEvent(itemStack, entityPlayer, list, flags); post(e); return e; }
    public static void firePlayerLoggedIn(Player player) { post(new PlayerEvent.PlayerLoggedInEvent(player)); }
    public static void firePlayerLoggedOut(Player player) { post(new PlayerEvent.PlayerLoggedOutEvent(player)); }
    public static void firePlayerRespawnEvent(Player player, boolean endConquered) { post(new PlayerEvent.PlayerRespawnEvent(player, endConquered)); }
    public static void firePlayerChangedDimensionEvent(Player player, ResourceKey<Level> fromDim, ResourceKey<Level> toDim) { post(new PlayerEvent.PlayerChangedDimensionEvent(player, fromDim, toDim)); }
    public static PlayLevelSoundEvent.AtEntity onPlaySoundAtEntity(Entity entity, Holder<net.minecraft.sounds.SoundEvent> name, net.minecraft.sounds.SoundSource category, float volume, float pitch) {
        PlayLevelSoundEvent.AtEntity e = new PlayLevelSoundEvent.AtEntity(entity, name, category, volume, pitch); post(e); return e;
    }
    public static PlayLevelSoundEvent.AtPosition onPlaySoundAtPosition(Level level, double x, double y, double z, Holder<net.minecraft.sounds.SoundEvent> name, net.minecraft.sounds.SoundSource category, float volume, float pitch) {
        PlayLevelSoundEvent.AtPosition e = new PlayLevelSoundEvent.AtPosition(level, new net.minecraft.world.phys.Vec3(x, y, z), name, category, volume, pitch); post(e); return e;
    }
    public static void onPreServerTick(BooleanSupplier haveTime, MinecraftServer server) { post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, haveTime, server)); }
    public static void onPostServerTick(BooleanSupplier haveTime, MinecraftServer server) { post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, haveTime, server)); }
    public static void onPreLevelTick(Level level, BooleanSupplier haveTime) { post(new TickEvent.LevelTickEvent(level.f_46443_ ? LogicalSide.CLIENT : LogicalSide.SERVER, TickEvent.Phase.START, level, haveTime)); }
    public static void onPostLevelTick(Level level, BooleanSupplier haveTime) { post(new TickEvent.LevelTickEvent(level.f_46443_ ? LogicalSide.CLIENT : LogicalSide.SERVER, TickEvent.Phase.END, level, haveTime)); }
}
