// Stand-in for Forge's MobSpawnEvent: a mob's spawn (finalize, position check, despawn check).
package net.minecraftforge.event.entity.living;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.*;
import net.minecraft.world.level.*;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.*;
public class MobSpawnEvent extends EntityEvent {
    private final ServerLevelAccessor level;
    private final double x, y, z;
    public MobSpawnEvent(Mob mob, ServerLevelAccessor level, double x, double y, double z) { super(mob); this.level = level; this.x = x; this.y = y; this.z = z; }
    @Override public Mob getEntity() { return (Mob) super.getEntity(); }
    public ServerLevelAccessor getLevel() { return level; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    @HasResult
    public static class PositionCheck extends MobSpawnEvent {
        private final MobSpawnType spawnType;
        private final BaseSpawner spawner;
        public PositionCheck(Mob mob, ServerLevelAccessor level, MobSpawnType spawnType, BaseSpawner spawner) { super(mob, level, mob.m_20185_(), mob.m_20186_(), mob.m_20189_()); this.spawnType = spawnType; this.spawner = spawner; }
        public MobSpawnType getSpawnType() { return spawnType; }
        public BaseSpawner getSpawner() { return spawner; }
    }
    @Cancelable
    public static class FinalizeSpawn extends MobSpawnEvent {
        private final MobSpawnType spawnType;
        private final BaseSpawner spawner;
        private DifficultyInstance difficulty;
        private SpawnGroupData spawnData;
        private CompoundTag spawnTag;
        public FinalizeSpawn(Mob entity, ServerLevelAccessor level, double x, double y, double z, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData spawnData, CompoundTag spawnTag, BaseSpawner spawner) {
            super(entity, level, x, y, z); this.difficulty = difficulty; this.spawnType = spawnType; this.spawnData = spawnData; this.spawnTag = spawnTag; this.spawner = spawner;
        }
        public DifficultyInstance getDifficulty() { return difficulty; }
        public void setDifficulty(DifficultyInstance value) { difficulty = value; }
        public MobSpawnType getSpawnType() { return spawnType; }
        public SpawnGroupData getSpawnData() { return spawnData; }
        public void setSpawnData(SpawnGroupData value) { spawnData = value; }
        public CompoundTag getSpawnTag() { return spawnTag; }
        public void setSpawnTag(CompoundTag value) { spawnTag = value; }
        public BaseSpawner getSpawner() { return spawner; }
        public void setSpawnCancelled(boolean cancel) { getEntity().setSpawnCancelled(cancel); }
        public boolean isSpawnCancelled() { return getEntity().isSpawnCancelled(); }
    }
    @HasResult
    public static class AllowDespawn extends MobSpawnEvent {
        public AllowDespawn(Mob mob, ServerLevelAccessor level) { super(mob, level, mob.m_20185_(), mob.m_20186_(), mob.m_20189_()); }
    }
}
