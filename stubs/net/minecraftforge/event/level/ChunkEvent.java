// Stand-in for Forge's ChunkEvent: a chunk was loaded or unloaded.
package net.minecraftforge.event.level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.*;
public class ChunkEvent extends LevelEvent {
    private final ChunkAccess chunk;
    public ChunkEvent(ChunkAccess chunk) { this(chunk, chunk instanceof LevelChunk c ? c.m_62953_() : null); }
    public ChunkEvent(ChunkAccess chunk, LevelAccessor level) { super(level); this.chunk = chunk; }
    public ChunkAccess getChunk() { return chunk; }
    public static class Load extends ChunkEvent {
        private final boolean newChunk;
        public Load(ChunkAccess chunk, boolean newChunk) { super(chunk); this.newChunk = newChunk; }
        public boolean isNewChunk() { return newChunk; }
    }
    public static class Unload extends ChunkEvent { public Unload(ChunkAccess chunk) { super(chunk); } }
}
