package com.zenrovel.nest.forge;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestClock;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.farm.Farmstead;
import com.zenrovel.nest.farm.Infirmary;
import com.zenrovel.nest.farm.Slaughterhouse;
import com.zenrovel.nest.farm.WellFed;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.village.Hands;
import com.zenrovel.nest.village.Trade;
import com.zenrovel.registry.ModTags;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.Tags;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.wrapper.InvWrapper;
import net.minecraftforge.registries.ForgeRegistries;

/** The larder — the butcher's hunt, meat kept in the paper stock and the shown barrel, rotten flesh turned into
 *  leather, meals for wounded sleepers and the raid stew. */
public final class NestLarder {
    private NestLarder() {
    }

    public static final long SALT = 0x4C6172646572L; // "Larder"

    // ---- The butcher's hunt ----

    /** Kind-string prefix of every butcher. */
    public static final String BUTCHER_TYPE = "zenrovel:butcher#";
    public static final String BUTCHER_KIND = "zenrovel:butcher#-";

    /** The last paper-hunt ceiling rolled in {@link #daily}. */
    public static int testHuntMax = -1;

    /** Is this kind string a butcher? */
    public static boolean isButcher(String kind) {
        return kind.startsWith(BUTCHER_TYPE);
    }

    /** Is a butcher here in ANY form — a live zombie, a sleeper, a virtual unit, or one held in raid reserve? */
    public static boolean hasButcher(Nest nest, NestBank bank) {
        for (var e : nest.live) if (isButcher(e.kind)) return true;
        for (var s : bank.sleepers) if (isButcher(s.kind)) return true;
        // Virtual units count only with a positive head count.
        for (var e : nest.virtual.object2IntEntrySet())
            if (e.getIntValue() > 0 && isButcher(e.getKey())) return true;
        if (bank.raid != null)
            for (var r : bank.raid.reserve) if (isButcher(r.kind())) return true;
        return false;
    }

    /** Does a live or sleeping member hold the butcher job? */
    public static boolean held(Nest nest, NestBank bank) {
        for (var e : nest.live) if (e.job == Job.BUTCHER) return true;
        for (var s : bank.sleepers) if (s.job == Job.BUTCHER) return true;
        return false;
    }

    /** A butcher is needed and the return delay since the last one died has passed. */
    public static boolean butcherDue(Nest nest, NestBank bank, long day, LarderSettings s) {
        // Due only when no butcher exists in any form and the return delay has passed. A
        // butcherDied value of -1 means no butcher has died yet.
        return butcherHeld(nest, bank, s)
                && (nest.larder.butcherDied == -1 || day - nest.larder.butcherDied >= s.returnDays());
    }

    /** Is the trade needed at all? — master switch, a ready forge, an active nest, no butcher anywhere. */
    public static boolean butcherHeld(Nest nest, NestBank bank, LarderSettings s) {
        return s.enabled() && nest.forge.ready && nest.state == NestState.ACTIVE && !hasButcher(nest, bank);
    }

    /** The nest a zombie belongs to, or null. */
    @Nullable
    public static Nest nestOf(Mob m) {
        var mind = ZombieMind.get(m);
        var home = mind != null ? mind.home : null;
        // Null on the client side or for a zombie without a home.
        if (home == null || !(m.m_9236_() instanceof ServerLevel sl)) return null;
        return NestManager.byId(sl, home.nestId);
    }

    /** The nest a butcher works for — home and not raiding — or null. */
    @Nullable
    public static Nest larderOf(Mob m) {
        ZombieMind mind = ZombieMind.get(m);
        var home = mind != null ? mind.home : null;
        // A raiding butcher (raid non-zero) or one with a different job has no larder.
        return home != null && home.job == Job.BUTCHER && home.raid == 0 ? nestOf(m) : null;
    }

    /** Count an animal killed for the nest today; the next day's paper hunt is reduced by it. */
    public static void killed(Nest nest, long day) {
        // The counter resets when the first kill of a new day arrives, so hunted always refers to
        // huntDay.
        if (nest.larder.huntDay != day) {
            nest.larder.huntDay = day;
            nest.larder.hunted = 0;
        }
        nest.larder.hunted++;
    }

    // ---- Meat intake, storage, and the shared world pantry ----

    /** Banks meat into the paper larder when the nest is alive, active and its larder ready; returns what was not
     *  taken. */
    public static ItemStack intake(Nest nest, NestBank bank, ItemStack s) {
        if (!s.m_41619_() && s.m_204117_(ModTags.MEAT) && nest.isAlive()
                && nest.state == NestState.ACTIVE && !nest.dissolved && ready(nest, null))
            return bank.larder.absorb(s);
        return s;
    }

    /** The shown barrel — only when the larder is shown and its anchor still holds the block entity. */
    @Nullable
    private static BarrelBlockEntity shownBarrel(@Nullable ServerLevel level, Nest nest, NestBank bank) {
        NestLayout layout;
        BlockPos c = level != null && bank.larder.shown()
                && (layout = NestManager.layoutCached(nest)) != null ? barrel(nest, layout) : null;
        // The barrel is used only after checkStale confirms the anchor still holds it.
        return c != null && Stockpile.checkStale(level, nest, c, bank.larder)
                ? Stockpile.barrel(level, nest, c, bank.larder) : null;
    }

    /** Does this count as larder food? Meat always; other larder food when harvest food is enabled. */
    public static boolean food(ItemStack s) {
        return !s.m_41619_() && (s.m_204117_(ModTags.MEAT)
                || SZConfig.harvestFood() && s.m_204117_(ModTags.LARDER_FOOD));
    }

    /** Counts of three food classes across the paper larder and the shown barrel. */
    public static int[] farmFood(@Nullable ServerLevel level, Nest nest, NestBank bank) {
        int[] n = new int[3];
        var pool = new ArrayList<ItemStack>(bank.larder.meat);
        var silo = shownBarrel(level, nest, bank);
        for (int i = 0; silo != null && i < silo.m_6643_(); i++) pool.add(silo.m_8020_(i));
        for (var s : pool) {
            // Each stack is sorted into one of three fixed item groups, and other items are
            // ignored. Amounts are summed per group, not per stack.
            int cls = s.m_150930_(Items.f_41953_) || s.m_150930_(Items.f_41952_) ? 0
                    : s.m_150930_(Items.f_42620_) || s.m_150930_(Items.f_42674_) ? 1
                    : s.m_150930_(Items.f_42619_) ? 2 : -1;
            if (cls >= 0) n[cls] += s.m_41613_();
        }
        return n;
    }

    public static int meat(@Nullable ServerLevel level, Nest nest, NestBank bank) {
        int n = paperMeat(bank);
        var barrel = shownBarrel(level, nest, bank);
        if (barrel != null)
            for (int i = 0; i < barrel.m_6643_(); i++) {
                var s = barrel.m_8020_(i);
                n += s.m_204117_(ModTags.MEAT) ? s.m_41613_() : 0;
            }
        return n;
    }

    private static final Item[] PAPER_MEAT = {Items.f_42579_, Items.f_42485_, Items.f_42658_, Items.f_42581_};

    public static int paperMeat(NestBank bank) {
        int n = 0;
        for (var s : bank.larder.meat) n += s.m_204117_(ModTags.MEAT) ? s.m_41613_() : 0;
        return n;
    }

    /** The meat kind to hand out: the newest meat in the paper larder, else the last meat slot of the shown barrel,
     *  else a fixed default. */
    public static Item cutKind(ServerLevel level, Nest nest) {
        NestBank bank = NestManager.bank(level, nest);
        // The paper larder is scanned from its end, so the most recently added meat is chosen.
        for (int i = bank.larder.meat.size() - 1; i >= 0; i--) // paper newest-first
            if (bank.larder.meat.get(i).m_204117_(ModTags.MEAT)) return bank.larder.meat.get(i).m_41720_();
        BarrelBlockEntity barrel = shownBarrel(level, nest, bank);
        for (int i = barrel != null ? barrel.m_6643_() - 1 : -1; i >= 0; i--)
            if (barrel.m_8020_(i).m_204117_(ModTags.MEAT))
                return barrel.m_8020_(i).m_41720_();
        return Items.f_42485_;
    }

    /** Take up to {@code want} meat (paper first, then the shown barrel), optionally of one kind only. The count
     *  taken is added to {@code got[0]}; returns the taken meat as one stack. */
    private static ItemStack take(@Nullable ServerLevel level, Nest nest, NestBank bank, int want, boolean oneKind, int[] got) {
        ItemStack kind = ItemStack.f_41583_;
        var larder = bank.larder;
        for (int i = 0; i < larder.meat.size() && got[0] < want; i++) {
            var st = larder.meat.get(i);
            if (!st.m_204117_(ModTags.MEAT) || oneKind && !kind.m_41619_() && !ItemStack.m_150942_(kind, st)) continue;
            int n = Math.min(want - got[0], st.m_41613_());
            // When oneKind is set, only stacks that match the first one taken in both item and tag
            // data are added, so the result is a single stack.
            kind = kind.m_41619_() ? st.m_255036_(n) : kind.m_255036_(kind.m_41613_() + n);
            got[0] += n; st.m_41774_(n);
            // Emptied paper stacks are removed and the index stepped back, so the next stack is
            // not skipped.
            if (st.m_41619_()) larder.meat.remove(i--);
        }
        var barrel = got[0] < want ? shownBarrel(level, nest, bank) : null;
        for (int i = 0; barrel != null && i < barrel.m_6643_() && got[0] < want; i++) {
            var st = barrel.m_8020_(i);
            if (!st.m_204117_(ModTags.MEAT) || oneKind && !kind.m_41619_() && !ItemStack.m_150942_(kind, st)) continue;
            int n = Math.min(want - got[0], st.m_41613_());
            kind = kind.m_41619_() ? st.m_255036_(n) : kind.m_255036_(kind.m_41613_() + n);
            // The barrel slot is written back, with an empty stack once it is used up.
            got[0] += n; st.m_41774_(n); barrel.m_6836_(i, st.m_41619_() ? ItemStack.f_41583_ : st);
        }
        // Only the paper larder is marked dirty. Barrel changes go through setItem.
        if (got[0] > 0) larder.setDirty();
        return kind;
    }

    /** Take up to {@code want} items matching {@code match}, paper first, then the shown barrel. */
    public static List<ItemStack> takeWanted(@Nullable ServerLevel level, Nest nest, NestBank bank, int want,
                                             Predicate<ItemStack> match) {
        var larder = bank.larder;
        var out = new ArrayList<ItemStack>();
        int got = 0;
        for (int i = 0; i < larder.meat.size() && got < want; i++) {
            var st = larder.meat.get(i);
            if (!match.test(st)) continue;
            int n = Math.min(want - got, st.m_41613_());
            out.add(st.m_255036_(n));
            got += n; st.m_41774_(n);
            if (st.m_41619_()) larder.meat.remove(i--);
        }
        // With a null level the barrel is skipped, and only paper stock is taken.
        var barrel = got < want && level != null ? shownBarrel(level, nest, bank) : null;
        for (int i = 0; barrel != null && i < barrel.m_6643_() && got < want; i++) {
            var st = barrel.m_8020_(i);
            if (st.m_41619_() || !match.test(st)) continue;
            int n = Math.min(want - got, st.m_41613_());
            out.add(st.m_255036_(n));
            got += n; st.m_41774_(n);
            barrel.m_6836_(i, st.m_41619_() ? ItemStack.f_41583_ : st);
        }
        if (got > 0) larder.setDirty();
        return out;
    }

    /** How many items in the paper larder and the shown barrel match {@code match}. */
    public static int countWanted(@Nullable ServerLevel level, Nest nest, NestBank bank,
                                  Predicate<ItemStack> match) {
        int n = 0;
        for (var st : bank.larder.meat) n += match.test(st) ? st.m_41613_() : 0;
        var barrel = level != null ? shownBarrel(level, nest, bank) : null;
        for (int i = 0; barrel != null && i < barrel.m_6643_(); i++) {
            var st = barrel.m_8020_(i);
            n += !st.m_41619_() && match.test(st) ? st.m_41613_() : 0;
        }
        return n;
    }

    /** Take up to {@code want} pieces of one meat kind (paper first, then the barrel). */
    public static ItemStack takeOut(ServerLevel level, Nest nest, int want) {
        return take(level, nest, NestManager.bank(level, nest), want, true, new int[1]);
    }

    /** Store meat: the shown barrel first, the rest into the paper larder. Returns what could not be stored. */
    public static ItemStack store(ServerLevel level, Nest nest, ItemStack meat) {
        NestBank bank = NestManager.bank(level, nest);
        if (!meat.m_204117_(ModTags.MEAT) || !ready(nest, null)) return meat;
        ItemStack rest = meat;
        var shown = shownBarrel(level, nest, bank);
        if (shown != null) rest = ItemHandlerHelper.insertItemStacked(new InvWrapper(shown), rest, false);
        // Anything the barrel cannot hold goes to the paper larder through intake, which may still
        // refuse it and return it.
        return rest.m_41619_() ? ItemStack.f_41583_ : intake(nest, bank, rest);
    }

    // ---- Hides and leather ----

    /** Rotten flesh pieces per leather. */
    public static final int HIDES_PER_LEATHER = 4;

    /** Hide intake: leather passes straight to the forge; rotten flesh is counted toward one leather every
     *  {@code HIDES_PER_LEATHER} pieces while the forge takes leather. Returns what was not taken. */
    public static ItemStack hide(Nest nest, NestBank bank, ItemStack s) {
        if (!LarderSettings.get().leather()) return s;
        if (s.m_204117_(Tags.Items.LEATHER)) return NestForge.intake(nest, bank, s);
        if (s.m_150930_(Items.f_42649_) && takesLeather(nest, bank)) {
            ItemStack rem = s.m_41777_();
            while (!rem.m_41619_()) {
                // Every fourth piece of flesh turns into a leather instead of being counted. From
                // hides = 0, pieces 1 to 3 raise hides to 3 and piece 4 sends one leather and
                // resets hides to 0.
                if (nest.larder.hides + 1 >= HIDES_PER_LEATHER) {
                    // If the forge refuses, hides stays at 3 and the piece is not consumed, so the
                    // next hide call retries the same leather first.
                    if (!NestForge.intake(nest, bank, new ItemStack(Items.f_42454_)).m_41619_())
                        break; // forge refused the leather — keep the remaining flesh
                    nest.larder.hides = 0;
                } else nest.larder.hides++;
                rem.m_41774_(1);
            }
            return rem.m_41619_() ? ItemStack.f_41583_ : rem;
        }
        return s;
    }

    private static boolean takesLeather(Nest nest, NestBank bank) {
        return SZConfig.forgeArmour() && nest.isAlive() && nest.state == NestState.ACTIVE && !nest.dissolved
                && NestForge.ready(nest, null)
                && bank.forge.leather < ForgeStock.LEATHER_CAP;
    }

    // ---- The daily kitchen ----

    /** Missing health at which a sleeper counts as wounded. */
    public static final float WOUNDED = 4.0F;
    /** Extra cot healing per cleric. */
    public static final float CLERIC_HEAL = 2.0F;

    /** The daily paper hunt, the farmstead day and the sleepers' meals. */
    public static void daily(Nest nest, NestBank bank, long d, SimEnv env, LarderSettings s) {
        if (!s.enabled() || nest.state != NestState.ACTIVE || nest.dissolved || !NestForge.ready(nest, null)) return;
        // Seeded from the plan seed, the day and SALT, so the same nest on the same day always
        // rolls the same hunt and meat kinds.
        RandomSource random = RandomSource.m_216335_(nest.plan.seed() ^ d * -7046029254386353131L ^ SALT);
        LarderState l = nest.larder;
        if (env.griefing() && hasButcher(nest, bank)) {
            int max = Math.min(s.paperHunt(), l.herd);
            // Butcher hands raise the ceiling only when there is something to hunt. With an empty
            // herd or a zero paperHunt the roll stays 0.
            if (max > 0) max += Hands.count(nest, Trade.BUTCHER);
            testHuntMax = max;
            // nextInt(max + 1) makes the roll inclusive of max. With max 3 it yields 0 to 3
            // pieces.
            int meat = max > 0 ? random.m_188503_(max + 1) : 0;
            // A real kill counted yesterday lowers today's roll, and the result can go negative.
            // The loop below then adds nothing. Kills older than yesterday are ignored.
            if (l.huntDay == d - 1) meat -= l.hunted; // yesterday's real kills come off the paper hunt
            int got = 0, beef = 0;
            for (int i = 0; i < meat; i++) {
                Item piece = PAPER_MEAT[random.m_188503_(PAPER_MEAT.length)];
                boolean in = bank.larder.absorb(new ItemStack(piece)).m_41619_();
                got += in ? 1 : 0;
                // Only the first PAPER_MEAT kind counts as beef here. Each accepted piece of it
                // becomes one leather below.
                beef += in && piece == Items.f_42579_ ? 1 : 0;
            }
            if (s.leather() && beef > 0) NestForge.intake(nest, bank, new ItemStack(Items.f_42454_, beef));
            l.paperDay = d;
            l.paperMeat = got;
        }
        if (env.griefing()) Farmstead.daily(nest, bank, d, env);
        meals(nest, bank, s);
    }

    /** Heal wounded home sleepers, most hurt first: cots first, then meals, one meat each. Returns how many were
     *  treated. */
    static int meals(Nest nest, NestBank bank, LarderSettings s) {
        LarderStock stock = bank.larder;
        int cots = Infirmary.paperCots(nest, s.infirmary());
        // Nothing is treated without beds or meals, or when the paper stock is empty. Meat in the
        // barrel is never used for healing.
        if (s.meals() <= 0 && cots <= 0 || stock.isEmpty()) return 0;
        List<NestBank.Sleeper> wounded = new ArrayList<>();
        List<float[]> health = new ArrayList<>();
        for (NestBank.Sleeper sleeper : bank.sleepers) {
            float now = SleeperGear.health(sleeper.nbt);
            float max = SleeperGear.maxHealth(sleeper.nbt);
            // Raiding sleepers and dead ones (health 0) are skipped. A sleeper counts as wounded
            // only with at least WOUNDED health missing.
            if (sleeper.raid == 0 && now > 0.0F && now <= max - WOUNDED) {
                wounded.add(sleeper);
                health.add(new float[]{now, max});
            }
        }
        Integer[] order = new Integer[wounded.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // Sorted by missing health, largest first, so scarce cots and meat go to the worst hurt.
        // Sorting indices keeps wounded and health aligned.
        Arrays.sort(order, (x, y) -> Float.compare(health.get(y)[1] - health.get(y)[0],
                health.get(x)[1] - health.get(x)[0]));
        float cotHeal = WellFed.heal(nest, s.cotHeal() + CLERIC_HEAL * Hands.count(nest, Trade.CLERIC));
        float mealHeal = WellFed.heal(nest, s.healPerMeal());
        boolean[] onCot = new boolean[order.length];
        int lay = 0;
        for (int i : order) {
            if (lay >= cots || stock.isEmpty()) break;
            // Sleepers of a non-plain kind skip the cots, but they can still be fed in the meal
            // pass below.
            if (!Infirmary.plainKind(wounded.get(i).kind)) continue;
            // Each treatment eats one item from the front of the paper stock, whatever its kind,
            // so the oldest meat goes first.
            stock.remove(stock.meat.get(0).m_41777_(), 1);
            float[] h = health.get(i);
            // Healing is capped at max health, so a cot never overheals.
            SleeperGear.setHealth(wounded.get(i).nbt, Math.min(h[1], h[0] + cotHeal));
            onCot[i] = true;
            lay++;
        }
        int fed = 0;
        for (int i : order) {
            if (fed >= s.meals() || stock.isEmpty()) break;
            if (onCot[i]) continue;
            stock.remove(stock.meat.get(0).m_41777_(), 1);
            float[] h = health.get(i);
            SleeperGear.setHealth(wounded.get(i).nbt, Math.min(h[1], h[0] + mealHeal));
            fed++;
        }
        // The return value and the meals tally count cot patients too, though fed was capped by
        // s.meals() before they were added.
        fed += lay;
        if (fed > 0) {
            nest.larder.meals += fed;
            bank.m_77762_();
        }
        return fed;
    }

    /** Time of day the raid stew wears off. */
    public static final long STEW_END = 23000L;
    /** Shortest stew effect duration in ticks. */
    public static final int STEW_MIN = 200;
    /** Healing given when the stew first grants its health boost. */
    public static final float STEW_HEAL = 4.0F;
    public static final UUID STEW_PACE = UUID.fromString("5a8e6f3c-2d4b-4c1a-9e7f-3b2a1c0d4e5f");

    /** Horizontal reach of the fence check around an animal's feet. */
    private static final int FENCE_REACH = 2;

    /** A cached hunt verdict on one animal: fenced in, whether a house lies near it when far (null until asked),
     *  and the game time it was made. */
    private record Verdict(boolean fenced, @Nullable Boolean farHouse, long at) {
    }

    /** Per-nest house discs from the last survey. */
    private static final Int2ObjectOpenHashMap<Discs> DISCS = new Int2ObjectOpenHashMap<>();

    public static void clear() {
        DISCS.clear();
        VERDICTS.clear();
    }

    /**
     * @param houses the houses found around the gate at survey time
     * @param covers the radius around the gate within which {@code houses} are trusted
     */
    private record Discs(List<RaidPlanner.House> houses, double covers) {
    }

    /** Verdicts by animal, oldest first out. */
    private static final Object2ObjectLinkedOpenHashMap<UUID, Verdict> VERDICTS =
            new Object2ObjectLinkedOpenHashMap<>();

    private static final long VERDICT_TICKS = 600L;
    private static final int VERDICT_MAX = 256;
    /** Added to the forage radius for the survey ground. */
    private static final double FORAGE_EXTRA = 32.0;
    /** House search reach past the survey ground, and the margin taken back off it for the cover. */
    private static final double DISC_REACH = 64.0, DISC_MAX = 48.0;
    /** Animals looked at per survey. */
    private static final int HERD_LOOKS = 48;

    /** May a butcher of this nest hunt the animal now? */
    public static boolean mayHunt(ServerLevel level, Nest nest, Animal animal) {
        return SZConfig.BUTCHER_HUNTS.get() && NestClock.night(NestClock.tod(level)) && ready(nest, null)
                && NestManager.griefing(level, nest) && huntable(level, nest, animal, SZConfig.larderHuntRadius());
    }

    static boolean huntable(ServerLevel level, Nest nest, Animal animal, int radius) {
        return ButcherZombie.isLivestock(animal)
                && HomeRegistry.horizontalSq(animal.m_20185_(), animal.m_20189_(), nest.gate()) <= (double) radius * radius
                && safe(level, nest, animal);
    }

    /** Not leashed, riding or ridden, and not near a house, inside a lived-in home or fenced in. */
    public static boolean safe(ServerLevel level, Nest nest, Animal animal) {
        if (animal.m_21523_() || animal.m_20159_() || animal.m_20160_()) return false;
        Discs discs = DISCS.get(nest.id);
        // Until a survey has built this nest's discs, every animal is treated as unsafe, so no
        // hunting happens before the first survey.
        if (discs == null) return false; // no survey yet
        boolean covered = HomeRegistry.horizontalSq(animal.m_20185_(), animal.m_20189_(), nest.gate())
                <= discs.covers() * discs.covers();
        // Houses from the survey are trusted only inside the cover radius. Outside it, refused()
        // looks up houses near the animal instead.
        if (covered && inDisc(discs.houses(), animal.m_20185_(), animal.m_20189_())) return false;
        if (HomeRegistry.livedIn(level, animal.m_20183_())) return false;
        return !refused(level, animal, !covered);
    }

    private static boolean inDisc(List<RaidPlanner.House> houses, double x, double z) {
        for (RaidPlanner.House h : houses) {
            // The yard reaches 8 blocks past a house's extent. A house of extent 6 keeps animals
            // within 14 blocks of its position safe.
            double yard = h.extent() + 8.0;
            if (HomeRegistry.horizontalSq(x, z, h.pos()) <= yard * yard) return true;
        }
        return false;
    }

    /** Fenced in, or (outside the survey cover) near a house — cached per animal for a while. */
    private static boolean refused(ServerLevel level, Animal animal, boolean far) {
        long now = level.m_46467_();
        UUID id = animal.m_20148_();
        Verdict v = VERDICTS.get(id);
        // A verdict is rebuilt when it is missing, older than VERDICT_TICKS, or stamped in the
        // future, since game time can be set backwards.
        if (v == null || now - v.at() >= VERDICT_TICKS || now < v.at())
            v = new Verdict(fenced(level, animal.m_20183_()), null, now);
        // The house check near the animal runs only when it lies outside the survey cover. Its
        // answer is then kept until the verdict expires.
        if (far && v.farHouse() == null) {
            List<RaidPlanner.House> houses = new ArrayList<>();
            NestManager.data(level).homes.housesNear(animal.m_20183_(), DISC_MAX, houses);
            v = new Verdict(v.fenced(), inDisc(houses, animal.m_20185_(), animal.m_20189_()), v.at());
        }
        // Moving to last keeps the map in least-recently-used order, so trimming from the front
        // evicts the stalest animals and holds the cache at VERDICT_MAX.
        VERDICTS.putAndMoveToLast(id, v);
        while (VERDICTS.size() > VERDICT_MAX) VERDICTS.removeFirst();
        return v.fenced() || far && Boolean.TRUE.equals(v.farHouse());
    }

    /** Any fence, wall or fence gate (or an unreadable block) around the feet. */
    public static boolean fenced(ServerLevel level, BlockPos feet) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -FENCE_REACH; dx <= FENCE_REACH; dx++)
                for (int dz = -FENCE_REACH; dz <= FENCE_REACH; dz++) {
                    BlockState state = NestAccess.state(level,
                            at.m_122178_(feet.m_123341_() + dx, feet.m_123342_() + dy, feet.m_123343_() + dz));
                    // A null state means the block could not be read, and it counts as fenced so
                    // unknown ground is never hunted.
                    if (state == null || state.m_204336_(BlockTags.f_13039_) || state.m_204336_(BlockTags.f_13055_)
                            || state.m_204336_(BlockTags.f_13032_))
                        return true;
                }
        return false;
    }

    /** Rebuilds the nest's house discs and, when the larder is ready, recounts the huntable herd. */
    public static void survey(ServerLevel level, Nest nest) {
        if (!SZConfig.larderEnabled()) return;
        int radius = SZConfig.larderHuntRadius();
        // The survey ground is the larger of the hunt radius and the forage radius plus 32 blocks.
        double ground = Math.max(radius, SZConfig.NEST_FORAGE_RADIUS.get() + FORAGE_EXTRA);
        List<RaidPlanner.House> houses = new ArrayList<>();
        NestManager.data(level).homes.housesNear(nest.gate(), ground + DISC_REACH, houses);
        // The cover is the ground plus 64 minus 48. Each point inside the cover then has every
        // house within 48 blocks in the list, which matches the reach of the per-animal lookup in
        // refused().
        DISCS.put(nest.id, new Discs(List.copyOf(houses), ground + DISC_REACH - DISC_MAX));
        if (!ready(nest, null)) return;
        BlockPos gate = nest.gate();
        List<Animal> animals = level.m_6443_(Animal.class, new AABB(gate).m_82377_(radius, 24.0, radius),
                e -> e.m_6095_().m_204039_(ModTags.LIVESTOCK));
        int herd = 0;
        int looked = 0;
        for (Animal animal : animals) {
            // The herd is capped at 16, and at most HERD_LOOKS animals are examined, to bound the
            // work per survey.
            if (herd >= 16 || looked++ >= HERD_LOOKS) break;
            herd += huntable(level, nest, animal, radius) ? 1 : 0;
        }
        if (nest.larder.herd != herd) {
            nest.larder.herd = herd;
            // The saved data is marked dirty only when the herd count changes.
            NestManager.data(level).m_77762_();
        }
    }

    /** True once a survey has run for this nest since the last clear. */
    public static boolean discsBuilt(Nest nest) {
        return DISCS.containsKey(nest.id);
    }

    public static boolean ready(Nest nest, @Nullable NestLayout layout) {
        return SZConfig.larderEnabled() && NestForge.ready(nest, layout);
    }

    /** The larder cells: the slaughterhouse room's when there is one, else the layout's. */
    public static List<Anchors.Furniture> cells(Nest nest, NestLayout layout) {
        Extra kitchen = Slaughterhouse.larderRoom(nest);
        return kitchen != null ? Slaughterhouse.larderCells(kitchen) : layout.anchors().larderCells;
    }

    /** The larder's spot: the slaughterhouse room's when there is one, else the layout's. */
    @Nullable
    public static BlockPos spot(Nest nest, NestLayout layout) {
        Extra kitchen = Slaughterhouse.larderRoom(nest);
        return kitchen != null ? kitchen.spot(ExtraKit.SPOT_BUTCHER) : layout.anchors().larderSpot;
    }

    /** The barrel's position, or null without one. */
    @Nullable
    public static BlockPos barrel(Nest nest, NestLayout layout) {
        return NestFurniture.cell(nest, layout, 4); // furniture cell 4 = the barrel
    }

    // ---- The raid stew ----

    /** Cook stew for a raid when the nest has a smoker, a butcher and meat for at least half the raiders. */
    public static boolean stew(@Nullable ServerLevel level, Nest nest, NestBank bank, Raid r) {
        if (!SZConfig.larderStew() || !ready(nest, null) || r.size <= 0
                || !Station.SMOKER.in(NestForge.stations(nest, bank)) || !hasButcher(nest, bank))
            return false;
        int have = meat(level, nest, bank);
        // Stew needs meat for half the raiders, rounded up: a raid of 5 needs 3 pieces. It then
        // takes up to one piece per raider of any kind.
        if (have < (r.size + 1) / 2) return false;
        int[] used = new int[1];
        // The take may include barrel meat, because meat() counted the shown barrel too.
        take(level, nest, bank, Math.min(have, r.size), false, used);
        r.stew = true;
        bank.m_77762_();
        ZenroVel.LOGGER.info("Nest {}: stew for raid {} ({} pieces of meat)", nest.id, r.id, used[0]);
        return true;
    }

    /** Ticks until the stew of this raid wears off. */
    public static long stewLeft(ServerLevel level, Raid r) {
        // Raid days are counted in 24000-tick days, so the stew ends at STEW_END on the raid's
        // day. The result is negative once that time has passed.
        return r.day * 24000L + STEW_END - ModDays.time(level);
    }

    /** Apply the configured stew effects ("effect" or "effect:amplifier") and the stew pace to a raider. */
    public static void serveStew(ServerLevel level, Mob mob, Raid r) {
        if (!r.stew) return;
        long left = stewLeft(level, r);
        // Clamped to at least STEW_MIN and at most one day. A stew already worn off (left <= 0)
        // still gives 200 ticks of effects, but the pace below is switched off because left is not
        // positive.
        int ticks = (int) Math.max(STEW_MIN, Math.min(24000L, left));
        // Checked before the effects are applied, so the heal is given only when the boost is
        // newly granted, not on every re-serve.
        boolean boosted = mob.m_21023_(MobEffects.f_19616_);
        boolean boost = false;
        for (String spec : SZConfig.LARDER_STEW_EFFECTS.get()) {
            int colon = spec.lastIndexOf(':');
            int amplifier = 0;
            String id = spec;
            // A colon at index 0 or none at all means there is no amplifier. Otherwise the
            // amplifier is the text after the last colon, clamped to 0..9.
            if (colon > 0) {
                try {
                    amplifier = Math.max(0, Math.min(9, Integer.parseInt(spec.substring(colon + 1).trim())));
                    id = spec.substring(0, colon);
                } catch (NumberFormatException e) {
                    amplifier = 0; // no amplifier — the whole spec is the effect id
                }
            }
            ResourceLocation key = ResourceLocation.m_135820_(id.trim());
            // An id that cannot be parsed or is not registered is skipped without error.
            MobEffect effect = key != null ? ForgeRegistries.MOB_EFFECTS.getValue(key) : null;
            if (effect == null) continue;
            mob.m_7292_(new MobEffectInstance(effect, ticks, amplifier, true, true));
            boost |= effect == MobEffects.f_19616_;
        }
        if (boost && !boosted) mob.m_5634_(STEW_HEAL);
        pace(mob, left > 0L);
    }

    public static void keepPace(ServerLevel level, Mob mob, @Nullable Raid r) {
        pace(mob, r != null && r.stew && stewLeft(level, r) > 0L);
    }

    /** Add, update or remove the stew speed modifier. */
    public static void pace(Mob mob, boolean on) {
        AttributeInstance speed = mob.m_21051_(Attributes.f_22279_);
        if (speed == null) return;
        // Square root of (1 + configured speed) minus one. MULTIPLY_TOTAL applies the factor to
        // the final speed, so it compounds with other total multipliers. With a setting of 0.44
        // this gives 0.2, a 1.2x pace.
        double amount = Math.sqrt(1.0 + SZConfig.larderStewSpeed()) - 1.0;
        AttributeModifier have = speed.m_22111_(STEW_PACE);
        if (on && amount > 1e-06) {
            // Replaced only when the stored amount differs, so a config change takes effect on the
            // next call. Re-adding an unchanged modifier each tick is avoided, and the attribute
            // call would refuse a duplicate id anyway.
            if (have == null || Math.abs(have.m_22218_() - amount) > 1e-09) {
                if (have != null) speed.m_22120_(STEW_PACE);
                speed.m_22118_(new AttributeModifier(STEW_PACE, "Zombie stew", amount,
                        AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        } else if (have != null) {
            speed.m_22120_(STEW_PACE);
        }
    }
}
