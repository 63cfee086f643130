package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.music.BloodMoonScores;
import com.zenrovel.music.BloodMoonSequencer;
import com.zenrovel.music.BloodMoonTunes;
import com.zenrovel.network.ModNetwork;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ZenroVelTests {

    /** One note or song heard by an {@link Ear}, with the call it came on. */
    private record Heard(int call, int instrument, int note, float volume) {}

    /** A sequencer sink that records everything it is given. */
    private static final class Ear implements BloodMoonSequencer.Sink {
        /**
         * Notes and songs are kept apart so tests can count notes without songs getting in the
         * way.
         */
        final List<Heard> notes = new ArrayList<>();
        final List<Heard> songs = new ArrayList<>();
        int call;

        @Override
        public void note(int instrument, int note, float volume) {
            notes.add(new Heard(call, instrument, note, volume));
        }

        @Override
        public void track(int song) {
            // A song has no pitch or volume of its own, so it is stored with note 0 and volume 1.
            songs.add(new Heard(call, song, 0, 1.0F));
        }

        List<Heard> at(int call) {
            // Selects only the notes recorded on the given call.
            return notes.stream().filter(n -> n.call() == call).toList();
        }
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_music_range")
    public static void bloodMoonScoresArePlayableByNoteBlocks(GameTestHelper helper) {
        setup(helper);
        int tunes = BloodMoonScores.IDS.length;
        helper.m_246336_(BloodMoonScores.EVENTS.length == tunes && BloodMoonScores.LOOP_TICKS.length == tunes
                && BloodMoonScores.TICKS_PER_16TH.length == tunes
                && BloodMoonScores.SIXTEENTHS_PER_BAR.length == tunes
                && BloodMoonScores.TUNE_GAIN.length == tunes && BloodMoonScores.LOOPS_PER_SET.length == tunes
                && BloodMoonScores.HASHES.length == tunes,
            "The per-tune arrays have different lengths (" + tunes + " ids)");
        helper.m_246336_(BloodMoonScores.INSTRUMENTS.length == 16
                && new HashSet<>(Arrays.asList(BloodMoonScores.INSTRUMENTS)).size() == 16,
            "Not 16 different instruments: " + Arrays.toString(BloodMoonScores.INSTRUMENTS));
        List<String> bad = new ArrayList<>();
        for (String name : BloodMoonScores.INSTRUMENTS) {
            // An instrument is looked up by its serialized name; a name that matches nothing, or
            // an instrument that fails the check below, is reported.
            NoteBlockInstrument instrument = Arrays.stream(NoteBlockInstrument.values())
                .filter(i -> i.m_7912_().equals(name)).findFirst().orElse(null);
            if (instrument == null || !instrument.m_262503_()) {
                bad.add("\"" + name + "\" is not a tunable note block instrument");
            }
        }
        for (int tune = 0; tune < tunes; tune++) {
            helper.m_246336_(BloodMoonScores.TUNE_GAIN[tune] > 0.0F && BloodMoonScores.TUNE_GAIN[tune] <= 1.0F
                    && BloodMoonScores.LOOPS_PER_SET[tune] >= 1,
                BloodMoonScores.IDS[tune] + ": gain " + BloodMoonScores.TUNE_GAIN[tune] + ", "
                    + BloodMoonScores.LOOPS_PER_SET[tune] + " loops a set");
            for (int event : BloodMoonScores.EVENTS[tune]) {
                int tick = BloodMoonScores.tick(event);
                int note = BloodMoonScores.note(event);
                int velocity = BloodMoonScores.velocity(event);
                // Pitch must stay between 0.5 and 2.0, the values of notes 0 and 24.
                float pitch = BloodMoonScores.pitch(note);
                // Every note must lie in the loop, in a note block's two octaves and on a known instrument
                if (tick < 0 || tick >= BloodMoonScores.LOOP_TICKS[tune] || note < 0 || note > 24 || velocity < 1
                        || velocity > 100 || BloodMoonScores.instrument(event) >= BloodMoonScores.INSTRUMENTS.length
                        || pitch < 0.5F || pitch > 2.0F) {
                    bad.add(BloodMoonScores.IDS[tune] + " " + describeNote(event));
                }
            }
        }
        // At most five faults are shown so the failure message stays readable when a whole score
        // is off.
        helper.m_246336_(bad.isEmpty(), "Not playable by note blocks: " + bad.subList(0, Math.min(5, bad.size())));
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_music_grid")
    public static void bloodMoonScoresStayOnTheirGrid(GameTestHelper helper) {
        setup(helper);
        // The loop lengths are pinned, in tune order, so a changed score fails here before the
        // grid checks run.
        helper.m_246336_(Arrays.equals(BloodMoonScores.LOOP_TICKS, new int[] {768, 432, 512, 1024, 512}),
            "Loop lengths " + Arrays.toString(BloodMoonScores.LOOP_TICKS));
        List<String> bad = new ArrayList<>();
        for (int tune = 0; tune < BloodMoonScores.IDS.length; tune++) {
            int[] events = BloodMoonScores.EVENTS[tune];
            int step = BloodMoonScores.TICKS_PER_16TH[tune];
            String id = BloodMoonScores.IDS[tune];
            // The loop must be a whole number of bars: a step of 6 ticks with 16 sixteenths a bar
            // gives 96-tick bars, which a 768-tick loop fills exactly 8 times.
            if (BloodMoonScores.LOOP_TICKS[tune] % (step * BloodMoonScores.SIXTEENTHS_PER_BAR[tune]) != 0) {
                bad.add(id + ": the loop is not whole bars");
            }
            if (events.length == 0 || BloodMoonScores.tick(events[0]) != 0) {
                bad.add(id + ": the first note is not on tick 0");
            }
            Set<Integer> notes = new HashSet<>();
            for (int i = 0; i < events.length; i++) {
                int tick = BloodMoonScores.tick(events[i]);
                if (tick % step != 0) {
                    bad.add(id + ": off the grid of " + step + " ticks: " + describeNote(events[i]));
                }
                if (i > 0 && tick < BloodMoonScores.tick(events[i - 1])) {
                    bad.add(id + ": back in time at note " + i + ": " + describeNote(events[i]));
                }
                // Events that differ only in their low seven bits count as the same note
                if (!notes.add(events[i] >>> 7)) {
                    bad.add(id + ": twice: " + describeNote(events[i]));
                }
            }
        }
        helper.m_246336_(bad.isEmpty(), "Off the grid: " + bad.subList(0, Math.min(5, bad.size())));
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_music_hash")
    public static void bloodMoonScoresAreIntact(GameTestHelper helper) {
        setup(helper);
        String[] ids = {"march", "waltz", "assault", "night", "battle"};
        int[] notes = {393, 144, 500, 251, 436};
        int[] loops = {768, 432, 512, 1024, 512};
        int[] hashes = {-1232233575, 20607897, -662430867, 1619054607, 303833849};
        int[] perSet = {3, 5, 4, 2, 4};
        float[] gains = {0.7F, 1.0F, 0.3F, 0.95F, 0.34F};
        helper.m_246336_(Arrays.equals(BloodMoonScores.IDS, ids),
            "The tunes are " + Arrays.toString(BloodMoonScores.IDS));
        for (int tune = 0; tune < ids.length; tune++) {
            int[] events = BloodMoonScores.EVENTS[tune];
            // The hash is compared both with the one stored next to the score and with a copy kept
            // here, so editing the score and its stored hash together still fails.
            helper.m_246336_(Arrays.hashCode(events) == BloodMoonScores.HASHES[tune]
                    && BloodMoonScores.HASHES[tune] == hashes[tune],
                ids[tune] + ": hash " + Arrays.hashCode(events) + ", recorded " + BloodMoonScores.HASHES[tune]
                    + ", expected " + hashes[tune]);
            helper.m_246336_(events.length == notes[tune] && BloodMoonScores.LOOP_TICKS[tune] == loops[tune],
                ids[tune] + ": " + events.length + " notes in " + BloodMoonScores.LOOP_TICKS[tune]
                    + " ticks, expected " + notes[tune] + " in " + loops[tune]);
            helper.m_246336_(BloodMoonScores.LOOPS_PER_SET[tune] == perSet[tune]
                    && BloodMoonScores.TUNE_GAIN[tune] == gains[tune],
                ids[tune] + ": " + BloodMoonScores.LOOPS_PER_SET[tune] + " loops a set at gain "
                    + BloodMoonScores.TUNE_GAIN[tune]);
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_music_rotation")
    public static void bloodMoonTunesRotate(GameTestHelper helper) {
        setup(helper);
        int[] order = BloodMoonTunes.ROTATION;
        int count = order.length;
        helper.m_246336_(Arrays.equals(order, new int[] {0, 5, 1, 6, 2, 7, 3, 8, 4, 9})
                && BloodMoonTunes.COUNT == 10,
            "Not all ten tunes in turn, a score then a song: " + Arrays.toString(order));
        // Moons at the default rhythm fall on days 7, 14, 21, ... turn by turn
        for (int k = 0; k <= 2 * count; k++) {
            long day = 7L + 7L * k;
            // Here the day before each moon plays the tune of moon k, so the rotation advances
            // exactly once per moon.
            int tune = BloodMoonTunes.forMoon(day, 7, 7);
            helper.m_246336_(tune == order[k % count],
                "Moon " + k + " (day " + day + ") plays " + tune + ", not " + order[k % count]);
        }
        // A moon forced between two moons plays the last moon's tune
        helper.m_246336_(BloodMoonTunes.forMoon(10L, 7, 7) == order[0],
            "A moon forced on day 10 does not play the last moon's tune");
        // The moon rhythm follows the settings: every so many nights, and from day 0 on every night
        for (int every : new int[] {3, 5, 10}) {
            for (int k = 0; k <= count; k++) {
                // The first moon falls on day every, then every every days after it, so moon k
                // lands on every + every * k.
                int tune = BloodMoonTunes.forMoon(every + (long) every * k, every, every);
                helper.m_246336_(tune == order[k % count],
                    "Every " + every + " nights: moon " + k + " plays " + tune);
            }
        }
        for (int day = 0; day <= 2 * count; day++) {
            // From day 0 with a moon every night, day d is moon d and plays rotation entry d % 10.
            helper.m_246336_(BloodMoonTunes.forMoon(day, 0, 1) == order[day % count],
                "Every night from day 0: day " + day);
        }
        // Any day, also before the first moon or below zero, gives a valid tune
        for (long day : new long[] {0, 1, 6, -1, -100, 123456789L}) {
            int tune = BloodMoonTunes.forMoon(day, 7, 7);
            helper.m_246336_(tune >= 0 && tune < BloodMoonTunes.COUNT,
                "Day " + day + " gives tune " + tune);
        }
        // The setting: auto or a pinned tune
        helper.m_246336_(BloodMoonTunes.resolve("auto", 3) == 3
                && BloodMoonTunes.resolve("waltz", 3) == 1
                && BloodMoonTunes.resolve("battle", 0) == 4
                && BloodMoonTunes.resolve("nonsense", 2) == 2,
            "The tune setting is not applied");
        helper.m_246336_(BloodMoonTunes.validSetting("auto") && BloodMoonTunes.validSetting("night")
                && !BloodMoonTunes.validSetting("custom") && !BloodMoonTunes.validSetting(2),
            "The tune setting's validator lets the wrong values through");
        // The songs can be pinned too
        helper.m_246336_(BloodMoonTunes.resolve("song_moon", 0) == 8
                && BloodMoonTunes.validSetting("song_fight"),
            "A song cannot be pinned");
        // Every tune has a translatable name key
        helper.m_246336_(BloodMoonTunes.nameKey(4).equals("zenrovel.music.battle")
                && BloodMoonTunes.nameKey(5).equals("zenrovel.music.song_night"),
            "Name keys " + BloodMoonTunes.nameKey(4)
                + ", " + BloodMoonTunes.nameKey(5));
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_music_packet")
    public static void bloodMoonPacketCarriesTheTune(GameTestHelper helper) {
        setup(helper);
        // Every tune survives a round trip through the wire, with no bytes left over
        for (int tune = 0; tune < BloodMoonScores.IDS.length; tune++) {
            // The second flag alternates between tunes so both of its values make the round trip.
            ModNetwork.BloodMoonPacket sent = new ModNetwork.BloodMoonPacket(true, tune % 2 == 0, (byte) tune);
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            sent.encode(buf);
            ModNetwork.BloodMoonPacket got = ModNetwork.BloodMoonPacket.decode(buf);
            // The leftover count is read before the buffer is released; a non-zero value means
            // decode reads fewer bytes than encode wrote.
            int left = buf.readableBytes();
            buf.release();
            helper.m_246336_(got.equals(sent) && left == 0,
                "Sent " + sent + ", got " + got + " with " + left + " bytes left");
        }
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = realPlayer(helper, 7, 7);
        int first = SZConfig.BLOOD_MOON_FIRST_DAY.get();
        int every = SZConfig.BLOOD_MOON_INTERVAL.get();
        // The night of the third moon, a day late where the rhythm allows it
        long day = first + 2L * every + (every > 1 ? 1 : 0);
        level.m_8615_(day * 24000L + 18000L);
        BloodMoonData counted = BloodMoonData.get(level);
        // Both fields are cleared so forceStart has to work out the moon day and the tune turn
        // afresh instead of reusing what an earlier test left in the level data.
        counted.tuneTurn = -1;
        counted.moonDay = -1L;
        boolean started = BloodMoon.forceStart(level);
        long moonDay = BloodMoonData.get(level).moonDay;
        ModNetwork.BloodMoonPacket up = ModNetwork.packet(level.m_7654_(), true);
        FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer());
        up.encode(wire);
        ModNetwork.BloodMoonPacket received = ModNetwork.BloodMoonPacket.decode(wire);
        wire.release();
        // A whole interval later the tune still follows the moon's day, not the clock's
        level.m_8615_((day + every) * 24000L + 18000L);
        ModNetwork.BloodMoonPacket later = ModNetwork.packet(level.m_7654_(), true);
        ModNetwork.BloodMoonPacket down = ModNetwork.packet(level.m_7654_(), false);
        BloodMoon.forceStop(level);
        leave(helper, player);
        // The moon is stopped, the player removed and the clock set back to night before any
        // assertion, so a failed check cannot leave a running moon or a stray player behind for
        // the next test.
        level.m_8615_(18000L);
        helper.m_246336_(started && moonDay == day,
            "The Blood Moon did not start on day " + day + ": day " + moonDay);
        int expected = BloodMoonTunes.ROTATION[2];
        // The expected tune must differ from 0, because 0 is also what a packet carries with the
        // moon down, and a match on 0 would prove nothing.
        helper.m_246336_(expected != 0 && up.active() && up.tune() == expected && received.equals(up),
            "The moon of day " + day + " sends tune " + up.tune() + " (received " + received.tune() + "), not "
                + expected);
        helper.m_246336_(later.tune() == expected && !down.active() && down.tune() == 0,
            "Tune " + later.tune() + " a whole interval later (the clock's day, not the moon's?), " + down.tune()
                + " with the moon down");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_music_pitch")
    public static void bloodMoonMusicPitchIsANoteBlocks(GameTestHelper helper) {
        setup(helper);
        // Every note plays at the same pitch as on a placed note block
        for (int note = 0; note <= 24; note++) {
            // Exact float equality is intended: the score must play the very value a placed note
            // block would.
            helper.m_246336_(BloodMoonScores.pitch(note) == NoteBlock.m_276981_(note),
                "Note " + note + ": pitch " + BloodMoonScores.pitch(note)
                    + ", a note block's " + NoteBlock.m_276981_(note));
        }
        // Note 0 is half pitch, note 12 normal pitch, note 24 two octaves above note 0
        helper.m_246336_(BloodMoonScores.pitch(0) == 0.5F && BloodMoonScores.pitch(12) == 1.0F
                && BloodMoonScores.pitch(24) == 2.0F,
            "Pitches " + BloodMoonScores.pitch(0) + " / " + BloodMoonScores.pitch(12)
                + " / " + BloodMoonScores.pitch(24));
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_music_play")
    public static void bloodMoonSequencerPlaysTheScore(GameTestHelper helper) {
        setup(helper);
        for (int tune = 0; tune < BloodMoonScores.IDS.length; tune++) {
            // Each tune is played once with a rest setting of 600 and once with 0, the two cases
            // named in the messages.
            String loops = playsTheScore(tune, 600);
            helper.m_246336_(loops == null, BloodMoonScores.IDS[tune] + " with rests: " + loops);
            loops = playsTheScore(tune, 0);
            helper.m_246336_(loops == null, BloodMoonScores.IDS[tune] + " without rests: " + loops);
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_music_fade")
    public static void bloodMoonSequencerFadesAndStops(GameTestHelper helper) {
        setup(helper);
        // The dawn ramp by the time of day: full at night, half just before dawn, silent from dawn on
        helper.m_246336_(BloodMoonSequencer.dawn(13000) == 1.0F
                && BloodMoonSequencer.dawn(22700) == 1.0F
                && BloodMoonSequencer.dawn(22850) == 0.5F
                && BloodMoonSequencer.dawn(23000) == 0.0F
                && BloodMoonSequencer.dawn(23999) == 0.0F
                && BloodMoonSequencer.dawn(238850) == 0.5F
                && BloodMoonSequencer.dawn(5000) == 1.0F,
            "The dawn fade is off");
        // One loop of the first tune at night, one just before dawn at half volume, and none at dawn
        int loop = BloodMoonScores.LOOP_TICKS[0];
        // The lead-in lasts this many calls; the restart check further down expects tick 0 on call
        // night + 2, after one call on, one call off and this many calls on again.
        int night = 61;
        BloodMoonSequencer full = new BloodMoonSequencer();
        BloodMoonSequencer half = new BloodMoonSequencer();
        BloodMoonSequencer silent = new BloodMoonSequencer();
        Ear fullEar = new Ear();
        Ear halfEar = new Ear();
        Ear silentEar = new Ear();
        playTune(full, fullEar, night + loop, true, 0, 600, 13000);
        playTune(half, halfEar, night + loop, true, 0, 600, 22850);
        // The silent run is split so the clock crosses from the dawn tick into later morning while
        // the loop is still going; it must stay quiet on both sides.
        playTune(silent, silentEar, night + loop / 2, true, 0, 600, 23000);
        playTune(silent, silentEar, loop - loop / 2, true, 0, 600, 23500);
        helper.m_246336_(fullEar.notes.size() == BloodMoonScores.EVENTS[0].length
                && halfEar.notes.size() == fullEar.notes.size(),
            "Notes at night " + fullEar.notes.size() + ", before dawn " + halfEar.notes.size());
        for (int j = 0; j < fullEar.notes.size(); j++) {
            Heard a = fullEar.notes.get(j);
            Heard b = halfEar.notes.get(j);
            helper.m_246336_(b.call() == a.call() && b.note() == a.note()
                    && Math.abs(b.volume() - a.volume() * 0.5F) < 1.0e-6,
                "Before dawn " + b + " is not half of " + a);
        }
        helper.m_246336_(silentEar.notes.isEmpty() && silent.suppressesMusic(),
            "At dawn: " + silentEar.notes.size() + " notes, " + silent.state());
        // Switched off, it fades out over 40 calls and then goes idle
        BloodMoonSequencer playing = new BloodMoonSequencer();
        BloodMoonSequencer fading = new BloodMoonSequencer();
        Ear playingEar = new Ear();
        Ear fadingEar = new Ear();
        playTune(playing, playingEar, night + 100, true, 0, 600, 13000);
        playTune(fading, fadingEar, night + 100, true, 0, 600, 13000);
        // The call number at the moment of switching off, which all fade checks below count from.
        int lowered = fadingEar.call;
        int seen = fadingEar.notes.size();
        playTune(playing, playingEar, 40, true, 0, 600, 13000);
        playTune(fading, fadingEar, 40, false, 0, 600, 13000);
        helper.m_246336_(fading.state() == BloodMoonSequencer.State.IDLE
                && !fading.suppressesMusic(), "Not idle after the fade: " + fading.state());
        // The last of the 40 fade calls would play at factor 0 / 40, so it must sound nothing at
        // all.
        helper.m_246336_(fadingEar.at(lowered + 40 - 1).isEmpty(), "A note on the last call of the fade");
        for (int j = 0; j < 39; j++) {
            List<Heard> got = fadingEar.at(lowered + j);
            List<Heard> want = playingEar.at(lowered + j);
            // The factor falls one fortieth per call: call 0 of the fade plays at 39/40, call 38
            // at 1/40.
            float factor = (39 - j) / 40.0F;
            helper.m_246336_(got.size() == want.size(),
                "Fading, call " + j + ": " + got.size() + " notes of " + want.size());
            for (int k = 0; k < got.size(); k++) {
                helper.m_246336_(got.get(k).note() == want.get(k).note()
                        && Math.abs(got.get(k).volume() - want.get(k).volume() * factor) < 1.0e-6,
                    "Fading, call " + j + ": " + got.get(k) + " is not " + factor + " of " + want.get(k));
            }
        }
        // Without a note inside the fade window the loop above compares empty lists and passes
        // without checking anything.
        helper.m_246336_(fadingEar.notes.size() > seen,
            "No note sounded while it faded (nothing was checked)");
        // Switched back on while fading, it plays on as if it had never been switched off
        BloodMoonSequencer rising = new BloodMoonSequencer();
        Ear risingEar = new Ear();
        playTune(rising, risingEar, night + 100, true, 0, 600, 13000);
        playTune(rising, risingEar, 5, false, 0, 600, 13000);
        int turned = risingEar.call;
        playTune(rising, risingEar, 30, true, 0, 600, 13000);
        List<Heard> risen = risingEar.notes.stream().filter(h -> h.call() >= turned).toList();
        // The reference is the sequencer that was never switched off, over the same 30 calls, so
        // the rising one must match it note for note and volume for volume.
        List<Heard> expected = playingEar.notes.stream().filter(h -> h.call() >= turned && h.call() < turned + 30).toList();
        helper.m_246336_(rising.state() == BloodMoonSequencer.State.PLAYING
                && !risen.isEmpty() && risen.equals(expected),
            "Back while fading: " + rising.state() + ", " + risen.size()
                + " notes, expected " + expected.size());
        // Switched off in the lead-in, it goes idle at once and starts over with a full lead-in
        BloodMoonSequencer napping = new BloodMoonSequencer();
        Ear nappingEar = new Ear();
        playTune(napping, nappingEar, 1, true, 0, 600, 13000);
        playTune(napping, nappingEar, 1, false, 0, 600, 13000);
        helper.m_246336_(napping.state() == BloodMoonSequencer.State.IDLE && !napping.suppressesMusic(),
            "Gone in the lead-in: " + napping.state());
        playTune(napping, nappingEar, night, true, 0, 600, 13000);
        helper.m_246336_(nappingEar.notes.isEmpty() && napping.state() == BloodMoonSequencer.State.LEAD_IN,
            "Again: " + napping.state());
        playTune(napping, nappingEar, 1, true, 0, 600, 13000);
        helper.m_246336_(nappingEar.notes.size() == firstTickNotes(0)
                && nappingEar.notes.stream().allMatch(h -> h.call() == night + 2),
            "Again: tick 0 did not come right after the lead-in: " + nappingEar.notes);
        // After a set of loops it rests; switched off in a rest, it goes idle
        BloodMoonSequencer sleeping = new BloodMoonSequencer();
        Ear sleepingEar = new Ear();
        // Ten calls past the end of the last loop of the set, so the sequencer is inside its rest
        // and not on the boundary.
        playTune(sleeping, sleepingEar, night + BloodMoonScores.LOOPS_PER_SET[0] * loop + 10, true, 0, 600, 13000);
        helper.m_246336_(sleeping.state() == BloodMoonSequencer.State.RESTING
                && sleeping.suppressesMusic(), "Not resting after a set: " + sleeping.state());
        playTune(sleeping, sleepingEar, 1, false, 0, 600, 13000);
        helper.m_246336_(sleeping.state() == BloodMoonSequencer.State.IDLE,
            "Gone in a rest: " + sleeping.state());
        helper.m_177412_();
    }

    /** Records the lowest and highest height of the mob above the structure's floor on every tick. */
    private static double[] trackHeight(GameTestHelper helper, Mob mob) {
        // The absolute height of the structure's origin, so the recorded heights are relative to
        // the floor.
        double floor = helper.m_177227_(Vec3.f_82478_).f_82480_;
        // Starts at the widest sentinels; if no tick runs, the minimum stays above the maximum.
        double[] height = new double[] {Double.MAX_VALUE, -Double.MAX_VALUE};
        // The returned array is filled in by this callback on every tick, so it is only meaningful
        // after the test has run for a while.
        helper.m_177423_(() -> {
            height[0] = Math.min(height[0], mob.m_20186_() - floor);
            height[1] = Math.max(height[1], mob.m_20186_() - floor);
        });
        return height;
    }
}
