package com.zenrovel.music;

/**
 * Sequences the blood-moon soundtrack on game ticks: a lead-in, the tune looped a set number of times, then a rest
 * before the next set. Score tunes hand their note events to a {@link Sink}; streamed tracks are started through
 * it. The same object drives the tune preview.
 */
public final class BloodMoonSequencer {

    /** Game ticks of silence before a song starts playing. */
    public static final int LEAD_IN = 60;
    /** Game ticks a stopped song fades out over. */
    public static final int STOP_FADE = 40;
    /** Game ticks the volume fades out over before dawn. */
    public static final int DAWN_FADE = 300;

    /** Time of day at which the moon music falls silent. */
    public static final long DAWN = 23_000L;
    /** Below this the note isn't worth sending (it would round to silence anyway). */
    public static final float MIN_VOLUME = 0.005f;

    /** Receives the notes and track starts the sequencer produces. */
    @FunctionalInterface
    public interface Sink {
        /** Play a note of {@code instrument} at {@code pitch} and {@code volume}. */
        void note(int instrument, int pitch, float volume);

        /** Start the {@code song}-th (0-based) track; called each time the track (re)starts. */
        default void track(int song) {}
    }

    /**
     * IDLE waits for music to be allowed; LEAD_IN and RESTING count down wait; PLAYING advances
     * pos; STOPPING plays on while stopLeft fades the level to zero.
     */
    public enum State { IDLE, LEAD_IN, PLAYING, RESTING, STOPPING }

    private State state = State.IDLE;
    private int tune;
    private int pos;
    private int next;
    private int loops;
    private int wait;
    private int stopLeft;
    private boolean preview;
    private int previewTune;
    private int run;
    private float trackVolume;

    /**
     * Called once per game tick with whether moon music may play, the tune the rotation picked, the rest length
     * in ticks, the sky's day time (for the dawn fade), and the listening volume. Fires the transitions and, while
     * a song plays, its note events.
     * Pass 0 as {@code restTicks} to disable the between-song delay (songs back-to-back).
     */
    public void tick(boolean on, int wantedTune, int restTicks, long dayTime, float volume, Sink sink) {
        // Preview overrides both inputs before any state check, so moon state and the rotation's
        // pick cannot end or change a preview.
        if (preview) {
            // A preview plays its fixed tune regardless of the moon.
            on = true;
            wantedTune = previewTune;
        }
        if (state == State.IDLE) {
            if (on) {
                // floorMod keeps any wanted tune, negative or too large, inside the library, so
                // the table lookups in play never go out of range.
                tune = Math.floorMod(wantedTune, BloodMoonTunes.COUNT);
                state = State.LEAD_IN;
                wait = LEAD_IN;
                loops = 0;
                next = 0;
                pos = 0;
            }
            return;
        }

        // Only PLAYING fades; a song that never made a sound is simply dropped, and STOPPING keeps
        // counting down.
        if (!on) {
            if (state == State.LEAD_IN || state == State.RESTING) {
                reset(); // not started / not yet playing — nothing to fade, just reset
                return;
            }
            if (state == State.PLAYING) {
                // Leaving mid-song: fade out over STOP_FADE ticks instead of cutting off.
                state = State.STOPPING;
                stopLeft = STOP_FADE;
            }
        } else if (state == State.STOPPING) {
            // Resumes from the current pos, so the song carries on where it was rather than
            // restarting.
            state = State.PLAYING; // music allowed again while it faded out
        }

        if (state == State.LEAD_IN || state == State.RESTING) {
            // Post-decrement gives wait + 1 silent ticks: a LEAD_IN of 60 returns on 60 ticks and
            // plays on the 61st.
            if (wait-- > 0) {
                return;
            }
            state = State.PLAYING;
            next = 0;
            pos = 0;
        }
        // Checked after PLAYING may have become STOPPING this tick, so the first stop tick already
        // counts; with STOP_FADE 40 the last note plays at stopLeft 1, a fade of 1/40.
        if (state == State.STOPPING && --stopLeft <= 0) {
            reset(); // faded out
            return;
        }

        play(restTicks, dayTime, volume, sink);
    }

    /**
     * Plays whatever is scheduled at this tick: a track is started when its position is 0, a score tune sends its
     * note events. After each full loop, once the tune's loops per set are done, rests {@code restTicks} before
     * playing again.
     */
    private void play(int restTicks, long dayTime, float volume, Sink sink) {
        // stopLeft runs from STOP_FADE down to 1 here, so the fade goes 1.0, 0.975 and so on,
        // never reaching 0 while notes still play.
        float fade = state == State.STOPPING ? stopLeft / (float) STOP_FADE : 1f;
        // The preview plays at full level, ignoring the dawn fade.
        float moon = volume * (preview ? 1f : dawn(dayTime)) * fade;
        final int length;
        final int perSet;
        if (BloodMoonTunes.isTrack(tune)) {
            int song = BloodMoonTunes.track(tune);
            // Refreshed every tick, so fade, dawn and volume changes reach a streaming track
            // through trackVolume without restarting it.
            trackVolume = moon * BloodMoonTracks.GAIN[song];
            if (pos == 0) {
                run++; // each (re)start of the track counts as a new run
                sink.track(song);
            }
            length = BloodMoonTracks.LENGTH_TICKS[song];
            perSet = 1;
        } else {
            int[] events = BloodMoonScores.EVENTS[tune];
            float fit = moon * BloodMoonScores.TUNE_GAIN[tune]; // per-tune level
            // Relies on the events being sorted by tick: every event due at pos is sent in table
            // order, and next stays at the first later event.
            while (next < events.length && BloodMoonScores.tick(events[next]) == pos) {
                int event = events[next++];
                // Velocity 45 at volume 0.8 and tune gain 1 gives 0.45 * 0.8 = 0.36.
                float v = BloodMoonScores.velocity(event) / 100f * fit; // 100 = full volume
                if (v >= MIN_VOLUME) { // skip notes too quiet to hear
                    sink.note(BloodMoonScores.instrument(event), BloodMoonScores.note(event), v);
                }
            }
            length = BloodMoonScores.LOOP_TICKS[tune];
            perSet = BloodMoonScores.LOOPS_PER_SET[tune];
        }
        pos++;
        // length must be at least 1; pos starts at 0 and is only compared for equality, so a
        // length of 0 would never loop.
        if (pos == length) {
            next = 0; // loop it
            pos = 0;
            loops++;
            if (preview) {
                // reset clears preview, so the preview ends after one full loop, even for tunes
                // with several loops per set.
                reset(); // the preview plays its tune through once and stops
            } else if (state == State.PLAYING && restTicks > 0 && loops >= perSet) {
                // One set done: rest before playing again.
                state = State.RESTING;
                wait = restTicks;
                loops = 0;
            }
        }
    }

    /**
     * Volume factor for the time of day: full until {@code DAWN - DAWN_FADE}, fading linearly to silence at
     * {@link #DAWN}, and silent from there until the day wraps.
     */
    public static float dawn(long dayTime) {
        // floorMod maps negative or multi-day times into 0..23999, so each day repeats the same
        // curve.
        long tod = Math.floorMod(dayTime, 24000L);
        if (tod >= DAWN) {
            return 0f; // silent after dawn
        }
        if (tod >= DAWN - DAWN_FADE) {
            // Example: tod 22,850 gives (23,000 - 22,850) / 300 = 0.5.
            return (DAWN - tod) / (float) DAWN_FADE; // fading out towards dawn
        }
        return 1f;
    }

    /**
     * Also ends any preview; run is kept so run numbers keep rising across resets.
     */
    public void reset() {
        state = State.IDLE;
        stopLeft = 0;
        wait = 0;
        loops = 0;
        next = 0;
        pos = 0;
        preview = false;
        trackVolume = 0f;
    }

    /** Whether the blood-moon soundtrack is currently driving the sound, so the ambience should yield. */
    public boolean suppressesMusic() {
        return state != State.IDLE;
    }

    /**
     * Skips the lead-in: the next tick starts playing at pos 0. previewTune keeps the raw value,
     * and tick wraps it each tick.
     */
    public void startPreview(int tune) {
        reset();
        preview = true;
        previewTune = tune;
        this.tune = Math.floorMod(tune, BloodMoonTunes.COUNT);
        state = State.PLAYING;
    }

    public void stopPreview() {
        if (preview) {
            reset();
        }
    }

    public State state() {
        return state;
    }

    public int tune() {
        return tune;
    }

    /** The run number of the track currently playing, or -1 when no track is playing. */
    public int songRun() {
        // Lets a caller notice a restart: the value changes each time the track begins again at
        // pos 0.
        return (state == State.PLAYING || state == State.STOPPING) && BloodMoonTunes.isTrack(tune) ? run : -1;
    }

    /** The level the current track should play at. */
    public float trackVolume() {
        return trackVolume;
    }

    public boolean previewing() {
        return preview;
    }
}
