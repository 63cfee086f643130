// Stand-in for Forge's PlayLevelSoundEvent: a sound played in a level, at an entity or a position.
package net.minecraftforge.event;
import net.minecraft.core.Holder;
import net.minecraft.sounds.*;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.*;
@Cancelable
public class PlayLevelSoundEvent extends Event {
    private final Level level;
    private final float originalVolume, originalPitch;
    private Holder<SoundEvent> sound;
    private SoundSource source;
    private float newVolume, newPitch;
    public PlayLevelSoundEvent(Level level, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        this.level = level; this.sound = sound; this.source = source; this.originalVolume = newVolume = volume; this.originalPitch = newPitch = pitch;
    }
    public Level getLevel() { return level; }
    public Holder<SoundEvent> getSound() { return sound; }
    public void setSound(Holder<SoundEvent> value) { sound = value; }
    public SoundSource getSource() { return source; }
    public void setSource(SoundSource value) { source = value; }
    public float getOriginalVolume() { return originalVolume; }
    public float getOriginalPitch() { return originalPitch; }
    public float getNewVolume() { return newVolume; }
    public void setNewVolume(float value) { newVolume = value; }
    public float getNewPitch() { return newPitch; }
    public void setNewPitch(float value) { newPitch = value; }
    public static class AtEntity extends PlayLevelSoundEvent {
        private final Entity entity;
        public AtEntity(Entity entity, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) { super(entity.m_9236_(), sound, source, volume, pitch); this.entity = entity; }
        public Entity getEntity() { return entity; }
    }
    public static class AtPosition extends PlayLevelSoundEvent {
        private final Vec3 position;
        public AtPosition(Level level, Vec3 position, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) { super(level, sound, source, volume, pitch); this.position = position; }
        public Vec3 getPosition() { return position; }
    }
}
