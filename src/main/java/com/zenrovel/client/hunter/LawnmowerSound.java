/*
 * Plays a looping engine sound that follows one mower. start queues a new instance with the client
 * sound manager. On each tick the instance stops itself if the mower is removed or its state is
 * neither RUNNING nor RIDDEN; otherwise it moves to the mower's position and raises its volume
 * with horizontal speed.
 */
package com.zenrovel.client.hunter;

import com.zenrovel.hunter.Lawnmower;
import com.zenrovel.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

// Looping engine sound that follows the mower while it runs and stops
// once the mower is removed or no longer running.
public final class LawnmowerSound extends AbstractTickableSoundInstance {

    private final Lawnmower mower;

    private LawnmowerSound(Lawnmower mower) {
        super((SoundEvent) ModSounds.MOWER_RUN.get(), SoundSource.NEUTRAL, SoundInstance.m_235150_());
        this.mower = mower;
        // The sound repeats with no delay. It starts at a base volume of 0.6 at the mower's
        // current position, so it plays from the right spot before the first tick runs.
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119573_ = 0.6f;
        this.f_119575_ = mower.m_20185_();
        this.f_119576_ = mower.m_20186_();
        this.f_119577_ = mower.m_20189_();
    }

    public static void start(Lawnmower mower) {
        Minecraft.m_91087_().m_91106_().m_120367_(new LawnmowerSound(mower));
    }

    @Override
    public void m_7788_() {
        Lawnmower.State state = this.mower.state();
        // A stopped instance is not restarted here; a new one needs another call to start.
        if (this.mower.m_213877_() || (state != Lawnmower.State.RUNNING && state != Lawnmower.State.RIDDEN)) {
            m_119609_();
            return;
        }
        this.f_119575_ = this.mower.m_20185_();
        this.f_119576_ = this.mower.m_20186_();
        this.f_119577_ = this.mower.m_20189_();
        // Louder with horizontal speed, up to +0.4.
        double moving = this.mower.m_20184_().m_165924_();
        // For example, a horizontal speed of 0.25 gives a volume of 0.85, and any speed of 0.4 or
        // more is capped at 1.0.
        this.f_119573_ = 0.6f + (float) Math.min(0.4, moving);
    }
}
