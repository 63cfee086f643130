/*
 * Holds one nest's whole state: fields that persist through a compound tag, then runtime fields
 * that start at their defaults on each load. load builds a Nest from a tag, clamping counts,
 * indices and doubles into fixed ranges, and save writes the persisted fields back. Both carry
 * keys they do not recognise through an unknown tag, so load followed by save keeps them. The
 * nested Marks, LiveEntry, Tonight, Moon, Ore, Treasure and Stats types follow the same load/save
 * pattern, each with its own key set. Static helpers look up base population and pacing values for
 * a stage from fixed tables.
 */
package com.zenrovel.nest;

import com.zenrovel.nest.crow.CrowFlock;
import com.zenrovel.nest.farm.Garden;
import com.zenrovel.nest.farm.Kennel;
import com.zenrovel.nest.forge.ForgeState;
import com.zenrovel.nest.forge.LarderState;
import com.zenrovel.nest.hq.Dossiers;
import com.zenrovel.nest.plan.MineSegment;
import com.zenrovel.nest.plan.NestPlan;
import com.zenrovel.nest.scout.Scouts;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestScribe;
import com.zenrovel.nest.secret.Secrets;
import com.zenrovel.nest.village.Cowboys;
import com.zenrovel.warrior.Warband;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * State of one nest: the persisted fields saved by {@link #save()}, followed by runtime caches.
 */
public final class Nest {
    /**
     * Number of stages; it sizes stageEnd and the Marks work array, and it is the upper bound when
     * stage numbers are clamped.
     */
    public static final int STAGES = 4;
    /** Upper bound on tracked live entries; extra entries are dropped on load. */
    public static final int MAX_LIVE = 64;
    /**
     * Values of a unitState entry. load clamps every byte into PENDING..BLOCKED, so a stored 7
     * comes back as BLOCKED and a stored -2 as PENDING.
     */
    public static final byte PENDING = 0, BUILDING = 1, DONE = 2, BLOCKED = 3;
    /** Mine growth bounds; the HARD value is the ceiling applied on load. */
    public static final int MINE_EXTEND_CAP = 36, MINE_EXTEND_HARD = 65_536;
    /**
     * A long sentinel; several long fields in this class use -1 to mean unset.
     */
    public static final long NEVER = -1L;
    /** Base population caps for stages 1..4. */
    private static final int[] POP_CAP = {20, 35, 50, 70};
    /** Base population needed to reach stages 2..4. */
    private static final int[] STAGE_NEED = {8, 14, 20};
    /** Base days for stages 2..4. */
    private static final int[] PACE = {2, 5, 8};
    /** Keys read by {@link #load}; any others are carried through unchanged. */
    private static final Set<String> KEYS = Set.of(new String[]{"Id", "State", "Plan", "StageEnd", "Marks", "Stage",
            "Planned", "WorkCarry", "UnitPlaced", "UnitState", "UnitSkips", "UnitHazards", "UnitBuilt", "Mines",
            "MinesDone", "MineCredits", "Founded", "StageDay", "LastDay", "LastSim", "GateSealed", "GateMask", "Heart",
            "HeartPlaced", "HeartFrom", "Live", "Virtual", "KeeperDied", "Dissolved", "FoundersBack", "Tonight", "Moon",
            "Ore", "Treasure", "Stats", "Memory", "Forge", "Larder", "MineExtend", "MineMiss", "MineBase", "Crows",
            "OreStore", "Extras", "Secrets", "Chronicle", "Scribe", "Garden", "Warband", "Dossiers", "MapSeq",
            "Village", "Scout", "Garden2", "Fed", "FedNights", "Kennel"});

    /**
     * Fixed by the constructor and saved under Id; load passes the stored value straight to the
     * constructor.
     */
    public final int id;
    public NestState state = NestState.FOUNDING;
    public NestPlan plan;
    /** Cumulative unit-list end index for each stage. */
    public int[] stageEnd = new int[4];
    /**
     * NONE holds -1 for every index, null positions and an empty work array, so an unset value can
     * be told apart from a real index 0.
     */
    public Marks marks = Marks.NONE;
    public int stage = 1;
    public int planned;
    public double workCarry;
    /**
     * The unit arrays run in parallel and are indexed by unit. ensureUnits and resetUnits give all
     * of them, plus the runtime retries array, the same length. load copies each array at the
     * length it was stored with.
     */
    public int[] unitPlaced = new int[0];
    public byte[] unitState = new byte[0];
    /**
     * Kept as shorts in memory but stored as an int array. save widens each value and load narrows
     * it again.
     */
    public short[] unitSkips = new short[0];
    /** Per-unit hazard memory, persisted. */
    public byte[] unitHazards = new byte[0];
    /** Per-unit built flags, persisted. */
    public byte[] unitBuilt = new byte[0];

    public final List<MineSegment> mines = new ArrayList<>();
    public int minesDone;
    /**
     * load clamps this to 0..210 and reads NaN as 0.
     */
    public double mineCredits;

    public long founded;
    public long stageDay;
    public long lastDay;
    public long lastSim;
    public boolean gateSealed;
    public int gateMask;

    @Nullable public BlockPos heart;
    public boolean heartPlaced;
    @Nullable public BlockPos heartFrom;

    public final List<LiveEntry> live = new ArrayList<>();         // individually tracked members
    /** All other members, kept only as counts per kind. */
    public final Object2IntLinkedOpenHashMap<String> virtual = new Object2IntLinkedOpenHashMap<>();
    /**
     * -1 means no death is recorded. load uses -1 when the key is absent, and save always writes
     * the value, so -1 survives a restart.
     */
    public long keeperDied = -1;
    /** The founders' surviving share, clamped to 0..2 on load. */
    public int foundersBack;

    public final Tonight tonight = new Tonight();
    public final Moon moon = new Moon();
    public final Ore ore = new Ore();
    public final Treasure treasure = new Treasure();
    public final Stats stats = new Stats();
    public NestMemory memory = new NestMemory();
    public final ForgeState forge = new ForgeState();
    public final LarderState larder = new LarderState();
    public final CrowFlock crows = new CrowFlock();
    /**
     * This state and the ones after it are written only when saved() or a non-empty check allows
     * it. On load, their load methods still receive whatever sits under that key.
     */
    public final OreStore.State oreStore = new OreStore.State();
    /**
     * load keeps at most 32 entries; any further stored entries are dropped.
     */
    public final List<Extra> extras = new ArrayList<>();
    public final Secrets.State secrets = new Secrets.State();
    public final Chronicle.State chronicle = new Chronicle.State();
    public final NestScribe.State scribe = new NestScribe.State();
    /** The village flock's ledger. */
    public final Cowboys.State village = new Cowboys.State();
    public final Garden.State garden = new Garden.State();
    /** The second garden's ledger. */
    public final Garden.State garden2 = new Garden.State();
    /**
     * Written only when true. load reads the absent key as false, so both values survive a round
     * trip.
     */
    public boolean fed;
    /** Nights counted since the last feed; persisted. */
    public int fedNights;
    public final Kennel.State kennel = new Kennel.State();
    public final Warband.State warband = new Warband.State();
    public final Dossiers dossiers = new Dossiers();
    /**
     * load raises a negative stored value to 0, and save writes the value only when it is
     * positive.
     */
    public int mapSeq;
    public final Scouts.State scout = new Scouts.State();

    /**
     * load clamps this to 0..MINE_EXTEND_HARD, so a stored 100000 becomes 65536.
     */
    public int mineExtend;
    public int mineMiss;
    /** The floor mine growth measures from. -1 = unset. */
    public int mineBase = -1;

    /**
     * Holds the top-level keys that load did not list in KEYS. save starts its tag from this and
     * then writes its own keys over it.
     */
    private CompoundTag unknown = new CompoundTag();

    // --- runtime state, not persisted ---
    public NestTemp temp = NestTemp.COLD;
    public long hotSince;
    public long lastNearTick;
    public long coldSince;
    public double nearestSq = Double.MAX_VALUE;

    @Nullable public AbandonCause cause;
    /**
     * Declared among the runtime fields but persisted. load reads Dissolved, and save writes it
     * only when true.
     */
    public boolean dissolved;
    public int nights;
    /**
     * Resized together with the unit arrays but never saved. After load it stays empty until
     * ensureUnits or resetUnits runs.
     */
    public int[] retries = new int[0];
    @Nullable public NestPlan checkedPlan;
    public long mineRetryAt;
    public int mineTry;
    @Nullable public MineSegment mineBest;
    public int mineBestOre = -1;

    public boolean griefing;
    public long griefingAt = Long.MIN_VALUE;
    @Nullable public NestClock.Phase clockPhase;

    public boolean jobsDirty = true;
    public boolean hatchNight;
    public long nextHatch;
    /**
     * The LinkedHashSet keeps UUIDs in insertion order and ignores a UUID that is already queued.
     */
    public final LinkedHashSet<UUID> wakeQueue = new LinkedHashSet<>();
    /** Burrows waiting to be opened at dusk. */
    public final IntArrayList wakeBurrows = new IntArrayList();
    public int guardsLive;

    public long heartAlarmAt = -4611686018427387904L;
    public long duskAt = -4611686018427387904L;
    /** Tick until which daylight wake lasts. */
    public long wakeUntil;
    public boolean letGo;
    public int liveLoaded;
    @Nullable public NestConstruction.Site site;
    public int dayCrewWanted;
    /** Whether the sleep burrows have been dug. */
    public boolean burrowsBuilt = true;
    public boolean workersOut;
    public long faultUntil;

    public boolean raidOut;
    public int raidGen;
    public int raidLive;
    /** The raid reasoner's last explanation and the day it was recorded. */
    @Nullable public String raidWhy;
    /**
     * -1 until the first explanation is recorded. villageWhyDay below follows the same convention.
     */
    public long raidWhyDay = -1;
    /** Same for the village shift. */
    @Nullable public String villageWhy;
    public long villageWhyDay = -1;
    public long smithAt;
    public long bellAt = -2305843009213693952L;

    public int crowGen;
    public int crowTry;
    public boolean crowUnloaded;
    public long crowCheckAt;
    public long crowAlarmUntil = -2305843009213693952L;
    public long crowGleanDay = -1;
    public long crowGleanAt;
    public int gardenTry;
    public boolean gardenUnloaded;
    /** Same counters for the second garden. */
    public int garden2Try;
    public boolean garden2Unloaded;
    public long gardenCheckAt;
    /** Revision counter for {@link #extras}. */
    public int extrasRev;

    /**
     * Every other field starts at its declared default; load overwrites the persisted ones
     * afterward.
     */
    public Nest(int id, NestPlan plan) {
        this.id = id;
        this.plan = plan;
    }

    /**
     * Resizes only the arrays whose length differs from count. Arrays.copyOf keeps the leading
     * entries and zero-fills any growth. Growing from 3 to 5 keeps three values and adds two
     * zeros, which is PENDING in unitState. Shrinking cuts entries off the tail.
     */
    public void ensureUnits(int count) {
        if (unitPlaced.length != count) unitPlaced = Arrays.copyOf(unitPlaced, count);
        if (unitState.length != count) unitState = Arrays.copyOf(unitState, count);
        if (unitSkips.length != count) unitSkips = Arrays.copyOf(unitSkips, count);
        if (unitHazards.length != count) unitHazards = Arrays.copyOf(unitHazards, count);
        if (unitBuilt.length != count) unitBuilt = Arrays.copyOf(unitBuilt, count);
        if (retries.length != count) retries = Arrays.copyOf(retries, count);
    }

    /**
     * Unlike ensureUnits, this discards every per-unit value except the unitBuilt bits, so each
     * unit starts again as PENDING with zero placed blocks, skips, hazards and retries.
     */
    public void resetUnits(int count) {
        unitPlaced = new int[count];
        unitState = new byte[count];
        unitSkips = new short[count];
        unitHazards = new byte[count];
        // unitBuilt keeps its recorded bits by position; only its length follows the unit count.
        unitBuilt = Arrays.copyOf(unitBuilt, count);
        retries = new int[count];
    }

    /** Whether the unit is recorded as built. */
    public boolean built(int unit) {
        // Any index outside the array, including a negative one, counts as not built instead of
        // throwing.
        return unit >= 0 && unit < unitBuilt.length && unitBuilt[unit] != 0;
    }

    /** The plan's origin. */
    public BlockPos gate() {
        return plan.origin();
    }

    public BoundingBox claim() {
        return plan.claim();
    }

    public boolean isAlive() {
        return state != NestState.ABANDONED;
    }

    /**
     * Adds up the per-kind counts in virtual. load and save both drop non-positive counts, so a
     * freshly loaded map holds only positive entries.
     */
    public int virtualTotal() {
        int n = 0;
        for (int v : virtual.values()) n += v;
        return n;
    }

    public static int basePopulationCap(int currentStage) {
        // Clamps the stage into 1..STAGES before indexing. Stage 0 gives 20, stage 3 gives 50, and
        // stage 9 gives 70.
        return POP_CAP[Math.max(1, Math.min(STAGES, currentStage)) - 1];
    }

    /** Base population needed to reach the target stage. */
    public static int baseStagePopulation(int target) {
        // Clamps the target into 2..STAGES and subtracts 2 to index the table. Target 1 or 2 gives
        // 8, target 3 gives 14, and target 4 or more gives 20.
        return STAGE_NEED[Math.max(2, Math.min(STAGES, target)) - 2];
    }

    public static int baseStageDays(int target) {
        // Indexes the same way as baseStagePopulation. Target 3 gives 5 days, and target 7 clamps
        // to 4, giving 8 days.
        return PACE[Math.max(2, Math.min(STAGES, target)) - 2];
    }

    private static double finite(double value, double min, double max) {
        // NaN becomes min, and infinities clamp to the nearest bound. finite(NaN, 0, 210) is 0 and
        // finite(500, 0, 210) is 210.
        return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value));
    }

    /**
     * The plan is read first because the constructor needs it. Mines are read before MinesDone so
     * the clamp can use the list size. unknown is computed last from KEYS.
     */
    public static Nest load(CompoundTag tag) {
        Nest n = new Nest(tag.m_128451_("Id"), NestPlan.load(tag.m_128469_("Plan")));
        // A tag whose State is missing or unusable falls back to ACTIVE when a Heart key is
        // present, and to FOUNDING otherwise.
        NestState legacy = tag.m_128441_("Heart") ? NestState.ACTIVE : NestState.FOUNDING;
        n.state = NestNbt.getEnum(tag, "State", NestState.class, legacy);
        // Pads with zeros or truncates to exactly STAGES entries. A stored [3, 7] becomes [3, 7,
        // 0, 0].
        n.stageEnd = Arrays.copyOf(tag.m_128465_("StageEnd"), STAGES);
        n.marks = tag.m_128425_("Marks", 10) ? Marks.load(tag.m_128469_("Marks")) : Marks.NONE;
        // A missing Stage gives 1, and a stored value is clamped into 1..STAGES, so 6 becomes 4.
        n.stage = tag.m_128441_("Stage") ? Math.max(1, Math.min(STAGES, tag.m_128445_("Stage"))) : 1;
        n.planned = Math.max(0, tag.m_128451_("Planned"));
        // Clamps into 0..1,000,000 through finite, so a corrupt NaN becomes 0.
        n.workCarry = finite(tag.m_128459_("WorkCarry"), 0, 1_000_000);
        n.unitPlaced = tag.m_128465_("UnitPlaced").clone();
        // Negative placed counts are raised to 0.
        for (int i = 0; i < n.unitPlaced.length; i++) n.unitPlaced[i] = Math.max(0, n.unitPlaced[i]);
        n.unitState = tag.m_128463_("UnitState").clone();
        for (int i = 0; i < n.unitState.length; i++)
            n.unitState[i] = (byte) Math.max(PENDING, Math.min(BLOCKED, n.unitState[i]));
        int[] skips = tag.m_128465_("UnitSkips");
        n.unitSkips = new short[skips.length];
        // Each int is narrowed to a short by the cast, which keeps only the low 16 bits. A stored
        // 70000 becomes 4464.
        for (int i = 0; i < skips.length; i++) n.unitSkips[i] = (short) skips[i];
        n.unitHazards = tag.m_128463_("UnitHazards");
        n.unitBuilt = tag.m_128463_("UnitBuilt");
        for (Tag m : tag.m_128437_("Mines", 10)) n.mines.add(MineSegment.load((CompoundTag) m));
        // Clamped to the number of segments just loaded. MinesDone 5 with 3 segments gives 3.
        n.minesDone = Math.max(0, Math.min(n.mines.size(), tag.m_128451_("MinesDone")));
        n.mineCredits = finite(tag.m_128459_("MineCredits"), 0, 210);
        n.founded = tag.m_128454_("Founded");
        n.stageDay = tag.m_128454_("StageDay");
        n.lastDay = tag.m_128454_("LastDay");
        n.lastSim = tag.m_128454_("LastSim");
        n.gateSealed = tag.m_128471_("GateSealed");
        n.gateMask = tag.m_128451_("GateMask");
        n.heart = NestNbt.getPos(tag, "Heart");
        n.heartPlaced = tag.m_128471_("HeartPlaced");
        n.heartFrom = NestNbt.getPos(tag, "HeartFrom");
        for (Tag entry : tag.m_128437_("Live", 10)) {
            CompoundTag live = (CompoundTag) entry;
            // Entries without a U value are skipped. Of the rest, only the first MAX_LIVE in
            // stored order are kept.
            if (live.m_128403_("U") && n.live.size() < MAX_LIVE) n.live.add(LiveEntry.load(live));
        }
        CompoundTag virt = tag.m_128469_("Virtual");
        for (String k : virt.m_128431_()) {
            int c = virt.m_128451_(k);
            // Zero and negative counts are dropped, so a kind with count 0 vanishes from the map.
            if (c > 0) n.virtual.put(k, c);
        }
        n.keeperDied = tag.m_128441_("KeeperDied") ? tag.m_128454_("KeeperDied") : -1L;
        n.dissolved = tag.m_128471_("Dissolved");
        // Clamped into 0..2, so a stored 5 becomes 2.
        n.foundersBack = Math.max(0, Math.min(2, tag.m_128451_("FoundersBack")));
        n.tonight.load(tag.m_128469_("Tonight"));
        n.moon.load(tag.m_128469_("Moon"));
        n.ore.load(tag.m_128469_("Ore"));
        n.treasure.load(tag.m_128469_("Treasure"));
        n.stats.load(tag.m_128469_("Stats"));
        n.memory = NestMemory.load(tag.m_128469_("Memory"));
        n.forge.load(tag.m_128469_("Forge"));
        n.larder.load(tag.m_128469_("Larder"));
        // Clamped to the hard ceiling; 0 is a valid value.
        n.mineExtend = Math.max(0, Math.min(MINE_EXTEND_HARD, tag.m_128451_("MineExtend")));
        n.mineMiss = Math.max(0, tag.m_128451_("MineMiss"));
        // A missing key gives -1, and any stored value below -1 is raised to -1.
        n.mineBase = tag.m_128441_("MineBase") ? Math.max(-1, tag.m_128451_("MineBase")) : -1;
        n.crows.load(tag.m_128469_("Crows"));
        n.oreStore.load(tag.m_128469_("OreStore"));
        // Stops adding once 32 entries are held. Later stored entries are not read into the list.
        for (Tag e : tag.m_128437_("Extras", 10)) if (n.extras.size() < 32) n.extras.add(Extra.load((CompoundTag) e));
        n.secrets.load(tag.m_128469_("Secrets"));
        n.chronicle.load(tag.m_128469_("Chronicle"));
        n.scribe.load(tag.m_128469_("Scribe"));
        n.village.load(tag.m_128469_("Village"));
        n.garden.load(tag.m_128469_("Garden"));
        n.garden2.load(tag.m_128469_("Garden2"));
        n.fed = tag.m_128471_("Fed");
        n.fedNights = Math.max(0, tag.m_128451_("FedNights"));
        n.kennel.load(tag.m_128469_("Kennel"));
        n.warband.load(tag.m_128469_("Warband"));
        n.dossiers.load(tag.m_128437_("Dossiers", 10));
        n.mapSeq = Math.max(0, tag.m_128451_("MapSeq"));
        n.scout.load(tag.m_128469_("Scout"));
        // Any key that load reads must be listed in KEYS. Otherwise its stored value is also kept
        // in unknown, and an old copy returns whenever save skips writing that key.
        n.unknown = NestNbt.unknown(tag, KEYS);
        return n;
    }

    public CompoundTag save() {
        // Known keys written below replace any same-named entry that came from unknown.
        CompoundTag tag = NestNbt.withUnknown(unknown);
        tag.m_128405_("Id", id);
        tag.m_128359_("State", NestNbt.key(state));
        tag.m_128365_("Plan", plan.save());
        // Always writes exactly STAGES entries, even if stageEnd was replaced by an array of
        // another length.
        tag.m_128385_("StageEnd", Arrays.copyOf(stageEnd, STAGES));
        tag.m_128365_("Marks", marks.save());
        tag.m_128344_("Stage", (byte) stage);
        tag.m_128405_("Planned", planned);
        tag.m_128347_("WorkCarry", workCarry);
        // The arrays are cloned, so later changes to the nest's arrays do not alter the returned
        // tag.
        tag.m_128385_("UnitPlaced", unitPlaced.clone());
        tag.m_128382_("UnitState", unitState.clone());
        // Widens each short to an int for storage, mirroring the narrowing done in load.
        int[] skips = new int[unitSkips.length];
        for (int i = 0; i < skips.length; i++) skips[i] = unitSkips[i];
        tag.m_128385_("UnitSkips", skips);
        tag.m_128382_("UnitHazards", unitHazards.clone());
        tag.m_128382_("UnitBuilt", unitBuilt.clone());
        ListTag mineList = new ListTag();
        for (MineSegment m : mines) mineList.add(m.save());
        tag.m_128365_("Mines", mineList);
        tag.m_128405_("MinesDone", minesDone);
        tag.m_128347_("MineCredits", mineCredits);
        tag.m_128356_("Founded", founded);
        tag.m_128356_("StageDay", stageDay);
        tag.m_128356_("LastDay", lastDay);
        tag.m_128356_("LastSim", lastSim);
        tag.m_128379_("GateSealed", gateSealed);
        tag.m_128405_("GateMask", gateMask);
        NestNbt.putPos(tag, "Heart", heart);
        tag.m_128379_("HeartPlaced", heartPlaced);
        NestNbt.putPos(tag, "HeartFrom", heartFrom);
        ListTag liveList = new ListTag();
        for (LiveEntry live : live) liveList.add(live.save());
        tag.m_128365_("Live", liveList);
        CompoundTag virtualTag = new CompoundTag();
        // Skips non-positive counts, matching load, which ignores them anyway.
        for (var e : virtual.object2IntEntrySet()) if (e.getIntValue() > 0) virtualTag.m_128405_(e.getKey(), e.getIntValue());
        tag.m_128365_("Virtual", virtualTag);
        tag.m_128356_("KeeperDied", keeperDied);
        // Written only when true. load reads the absent key as false, so the round trip holds.
        if (dissolved) tag.m_128379_("Dissolved", true);
        tag.m_128405_("FoundersBack", foundersBack);
        tag.m_128365_("Tonight", tonight.save());
        tag.m_128365_("Moon", moon.save());
        tag.m_128365_("Ore", ore.save());
        tag.m_128365_("Treasure", treasure.save());
        tag.m_128365_("Stats", stats.save());
        tag.m_128365_("Memory", memory.save());
        tag.m_128365_("Forge", forge.save());
        tag.m_128365_("Larder", larder.save());
        tag.m_128405_("MineExtend", mineExtend);
        tag.m_128405_("MineMiss", mineMiss);
        // Always written, so that an unset -1 survives a restart.
        tag.m_128405_("MineBase", mineBase);
        tag.m_128365_("Crows", crows.save());
        // The conditional writes from here on leave keys out of the tag. This relies on those keys
        // being in KEYS, so that no stale copy kept in unknown fills the gap.
        if (oreStore.saved()) tag.m_128365_("OreStore", oreStore.save());
        if (!extras.isEmpty()) {
            ListTag el = new ListTag();
            for (Extra e : extras) el.add(e.save());
            tag.m_128365_("Extras", el);
        }
        if (secrets.saved()) tag.m_128365_("Secrets", secrets.save());
        if (chronicle.saved()) tag.m_128365_("Chronicle", chronicle.save());
        if (scribe.saved()) tag.m_128365_("Scribe", scribe.save());
        if (village.saved()) tag.m_128365_("Village", village.save());
        if (garden.saved()) tag.m_128365_("Garden", garden.save());
        if (garden2.saved()) tag.m_128365_("Garden2", garden2.save());
        if (fed) tag.m_128379_("Fed", true);
        if (kennel.saved()) tag.m_128365_("Kennel", kennel.save());
        if (fedNights > 0) tag.m_128405_("FedNights", fedNights);
        if (warband.saved()) tag.m_128365_("Warband", warband.save());
        if (!dossiers.list.isEmpty()) tag.m_128365_("Dossiers", dossiers.save());
        if (mapSeq > 0) tag.m_128405_("MapSeq", mapSeq);
        if (scout.saved()) tag.m_128365_("Scout", scout.save());
        return tag;
    }

    public record Marks(int heartOp, int cryptEnd, int cryptUnit,
                 int treasuryEnd, int treasuryUnit, int throneEnd, int throneUnit,
                 @Nullable BlockPos shrine, @Nullable BlockPos throne, int[] work) {
        /**
         * A sentinel with -1 indices, null positions and an empty work array; load returns it when
         * the Marks tag is missing.
         */
        public static final Marks NONE = new Marks(-1, -1, -1, -1, -1, -1, -1, null, null, new int[0]);

        static Marks load(CompoundTag tag) {
            // The work array is kept only when it has exactly STAGES entries; any other length
            // loads as an empty array.
            int[] work = tag.m_128465_("Work");
            return new Marks(get(tag, "HeartOp"), get(tag, "Crypt"), get(tag, "CryptUnit"),
                    get(tag, "Treasury"), get(tag, "TreasuryUnit"),
                    get(tag, "Throne"), get(tag, "ThroneUnit"),
                    NestNbt.getPos(tag, "ShrinePos"), NestNbt.getPos(tag, "ThronePos"),
                    work.length == STAGES ? work.clone() : new int[0]);
        }

        private static int get(CompoundTag tag, String key) {
            // A missing key reads as -1, matching the unset value in NONE.
            return tag.m_128441_(key) ? tag.m_128451_(key) : -1;
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("HeartOp", heartOp);
            tag.m_128405_("Crypt", cryptEnd);
            tag.m_128405_("CryptUnit", cryptUnit);
            tag.m_128405_("Treasury", treasuryEnd);
            tag.m_128405_("TreasuryUnit", treasuryUnit);
            tag.m_128405_("Throne", throneEnd);
            tag.m_128405_("ThroneUnit", throneUnit);
            NestNbt.putPos(tag, "ShrinePos", shrine);
            NestNbt.putPos(tag, "ThronePos", throne);
            // The array is cloned so the tag does not share it with this record.
            tag.m_128385_("Work", work.clone());
            return tag;
        }
    }

    /** An individually tracked nest member. */
    public static final class LiveEntry {
        /** Keys read by this class; any others are carried through unchanged on save. */
        private static final Set<String> KEYS = Set.of("U", "K", "J", "Seen");

        /**
         * Stored under U. Nest.load only builds a LiveEntry from tags that have a U value.
         */
        public final UUID uuid;
        public String kind;
        public Job job;
        public long seen;
        private CompoundTag unknown = new CompoundTag();

        public LiveEntry(UUID uuid, String kind, Job job, long seen) {
            this.uuid = uuid;
            this.kind = kind;
            this.job = job;
            this.seen = seen;
        }

        static LiveEntry load(CompoundTag tag) {
            // A missing K falls back to a fixed default kind string, and a missing or unusable J
            // falls back to FORAGER.
            LiveEntry live = new LiveEntry(tag.m_128342_("U"),
                    tag.m_128441_("K") ? tag.m_128461_("K") : "minecraft:zombie#normal",
                    NestNbt.getEnum(tag, "J", Job.class, Job.FORAGER), tag.m_128454_("Seen"));
            // Keys outside this class's KEYS are carried through and written back first by save.
            live.unknown = NestNbt.unknown(tag, KEYS);
            return live;
        }

        CompoundTag save() {
            CompoundTag tag = NestNbt.withUnknown(unknown);
            tag.m_128362_("U", uuid);
            tag.m_128359_("K", kind);
            tag.m_128359_("J", job.key());
            tag.m_128356_("Seen", seen);
            return tag;
        }
    }

    /**
     * Each field is stored under its own key. A missing Day reads as -1, and save always writes
     * Day, so -1 round-trips. Moon and Ore below use the same Day rule.
     */
    public static final class Tonight {
        private static final Set<String> KEYS = Set.of("Day", "Recruits", "Graves", "HeartCall");
        public long day = -1;
        public int recruits;
        public int graves;
        public int heartCall;
        private CompoundTag unknown = new CompoundTag();

        void load(CompoundTag tag) {
            // The hasKey check keeps an absent Day at -1 instead of 0; the counters default to 0
            // when absent.
            day = tag.m_128441_("Day") ? tag.m_128454_("Day") : -1;
            recruits = tag.m_128451_("Recruits");
            graves = tag.m_128451_("Graves");
            heartCall = tag.m_128451_("HeartCall");
            unknown = NestNbt.unknown(tag, KEYS);
        }

        CompoundTag save() {
            CompoundTag tag = NestNbt.withUnknown(unknown);
            tag.m_128356_("Day", day);
            tag.m_128405_("Recruits", recruits);
            tag.m_128405_("Graves", graves);
            tag.m_128405_("HeartCall", heartCall);
            return tag;
        }
    }

    public static final class Moon {
        private static final Set<String> KEYS = Set.of("Day", "Survivors");
        public long day = -1;
        public int survivors;
        private CompoundTag unknown = new CompoundTag();

        void load(CompoundTag tag) {
            day = tag.m_128441_("Day") ? tag.m_128454_("Day") : -1;
            survivors = tag.m_128451_("Survivors");
            unknown = NestNbt.unknown(tag, KEYS);
        }

        CompoundTag save() {
            CompoundTag tag = NestNbt.withUnknown(unknown);
            tag.m_128356_("Day", day);
            tag.m_128405_("Survivors", survivors);
            return tag;
        }
    }

    public static final class Ore {
        private static final Set<String> KEYS = Set.of("Day", "Carry");
        public long day = -1;
        public int carry;
        private CompoundTag unknown = new CompoundTag();

        void load(CompoundTag tag) {
            day = tag.m_128441_("Day") ? tag.m_128454_("Day") : -1;
            carry = tag.m_128451_("Carry");
            unknown = NestNbt.unknown(tag, KEYS);
        }

        CompoundTag save() {
            CompoundTag tag = NestNbt.withUnknown(unknown);
            tag.m_128356_("Day", day);
            tag.m_128405_("Carry", carry);
            return tag;
        }
    }

    /**
     * Has no Day key. Absent Stacks or Value read as 0.
     */
    public static final class Treasure {
        private static final Set<String> KEYS = Set.of("Stacks", "Value");
        public int stacks;
        public int value;
        private CompoundTag unknown = new CompoundTag();

        void load(CompoundTag tag) {
            stacks = tag.m_128451_("Stacks");
            value = tag.m_128451_("Value");
            unknown = NestNbt.unknown(tag, KEYS);
        }

        CompoundTag save() {
            CompoundTag tag = NestNbt.withUnknown(unknown);
            tag.m_128405_("Stacks", stacks);
            tag.m_128405_("Value", value);
            return tag;
        }
    }

    public static final class Stats {
        private static final Set<String> KEYS = Set.of("Deaths", "Recruits", "Delivered", "LastKiller");
        public int deaths;
        public int recruits;
        public int delivered;
        @Nullable public UUID lastKiller;
        private CompoundTag unknown = new CompoundTag();

        void load(CompoundTag tag) {
            deaths = tag.m_128451_("Deaths");
            recruits = tag.m_128451_("Recruits");
            delivered = tag.m_128451_("Delivered");
            // lastKiller is null when no LastKiller value is stored. save omits the key when it is
            // null, so null round-trips.
            lastKiller = tag.m_128403_("LastKiller") ? tag.m_128342_("LastKiller") : null;
            unknown = NestNbt.unknown(tag, KEYS);
        }

        CompoundTag save() {
            CompoundTag tag = NestNbt.withUnknown(unknown);
            tag.m_128405_("Deaths", deaths);
            tag.m_128405_("Recruits", recruits);
            tag.m_128405_("Delivered", delivered);
            if (lastKiller != null) tag.m_128362_("LastKiller", lastKiller);
            return tag;
        }
    }
}
