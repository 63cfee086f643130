package com.zenrovel.test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zenrovel.ZenroVel;
import com.zenrovel.music.BloodMoonScores;
import com.zenrovel.music.BloodMoonSequencer;
import com.zenrovel.music.BloodMoonTracks;
import com.zenrovel.music.BloodMoonTunes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ZenroVelTests {

    private record Heard(int call, int instrument, int note, float volume) {}

    /** Records the notes and songs the sequencer plays, with the call they came on. */
    private static final class Ear implements BloodMoonSequencer.Sink {
        final List<Heard> notes = new ArrayList<>();
        final List<Heard> songs = new ArrayList<>();
        int call;

        @Override
        public void note(int instrument, int note, float volume) {
            notes.add(new Heard(call, instrument, note, volume));
        }

        @Override
        public void track(int song) {
            songs.add(new Heard(call, song, 0, 1f));
        }

        List<Heard> at(int call) {
            return notes.stream().filter(n -> n.call() == call).toList();
        }
    }

    // ---- the blood moon music ----------------------------------------------

    /** The latch: the tune taken at the start of a blood moon holds for the whole moon, and the
     *  next moon latches the tune asked for then. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_music_latch")
    public static void bloodMoonSequencerKeepsTheTuneAllNight(GameTestHelper h) {
        setup(h);
        int start = 61;
        BloodMoonSequencer seq = new BloodMoonSequencer();
        BloodMoonSequencer one = new BloodMoonSequencer();
        Ear ear = new Ear();
        Ear oneEar = new Ear();

        // The tune is played in unison, loop after loop.
        playTune(seq, ear, start, true, 1, 0, 13000L);
        // A second sequencer that only ever asks for tune 1 gives the reference notes, so the
        // mid-moon request for tune 2 must leave the first sequencer's output identical to it.
        playTune(one, oneEar, start, true, 1, 0, 13000L);
        // Two full loops of tune 1 are played here, which together with the 61 lead-in calls is
        // why exactly twice the score's note count is expected.
        playTune(seq, ear, 2 * BloodMoonScores.LOOP_TICKS[1], true, 2, 0,
                13000L); // asking for another tune mid-moon changes nothing
        playTune(one, oneEar, 2 * BloodMoonScores.LOOP_TICKS[1], true, 1, 0,
                13000L);
        h.m_246336_(seq.tune() == 1 && ear.notes.size() == 2 * BloodMoonScores.EVENTS[1].length
                        && ear.notes.equals(oneEar.notes),
                "The tune changed mid-moon: now " + seq.tune() + ", " + ear.notes.size() + " notes");

        // The moon ends.
        playTune(seq, ear, 40, false, 2, 0, 13000L);
        h.m_246336_(seq.state() == BloodMoonSequencer.State.IDLE, "Not idle after the stop: " + seq.state());

        // The next moon latches the tune asked for.
        Ear next = new Ear();
        // This runs the 61-call lead-in plus one loop of tune 2, so the notes must be exactly one
        // loop starting at call 61 of the new ear.
        playTune(seq, next, start + BloodMoonScores.LOOP_TICKS[2], true, 2, 0,
                13000L);
        h.m_246336_(seq.tune() == 2 && sameAsScore(next.notes, 2, start),
                "The next moon did not play tune 2: " + seq.tune() + ", " + next.notes.size() + " notes");

        // Tunes out of range wrap around the tune count.
        for (int wanted : new int[]{7, -1, 5}) {
            BloodMoonSequencer any = new BloodMoonSequencer();
            // A single tick with the moon on is enough to latch the tune; the empty sink ignores
            // any notes.
            any.tick(true, wanted, 0, 13000L, 1f, (instrument, note, volume) -> {});
            // floorMod keeps the result non-negative, so -1 latches the last tune instead of a
            // negative index.
            int expected = Math.floorMod(wanted, BloodMoonTunes.COUNT);
            h.m_246336_(any.tune() == expected,
                    "Wanted " + wanted + ", latched " + any.tune() + ", not " + expected);
        }
        h.m_177412_();
    }

    /** Every blood moon sound rides {@code music.blood_moon.<name>} with no subtitle: the songs
     *  stream their own files, the instruments alias the note block sounds. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_music_sounds")
    public static void bloodMoonMusicSoundsHaveNoSubtitles(GameTestHelper h) {
        setup(h);
        JsonObject sounds = null;
        try (InputStream in = soundsJson()) {
            h.m_246336_(in != null, "assets/zenrovel/sounds.json is not on the classpath");
            // getAsJsonObject throws IllegalStateException when the top level is not an object,
            // which is why that exception is caught as well.
            sounds = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | JsonParseException | IllegalStateException e) {
            // Failing here ends the test, so sounds is never dereferenced while still null.
            h.m_177284_("sounds.json could not be read: " + e);
        }

        // Every music entry must be either a song or an instrument alias, so any extra or missing
        // music sound breaks the count.
        long music = sounds.keySet().stream().filter(k -> k.startsWith("music.")).count();
        h.m_246336_(music == BloodMoonScores.INSTRUMENTS.length + BloodMoonTracks.IDS.length,
                "sounds.json has " + music + " music entries: " + sounds.keySet());
        // The songs are streamed straight from the mod's files.
        for (String song : BloodMoonTracks.IDS) {
            JsonElement entry = sounds.get("music.blood_moon." + song);
            h.m_246336_(entry != null && entry.isJsonObject()
                            && !entry.getAsJsonObject().has("subtitle"),
                    "No sound music.blood_moon." + song);
            // Only the first sound in the list is checked for the songs, unlike the instruments,
            // which must have exactly one.
            JsonObject sound = entry.getAsJsonObject().getAsJsonArray("sounds").get(0).getAsJsonObject();
            h.m_246336_(sound.get("name").getAsString().equals("zenrovel:music/" + song)
                            && sound.get("stream").getAsBoolean(),
                    "music.blood_moon." + song + ": " + sound);
            try (InputStream ogg = ZenroVelTests.class.getResourceAsStream(
                    "/assets/zenrovel/sounds/music/" + song + ".ogg")) {
                // available() greater than zero only shows that the stream has some bytes; it is
                // used as the sign that the file exists and is not empty.
                h.m_246336_(ogg != null && ogg.available() > 0,
                        "No file sounds/music/" + song + ".ogg");
            } catch (IOException e) {
                h.m_177284_(song + ".ogg could not be read: " + e);
            }
        }
        for (String name : BloodMoonScores.INSTRUMENTS) {
            JsonElement entry = sounds.get("music.blood_moon." + name);
            h.m_246336_(entry != null && entry.isJsonObject(), "No sound music.blood_moon." + name);
            JsonObject alias = entry.getAsJsonObject();
            h.m_246336_(!alias.has("subtitle"), "music.blood_moon." + name + " has a subtitle");
            JsonArray list = alias.getAsJsonArray("sounds");
            h.m_246336_(list != null && list.size() == 1 && list.get(0).isJsonObject(),
                    "music.blood_moon." + name + ": " + alias);
            JsonObject sound = list.get(0).getAsJsonObject();
            // The alias has type event, so it points at the vanilla note block sound event rather
            // than at a sound file.
            h.m_246336_(sound.has("name")
                            && sound.get("name").getAsString().equals("minecraft:block.note_block." + name)
                            && sound.has("type") && sound.get("type").getAsString().equals("event"),
                    "music.blood_moon." + name + ": " + sound);
        }
        h.m_177412_();
    }

    /** The song: a tune past the scores plays a recorded song, which starts after the lead-in,
     *  rests after its length, fades with the moon and can be previewed. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_music_song")
    public static void bloodMoonSequencerPlaysASong(GameTestHelper h) {
        setup(h);
        int start = 61;
        // Tunes past the number of scores select songs, so this is song index 3.
        int tune = BloodMoonScores.IDS.length + 3;
        int length = BloodMoonTracks.LENGTH_TICKS[3];
        h.m_246336_(BloodMoonTracks.LENGTH_TICKS.length == BloodMoonTracks.IDS.length
                        && BloodMoonTracks.GAIN.length == BloodMoonTracks.IDS.length,
                "The per-song arrays have different lengths");

        BloodMoonSequencer seq = new BloodMoonSequencer();
        Ear ear = new Ear();
        // The song starts once, right after the lead-in, at full volume.
        playTune(seq, ear, start + 1, true, tune, 600, 13000L);
        int run = seq.songRun();
        h.m_246336_(ear.songs.equals(List.of(new Heard(start, 3, 0, 1f)))
                        && ear.notes.isEmpty() && run >= 0 && seq.trackVolume() == 1f,
                "The song did not start after the lead-in: " + ear.songs + ", run " + run);
        // After its length the sequencer rests and still holds off other music.
        playTune(seq, ear, length - 1, true, tune, 600, 13000L);
        h.m_246336_(ear.songs.size() == 1 && seq.state() == BloodMoonSequencer.State.RESTING
                        && seq.songRun() == -1 && seq.suppressesMusic(),
                "Not resting after the song: " + seq.state() + ", " + ear.songs.size() + " starts");

        // With no rest the song starts again at its end, as a new run.
        BloodMoonSequencer again = new BloodMoonSequencer();
        Ear againEar = new Ear();
        playTune(again, againEar, start + 1, true, tune, 0, 13000L);
        int first = again.songRun();
        // With a rest of zero, playing the full length again has to start a second run, which gets
        // a new run number.
        playTune(again, againEar, length, true, tune, 0, 13000L);
        h.m_246336_(againEar.songs.size() == 2 && again.songRun() != first
                        && again.songRun() >= 0,
                "Not again: " + againEar.songs);

        // Close to dawn the song plays at half volume.
        BloodMoonSequencer late = new BloodMoonSequencer();
        Ear lateEar = new Ear();
        // Day time 22850 is close to dawn; the song's volume there must be half, within float
        // rounding.
        playTune(late, lateEar, start + 10, true, tune, 600, 22850L);
        h.m_246336_(Math.abs(late.trackVolume() - 0.5f) < 1e-6,
                "Before dawn the song is at " + late.trackVolume());

        // When the moon ends the song fades, then stops.
        BloodMoonSequencer off = new BloodMoonSequencer();
        Ear offEar = new Ear();
        playTune(off, offEar, start + 10, true, tune, 600, 13000L);
        // Ten calls after the moon goes off the song is still fading, so its volume is between 0
        // and 1 and its run is still live.
        playTune(off, offEar, 10, false, tune, 600, 13000L);
        float fading = off.trackVolume();
        int fadingRun = off.songRun();
        // After 40 more calls the fade has finished and the sequencer is idle.
        playTune(off, offEar, 40, false, tune, 600, 13000L);
        h.m_246336_(fading > 0f && fading < 1f && fadingRun >= 0
                        && off.songRun() == -1 && off.state() == BloodMoonSequencer.State.IDLE,
                "The moon went: volume " + fading + " while fading, then " + off.state()
                        + ", run " + off.songRun());

        // A preview of a song plays it once from the start, then goes idle.
        BloodMoonSequencer preview = new BloodMoonSequencer();
        Ear previewEar = new Ear();
        // A preview index equal to the number of scores is song 0, which is why instrument 0 of
        // the song record is checked.
        preview.startPreview(BloodMoonScores.IDS.length);
        // The moon is off and the time is outside the night here, so the single start can only
        // come from the preview, on the very first call.
        playTune(preview, previewEar, BloodMoonTracks.LENGTH_TICKS[0], false, 0, 600, 23500L);
        h.m_246336_(previewEar.songs.size() == 1 && previewEar.songs.get(0).call() == 0
                        && previewEar.songs.get(0).instrument() == 0
                        && preview.state() == BloodMoonSequencer.State.IDLE,
                "The preview of a song: " + previewEar.songs + ", " + preview.state());

        // Stopping a song preview ends its run.
        preview.startPreview(BloodMoonScores.IDS.length + 1);
        playTune(preview, previewEar, 5, false, 0, 600, 6000L);
        preview.stopPreview();
        h.m_246336_(preview.songRun() == -1, "The song plays on after /szmusic stop");
        h.m_177412_();
    }

    /** {@code /szmusic preview}: one loop of a tune then silence, also in the middle of a moon,
     *  which keeps its own tune. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_music_preview")
    public static void bloodMoonSequencerPreviewsOneLoop(GameTestHelper h) {
        setup(h);
        int start = 61;
        BloodMoonSequencer seq = new BloodMoonSequencer();
        Ear ear = new Ear();

        // A preview plays one loop and then only silence: the sequencer sits in IDLE.
        seq.startPreview(2);
        h.m_246336_(seq.suppressesMusic() && seq.previewing(),
                "The preview did not start: " + seq.state());
        // The preview has no lead-in: one loop of calls from call 0 has to give exactly the score
        // of tune 2.
        playTune(seq, ear, BloodMoonScores.LOOP_TICKS[2], false, 0, 600, 23500L);
        h.m_246336_(sameAsScore(ear.notes, 2, 0),
                "The preview is not one loop of the assault: " + ear.notes.size() + " notes");
        h.m_246336_(seq.state() == BloodMoonSequencer.State.IDLE
                        && !seq.suppressesMusic() && !seq.previewing(),
                "Not idle after one loop: " + seq.state());
        // Calling on after the preview must add nothing.
        playTune(seq, ear, 200, false, 0, 600, 23500L);
        h.m_246336_(ear.notes.size() == BloodMoonScores.EVENTS[2].length,
                "Notes after the preview ended");

        // /szmusic stop ends it at once and lets other music play again.
        BloodMoonSequencer stopped = new BloodMoonSequencer();
        Ear stoppedEar = new Ear();
        stopped.startPreview(3);
        playTune(stopped, stoppedEar, 100, false, 0, 600, 6000L);
        int heard = stoppedEar.notes.size();
        stopped.stopPreview();
        h.m_246336_(heard > 0 && stopped.state() == BloodMoonSequencer.State.IDLE
                        && !stopped.suppressesMusic(),
                "Stopped: " + heard + " notes, " + stopped.state());
        playTune(stopped, stoppedEar, 200, false, 0, 600, 6000L);
        h.m_246336_(stoppedEar.notes.size() == heard, "Notes after the stop");

        // A tune can be previewed even in the middle of a blood moon. It plays from its first
        // loop, without touching the tune the moon is on, and the whole tune comes back when
        // the preview ends.
        BloodMoonSequencer moon = new BloodMoonSequencer();
        Ear moonEar = new Ear();
        playTune(moon, moonEar, start + 50, true, 4, 600, 13000L);
        moon.startPreview(1);
        Ear previewEar = new Ear();
        // The preview ear carries on the call count, so the notes are checked against the call on
        // which the preview began.
        previewEar.call = moonEar.call;
        playTune(moon, previewEar, BloodMoonScores.LOOP_TICKS[1], true, 4, 600, 13000L);
        h.m_246336_(sameAsScore(previewEar.notes, 1, moonEar.call)
                        && moon.state() == BloodMoonSequencer.State.IDLE,
                "The preview in a moon: " + previewEar.notes.size() + " notes, " + moon.state());
        Ear againEar = new Ear();
        // After the preview, a lead-in plus one loop of tune 4 must again match tune 4's score
        // from call 61.
        playTune(moon, againEar, start + BloodMoonScores.LOOP_TICKS[4], true, 4, 600, 13000L);
        h.m_246336_(moon.tune() == 4 && sameAsScore(againEar.notes, 4, start),
                "The moon's tune did not come back after the preview: " + moon.tune() + ", "
                        + againEar.notes.size() + " notes");
        h.m_177412_();
    }

    private static void playTune(BloodMoonSequencer seq, Ear ear, int calls, boolean on, int tune, int rest,
                                 long dayTime) {
        for (int i = 0; i < calls; i++) {
            // Loudness is fixed at 1 so the volumes heard depend only on the score, the tune gain,
            // the time of day and any fade.
            seq.tick(on, tune, rest, dayTime, 1f, ear);
            // The call counter moves after the tick, so every note and song is stamped with the
            // index of the tick that produced it.
            ear.call++;
        }
    }

    /** Whether the notes are exactly one loop of the tune's score, starting at the given call,
     *  each on its own tick, instrument, note and loudness. */
    private static boolean sameAsScore(List<Heard> notes, int tune, int firstCall) {
        int[] events = BloodMoonScores.EVENTS[tune];
        if (notes.size() != events.length) {
            return false;
        }
        for (int i = 0; i < events.length; i++) {
            if (!heardAs(notes.get(i), events[i], tune, firstCall)) {
                return false;
            }
        }
        return true;
    }

    private static boolean heardAs(Heard heard, int event, int tune, int firstCall) {
        // Velocity is a percentage scaled by the tune's gain, so a velocity of 80 with a gain of
        // 0.5 gives 0.4.
        float volume = BloodMoonScores.velocity(event) / 100f * BloodMoonScores.TUNE_GAIN[tune];
        // The call count is relative to firstCall, so the same check serves a loop starting at any
        // call; notes quieter than 0.005 are treated as wrong even if they match the score's
        // volume.
        return heard.call() == firstCall + BloodMoonScores.tick(event)
                && heard.instrument() == BloodMoonScores.instrument(event)
                && heard.note() == BloodMoonScores.note(event)
                && Math.abs(heard.volume() - volume) < 1e-6
                && heard.volume() >= 0.005f;
    }

    /** The number of notes on the first tick of the tune's score. */
    private static int firstTickNotes(int tune) {
        int count = 0;
        // The score's events are in tick order, so counting stops at the first event past tick 0.
        while (count < BloodMoonScores.EVENTS[tune].length
                && BloodMoonScores.tick(BloodMoonScores.EVENTS[tune][count]) == 0) {
            count++;
        }
        return count;
    }

    /** What a set should play: the lead-in, the tune in full loop after loop, the rest, and the
     *  start of the next set under the same tune. Returns null if all of it matches, otherwise
     *  what went wrong. */
    private static String playsTheScore(int tune, int rest) {
        int[] events = BloodMoonScores.EVENTS[tune];
        int loop = BloodMoonScores.LOOP_TICKS[tune];
        int set = BloodMoonScores.LOOPS_PER_SET[tune];
        int start = 61;
        BloodMoonSequencer seq = new BloodMoonSequencer();
        Ear ear = new Ear();

        // Lead-in: nothing until the set's downbeat.
        playTune(seq, ear, start, true, tune, rest, 13000L);
        if (!ear.notes.isEmpty() || seq.state() != BloodMoonSequencer.State.LEAD_IN) {
            return "the lead-in: " + ear.notes.size() + " notes, " + seq.state();
        }

        // The tune, every loop at the latched tune's volume.
        playTune(seq, ear, set * loop, true, tune, rest, 13000L);
        if (ear.notes.size() != set * events.length) {
            return set + " loops gave " + ear.notes.size() + " notes, not " + set * events.length;
        }
        for (int k = 0; k < set; k++) {
            for (int i = 0; i < events.length; i++) {
                Heard heard = ear.notes.get(k * events.length + i);
                if (!heardAs(heard, events[i], tune, start + k * loop)) {
                    return "loop " + k + ": " + heard + " is not " + describeNote(events[i]);
                }
            }
        }
        int heard = ear.notes.size();

        // The rest: no notes, and other music is still held off.
        playTune(seq, ear, rest, true, tune, rest, 13000L);
        // With no rest there is no resting state: the sequencer is expected to stay in PLAYING.
        BloodMoonSequencer.State resting = rest > 0 ? BloodMoonSequencer.State.RESTING
                : BloodMoonSequencer.State.PLAYING;
        if (ear.notes.size() != heard || seq.state() != resting || !seq.suppressesMusic()) {
            return "the rest: " + (ear.notes.size() - heard) + " notes, " + seq.state();
        }

        // The next set starts right after the rest, under the same tune.
        playTune(seq, ear, 1, true, tune, rest, 13000L);
        List<Heard> next = ear.notes.subList(heard, ear.notes.size());
        if (next.size() != firstTickNotes(tune)) {
            return "the next set began with " + next.size() + " notes, not " + firstTickNotes(tune);
        }
        for (int i = 0; i < next.size(); i++) {
            // The next set begins after the lead-in, all loops of the set and the rest, with no
            // new lead-in.
            if (!heardAs(next.get(i), events[i], tune, start + set * loop + rest)) {
                return "the next set began with " + next.get(i);
            }
        }
        return null;
    }

    private static String describeNote(int event) {
        return BloodMoonScores.tick(event) + ":" + BloodMoonScores.INSTRUMENTS[BloodMoonScores.instrument(event)]
                + ":" + BloodMoonScores.note(event) + "@" + BloodMoonScores.velocity(event);
    }

    /**
     * The mod's {@code sounds.json}: from the classpath, or else from the mod file, or null if
     * neither has it.
     */
    @Nullable
    private static InputStream soundsJson() throws IOException {
        // The test looks for the file on the classpath first; the mod file is only searched when
        // it is not found there.
        InputStream in = ZenroVel.class.getResourceAsStream("/assets/zenrovel/sounds.json");
        if (in == null) {
            java.nio.file.Path path = ModList.get().getModFileById("zenrovel")
                    .getFile().findResource("assets", "zenrovel", "sounds.json");
            in = Files.exists(path) ? Files.newInputStream(path) : null;
        }
        return in;
    }

}
