/*
 * Runs and surveys a nest's secret features on the server and keeps the times before each job may
 * be retried. Each tick updates the ore store, writes the lectern chronicle only when griefing is
 * allowed for the nest, then ticks the farmstead. A survey tries the study, traps and farmstead in
 * that order, sharing one deadline. The nested State reads and writes those retry times under a
 * RetryAt tag, carrying keys it does not own at both levels so they are written back unchanged.
 */
package com.zenrovel.nest.secret;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestNbt;
import com.zenrovel.nest.OreStore;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.farm.Farmstead;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

/** Ticks and surveys a nest's secrets, and keeps their retry times. */
public final class Secrets {
    /** One game day in ticks. */
    public  static final long   RETRY_TICKS             = 24000L;

    private Secrets() {
    }

    public static void tick(ServerLevel level, Nest n, NestLayout layout,
            long t) {
        OreStore.tick(level, n, layout);
        if (NestManager.griefing(level, n)) {
            Chronicle.lectern(level, n, layout, t);
        }
        Farmstead.tick(level, n, layout, t);
    }

    public static void survey(ServerLevel level, Nest n, NestLayout layout,
            long deadline) {
        // The study is surveyed only when enabled, when the nest has no study extra yet, and once
        // the level time reaches studyAt; a studyAt of 0, as loaded when the key is absent, passes
        // at once.
        if (SZConfig.secretsStudy()
                && NestExtras.of(n, "study") == null && level.m_46467_() >= n.secrets.studyAt) {
            StudySurveyor.survey(level, n, layout, deadline);
        }
        // The deadline is an absolute System.nanoTime value, so trap and farmstead surveys are
        // skipped once it has passed, while the study survey is not gated by it.
        if (SZConfig.secretsTraps() && System.nanoTime() < deadline) {
            TrapSurveyor.survey(level, n, layout, deadline);
        }
        if (System.nanoTime() < deadline) {
            Farmstead.survey(level, n, layout, deadline);
        }
    }

    /** Per-job retry times, saved under {@code RetryAt}, with unknown keys carried through. */
    public static final class State {
        private static final java.util.Set<String> KEYS = java.util.Set.of("RetryAt");

        /**
         * Each index here also indexes farmAt, farmWhy and farmTry. A new farm key must be added
         * to RETRY_KEYS too, or its loaded value is also carried as unknown and written back even
         * after farmAt is cleared.
         */
        private static final String[] FARM_KEYS =
                { "Slaughter", "Infirmary", "Stable", "Trophy", "Mushroom", "Lumber", "Hq", "Zoo", "Mushroom2",
                        "Mushroom3", "Kennel" };
        public  long                 studyAt;
        public  long                 pitAt;
        public  long                 gravelAt;
        public final long[]          farmAt  = new long[FARM_KEYS.length];
        public final String[]        farmWhy = new String[FARM_KEYS.length];
        public final int[]           farmTry = new int[FARM_KEYS.length];
        public int                   studyTry;
        @Nullable public String      studyWhy;
        @Nullable public String      pitWhy;
        @Nullable public String      gravelWhy;
        /** Top-level keys this state does not own, kept for saving. */
        private CompoundTag          unknown = new CompoundTag();

        public void load(CompoundTag tag) {
            CompoundTag retry = tag.m_128469_("RetryAt");
            studyAt = retry.m_128454_("Study");
            pitAt = retry.m_128454_("Pit");
            gravelAt = retry.m_128454_("Gravel");
            for (int i = 0; i < FARM_KEYS.length; i++) {
                farmAt[i] = retry.m_128454_(FARM_KEYS[i]);
            }
            // Keeps RetryAt entries outside RETRY_KEYS, while unknown keeps top-level entries
            // other than RetryAt.
            retryUnknown = NestNbt.unknown(retry, RETRY_KEYS);
            unknown = NestNbt.unknown(tag, KEYS);
        }

        public CompoundTag save() {
            // Starts from the carried tags so foreign keys survive, then writes the owned ones
            // over them.
            CompoundTag tag = NestNbt.withUnknown(unknown);
            CompoundTag retry = NestNbt.withUnknown(retryUnknown);
            retry.m_128356_("Study", studyAt);
            retry.m_128356_("Pit", pitAt);
            retry.m_128356_("Gravel", gravelAt);
            for (int i = 0; i < FARM_KEYS.length; i++) {
                // only farms with a retry time are written
                if (farmAt[i] != 0L) {
                    retry.m_128356_(FARM_KEYS[i], farmAt[i]);
                }
            }
            tag.m_128365_("RetryAt", retry);
            return tag;
        }

        /**
         * True when any retry time is nonzero or any carried key exists; the why and try fields
         * are not persisted and do not count.
         */
        public boolean saved() {
            for (long at : farmAt) {
                if (at != 0L) {
                    return true;
                }
            }
            return studyAt != 0L || pitAt != 0L || gravelAt != 0L
                    || !unknown.m_128456_() || !retryUnknown.m_128456_();
        }

        /** Keys under {@code RetryAt} that this state reads. */
        private static final java.util.Set<String> RETRY_KEYS = java.util.Set.of("Study", "Pit", "Gravel",
                "Slaughter", "Infirmary", "Stable", "Trophy", "Mushroom", "Lumber", "Hq", "Zoo", "Mushroom2",
                "Mushroom3", "Kennel");
        private CompoundTag  retryUnknown = new CompoundTag();
    }
}
