package com.zenrovel.client;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.zenrovel.SZClientConfig;
import com.zenrovel.music.BloodMoonScores;
import com.zenrovel.music.BloodMoonSequencer;
import com.zenrovel.music.BloodMoonTracks;
import com.zenrovel.music.BloodMoonTunes;
import com.zenrovel.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client half of the Blood Moon score: steps the {@link BloodMoonSequencer} on the client
 * tick and plays its notes and tracks as non-attenuated MUSIC sounds.
 *
 * While the sequencer suppresses music, any other MUSIC sound is cancelled and vanilla music
 * is stopped once when suppression begins.
 */
@Mod.EventBusSubscriber(modid = "zenrovel", value = Dist.CLIENT)
public final class BloodMoonMusic {

    /**
     * One sequencer is shared by the tick handler, the sound instances and the commands, so a
     * preview and a blood moon never play at once.
     */
    private static final BloodMoonSequencer SEQUENCER = new BloodMoonSequencer();
    /**
     * Indexed by instrument number as the sequencer's Sink reports it, so the order must match
     * BloodMoonScores.INSTRUMENTS.
     */
    private static final ResourceLocation[] SOUNDS = new ResourceLocation[BloodMoonScores.INSTRUMENTS.length];
    /**
     * Indexed by track id; an id outside BloodMoonTracks.IDS throws here rather than playing
     * nothing.
     */
    private static final ResourceLocation[] SONGS = new ResourceLocation[BloodMoonTracks.IDS.length];

    static {
        for (int i = 0; i < SOUNDS.length; i++) {
            SOUNDS[i] = new ResourceLocation("zenrovel", "music.blood_moon." + BloodMoonScores.INSTRUMENTS[i]);
        }
        for (int i = 0; i < SONGS.length; i++) {
            SONGS[i] = new ResourceLocation("zenrovel", "music.blood_moon." + BloodMoonTracks.IDS[i]);
        }
    }

    private BloodMoonMusic() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so the sequencer advances exactly once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            // No world loaded: rearm the sequencer.
            SEQUENCER.reset();
            // Cleared with the sequencer so that a fresh suppression after rejoining stops vanilla
            // music again.
            wasSuppressing = false;
            return;
        }
        if (minecraft.m_91104_()) return; // the world freezes behind the menu, so must the score
        // The score runs only during a blood moon reported by the server, in the overworld, with
        // music enabled; a running preview is left to the sequencer.
        boolean active = ModNetwork.clientBloodMoon
                && minecraft.f_91073_.m_46472_() == Level.f_46428_
                && SZClientConfig.MUSIC.get();
        // The configured tune, resolved against the tune broadcast by the server.
        int tune = BloodMoonTunes.resolve(SZClientConfig.MUSIC_TUNE.get(), ModNetwork.clientMoonTune);
        // The pause setting is in seconds and the sequencer counts ticks, so 3 becomes 60.
        SEQUENCER.tick(active, tune,
                SZClientConfig.MUSIC_PAUSE.get() * 20,
                minecraft.f_91073_.m_46468_(),
                SZClientConfig.MUSIC_VOLUME.get().floatValue(),
                new BloodMoonSequencer.Sink() {
                    @Override
                    public void note(int instrument, int pitchSemitone, float volume) {
                        minecraft.m_91106_().m_120367_(new Note(
                                SOUNDS[instrument], volume, BloodMoonScores.pitch(pitchSemitone)));
                    }

                    @Override
                    public void track(int id) {
                        // Each song carries the current run number; once the sequencer starts a
                        // new run, the older song stops itself.
                        minecraft.m_91106_().m_120367_(new Song(SONGS[id], SEQUENCER.songRun(), SEQUENCER.trackVolume()));
                    }
                });
        boolean suppressing = SEQUENCER.suppressesMusic();
        // Stopping only on the rising edge keeps every later tick from cutting music again; other
        // music is kept out by onPlaySound.
        if (suppressing && !wasSuppressing) {
            // Suppression just began: stop whatever vanilla music is playing.
            minecraft.m_91397_().m_120186_();
        }
        wasSuppressing = suppressing;
    }

    /** A single score note, played without attenuation. */
    static final class Note extends SimpleSoundInstance {

        Note(ResourceLocation sound, float volume, float pitch) {
            // Non-attenuated and relative, so notes sound the same wherever the player stands.
            super(sound, SoundSource.MUSIC, volume, pitch, SoundInstance.m_235150_(), false, 0,
                    SoundInstance.Attenuation.NONE, 0.0D, 0.0D, 0.0D, true);
        }
    }

    /** A streamed track that follows the sequencer's volume and stops once its run is over. */
    static final class Song extends AbstractTickableSoundInstance {

        private final int run;

        Song(ResourceLocation sound, int run, float volume) {
            super(SoundEvent.m_262824_(sound), SoundSource.MUSIC, SoundInstance.m_235150_());
            this.run = run;
            // Volume is kept above zero, since a sound at zero volume may be dropped or never
            // start.
            this.f_119573_ = Math.max(volume, 0.0001F);
            // Not looping: the sequencer decides when the next track begins.
            this.f_119578_ = false;
            this.f_119579_ = 0;
            this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
        }

        @Override
        public void m_7788_() {
            // A newer run replaced this track: stop it.
            if (SEQUENCER.songRun() != this.run) {
                this.m_119609_();
                return;
            }
            // Follows the sequencer's volume each tick, which lets a fade act on a song already
            // playing.
            this.f_119573_ = Math.max(SEQUENCER.trackVolume(), 0.0001F);
        }
    }

    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        // The score's own Note and Song instances are exempt, or suppression would silence the
        // score itself.
        if (sound != null && SEQUENCER.suppressesMusic()
                && sound.m_8070_() == SoundSource.MUSIC
                && !(sound instanceof Note) && !(sound instanceof Song)) {
            // Cancel any other music while the score is playing.
            event.setSound(null);
        }
    }

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("szmusic");
        for (int i = 0; i < BloodMoonTunes.COUNT; i++) {
            // Copied into a final local so each lambda keeps its own tune index.
            final int tune = i;
            root.then(Commands.m_82127_(BloodMoonTunes.id(i))
                    .executes(ctx -> preview(ctx.getSource(), tune)));
        }
        root.then(Commands.m_82127_("stop")
                .executes(ctx -> {
                    SEQUENCER.stopPreview();
                    ctx.getSource().m_288197_(() -> Component.m_237115_("zenrovel.music.stopped"), false);
                    return 1;
                }));
        event.getDispatcher().register(root);
    }

    private static int preview(CommandSourceStack source, int tune) {
        SEQUENCER.startPreview(tune);
        source.m_288197_(() -> Component.m_237110_("zenrovel.music.preview",
                Component.m_237115_(BloodMoonTunes.nameKey(tune))), false);
        // Warn when the music or master volume is muted, since the preview would be silent.
        var options = Minecraft.m_91087_().f_91066_;
        // Only warns; the preview still starts even when muted.
        if (options.m_92147_(SoundSource.MUSIC) <= 0.0F
                || options.m_92147_(SoundSource.MASTER) <= 0.0F) {
            source.m_288197_(() -> Component.m_237115_("zenrovel.music.muted"), false);
        }
        return 1;
    }

    /** Whether the previous tick was suppressing vanilla music. */
    private static boolean wasSuppressing;
}
