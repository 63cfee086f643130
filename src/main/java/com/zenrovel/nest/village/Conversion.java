package com.zenrovel.nest.village;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestRecruiting;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.hq.VillageMaps;
import com.zenrovel.nest.secret.Chronicle;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Converts adult, unnamed villagers and wandering traders held in the pens
 * into zombie villagers of the nest once their due day has come. Two paths:
 * the live one, where a Warden opens the pen gate and strikes the captive,
 * and the paper one, where the captive's saved data becomes a resident
 * directly. Both put the convert to Forager work.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Conversion
{
    /** The persistent data key that marks a converted zombie villager. */
    public static final String MARK = "zenrovel_converted";
    /** The chronicle counter for conversions. */
    public static final String CHRONICLE = "converted";

    /** Overworld time of day from which a new captive's count starts a day later. */
    public static final long NIGHT_FROM = 18000L;
    /** Time of day from which the night before the due day counts as the last night. */
    public static final long LAST_NIGHT_FROM = 12000L;
    /** The most captives the nightly pass converts on paper. */
    public static final int PER_NIGHT = 9;
    /** Search radius for a live Warden around the pens' front. */
    public static final double WARDEN_NEAR = 32;
    /** A player this close stops the paper conversion of a captive loose in the pens. */
    public static final double WATCH = 24;
    /** Reach for opening the gate and for the strike. */
    public static final double AT_CAPTIVE = 2.5;
    /** Ticks after which an unfinished walk is given up and left to the paper path. */
    public static final long ACT_MAX = 600;
    /** Ticks between the swing and the conversion. */
    public static final long SWING = 10;
    /** Ticks after the conversion before anyone still in the cell is put out. */
    public static final long LEAVE_WAIT = 100;
    /** The love cooldown set on adults. */
    public static final int NO_LOVE = 1200;

    static final String VILLAGER = "minecraft:villager";
    static final String TRADER = "minecraft:wandering_trader";
    static final String ZOMBIE_VILLAGER = "minecraft:zombie_villager";

    /** Live conversions. */
    public static int testLive;
    /** Converted on paper. */
    public static int testPaper;
    /** The gate opened for someone. */
    public static int testOpened;
    /** A mob was put back out of a cell. */
    public static int testPutOut;

    /** One walk toward one captive. */
    static final class Act
    {
        final UUID captive;
        final UUID warden;
        final int cell;
        final long since;
        /** -1 while the gate is still shut. */
        long opened = -1;
        /** The swing wind-up start. */
        long swung = -1;
        /** The conversion; -1 until it happened. */
        long done = -1;
        /** The zombie villager the conversion made. */
        @Nullable UUID convert;

        Act(final UUID captive, final int cell, final long since, final UUID warden)
        {
            this.captive = captive;
            this.cell = cell;
            this.since = since;
            this.warden = warden;
        }
    }

    /**
     * Keyed by nest id, so each nest has at most one walk at a time; kept in memory only and not
     * saved.
     */
    private static final java.util.Map<Integer, Act> ACTS = new java.util.HashMap<>();
    /** Captives whose walk timed out; they are converted on paper instead. */
    private static final Set<UUID> TO_PAPER = new java.util.HashSet<>();

    private Conversion()
    {
    }

    public static boolean on()
    {
        return SZConfig.villagesConvert();
    }

    public static int nights()
    {
        return SZConfig.villagesConvertNights();
    }

    /** An adult, unnamed villager or wandering trader held in a pen. */
    public static boolean convertible(final Captive captive)
    {
        if (captive.where != Captive.Where.PEN)
        {
            return false;
        }
        final String id = captive.nbt.m_128461_("id");
        return (VILLAGER.equals(id) || TRADER.equals(id))
                && captive.nbt.m_128451_("Age") >= 0 && !captive.nbt.m_128441_("CustomName");
    }

    /** The day a newly counted captive falls due. */
    public static long dueFrom(final long day, final long tod)
    {
        // Day counting starts from the next day once the time of day reaches NIGHT_FROM; for
        // example with 3 nights, day 10 at time 17999 gives due day 13, and at time 18000 gives
        // 14.
        return day + (tod < NIGHT_FROM ? 0 : 1) + nights();
    }

    /** Stamp a captive that has not been counted yet. */
    public static boolean stamp(final Captive captive, final long day, final long tod)
    {
        if (captive.due == -1 && on() && convertible(captive))
        {
            captive.due = dueFrom(day, tod);
            return true;
        }
        return false;
    }

    /** How many nights are left before the conversion, or -1 if none is due. */
    public static long nightsLeft(final Captive captive, final long day)
    {
        return captive.due == -1 || !convertible(captive) ? -1 : Math.max(0, captive.due - day);
    }

    /** Whether this is the last night before the captive's due day. */
    public static boolean lastNight(final Captive captive, final long day, final long tod)
    {
        // True only on the evening of the day before the due day: with due day 14, on day 13 from
        // time 12000 onward.
        return on() && captive.due != -1 && convertible(captive)
                && captive.due == day + 1 && tod >= LAST_NIGHT_FROM;
    }

    /** Moves every due day back by the given number of days. */
    public static void shift(final NestBank bank, final int days)
    {
        for (final Captive captive : bank.captives)
        {
            if (captive.due != -1)
            {
                // Clamped at 0 so a large shift never yields a negative day, which could collide
                // with the -1 that means not counted.
                captive.due = Math.max(0, captive.due - days);
            }
        }
    }

    /**
     * The nightly pass: while the nest has a Warden, due captives kept inside
     * the pens are converted on paper.
     *
     * @param room free resident slots
     * @return the slots left
     */
    public static int nightly(final Nest nest, final NestBank bank, final long day,
                              final long gameTime, int room)
    {
        if (!on() || bank.captives.isEmpty())
        {
            return room;
        }
        final boolean warden = Wardens.count(nest, bank) > 0;
        boolean changed = false;
        int done = 0;
        // Iterates a copy because converted captives are removed from bank.captives inside the
        // loop.
        for (final Captive captive : new ArrayList<>(bank.captives))
        {
            if (!convertible(captive))
            {
                continue;
            }
            if (captive.due == -1)
            {
                // Counted here without the time-of-day offset that dueFrom adds, and only made due
                // from a later pass.
                captive.due = day + nights();
                changed = true;
                continue;
            }
            // The PER_NIGHT limit counts only actual conversions; captives skipped for any reason
            // do not use it up.
            if (!warden || captive.out || captive.due > day || done >= PER_NIGHT)
            {
                continue;
            }
            // without a free slot a plain resident has to make way; stop if there is none
            if (room <= 0 && !NestSim.hasPlain(nest))
            {
                break;
            }
            final NestBank.Sleeper sleeper = toResident(nest, captive, day, gameTime);
            if (sleeper == null)
            {
                continue;
            }
            // A free slot is used up first; only when none is left is a plain resident swapped out
            // to make way.
            if (room > 0)
            {
                room--;
            }
            else
            {
                NestSim.swapPlain(nest);
            }
            bank.captives.remove(captive);
            bank.sleepers.add(sleeper);
            Hands.enlist(nest, sleeper, day);
            done++;
        }
        if (done > 0)
        {
            converted(nest, day, done);
            testPaper += done;
            ZenroVel.LOGGER.info("Nest {}: the Warden converted {} captive(s) in the pens (on paper)",
                    nest.id, done);
        }
        if (done > 0 || changed)
        {
            bank.m_77762_();
        }
        return room;
    }

    /**
     * The saved zombie villager resident for a captive, at Forager work;
     * {@code null} when this one may not be converted.
     */
    @Nullable
    public static NestBank.Sleeper toResident(final Nest nest, final Captive captive,
                                              final long day, final long gameTime)
    {
        final CompoundTag from = captive.nbt;
        final String id = from.m_128461_("id");
        final boolean villager = VILLAGER.equals(id);
        // Repeats the checks of convertible except the pen location, so the paper path also
        // refuses babies, named mobs and other kinds here.
        if ((!villager && !TRADER.equals(id)) || from.m_128451_("Age") < 0
                || from.m_128441_("CustomName"))
        {
            return null;
        }
        final CompoundTag nbt = new CompoundTag();
        nbt.m_128359_("id", ZOMBIE_VILLAGER);
        for (final String key : new String[] {"Pos", "Rotation"})
        {
            if (from.m_128441_(key))
            {
                nbt.m_128365_(key, from.m_128423_(key).m_6426_());
            }
        }
        // a villager keeps its own data; anyone else gets a plain one
        if (villager && from.m_128425_("VillagerData", 10))
        {
            for (final String key : new String[] {"VillagerData", "Offers", "Xp", "Gossips"})
            {
                if (from.m_128441_(key))
                {
                    nbt.m_128365_(key, from.m_128423_(key).m_6426_());
                }
            }
        }
        else
        {
            final CompoundTag data = new CompoundTag();
            data.m_128359_("type", "minecraft:plains");
            data.m_128359_("profession", "minecraft:none");
            data.m_128405_("level", 1);
            nbt.m_128365_("VillagerData", data);
        }
        // A fresh UUID, so the resident never shares an identity with the captive it replaces.
        final UUID uuid = UUID.randomUUID();
        nbt.m_128362_("UUID", uuid);
        nbt.m_128350_("Health", 20f);
        nbt.m_128379_("IsBaby", false);
        nbt.m_128379_("PersistenceRequired", true);

        // forge data: the conversion mark and the nest link
        final CompoundTag tag = new CompoundTag();
        final CompoundTag mark = markTag(nest.id, day, captive);
        // The trade is read from the copied data, so a plain convert with no profession may give
        // none and the mark then carries no Trade key.
        final Trade trade = Trade.ofSaved(nbt);
        if (trade != null)
        {
            mark.m_128359_("Trade", trade.key());
        }
        tag.m_128365_(MARK, mark);
        tag.m_128365_("zenrovel_nest", new NestLink(nest.id, Job.FORAGER, true, gameTime).save());
        nbt.m_128365_("ForgeData", tag);
        return new NestBank.Sleeper(uuid, nbt, ResidentKind.ofSaved(nbt, Job.FORAGER),
                Job.FORAGER, -1, gameTime);
    }

    /** The mark a new convert carries: nest, day, home and the captive's flags. */
    static CompoundTag markTag(final int nest, final long day, final Captive captive)
    {
        final CompoundTag tag = new CompoundTag();
        tag.m_128405_("Nest", nest);
        tag.m_128356_("Day", day);
        tag.m_128356_("Home", captive.home);
        if (captive.far)
        {
            tag.m_128379_("Far", true);
        }
        if (captive.born)
        {
            tag.m_128379_("Born", true);
        }
        return tag;
    }

    /** Whether the entity carries the conversion mark. */
    public static boolean isConvert(@Nullable final Entity entity)
    {
        return entity != null && entity.getPersistentData().m_128441_(MARK);
    }

    /** Book count for both paths: the village, the chronicle and the maps. */
    private static void converted(final Nest nest, final long day, final int count)
    {
        nest.village.converted += count;
        Chronicle.bump(nest, day, CHRONICLE, count);
        VillageMaps.fact(nest);
    }

    /** Does a walk work this cell right now? */
    public static boolean working(final int nestId, final int cell)
    {
        final Act act = ACTS.get(nestId);
        return act != null && act.cell == cell;
    }

    public static boolean acting(final int nestId)
    {
        return ACTS.containsKey(nestId);
    }

    /** The cell whose gate this warden has to open right now (-1 otherwise). */
    public static int gateFor(final int nestId, final UUID warden)
    {
        final Act act = ACTS.get(nestId);
        return act != null && act.opened < 0 && act.done < 0 && act.warden.equals(warden)
                ? act.cell : -1;
    }

    /** The captive this warden is walking to, once the gate is open. */
    @Nullable
    public static Mob captiveFor(final ServerLevel level, final int nestId, final UUID warden)
    {
        final Act act = ACTS.get(nestId);
        if (act == null || act.opened < 0 || act.done >= 0 || !act.warden.equals(warden)
                || !(level.m_8791_(act.captive) instanceof Mob mob) || !mob.m_6084_())
        {
            return null;
        }
        return mob;
    }

    /**
     * One tick: stamps due days, advances a running walk, or starts one for a
     * due captive loose in the pens, converting it on paper when no Warden can
     * walk and no player is near.
     *
     * @return whether the bank changed
     */
    public static boolean tick(final ServerLevel level, final Nest nest, final NestBank bank,
                               @Nullable final Pens pens, final long time, final boolean peaceful)
    {
        final Act act = ACTS.get(nest.id);
        // An unfinished walk keeps being stepped even after the captives are gone or conversion is
        // turned off, so its gate still gets closed.
        if (act == null && (bank.captives.isEmpty() || !on()))
        {
            return false;
        }
        final ServerLevel overworld = level.m_7654_().m_129783_();
        final long day = ModDays.day(overworld);
        // Time of day is taken from the overworld clock, whatever level the nest is in.
        final long tod = overworld.m_46468_() % 24000;
        boolean dirty = false;
        for (final Captive captive : bank.captives)
        {
            dirty |= stamp(captive, day, tod);
        }
        if (act != null)
        {
            // A running walk blocks starting a second one for this nest; ACTS holds one walk per
            // nest.
            return step(level, nest, bank, pens, act, time) || dirty;
        }
        if (peaceful || pens == null || !pens.done(nest) || Handover.active(nest.id)
                || Wardens.count(nest, bank) == 0)
        {
            return dirty;
        }
        for (final Captive captive : bank.captives)
        {
            if (!captive.out || !convertible(captive) || captive.due == -1 || captive.due > day
                    || Handover.busy(captive.uuid))
            {
                continue;
            }
            if (!(level.m_8791_(captive.uuid) instanceof Mob mob) || !mob.m_6084_() || mob.m_8077_())
            {
                continue;
            }
            final int cell = pens.cellAt(mob.m_20182_());
            if (cell < 0)
            {
                continue;
            }
            // both paths need a free slot or a plain resident to swap out
            if (!room(level, nest, false))
            {
                // Without room no captive can be converted this tick, so the scan stops rather
                // than trying the rest.
                return dirty;
            }
            // A captive whose walk timed out before is never walked again; it only gets the paper
            // path.
            final Mob warden = TO_PAPER.contains(captive.uuid) ? null
                    : Wardens.live(level, nest, net.minecraft.world.phys.Vec3.m_82512_(pens.front()),
                    WARDEN_NEAR);
            final BlockPos gate = pens.gate(cell);
            // A walk starts only where the gate block is ticking and really is a gate, otherwise
            // the warden could never open it.
            if (warden != null && NestAccess.entityTicking(level, gate)
                    && Pens.isGate(NestAccess.state(level, gate)))
            {
                ACTS.put(nest.id, new Act(captive.uuid, cell, time, warden.m_20148_()));
                return dirty;
            }
            // no walk possible: convert on paper, but only with no player near
            if (NestManager.playerWithin(level, mob.m_20182_(), WATCH, true)
                    || !Pens.bank(captive, mob))
            {
                return dirty;
            }
            // The captive leaves the paper list now that it is converted or tried; paperNow may
            // still fail for lack of room.
            TO_PAPER.remove(captive.uuid);
            paperNow(level, nest, bank, captive);
            return true;
        }
        return dirty;
    }

    private static boolean step(final ServerLevel level, final Nest nest, final NestBank bank,
                                @Nullable final Pens pens, final Act act, final long time)
    {
        // the pens are gone or changed: the walk is over
        if (pens == null || !pens.done(nest) || act.cell >= pens.cells())
        {
            end(level, nest, pens, act);
            return false;
        }
        final Mob wardenMob = level.m_8791_(act.warden) instanceof Mob mob && mob.m_6084_() ? mob : null;
        if (act.done < 0)
        {
            final Captive captive = record(bank, act.captive);
            final Mob mob = captive != null && captive.out
                    && level.m_8791_(captive.uuid) instanceof Mob m && m.m_6084_() ? m : null;
            // ACT_MAX is measured from the walk's start, so every phase up to the conversion
            // shares one 600-tick budget.
            final boolean late = time - act.since >= ACT_MAX;
            // The walk goes on only while the captive is loose in the same cell, the warden lives,
            // conversion is on and the nest still has a Warden.
            final boolean safe = mob != null && wardenMob != null && !late && on()
                    && Wardens.count(nest, bank) != 0 && pens.cellAt(mob.m_20182_()) == act.cell;
            if (!safe)
            {
                // a walk that timed out leaves the captive to the paper path
                if (mob != null && late)
                {
                    TO_PAPER.add(act.captive);
                }
                end(level, nest, pens, act);
                return false;
            }
            // Held every tick so the captive stays put while the warden comes in.
            hold(mob);
            if (act.opened < 0)
            {
                if (wardenMob.m_20182_().m_82554_(
                        net.minecraft.world.phys.Vec3.m_82539_(pens.gateFront(act.cell))) <= AT_CAPTIVE)
                {
                    Handover.setGate(level, pens, act.cell, true);
                    testOpened++;
                    // Only cells 0 to 30 get a bit in gatesHeld, so the shift stays inside the
                    // positive range of an int; a gate in cell 31 or higher opens without being
                    // recorded there.
                    if (act.cell < 31)
                    {
                        nest.village.gatesHeld |= 1 << act.cell;
                    }
                    act.opened = time;
                    NestManager.data(level).m_77762_();
                }
                // Each tick does at most one phase: open the gate, swing, then convert after SWING
                // ticks.
                return false;
            }
            if (act.swung < 0)
            {
                if (wardenMob.m_20270_(mob) <= AT_CAPTIVE)
                {
                    wardenMob.m_21563_().m_148051_(mob);
                    wardenMob.m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
                    act.swung = time;
                }
                return false;
            }
            if (time - act.swung < SWING)
            {
                return false;
            }
            // A failed live conversion just ends the walk; the captive stays in the bank and is
            // not marked for the paper path.
            final net.minecraft.world.entity.monster.ZombieVillager z = convertLive(level, nest, bank, captive, mob);
            if (z == null)
            {
                end(level, nest, pens, act);
                return false;
            }
            act.done = time;
            act.convert = z.m_20148_();
            // send the convert out of the cell
            final BlockPos out = pens.gateFront(act.cell);
            z.m_21573_().m_26519_(out.m_123341_() + 0.5, out.m_123342_(), out.m_123343_() + 0.5, 1.0D);
            // The bank changed here because the captive was removed in convertLive.
            return true;
        }
        // after the conversion: walk everyone out, put out who is still inside after LEAVE_WAIT
        boolean in = false;
        final BlockPos out = pens.gateFront(act.cell);
        for (final UUID uuid : new UUID[] {act.warden, act.convert})
        {
            if (uuid == null || !(level.m_8791_(uuid) instanceof Mob mob) || !mob.m_6084_()
                    || pens.cellAt(mob.m_20182_()) != act.cell)
            {
                continue;
            }
            // Mobs still in the cell LEAVE_WAIT ticks after the conversion are moved to the gate's
            // front; until then they are asked to walk out.
            if (time - act.done >= LEAVE_WAIT)
            {
                mob.m_7678_(out.m_123341_() + 0.5, out.m_123342_(), out.m_123343_() + 0.5,
                        mob.m_146908_(), 0F);
            }
            else
            {
                in = true;
                // The warden is not sent out here; only the convert is.
                if (mob != wardenMob)
                {
                    mob.m_21573_().m_26519_(out.m_123341_() + 0.5, out.m_123342_(), out.m_123343_() + 0.5, 1.0D);
                }
            }
        }
        // The walk ends only once neither the warden nor the convert is in the cell, or both were
        // put out this tick.
        if (!in)
        {
            end(level, nest, pens, act);
        }
        return false;
    }

    /** The walk is over: put out who is still inside and close the gate again. */
    private static void end(final ServerLevel level, final Nest nest, @Nullable final Pens pens, final Act act)
    {
        // Removed first, so the walk is over even when the early return below skips the putting
        // out and the closing.
        ACTS.remove(nest.id);
        // With the gate never opened nobody went in, so there is nothing to put out or close.
        if (act.opened < 0 || pens == null || act.cell >= pens.cells())
        {
            return;
        }
        final BlockPos out = pens.gateFront(act.cell);
        // A mob standing in the gate block is not inside the cell by cellAt, but leaving it there
        // would block the gate from closing, so it counts as inside.
        final AABB gateway = new AABB(pens.gate(act.cell)); // mobs standing in the gateway count as inside
        for (final UUID uuid : new UUID[] {act.warden, act.convert})
        {
            if (uuid != null && level.m_8791_(uuid) instanceof Mob mob && mob.m_6084_()
                    && (pens.cellAt(mob.m_20182_()) == act.cell || mob.m_20191_().m_82381_(gateway)))
            {
                mob.m_21573_().m_26573_();
                mob.m_7678_(out.m_123341_() + 0.5, out.m_123342_(), out.m_123343_() + 0.5,
                        mob.m_146908_(), 0F);
                testPutOut++;
            }
        }
        // only close the gate where its surroundings are loaded
        if (NestAccess.loadedAround(level, pens.gate(act.cell)))
        {
            Handover.setGate(level, pens, act.cell, false);
        }
        final BlockState at = NestAccess.state(level, pens.gate(act.cell));
        final boolean shut = at != null && (!Pens.isGate(at)
                || !at.m_61143_(net.minecraft.world.level.block.FenceGateBlock.f_53341_));
        if (shut && act.cell < 31)
        {
            // Clears the held bit only when the gate is seen shut or is no longer a gate at all;
            // an unloaded block (null state) leaves the bit set, so a gate that could not be
            // closed stays on record.
            nest.village.gatesHeld &= ~(1 << act.cell);
        }
        NestManager.data(level).m_77762_();
    }

    private static void hold(final Mob mob)
    {
        // A 30-tick effect renewed every step, so it ends soon after the walk stops holding the
        // captive.
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 9, false, false));
        mob.m_21573_().m_26573_();
        if (mob instanceof Villager villager)
        {
            villager.m_6274_().m_21936_(net.minecraft.world.entity.ai.memory.MemoryModuleType.f_26370_);
        }
    }

    @Nullable
    static Captive record(final NestBank bank, final UUID uuid)
    {
        for (final Captive captive : bank.captives)
        {
            if (captive.uuid.equals(uuid))
            {
                return captive;
            }
        }
        return null;
    }

    private static boolean room(final ServerLevel level, final Nest nest, final boolean take)
    {
        // Below the recruiting cap there is a free slot; at the cap only a plain resident that can
        // be swapped out makes room.
        if (NestManager.population(level, nest) < NestRecruiting.cap(nest))
        {
            return true;
        }
        // With take true a plain resident is swapped out right away; with false this only checks
        // that one could be.
        return take ? NestSim.swapPlain(nest) : NestSim.hasPlain(nest);
    }

    /** Converts a captive on paper right away, if there is room. */
    static boolean paperNow(final ServerLevel level, final Nest nest, final NestBank bank,
                            final Captive captive)
    {
        final long day = Chronicle.day(level);
        final NestBank.Sleeper sleeper = toResident(nest, captive, day, level.m_46467_());
        // toResident comes first so no resident is swapped out for a captive that cannot be
        // converted.
        if (sleeper == null || !room(level, nest, true))
        {
            return false;
        }
        bank.captives.remove(captive);
        bank.sleepers.add(sleeper);
        Hands.enlist(nest, sleeper, day);
        bank.m_77762_();
        converted(nest, day, 1);
        NestManager.data(level).m_77762_();
        testPaper++;
        ZenroVel.LOGGER.info("Nest {}: the Warden converted a captive (on paper, nobody near)", nest.id);
        return true;
    }

    /**
     * The live conversion: the captive turns into a zombie villager in place,
     * which then joins the nest; {@code null} if it may not be converted.
     */
    @Nullable
    static net.minecraft.world.entity.monster.ZombieVillager convertLive(
            final ServerLevel level, final Nest nest, final NestBank bank, final Captive captive,
            final Mob mob)
    {
        // Room is only checked here; a plain resident is swapped out further down, after the
        // convert exists.
        if (mob.m_6162_() || mob.m_8077_() || !(mob instanceof net.minecraft.world.entity.npc.AbstractVillager)
                || !room(level, nest, false)
                || !net.minecraftforge.event.ForgeEventFactory.canLivingConvert(mob,
                net.minecraft.world.entity.EntityType.f_20530_, timer -> {}))
        {
            return null;
        }
        final net.minecraft.world.entity.monster.ZombieVillager z =
                mob.m_21406_(net.minecraft.world.entity.EntityType.f_20530_, false);
        if (z == null)
        {
            return null;
        }
        z.m_6518_(level, level.m_6436_(z.m_20183_()),
                net.minecraft.world.entity.MobSpawnType.CONVERSION,
                new net.minecraft.world.entity.monster.Zombie.ZombieGroupData(false, true), null);
        if (mob instanceof Villager villager)
        {
            // carry over profession, gossips, offers and xp
            z.m_34375_(villager.m_7141_());
            z.m_34391_(villager.m_35517_().m_262795_(net.minecraft.nbt.NbtOps.f_128958_));
            z.m_34411_(villager.m_6616_().m_45388_());
            z.m_34373_(villager.m_7809_());
        }
        else
        {
            z.m_34375_(z.m_7141_()
                    .m_35565_(net.minecraft.world.entity.npc.VillagerProfession.f_35585_).m_35561_(1));
        }
        z.m_6863_(false);
        z.m_21530_();
        // the conversion mark
        final long day = Chronicle.day(level);
        final CompoundTag mark = markTag(nest.id, day, captive);
        final Trade trade = mob instanceof Villager villager
                ? Trade.ofProfession(String.valueOf(net.minecraftforge.registries.ForgeRegistries
                .VILLAGER_PROFESSIONS.getKey(villager.m_7141_().m_35571_())))
                : null;
        if (trade != null)
        {
            mark.m_128359_("Trade", trade.key());
        }
        z.getPersistentData().m_128365_(MARK, mark);

        bank.captives.remove(captive);
        bank.m_77762_();
        Captives.untrack(mob.m_20148_());
        // make way for the convert when the nest is full
        if (NestManager.population(level, nest) >= NestRecruiting.cap(nest))
        {
            NestSim.swapPlain(nest);
        }
        NestRecruiting.adopt(level, nest, z, NestRecruiting.Source.CONVERTED);
        Hands.enlist(nest, z, day);
        // Forge is told of the conversion only after the convert carries its mark and belongs to
        // the nest.
        net.minecraftforge.event.ForgeEventFactory.onLivingConvert(mob, z);
        level.m_5898_(null, 1026, z.m_20183_(), 0);
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123762_, z.m_20185_(),
                z.m_20186_() + 1.0, z.m_20189_(), 8, 0.3, 0.5, 0.3, 0.02);
        converted(nest, day, 1);
        NestManager.data(level).m_77762_();
        testLive++;
        ZenroVel.LOGGER.info("Nest {}: the Warden converted a captive at the pens", nest.id);
        return z;
    }

    /** Gives an adult with little love cooldown left a fresh one, so it does not breed soon. */
    static void noLove(final Mob mob)
    {
        if (mob instanceof net.minecraft.world.entity.AgeableMob ageable && !ageable.m_6162_()
                && ageable.m_146764_() < 600)
        {
            ageable.m_146762_(NO_LOVE);
        }
    }

    // breeding of captives

    @SubscribeEvent
    public static void onBaby(final BabyEntitySpawnEvent event)
    {
        // A birth is cancelled if either parent is a captive not kept in a zoo; unmarked parents
        // never cancel it.
        if (notZoo(event.getParentA()) || notZoo(event.getParentB()))
        {
            event.setCanceled(true);
        }
    }

    static boolean notZoo(@Nullable final Mob mob)
    {
        final Captives.Mark marked = mob != null ? Captives.mark(mob) : null;
        if (marked == null)
        {
            return false;
        }
        // raid captives never breed; the others only while kept in a zoo
        if (marked.raid() != 0 || !(mob.m_9236_() instanceof ServerLevel level))
        {
            return true;
        }
        final ServerLevel overworld = level.m_7654_().m_129783_();
        final Nest nest = NestManager.byId(overworld, marked.nest());
        final Captive captive = nest != null
                ? record(NestManager.bank(overworld, nest), mob.m_20148_()) : null;
        // A marked mob whose nest or bank record is gone counts as not in a zoo.
        return captive == null || captive.where != Captive.Where.ZOO;
    }

    // command

    /**
     * Converts the due captives now ({@code all}: every convertible one):
     * by a walk where a Warden can go, on paper otherwise.
     *
     * @return how many were converted or walks started; -2 when conversion is
     *         off, -1 without a Warden
     */
    public static int command(final ServerLevel level, final Nest nest, final boolean all)
    {
        if (!on())
        {
            return -2;
        }
        final NestBank bank = NestManager.bank(level, nest);
        if (Wardens.count(nest, bank) == 0)
        {
            return -1;
        }
        final long day = Chronicle.day(level);
        final long tod = level.m_7654_().m_129783_().m_46468_() % 24000;
        final Pens pens = Pens.of(nest, NestManager.layoutCached(nest));
        final Mob warden = pens == null || !pens.done(nest) ? null
                : Wardens.live(level, nest, net.minecraft.world.phys.Vec3.m_82512_(pens.front()), WARDEN_NEAR);
        int turned = 0;
        for (final Captive captive : new ArrayList<>(bank.captives))
        {
            if (!convertible(captive))
            {
                continue;
            }
            // all: everything is due now; otherwise stamp the ones not counted yet
            if (all)
            {
                // With all, every convertible captive is made due today, overwriting any later due
                // day.
                captive.due = day;
            }
            else if (captive.due == -1)
            {
                captive.due = dueFrom(day, tod);
            }
            final Act act = ACTS.get(nest.id);
            // The captive already being walked to is skipped so it is not also converted on paper.
            if (captive.due > day || act != null && act.captive.equals(captive.uuid))
            {
                continue;
            }
            if (!captive.out)
            {
                // Captives kept inside the pens go straight to the paper path, with no player
                // check.
                turned += paperNow(level, nest, bank, captive) ? 1 : 0;
                continue;
            }
            final Mob mob = level.m_8791_(captive.uuid) instanceof Mob m && m.m_6084_() ? m : null;
            // Named mobs are skipped, so a captive named after being stamped never converts.
            if (mob != null && mob.m_8077_())
            {
                continue;
            }
            final int cell = mob != null && pens != null ? pens.cellAt(mob.m_20182_()) : -1;
            // act is read before the loop body changes ACTS, so at most one walk starts per call;
            // later loose captives go to the paper path.
            if (mob != null && act == null && warden != null && cell >= 0
                    && !Handover.active(nest.id) && room(level, nest, false))
            {
                ACTS.put(nest.id, new Act(captive.uuid, cell, level.m_46467_(), warden.m_20148_()));
                turned++;
            }
            else if (mob != null && Pens.bank(captive, mob)) // no walk: convert on paper
            {
                turned += paperNow(level, nest, bank, captive) ? 1 : 0;
            }
        }
        // Always marked dirty, since due days may have been written even when nothing converted.
        bank.m_77762_();
        return turned;
    }

    // lifecycle

    public static void forget(final int nestId)
    {
        ACTS.remove(nestId);
    }

    /** Ends every walk and closes its gate. */
    public static void shutAll(final ServerLevel level)
    {
        // Iterates a copy because end removes entries from ACTS.
        for (final java.util.Map.Entry<Integer, Act> entry : new ArrayList<>(ACTS.entrySet()))
        {
            final Nest nest = NestManager.byId(level, entry.getKey());
            if (nest != null)
            {
                end(level, nest, Pens.of(nest, NestManager.layoutCached(nest)), entry.getValue());
            }
        }
        // Clears walks whose nest could not be found, which end was never called for.
        ACTS.clear();
    }

    public static void clear()
    {
        ACTS.clear();
        // Unlike forget, this also drops the paper list, so timed-out captives may be walked
        // again.
        TO_PAPER.clear();
    }
}
