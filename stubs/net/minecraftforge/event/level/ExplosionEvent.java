// Stand-in for Forge's ExplosionEvent: an explosion starts (cancellable) and detonates (affected blocks and entities may be trimmed).
package net.minecraftforge.event.level;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.*;
import net.minecraftforge.eventbus.api.*;
public class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;
    public ExplosionEvent(Level level, Explosion explosion) { this.level = level; this.explosion = explosion; }
    public Level getLevel() { return level; }
    public Explosion getExplosion() { return explosion; }
    @Cancelable
    public static class Start extends ExplosionEvent { public Start(Level level, Explosion explosion) { super(level, explosion); } }
    public static class Detonate extends ExplosionEvent {
        private final List<Entity> entityList;
        public Detonate(Level level, Explosion explosion, List<Entity> entityList) { super(level, explosion); this.entityList = entityList; }
        public List<BlockPos> getAffectedBlocks() { return getExplosion().m_46081_(); }
        public List<Entity> getAffectedEntities() { return entityList; }
    }
}
