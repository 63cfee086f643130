package com.zenrovel.nest.village;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.secret.Chronicle;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;

/**
 * <b>Villagers drawn from far-off parts of the world.</b> A nest without a village of its own can
 * have captives brought to it: either to keep its hall stocked at home, or after a Cowboy's
 * paper raid.
 * <p>
 * Far captives are ordinary captives in the bank with one mark: {@link Captive#far}, set when
 * they are made.
 */
public final class FarCaptives {

    /** Home-care is tried this often (ticks), phased per nest. */
    public static final int LOOK_EVERY = 200;

    /** Value of Nest#villageWhy after a paper raid. */
    public static final String WHY_PAPER = "paper";

    /** Chronicle event noting the cowboys' haul. */
    public static final String CHRONICLE = "far_captives";

    private static final List<VillagerType> TYPES =
            List.of(VillagerType.f_35821_, VillagerType.f_35819_, VillagerType.f_35820_,
                    VillagerType.f_35822_, VillagerType.f_35823_, VillagerType.f_35824_,
                    VillagerType.f_35825_);

    private static final List<VillagerProfession> PROFESSIONS = List.of(VillagerProfession.f_35586_,
            VillagerProfession.f_35587_, VillagerProfession.f_35588_, VillagerProfession.f_35589_,
            VillagerProfession.f_35590_, VillagerProfession.f_35591_, VillagerProfession.f_35592_,
            VillagerProfession.f_35593_, VillagerProfession.f_35594_, VillagerProfession.f_35595_,
            VillagerProfession.f_35597_, VillagerProfession.f_35598_, VillagerProfession.f_35599_);

    private FarCaptives() {}

    // home-care -----------------------------------------------------------------------------------

    /**
     * Runs home-care once every {@link #LOOK_EVERY} ticks, offset by the nest id; never on
     * peaceful.
     *
     * @return whether any captive was brought
     */
    public static boolean tick(ServerLevel level, Nest nest, long t, boolean peaceful) {
        // The offset by nest id spreads nests over different ticks of the 200-tick cycle; firing
        // at the midpoint (100) rather than 0 keeps this off any work that runs when the cycle
        // wraps. Example: nest 7 fires when t % 200 == 93.
        if (!peaceful && (t + nest.id) % LOOK_EVERY == LOOK_EVERY / 2)
            return home(level, nest) > 0;
        return false;
    }

    /**
     * Bring village-keepers to a village-less homestead: once per game-day per nest, top the hall
     * up toward {@link SZConfig#villagesHomeCaptives()}. No-op if raids are off, the nest can't
     * raid, it has a village, the difficulty is peaceful, or the bank is full.
     *
     * @return how many were brought (0 usually)
     */
    public static int home(ServerLevel level, Nest nest) {
        int want = SZConfig.villagesHomeCaptives();
        if (want <= 0 || !VillageRaids.enabled() || !VillageRaids.canRaid(nest))
            return 0;

        var server = level.m_7654_().m_129783_();
        NestBank bank = NestManager.bank(server, nest);
        long day = ModDays.day(server);
        int need = want - bank.captives.size();
        // homeDay is checked after the cheap config gates but before any villager is built, so
        // home-care brings captives at most once per game-day.
        if (need <= 0 || bank.village != null || nest.village.homeDay == day
                || server.m_46791_() == Difficulty.PEACEFUL)
            return 0;

        // Bring no more than the hall is short of and no more than VillageRaids allows for this
        // nest.
        int got = bring(server, nest, bank, Math.min(need, VillageRaids.room(nest, bank)));
        if (got > 0) {
            // The day is stamped only when someone came, so a failed attempt is retried at the
            // next 200-tick check.
            nest.village.homeDay = day;
            NestManager.data(server).m_77762_();
            ZenroVel.LOGGER.info(
                    "Nest {}: {} captive(s) brought from far lands to keep {} at home ({} held)",
                    nest.id, got, want, bank.captives.size());
        }
        return got;
    }
    /**
     * A Cowboy's paper raid: one or two captives brought from far lands. Gated by config, raid
     * rules, no running raid or village, non-peaceful difficulty, griefing allowed, no raid moon,
     * the nest's next village day reached, and at least one Cowboy.
     *
     * @return captives brought (0 usually)
     */
    public static int paperRaid(ServerLevel level, Nest nest, long day, long now) {
        var server = level.m_7654_().m_129783_();
        NestBank bank = NestManager.bank(server, nest);
        if (!SZConfig.villagesPaperRaids() || !VillageRaids.enabled() || !VillageRaids.canRaid(nest)
                || bank.raid != null || bank.village != null
                || server.m_46791_() == Difficulty.PEACEFUL || !NestManager.griefing(server, nest)
                || RaidDirector.moon(server)
                || (nest.memory.nextVillageDay >= 0 && day < nest.memory.nextVillageDay)
                || VillageRaids.cowboys(nest, bank, now) < 1)
            return 0;

        int room = VillageRaids.room(nest, bank);
        if (room < 1)
            return 0;
        // One or two captives (m_188503_(2) gives 0 or 1), never more than the room left.
        int got = bring(server, nest, bank, Math.min(room, 1 + server.f_46441_.m_188503_(2)));
        if (got > 0) {
            // Setting the next village day only on success means a raid that brought no one can be
            // tried again the same day.
            nest.memory.nextVillageDay = day + SZConfig.villagesEveryNights();
            nest.villageWhy = WHY_PAPER;
            nest.villageWhyDay = day;
            Chronicle.note(server, nest, CHRONICLE, got, 0, "");
            NestManager.data(server).m_77762_();
            ZenroVel.LOGGER.info(
                    "Nest {}: its Cowboy brought {} captive(s) from far lands (a paper raid; {} held)",
                    nest.id, got, bank.captives.size());
        }
        return got;
    }

    private static int bring(ServerLevel level, Nest nest, NestBank bank, int count) {
        int got = 0;
        long now = level.m_46467_();
        // The bank holds at most 24 captives whatever count asks for, so fewer may be brought than
        // requested.
        for (int i = 0; i < count && bank.captives.size() < Captive.MAX; i++) {
            Captive c = make(level, nest, level.f_46441_, now);
            // One failed villager stops the batch; the ones already placed are kept and counted.
            if (c == null)
                break;
            Captives.place(nest, bank, c, null);
            bank.captives.add(c);
            got++;
        }
        // The bank is marked dirty only when something changed, so an empty trip writes nothing.
        if (got > 0)
            bank.m_77762_();
        return got;
    }

    // making ---------------------------------------------------------------------------------------------

    /**
     * Build one far captive: a fresh level-1 villager of a random type and profession, saved to
     * NBT, marked held by the nest and flagged {@link Captive#far}.
     *
     * @return the captive, or null if the villager could not be created or saved
     */
    @Nullable
    public static Captive make(ServerLevel level, Nest nest, RandomSource random, long now) {
        Villager villager = EntityType.f_20492_.m_20615_(level);
        if (villager == null)
            return null;
        // Level is 1 so the captive starts with novice trades; type and profession are drawn
        // independently and uniformly from the lists above.
        villager.m_34375_(new VillagerData(TYPES.get(random.m_188503_(TYPES.size())), PROFESSIONS.get(random.m_188503_(PROFESSIONS.size())), 1));
        villager.m_35546_(1);
        villager.m_21530_();
        CompoundTag nbt = new CompoundTag();
        // Save failure yields null, and the caller stops its batch on null.
        if (!villager.m_20086_(nbt))
            return null;
        Captives.markHeld(nbt, nest.id, now);
        // The captive keeps the villager's UUID so it can be matched to the entity when restored.
        Captive c = new Captive(villager.m_20148_(), nbt, 0L, now);
        c.far = true;
        return c;
    }

}
