/*
 * Checks the blood-moon music through the list of sound ids the sound engine has played, which
 * only grows. vanillaMusicPlays offers a vanilla track and reports whether the list grew, showing
 * whether other music is held back. Preview, lead-in and fade are checked through commands and
 * ticks; the sequencer is also ticked by hand with a given day time and a sink that records track
 * starts.
 */
package com.zenrovel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrovel.SZClientConfig;
import com.zenrovel.music.BloodMoonSequencer;
import com.zenrovel.music.BloodMoonTracks;
import com.zenrovel.music.BloodMoonTunes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

import org.junit.jupiter.api.Test;

/** C4: the blood-moon music and its preview command. */
class MusicJobTest extends ClientHostTest {
    private static final ResourceLocation GAME = new ResourceLocation("minecraft", "music.game");

    /**
     * Every id the engine has played so far, in order; tests compare sizes or search it.
     */
    private static List<ResourceLocation> played() {
        return mc().m_91106_().engine().played;
    }

    /** Plays a piece of vanilla music and tells whether it was let through. */
    private static boolean vanillaMusicPlays() {
        // If the list does not grow, the track was kept out, as during a preview or a song.
        int before = played().size();
        mc().m_91106_().m_120367_(new SimpleSoundInstance(GAME, SoundSource.MUSIC, 1F, 1F, SoundInstance.m_235150_(),
                false, 0, SoundInstance.Attenuation.NONE, 0D, 0D, 0D, true));
        return played().size() > before;
    }

    @Test
    void szmusicPreviewsATuneAndStops() {
        String out = run("szmusic song_night");
        // The reply holds the translated tune name; one tick later its sound id is played and
        // vanilla music is kept out.
        assertTrue(out.contains(Component.m_237115_("zenrovel.music.song_night").getString()), out);
        tick(1);
        assertTrue(played().contains(new ResourceLocation("zenrovel", "music.blood_moon.song_night")));
        assertFalse(vanillaMusicPlays(), "other music plays over the preview");
        assertTrue(run("szmusic stop").contains(Component.m_237115_("zenrovel.music.stopped").getString()));
        tick(1);
        // After stop and one tick, vanilla music must play again.
        assertTrue(vanillaMusicPlays(), "music stays silenced after the preview");
        assertTrue(run("szmusic nothing").startsWith("Error"), "an unknown tune is refused");
    }

    @Test
    void theBloodMoonPlaysTheChosenSongAfterItsLeadIn() {
        ResourceLocation song = new ResourceLocation("zenrovel", "music.blood_moon.song_moon");
        SZClientConfig.MUSIC_TUNE.set("song_moon");
        // With MUSIC off, 80 ticks of blood moon play nothing.
        SZClientConfig.MUSIC.set(false);
        run("zenrovel bloodmoon start");
        tick(80);
        assertFalse(played().contains(song), "music switched off still plays");
        SZClientConfig.MUSIC.set(true);
        // After MUSIC is turned on the song has not started by 58 ticks but has by 62, giving the
        // lead-in.
        tick(58);
        assertFalse(played().contains(song), "no lead-in");
        tick(4);
        assertTrue(played().contains(song));
        run("zenrovel bloodmoon stop");
        tick(60);
        assertTrue(vanillaMusicPlays(), "the song never faded out");
        // Sixty ticks after stop, vanilla music plays again and the song was started exactly once.
        assertEquals(1, played().stream().filter(song::equals).count());
    }

    @Test
    void aFightingBlimeyIsHeardRappingOnTheClient() {
        run("tp @s 0 64 -300");
        tick(1);
        // Kind 7 mercenary, with a zombie five blocks further on x to fight.
        run("summon zenrovel:mercenary 3 64 -300 {Kind:7b}");
        run("summon zombie 8 64 -300 {NoAI:1b}");
        boolean heard = false;
        // Polls every 5 ticks, up to 40 times, for a played id starting with "merc.rap.".
        for (int i = 0; i < 40 && !heard; i++) {
            tick(5);
            heard = played().stream().anyMatch(s -> s.m_135815_().startsWith("merc.rap."));
        }
        assertTrue(heard, "no beat from the client's copy of the singer");
    }

    @Test
    void theSequencerRestsBetweenSetsFadesOutAndFallsSilentAtDawn() {
        BloodMoonSequencer seq = new BloodMoonSequencer();
        List<Integer> songs = new ArrayList<>();
        // A lambda, used where track starts need no recording; tracks records each song index.
        BloodMoonSequencer.Sink sink = (instrument, pitch, volume) -> { };
        BloodMoonSequencer.Sink tracks = new BloodMoonSequencer.Sink() {
            public void note(int instrument, int pitch, float volume) { }
            public void track(int song) { songs.add(song); }
        };
        int moon = BloodMoonTunes.byId("song_night"), length = BloodMoonTracks.LENGTH_TICKS[0];
        // LEAD_IN + length + 101 ticks in blood moon at day time 18000 must give exactly one start
        // of song 0 and leave the sequencer RESTING.
        for (int i = 0; i <= BloodMoonSequencer.LEAD_IN + length + 100; i++) seq.tick(true, moon, 100, 18000, 1F, tracks);
        assertEquals(List.of(0), songs, "the song began again without its rest");
        assertEquals(BloodMoonSequencer.State.RESTING, seq.state());
        // One more tick starts the second set.
        seq.tick(true, moon, 100, 18000, 1F, tracks);
        assertEquals(List.of(0, 0), songs, "no second set after the rest");
        // With the moon gone the state becomes STOPPING, and ten more ticks must lower
        // trackVolume.
        seq.tick(false, moon, 100, 18000, 1F, sink);
        assertEquals(BloodMoonSequencer.State.STOPPING, seq.state());
        float full = seq.trackVolume();
        for (int i = 0; i < 10; i++) seq.tick(false, moon, 100, 18000, 1F, sink);
        assertTrue(seq.trackVolume() < full, "no fade");
        // The moon returning mid-fade goes back to PLAYING.
        seq.tick(true, moon, 100, 18000, 1F, sink);
        assertEquals(BloodMoonSequencer.State.PLAYING, seq.state(), "the moon came back but the fade went on");
        // At day time 23000, five ticks bring trackVolume to 0 even though the moon flag is on.
        for (int i = 0; i < 5; i++) seq.tick(true, moon, 100, 23000, 1F, sink);
        assertEquals(0F, seq.trackVolume(), "music after dawn");
        // STOP_FADE + 1 ticks without the moon end the hold on other music.
        for (int i = 0; i <= BloodMoonSequencer.STOP_FADE; i++) seq.tick(false, moon, 100, 18000, 1F, sink);
        assertFalse(seq.suppressesMusic());
    }
}
