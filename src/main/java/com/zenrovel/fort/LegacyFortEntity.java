package com.zenrovel.fort;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * An old fort entity kept only to carry its saved data. On its first server tick it is converted
 * and removes itself; until then its data is written back as it was read.
 */
public class LegacyFortEntity extends Entity {

    private CompoundTag saved = new CompoundTag();

    public LegacyFortEntity(EntityType<? extends LegacyFortEntity> type, Level level) {
        super(type, level);
        // No physics, so the placeholder is never pushed or blocked.
        this.f_19794_ = true;
    }

    public CompoundTag saved() {
        return saved;
    }

    public void setSaved(CompoundTag tag) {
        // Kept as a copy, so later changes to the caller's tag do not reach it.
        this.saved = tag.m_6426_();
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        // Converts only on the server, and only once; a removed entity is skipped.
        if (m_9236_().f_46443_ || m_213877_()) {
            return;
        }
        FortConvert.convert(this);
        // Nothing is left to keep once converted.
        m_146870_();
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // The whole read tag is kept, so loading and saving without a tick in between returns the
        // same data.
        this.saved = tag.m_6426_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Write the kept data back, without overwriting keys already written.
        for (String key : this.saved.m_128431_()) {
            // Keys the base entity already wrote, such as its position and id, win over the kept
            // copy.
            if (!tag.m_128441_(key)) {
                tag.m_128365_(key, this.saved.m_128423_(key).m_6426_());
            }
        }
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    public boolean m_6128_() {
        return true;
    }

    @Override
    public boolean m_142391_() {
        // Saved only while it has not been removed, so the data is not written again once
        // converted.
        return !this.m_213877_();
    }
}
