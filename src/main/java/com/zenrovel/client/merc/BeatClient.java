package com.zenrovel.client.merc;

import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.RapBeat;
import com.zenrovel.music.RapBeatScore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side driver for the rap beat: each tick the nearest singing mercenary offered
 * since the last tick is chosen, its step is projected from its own age and beat start,
 * and the due notes play as positioned sounds at it. The beat is computed from the
 * score, never streamed.
 */
@Mod.EventBusSubscriber(modid = "zenrovel", value = Dist.CLIENT)
public final class BeatClient {
    /** The per-instrument sound ids, built once. */
    private static final ResourceLocation[] SOUNDS;
    static {
        SOUNDS = new ResourceLocation[RapBeatScore.INSTRUMENTS.length];
        for (int i = 0; i < SOUNDS.length; i++) {
            SOUNDS[i] = new ResourceLocation("zenrovel", "merc.rap." + RapBeatScore.INSTRUMENTS[i]);
        }
    }

    /** Every singer offered since the last tick: the nearest one plays. Capped so a swarm cannot grow the list. */
    private static final List<Mercenary> OFFERS = new ArrayList<>();
    /** The singer we last played and its last step, so each step plays exactly once. */
    @Nullable
    private static Mercenary playing;
    private static int lastStep = -1;

    private BeatClient() {
    }

    /** A singer signs up for this tick; the nearest one wins. */
    public static void offer(Mercenary merc) {
        // Entries stay unique, and the cap of 16 bounds the list even if many singers offer in one
        // tick.
        if (OFFERS.size() < 16 && !OFFERS.contains(merc)) {
            OFFERS.add(merc);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The camera entity is preferred over the player, so spectating another entity moves where
        // the beat is heard from.
        Entity listener = mc.m_91288_() != null ? mc.m_91288_() : mc.f_91074_;
        if (mc.f_91073_ == null || listener == null || mc.m_91104_()) {
            // Nothing plays; without a level the last singer is forgotten too.
            OFFERS.clear();
            // Keeping the last singer while paused lets the beat resume without replaying steps.
            // It is dropped only when the level is gone.
            if (mc.f_91073_ == null) {
                playing = null;
            }
            return;
        }
        Mercenary merc = null;
        // This is a squared distance. A tie at the same distance goes to the later offer, because
        // of the less-than-or-equal test.
        double best = 400.0D; // nobody further than 20 blocks rides the beat
        for (Mercenary offer : OFFERS) {
            // Offers from a removed mercenary, another level or a stopped beat are skipped.
            if (offer.m_213877_() || offer.m_9236_() != mc.f_91073_ || !RapBeat.on(offer)) {
                continue;
            }
            double distance = offer.m_20280_(listener);
            if (distance <= best) {
                best = distance;
                merc = offer;
            }
        }
        OFFERS.clear();
        if (merc == null) {
            playing = null;
            return;
        }
        // The step is derived from the singer's own age, so it stays in time without network
        // messages.
        int step = RapBeat.step(merc.f_19797_, merc.beatStart);
        if (merc != playing) {
            // A fresh singer: play the current step rather than every step it already passed.
            playing = merc;
            // Setting lastStep one below makes the step-change test pass, so exactly the current
            // step plays.
            lastStep = step - 1;
        }
        // Several ticks can fall in one step; the step's notes play only on its first tick.
        if (step == lastStep) {
            return;
        }
        lastStep = step;
        for (int n : RapBeat.notesAt(step)) {
            // For example, a velocity of 100 plays at volume 0.8.
            float volume = RapBeatScore.VEL[n] / 100.0F * 0.8F;
            // Positioned at the singer; linear attenuation does the fall-off.
            mc.m_91106_().m_120367_(new SimpleSoundInstance(SOUNDS[RapBeatScore.INST[n]],
                    SoundSource.RECORDS, volume, RapBeatScore.pitch(RapBeatScore.NOTE[n]),
                    SoundInstance.m_235150_(), false, 0, SoundInstance.Attenuation.LINEAR,
                    merc.m_20185_(), merc.m_20186_() + 1.0D, merc.m_20189_(), false));
        }
    }
}
