/*
 * Game tests for two secret mercenary kinds, NBHEV and BLIMEY. A secret kind comes either from a
 * contract renamed to its nick or from a forced or random roll on an ordinary hire. Each test
 * waits for the arena, resets the shared heard log through on(), hires through MercTestKit, and
 * then asserts on kind, stats, gear rules, save and load, and the static counters in Friends,
 * Taekwondo, Hype and Standards. Timed checks chain steps on a sequence, so each assertion sees
 * the world some ticks after the step before it. The resource test collects every problem with
 * skins, language files, sounds.json and the advancement into one list before failing.
 */
package com.zenrovel.test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.entity.ScreamerZombie;
import com.zenrovel.merc.ContractItem;
import com.zenrovel.merc.Friends;
import com.zenrovel.merc.Hype;
import com.zenrovel.merc.MercGear;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercLook;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.MercRegistry;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.Standards;
import com.zenrovel.merc.Taekwondo;
import com.zenrovel.merc.goal.GuardMeleeGoal;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.reward.ModAdvancements;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.Criterion;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Template prefixing is off, so each test names its structure directly through ARENA instead of a
 * class-prefixed name.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class FriendsTests {

    /**
     * The structure that every test in this class is built in.
     */
    private static final String ARENA = "arena";

    /**
     * Shared arena preparation; every test calls it first and then defers its body until the arena
     * is loaded.
     */
    static void setup(GameTestHelper h) { ZenroVelTests.setup(h); }

    /**
     * Per-test reset, run inside the loaded callback before anything is hired, so the night and
     * the kit's switches are in place when the first contract is used.
     */
    private static void on(GameTestHelper h) {
        MercTestKit.on();
        MercTestKit.night(h);
        // A fresh list, so heard() only counts lines spoken after this point and never lines left
        // over from an earlier test.
        Friends.heard = new ArrayList<>();
    }

    /** A contract of the given kind carrying a custom name. */
    private static ItemStack renamed(MercKind kind, String name) {
        // Only the display name is changed on top of the kit's contract, so any secret kind must
        // come from the name, which ContractItem.secretOf reads.
        ItemStack stack = MercTestKit.contract(kind);
        stack.m_41714_(Component.m_237113_(name));
        return stack;
    }

    /** Hires a secret kind through a renamed contract and places him. */
    private static Mercenary friend(GameTestHelper h, ServerPlayer owner, MercKind kind, int bedX, int bedZ,
                                    int x, int z, MercMode mode) {
        // Every secret hire goes through a MAN_AT_ARMS contract renamed to the kind's nick, so
        // getting the requested kind back proves the name chose it. The assertion stops the test
        // before place() can run on a null or wrong mercenary.
        Mercenary merc = MercTestKit.use(h, owner, renamed(MercKind.MAN_AT_ARMS, kind.nick()), MercTestKit.bed(h, bedX, bedZ));
        h.m_246336_(merc != null && merc.kind() == kind, "No " + kind + " hired: " + (merc != null ? merc.kind() : null));
        // Clears the owner's main hand after the hire, so later interactions start with nothing
        // held.
        owner.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // Puts him at (x, 2, z) in structure coordinates in the given mode; this spot is separate
        // from the bed coordinates used for the hire.
        MercTestKit.place(h, merc, x, 2, z, mode);
        return merc;
    }

    /** Counts the lines the player heard with the given key, or starting with it. */
    private static int heard(ServerPlayer player, String key, boolean prefix) {
        // Filters the shared Friends.heard log by the player's UUID and then matches the key,
        // either exactly or as a prefix. Prefix mode is used for numbered lines such as rhymes and
        // drown lines, whose keys end in an index.
        int n = 0;
        for (Friends.Heard line : Friends.heard) {
            if (line.player().equals(player.m_20148_())
                    && (prefix ? line.key().startsWith(key) : line.key().equals(key))) {
                n++;
            }
        }
        return n;
    }

    /**
     * Horizontal distance that ignores height, so a knockback that also lifts a mob is measured
     * only by how far it slid; for (0,5,0) and (3,0,4) it gives 5.
     */
    private static double flat(Vec3 a, Vec3 b) { return Math.sqrt((a.f_82479_ - b.f_82479_) * (a.f_82479_ - b.f_82479_) + (a.f_82481_ - b.f_82481_) * (a.f_82481_ - b.f_82481_)); }

    /** An idle zombie without a helmet; a steady one fully resists knockback. */
    private static Zombie ring(GameTestHelper h, double x, double z, float health, boolean steady) {
        Zombie zombie = MastersTestKit.idleZombie(h, x, z, health);
        zombie.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        // Knockback resistance 1.0 is the full value, so a steady zombie is not pushed by hits;
        // Taekwondo.throwsBack counts such a foe as not thrown, as the spin test checks.
        if (steady) zombie.m_21051_(Attributes.f_22278_).m_22100_(1.0);
        return zombie;
    }

    /**
     * All checks run in one pass once the arena is loaded and end with success; 200 is the tick
     * limit for the whole test.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1992_rename_n", m_177042_ = 200)
    public static void renamedContractBringsNbhev(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            ServerPlayer owner = MercTestKit.owner(h, 1, 1, 8, 8);
            // Upper-case name here, while the second hire below uses lower case with spaces, so
            // the nick is matched ignoring case and surrounding whitespace.
            ItemStack contract = renamed(MercKind.MAN_AT_ARMS, "NBHEV");

            // Using the contract on a bed hires him, and the stack is checked afterwards to be
            // used up.
            Mercenary merc = MercTestKit.use(h, owner, contract, MercTestKit.bed(h, 3, 5));
            h.m_246336_(merc != null && merc.kind() == MercKind.NBHEV,
                    "Not NBHEV: " + (merc != null ? merc.kind() : null));

            // He carries the name, empty hands, double health and some armour.
            h.m_246336_(merc.m_7755_().getString().equals("NBHEV"), "His name: " + merc.m_7755_().getString());
            h.m_246336_(merc.m_21205_().m_41619_() && merc.m_21206_().m_41619_(),
                    "His hands: " + merc.m_21205_() + " / " + merc.m_21206_());
            // Double health is checked against the config: mercsHealth must be exactly 30, and
            // both his maximum and current health must be 60.
            h.m_246336_(SZConfig.mercsHealth() == 30.0 && merc.m_21233_() == 60.0f && merc.m_21223_() == 60.0f,
                    "His health " + merc.m_21223_() + "/" + merc.m_21233_() + " (health " + SZConfig.mercsHealth() + ")");
            h.m_246336_(merc.m_21133_(Attributes.f_22284_) == 4.0, "His armour " + merc.m_21133_(Attributes.f_22284_));

            // The contract is used up, the owner gets the mark and a greeting.
            h.m_246336_(contract.m_41619_(), "The contract was not used up: " + contract);
            // Friends.marks holds one bit per secret kind for each owner. Bit 1 records an NBHEV
            // and bit 2 a BLIMEY, as the blimey test and the value 3 in the chance test show, so
            // only bit 1 may be set here.
            h.m_246336_((Friends.marks(owner) & 1) != 0
                            && (Friends.marks(owner) & 2) == 0,
                    "The owner's mark: " + Friends.marks(owner));
            // Exactly one greeting, counted by key for this owner only.
            h.m_246336_(heard(owner, "zenrovel.merc.nbhev.hello", false) == 1,
                    "No greeting: " + Friends.heard);

            // A second secret hire of the same kind brings the contract's own kind.
            Mercenary second = MercTestKit.use(h, owner, renamed(MercKind.MAN_AT_ARMS, " nbhev "), MercTestKit.bed(h, 5, 5));
            // Bit 1 is already set, so the same nick no longer brings NBHEV and the renamed
            // contract falls back to its own kind, MAN_AT_ARMS.
            h.m_246336_(second != null && second.kind() == MercKind.MAN_AT_ARMS,
                    "The second: " + (second != null ? second.kind() : null));

            // secretOf reads only the name and not the owner's marks, so it still answers NBHEV
            // after the mark is set. The MEDIC kind of the contract does not matter, a contract
            // without a name gives null, and NBHEV2 gives null, so this is not a prefix match.
            h.m_246336_(ContractItem.secretOf(renamed(MercKind.MEDIC, " nbhev ")) == MercKind.NBHEV
                            && ContractItem.secretOf(MercTestKit.contract(MercKind.MEDIC)) == null
                            && ContractItem.secretOf(renamed(MercKind.MEDIC, "NBHEV2")) == null,
                    "secretOf");

            h.m_177412_();
        });
    }

    /** A contract renamed on an anvil brings the blimey. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1992_rename_b", m_177042_ = 200)
    public static void anvilRenamedContractBringsBlimey(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            ServerLevel level = h.m_177100_();
            ServerPlayer owner = MercTestKit.owner(h, 1, 1, 8, 8);
            // Raises the owner's experience level, so the anvil rename has levels to charge.
            owner.m_6749_(10);

            // A menu built directly on the owner's inventory at his position, with no screen open;
            // slot 0 is the left input and slot 2 the result.
            AnvilMenu anvil = new AnvilMenu(1, owner.m_150109_(), ContainerLevelAccess.m_39289_(level, owner.m_20183_()));
            anvil.m_38853_(0).m_5852_(MercTestKit.contract(MercKind.CROSSBOWMAN));
            // Setting the name recomputes the result, so slot 2 can be read straight away.
            anvil.m_39020_("blimey");
            // Copied, so the test works with its own stack rather than the one still held in the
            // menu's result slot.
            ItemStack out = anvil.m_38853_(2).m_7993_().m_41777_();
            // The anvil result must carry the name and keep the contract's tag, with SzKind still
            // 0 as on the fresh crossbowman contract, so the blimey can only come from the name.
            h.m_246336_(!out.m_41619_() && out.m_41788_() && out.m_41786_().getString().equals("blimey")
                            && out.m_41783_() != null && out.m_41783_().m_128445_("SzKind") == 0,
                    "The anvil's result: " + out + " " + (out.m_41783_() == null ? null : out.m_41783_()));

            Mercenary merc = MercTestKit.use(h, owner, out, MercTestKit.bed(h, 3, 5));
            h.m_246336_(merc != null && merc.kind() == MercKind.BLIMEY && merc.m_7755_().getString().equals("blimey"),
                    "Not blimey: " + (merc != null ? merc.kind() + " " + merc.m_7755_().getString() : null));
            // Bit 2 is the blimey's mark; this check, like the greeting count, looks at this owner
            // only.
            h.m_246336_((Friends.marks(owner) & 2) != 0
                            && heard(owner, "zenrovel.merc.blimey.hello", false) == 1,
                    "No mark or greeting");

            // No shield for the blimey; weapons go to the main hand.
            h.m_246336_(!MercGear.accepts(MercKind.BLIMEY, EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_))
                            && MercGear.slotFor(MercKind.BLIMEY, new ItemStack(Items.f_42740_)) == null
                            && MercGear.slotFor(MercKind.BLIMEY, new ItemStack(Items.f_42383_)) == EquipmentSlot.MAINHAND
                            && MercGear.slotFor(MercKind.BLIMEY, new ItemStack(Items.f_42386_)) == EquipmentSlot.MAINHAND,
                    "blimey's hand slots");

            // He refuses a shield but takes a sword.
            owner.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42740_));
            // Interacting while holding an item offers it to him; a refused item stays in the
            // owner's hand.
            merc.m_6096_(owner, InteractionHand.MAIN_HAND);
            h.m_246336_(owner.m_21205_().m_150930_(Items.f_42740_) && merc.m_21206_().m_41619_(),
                    "He took a shield");
            owner.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_));
            merc.m_6096_(owner, InteractionHand.MAIN_HAND);
            // The sword must leave the owner's hand, and given(MAINHAND) must also report the
            // hand-over.
            h.m_246336_(owner.m_21205_().m_41619_() && merc.m_21205_().m_150930_(Items.f_42383_)
                            && merc.given(EquipmentSlot.MAINHAND),
                    "He did not take the sword: " + merc.m_21205_());

            h.m_177412_();
        });
    }

    /** About one hire in fifty brings a friend. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1992_chance", m_177042_ = 200)
    public static void aFriendComesOnceInFiftyHires(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);

            // A fixed seed makes the count repeatable. At one in fifty, 5000 draws expect 100
            // hits, and the range 60 to 140 allows for the spread.
            RandomSource random = RandomSource.m_216335_(1992L);
            int hits = 0;
            // Friends.roll is called directly with this random source, so no hire or world state
            // is involved.
            for (int i = 0; i < 5000; i++) hits += Friends.roll(random) ? 1 : 0;
            h.m_246336_(hits >= 60 && hits <= 140, "5000 draws gave " + hits);

            ServerPlayer owner = MercTestKit.owner(h, 1, 1, 8, 8);

            // With the roll forced, each friend comes once, then the contract's own kind.
            Friends.testRoll = Boolean.TRUE;
            // testRoll TRUE forces the roll on each hire. With both marks unset, the first two
            // MEDIC hires become the two secret kinds, one each; with both marks then set, the
            // third stays a MEDIC.
            Mercenary a = MercTestKit.use(h, owner, MercTestKit.contract(MercKind.MEDIC), MercTestKit.bed(h, 3, 5));
            Mercenary b = MercTestKit.use(h, owner, MercTestKit.contract(MercKind.MEDIC), MercTestKit.bed(h, 5, 5));
            Mercenary c = MercTestKit.use(h, owner, MercTestKit.contract(MercKind.MEDIC), MercTestKit.bed(h, 7, 5));
            h.m_246336_(a != null && b != null && c != null, "Not hired: " + a + " / " + b + " / " + c);
            // Only that the two differ is checked, not which of them came first.
            h.m_246336_(a.kind().secret() && b.kind().secret() && a.kind() != b.kind(),
                    "The two: " + a.kind() + ", " + b.kind());
            h.m_246336_(c.kind() == MercKind.MEDIC, "The third: " + c.kind());
            // Value 3 means both bit 1 and bit 2 are set after the two friends.
            h.m_246336_(Friends.marks(owner) == 3,
                    "The marks: " + Friends.marks(owner));

            // With the roll off, the contract brings its own kind.
            Friends.testRoll = Boolean.FALSE;
            // testRoll FALSE forces the roll to miss, so the crossbowman contract gives its own
            // kind.
            Mercenary d = MercTestKit.use(h, owner, MercTestKit.contract(MercKind.CROSSBOWMAN), MercTestKit.bed(h, 9, 5));
            h.m_246336_(d != null && d.kind() == MercKind.CROSSBOWMAN,
                    "The fourth: " + (d != null ? d.kind() : null));

            h.m_177412_();
        });
    }

    /** The six visible kinds cycle among themselves and never reach a secret one. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1992_cycle", m_177042_ = 200)
    public static void contractNeverCyclesToAFriend(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            // Clears the test list of switched-off kinds, so all six visible kinds count as on for
            // the cycle below.
            SZConfig.testMercKindsOff.clear();

            // Walks ContractItem.next from each non-secret kind until it returns to the start,
            // failing on any secret kind; the cap of 20 steps ends the loop if the walk never
            // comes back.
            for (MercKind start : MercKind.values()) {
                if (start.secret()) continue;
                Set<MercKind> seen = EnumSet.noneOf(MercKind.class);
                MercKind k = start;
                int steps = 0;
                do {
                    k = ContractItem.next(k);
                    seen.add(k);
                    steps++;
                    h.m_246336_(!k.secret(), "The cycle from " + start + " reached " + k);
                } while (k != start && steps < 20);
                // A closed walk of exactly six steps through six distinct kinds means next visits
                // every visible kind once; from CROSSBOWMAN, six calls bring it back to
                // CROSSBOWMAN.
                h.m_246336_(steps == 6 && seen.size() == 6, "The cycle from " + start + ": " + steps + " steps, " + seen);
            }

            // A secret SzKind on a contract is ignored.
            ItemStack six = MercTestKit.contract(MercKind.CROSSBOWMAN);
            // SzKind 6 and 7 are the secret kinds' ordinals, as asserted below; a crossbowman
            // contract tagged with either still reads as CROSSBOWMAN.
            six.m_41784_().m_128344_("SzKind", (byte) 6);
            ItemStack seven = MercTestKit.contract(MercKind.CROSSBOWMAN);
            seven.m_41784_().m_128344_("SzKind", (byte) 7);
            h.m_246336_(ContractItem.kind(six) == MercKind.CROSSBOWMAN
                            && ContractItem.kind(seven) == MercKind.CROSSBOWMAN,
                    "A secret SzKind");

            // The secret kinds are always on.
            h.m_246336_(SZConfig.mercsKindOn(MercKind.NBHEV) && SZConfig.mercsKindOn(MercKind.BLIMEY),
                    "A secret kind off");

            h.m_246336_(!MercKind.NBHEV.added() && !MercKind.BLIMEY.added() && MercKind.SAPPER.added(),
                    "added()");

            // Ordinals 6 and 7 are the secret kinds; 8 falls back to the crossbowman.
            h.m_246336_(MercKind.NBHEV.ordinal() == 6 && MercKind.BLIMEY.ordinal() == 7
                            && MercKind.of(6) == MercKind.NBHEV && MercKind.of(8) == MercKind.CROSSBOWMAN,
                    "The ordinals");

            // He saves and loads as NBHEV with his stats.
            ServerPlayer owner = MercTestKit.owner(h, 1, 1, 8, 8);
            // Hired on the bed at (3,5) and placed standing at (6,9).
            Mercenary merc = friend(h, owner, MercKind.NBHEV, 3, 5, 6, 9, MercMode.STAND);
            // Saves him into a fresh tag; Kind holds the ordinal, which is 6 for NBHEV.
            CompoundTag tag = merc.m_20240_(new CompoundTag());
            h.m_246336_(tag.m_128445_("Kind") == 6, "Saved as " + tag.m_128445_("Kind"));

            // A blank mercenary made for the level but never added to it, so loading into it
            // leaves the placed one alone.
            Mercenary loaded = ModEntities.MERCENARY.get().m_20615_(h.m_177100_());
            h.m_246336_(loaded != null, "No mercenary made");
            // Loading must restore the kind, the name and the kind's stats: attack 6.0 and speed
            // 0.36. The speed is compared with a tolerance because it is a double.
            loaded.m_20258_(tag);
            h.m_246336_(loaded.kind() == MercKind.NBHEV
                            && loaded.m_21051_(Attributes.f_22281_).m_22115_() == 6.0
                            && Math.abs(loaded.m_21051_(Attributes.f_22279_).m_22115_() - 0.36) < 1.0e-9
                            && loaded.m_7755_().getString().equals("NBHEV"),
                    "Loaded: " + loaded.kind() + ", attack " + loaded.m_21051_(Attributes.f_22281_).m_22115_()
                            + ", speed " + loaded.m_21051_(Attributes.f_22279_).m_22115_());
            // The level's MercRegistry keeps its own record per UUID with a kind field, which the
            // hire must have filled in.
            h.m_246336_(MercRegistry.of(h.m_177100_()).get(merc.m_20148_()).kind == MercKind.NBHEV,
                    "The registry's kind");
            // The loaded copy is discarded once its checks are done.
            loaded.m_146870_();

            // Flag 128 is the spin flag, set and cleared apart from the others.
            merc.setFlag(128, true);
            // Flags are bits of one value. 128 is the spin flag and 64 is the flag the hype and
            // banner checks read, so setting or clearing 128 must leave flag 1 as it is and 64
            // unset.
            merc.setFlag(1, true);
            h.m_246336_(merc.flag(128) && merc.flag(1)
                            && !merc.flag(64),
                    "FLAG_SPIN set");
            merc.setFlag(128, false);
            h.m_246336_(!merc.flag(128) && merc.flag(1),
                    "FLAG_SPIN cleared");
            // Clears flag 1 again, so the test leaves his flags as it found them.
            merc.setFlag(1, false);

            h.m_177412_();
        });
    }

    /** A spin hurts and throws back a ring of zombies, but not the mutant or the villager. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1992_spin", m_177042_ = 900)
    public static void nbhevSpinThrowsTheRingBack(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            SZConfig.testAdvancements = null;
            ServerLevel level = h.m_177100_();
            ServerPlayer owner = MercTestKit.owner(h, 1, 1, 8, 8);
            // Patrols from the centre of (8,8), so he engages the target set below.
            Mercenary merc = friend(h, owner, MercKind.NBHEV, 2, 12, 8, 8, MercMode.PATROL);

            // A ring of three zombies, 1.5 blocks from him.
            double cx = 8.5;
            // The centre of block (8,8), where friend() placed him. Each zombie sits 1.5 blocks
            // out at 0, 120 and 240 degrees, so the first stands at (10.0, 8.5).
            double cz = 8.5;
            Zombie[] ring = new Zombie[3];
            Vec3[] at = new Vec3[3];
            for (int i = 0; i < 3; i++) {
                double a = Math.toRadians(120.0 * i);
                ring[i] = ring(h, cx + 1.5 * Math.cos(a), cz + 1.5 * Math.sin(a), 60.0f, false);
                // The start positions are kept so flat() can measure each throw later.
                at[i] = ring[i].m_20182_();
            }
            Villager villager = MercTestKit.villager(h, 9, 10, VillagerProfession.f_35585_, 1);
            MutantZombie mutant = HordeTestKit.mutant(h, 9, 6, true);
            // The mutant stands still: all its goals are removed.
            mutant.f_21345_.m_262460_(g -> true);
            mutant.f_21346_.m_262460_(g -> true);
            Vec3 mutantAt = mutant.m_20182_();
            Vec3 villagerAt = villager.m_20182_();
            // Health before the fight, to show the spin still hurt the mutant.
            float mutantHp = mutant.m_21223_();

            // Which foes a spin throws back.
            Zombie steady = EntityType.f_20501_.m_20615_(level);
            // A fresh zombie with full knockback resistance, used only for the throwsBack check
            // and never added to the level.
            steady.m_21051_(Attributes.f_22278_).m_22100_(1.0);
            // throwsBack accepts a ring zombie but refuses the mutant, the villager, the freshly
            // made entity of the other type and the steady zombie.
            h.m_246336_(Taekwondo.throwsBack(ring[0]) && !Taekwondo.throwsBack(mutant)
                            && !Taekwondo.throwsBack(villager)
                            && !Taekwondo.throwsBack(EntityType.f_20524_.m_20615_(level)) && !Taekwondo.throwsBack(steady),
                    "Yang-Zi counts the wrong foes");

            // Targeting a ring zombie makes him engage, which leads to a spin.
            merc.m_6710_(ring[0]);

            // One-element arrays let the lambdas record the tick of the first spin and whether
            // flag 128 was up at that moment.
            long[] spinAt = {-1};
            boolean[] flagSeen = {false};
            // The sequence polls each tick until Taekwondo.spins reaches 1, then checks the flag.
            // It waits 10 ticks for the flag to clear and 5 more for damage and throws, rebuilds
            // the ring, then polls for a second spin and checks the gap since the first.
            h.m_177425_().m_177552_(() -> {
                // Only the first tick that sees a spin records it; later polls leave spinAt and
                // flagSeen alone.
                if (spinAt[0] < 0 && Taekwondo.spins >= 1) {
                    spinAt[0] = level.m_46467_();
                    flagSeen[0] = merc.flag(128);
                }
                // Fails until the spin happens; if the time runs out, the message shows his
                // target, position and goals.
                h.m_246336_(spinAt[0] >= 0, "No spin yet: target " + merc.m_5448_() + ", at " + merc.m_20182_()
                        + ", goals " + merc.f_21345_.m_25386_().map(g -> g.m_26015_().getClass().getSimpleName()).toList());
            }).m_177562_(() -> h.m_246336_(flagSeen[0], "FLAG_SPIN was not set at the spin"))
                    .m_177546_(10, () -> h.m_246336_(!merc.flag(128), "FLAG_SPIN still set 10 ticks on"))
                    .m_177546_(5, () -> {
                        // Every zombie of the ring is hurt and thrown back.
                        for (int i = 0; i < 3; i++) {
                            // A dead zombie counts as having lost all 60; each must lose at least
                            // 10, with a little slack for float rounding.
                            float lost = 60.0f - (ring[i].m_6084_() ? ring[i].m_21223_() : 0.0f);
                            h.m_246336_(lost >= 9.99f, "Zombie " + i + " lost only " + lost);
                            // Each must end at least 3 blocks from its start, measured
                            // horizontally.
                            h.m_246336_(flat(ring[i].m_20182_(), at[i]) >= 3.0,
                                    "Zombie " + i + " was thrown only " + flat(ring[i].m_20182_(), at[i]));
                        }
                        // The mutant is hurt but not moved; the villager is untouched.
                        h.m_246336_(mutant.m_21223_() < mutantHp && flat(mutant.m_20182_(), mutantAt) < 0.5,
                                "The mutant: health " + mutant.m_21223_() + "/" + mutantHp
                                        + ", moved " + flat(mutant.m_20182_(), mutantAt));
                        // Full health and under 0.3 blocks of drift: the villager must not have
                        // been hit at all.
                        h.m_246336_(villager.m_21223_() == villager.m_21233_()
                                        && flat(villager.m_20182_(), villagerAt) < 0.3,
                                "The villager was hit: " + villager.m_21223_() + ", moved "
                                        + flat(villager.m_20182_(), villagerAt));
                        // The spin must also have granted the owner the yang_zi advancement.
                        h.m_246336_(ModAdvancements.done(owner, "yang_zi"), "No Yang-Zi for the owner");

                        // Set the ring up again around him.
                        for (int j = 0; j < 3; j++) {
                            double a = Math.toRadians(120.0 * j);
                            // A dead zombie is replaced by a new one spawned at the structure
                            // origin and then moved like the others.
                            if (!ring[j].m_6084_()) ring[j] = ring(h, 0.0, 0.0, 60.0f, false);
                            // Placed 1.4 blocks around his current absolute position, since he may
                            // have moved, with motion zeroed so the old knockback does not carry
                            // them away.
                            ring[j].m_6021_(merc.m_20185_() + 1.4 * Math.cos(a), merc.m_20186_(),
                                    merc.m_20189_() + 1.4 * Math.sin(a));
                            ring[j].m_20256_(Vec3.f_82478_);
                        }
                        // Retargeting starts the fight again, so a second spin can come once the
                        // cooldown allows.
                        merc.m_6710_(ring[0]);
                    })
                    .m_177552_(() -> h.m_246336_(Taekwondo.spins >= 2, "No second spin yet"))
                    .m_177562_(() -> {
                        // The second spin waits out the cooldown.
                        h.m_246336_(level.m_46467_() - spinAt[0] >= 58,
                                "The second spin came " + (level.m_46467_() - spinAt[0]) + " ticks after the first");
                    })
                    .m_177543_();
        });
    }

    /** A shot is dodged with a sidestep; a blow, a blast and a shot between walls are not. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1992_dodge", m_177042_ = 400)
    public static void nbhevDodgesABlowNotABlast(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            // testDefence TRUE makes the defence fire whenever a dodge is allowed, so the
            // explosion and wall checks show that the other rules refuse it there. It is set to
            // FALSE only around the melee blow.
            Taekwondo.testDefence = Boolean.TRUE;
            ServerLevel level = h.m_177100_();
            ServerPlayer owner = MercTestKit.owner(h, 1, 1, 8, 8);
            Mercenary merc = friend(h, owner, MercKind.NBHEV, 2, 12, 8, 8, MercMode.PATROL);
            // Facing yaw 0 points him along z, so a sidestep shows up as a change in x, which the
            // step at tick 6 measures.
            MastersTestKit.face(merc, 0.0f);

            // A steady 400-health zombie 1.5 blocks ahead, used only as the source of the damage.
            Zombie zombie = ring(h, 8.5, 10.0, 400.0f, true);
            // The arrow is never fired; it only makes the damage an arrow shot by the zombie.
            Arrow arrow = new Arrow(level, zombie);

            // An arrow is dodged with a sidestep.
            Vec3[] from = new Vec3[1];
            float[] hp = new float[1];
            // Five ticks in, he is hit directly without any real shot.
            h.m_177425_().m_177546_(5, () -> {
                from[0] = merc.m_20182_();
                hp[0] = merc.m_21223_();
                // A dodged hit returns false, leaves his health unchanged and raises
                // Taekwondo.dodges to 1.
                boolean hurt = merc.m_6469_(zombie.m_269291_().m_269299_(arrow, zombie), 3.0f);
                h.m_246336_(!hurt && merc.m_21223_() == hp[0] && Taekwondo.dodges == 1,
                        "The shot was not dodged: hurt " + hurt + ", health " + merc.m_21223_()
                                + ", dodges " + Taekwondo.dodges);
            })
                    .m_177546_(6, () -> {
                        // The sideways move is the change in x since just before the hit, and it
                        // must be at least 0.3 blocks.
                        double side = Math.abs(merc.m_20185_() - from[0].f_82479_);
                        h.m_246336_(side >= 0.3, "He moved only " + side + " sideways (from " + from[0] + " to " + merc.m_20182_() + ")");

                        // A melee blow is not dodged.
                        Taekwondo.testDefence = Boolean.FALSE;
                        // Clears his hurt-immunity time, so the blow is not ignored because of a
                        // recent hit.
                        merc.f_19802_ = 0;
                        // A plain melee hit from the zombie with the forced defence off; it lands,
                        // and dodges stays at 1.
                        boolean hurt = merc.m_6469_(zombie.m_269291_().m_269333_(zombie), 3.0f);
                        Taekwondo.testDefence = Boolean.TRUE;
                        h.m_246336_(hurt && merc.m_21223_() < hp[0] && Taekwondo.dodges == 1,
                                "The blow: hurt " + hurt + ", health " + merc.m_21223_() + ", dodges " + Taekwondo.dodges);
                    })

                    // An explosion is never dodged.
                    .m_177546_(40, () -> {
                        float before = merc.m_21223_();
                        // An explosion with no source entity hurts him even with the defence
                        // forced, so dodges stays at 1.
                        boolean hurt = merc.m_6469_(level.m_269111_().m_269036_(null, null), 2.0f);
                        h.m_246336_(hurt && merc.m_21223_() < before && Taekwondo.dodges == 1,
                                "The blast: hurt " + hurt + ", dodges " + Taekwondo.dodges);

                        // Walls on both sides leave no room to sidestep.
                        merc.m_21153_(merc.m_21233_());
                        // Two walls, two blocks high, at x 7 and x 9 for z 4 to 13 leave him a
                        // one-block lane at x 8.
                        for (int z = 4; z <= 13; z++) {
                            for (int y = 2; y <= 3; y++) {
                                h.m_177245_(new BlockPos(7, y, z), Blocks.f_50058_);
                                h.m_177245_(new BlockPos(9, y, z), Blocks.f_50058_);
                            }
                        }
                        // The centre of the lane is turned into absolute coordinates for the
                        // teleport, and the zombie goes 1.5 blocks further along z in the same
                        // lane.
                        BlockPos c = h.m_177449_(new BlockPos(8, 2, 8));
                        merc.m_6021_(c.m_123341_() + 0.5, c.m_123342_(), c.m_123343_() + 0.5);
                        // Motion is zeroed, so leftover speed does not carry him into a wall
                        // before the shot.
                        merc.m_20256_(Vec3.f_82478_);
                        zombie.m_6021_(c.m_123341_() + 0.5, c.m_123342_(), c.m_123343_() + 2.0);
                    })
                    .m_177546_(40, () -> {
                        float before = merc.m_21223_();
                        // The same arrow hit as the first, but with no room to step aside it hurts
                        // him, and dodges stays at 1.
                        boolean hurt = merc.m_6469_(zombie.m_269291_().m_269299_(arrow, zombie), 3.0f);
                        h.m_246336_(hurt && merc.m_21223_() < before && Taekwondo.dodges == 1,
                                "Between the walls: hurt " + hurt + ", dodges " + Taekwondo.dodges + ", at " + merc.m_20182_());
                    })
                    .m_177543_();
        });
    }

    /** He fights barehanded, strikes twice as often, spins and shouts one kiai. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1992_hands", m_177042_ = 600)
    public static void nbhevFightsBarehanded(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            ServerLevel level = h.m_177100_();
            ServerPlayer owner = MercTestKit.owner(h, 2, 2, 8, 8);
            Mercenary merc = friend(h, owner, MercKind.NBHEV, 2, 12, 8, 8, MercMode.PATROL);

            // He never takes a sword or a shield.
            for (Item item : new Item[]{Items.f_42383_, Items.f_42740_}) {
                // Each item is offered from the owner's hand and must stay there, with both of his
                // hands still empty.
                owner.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item));
                merc.m_6096_(owner, InteractionHand.MAIN_HAND);
                h.m_246336_(owner.m_21205_().m_150930_(item)
                                && merc.m_21205_().m_41619_() && merc.m_21206_().m_41619_(),
                        "He took the " + item);
            }
            // Armour he puts on.
            owner.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42469_));
            // Chest armour is accepted: it leaves the owner's hand and lands in his chest slot.
            merc.m_6096_(owner, InteractionHand.MAIN_HAND);
            h.m_246336_(owner.m_21205_().m_41619_()
                            && merc.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42469_),
                    "He did not wear the chestplate");

            // PATROL again after the gear handling, so he engages the zombie targeted below.
            merc.setMode(MercMode.PATROL);

            // He attacks every 10 ticks, a man-at-arms every 20.
            Mercenary arms = MercTestKit.hire(h, owner, MercKind.MAN_AT_ARMS, MercTestKit.bed(h, 13, 12));
            // With its AI off, the man-at-arms only serves as the comparison for attackEvery.
            arms.m_21557_(true);
            // attackEvery gives the ticks between melee attacks for each mercenary: 10 for NBHEV
            // and 20 for a man-at-arms, so his interval is half as long.
            h.m_246336_(GuardMeleeGoal.attackEvery(merc) == 10 && GuardMeleeGoal.attackEvery(arms) == 20,
                    "attackEvery " + GuardMeleeGoal.attackEvery(merc) + " / " + GuardMeleeGoal.attackEvery(arms));

            // Steady, with 400 health, about 1.3 blocks in front of him, so he stays in reach
            // without pushing it away.
            Zombie zombie = ring(h, 8.5, 9.8, 400.0f, true);
            merc.m_6710_(zombie);
            int[] blows = {0};
            long[] first = {-1};
            float[] last = {zombie.m_21223_()};
            Zombie[] more = new Zombie[1];
            // For 80 ticks, each tick compares the zombie's health with the previous tick and
            // counts a drop as a blow. After that the sequence checks blows and spins, adds a
            // second zombie, waits for a second spin and checks the kiai.
            h.m_177425_().m_177559_(80, () -> {
                if (zombie.m_21223_() < last[0]) {
                    // A drop counts only if it is the first or falls within 60 ticks of the first.
                    // At one blow every 10 ticks that allows up to 7 blows, and at least 3 are
                    // required.
                    blows[0] += (first[0] < 0 || level.m_46467_() - first[0] <= 60) ? 1 : 0;
                    if (first[0] < 0) first[0] = level.m_46467_();
                }
                // Updated every tick, so each drop is counted once.
                last[0] = zombie.m_21223_();
            })
                    .m_177562_(() -> {
                        // Checked after the 80 ticks. The second zombie is then spawned 1.2 blocks
                        // east of him: subtracting the structure origin turns his absolute
                        // position into structure coordinates.
                        h.m_246336_(first[0] >= 0 && blows[0] >= 3,
                                "Blows within 60 ticks of the first: " + blows[0]);

                        // Even a lone foe gets a spin.
                        h.m_246336_(Taekwondo.spins >= 1,
                                "(1.9.9.3) No spin with one foe: " + Taekwondo.spins);

                        // A second zombie right next to him.
                        more[0] = ring(h, merc.m_20185_() - h.m_177227_(Vec3.f_82478_).f_82479_ + 1.2,
                                merc.m_20189_() - h.m_177227_(Vec3.f_82478_).f_82481_, 400.0f, true);
                    })
                    .m_177552_(() -> h.m_246336_(Taekwondo.spins >= 2,
                            "Spins so far " + Taekwondo.spins))
                    .m_177562_(() -> {
                        // One kiai, heard by the owner.
                        h.m_246336_(Taekwondo.kiais == 1
                                        && heard(owner, "zenrovel.merc.nbhev.kiai", false) == 1,
                                "Kiai lines: " + Taekwondo.kiais
                                        + ", heard " + heard(owner, "zenrovel.merc.nbhev.kiai", false));
                    })
                    .m_177543_();
        });
    }

    /** His hype lifts his owner's crossbowman, not a stranger's, and drops while he sleeps. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1992_hype", m_177042_ = 300)
    public static void blimeyHypeLiftsTheSquad(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            // Clears the switched-off kinds, so the crossbowman and standard-bearer can be hired.
            SZConfig.testMercKindsOff.clear();
            ServerLevel level = h.m_177100_();
            ServerPlayer owner = MercTestKit.owner(h, 1, 1, 8, 8);
            // A second player owns the stranger crossbowman, to show that the lift reaches only
            // the blimey's owner's squad.
            ServerPlayer other = MercTestKit.owner(h, 2, 1, 8, 8);
            Mercenary blimey = friend(h, owner, MercKind.BLIMEY, 2, 12, 8, 8, MercMode.PATROL);

            // Both crossbowmen have no AI and stand still, so only his hype acts on them.
            Mercenary xbow = MercTestKit.hire(h, owner, MercKind.CROSSBOWMAN, MercTestKit.bed(h, 4, 12));
            Mercenary stranger = MercTestKit.hire(h, other, MercKind.CROSSBOWMAN, MercTestKit.bed(h, 6, 12));
            for (Mercenary m : new Mercenary[]{xbow, stranger}) m.m_21557_(true);
            // Placed at (0,8) and (1,9), about 8 and 7 blocks from him at (8,8), inside the 12
            // blocks the check requires.
            MercTestKit.place(h, xbow, 0, 2, 8, MercMode.STAND);
            MercTestKit.place(h, stranger, 1, 2, 9, MercMode.STAND);

            // One steady zombie to fight.
            Zombie zombie = ring(h, 8.5, 10.5, 500.0f, true);
            // A target makes him fight, and fighting is what raises his hype.
            blimey.m_6710_(zombie);
            // Holds the standard-bearer hired in the first step, for use in the second.
            Mercenary[] bearer = new Mercenary[1];
            // After 20 ticks of fighting his hype flag, 64, must be up.
            h.m_177425_().m_177546_(20, () -> {
                h.m_246336_(blimey.flag(64), "His hype is not up: target " + blimey.m_5448_());
                // The owner's crossbowman must be under a standard with factor 1.2, compared with
                // a small tolerance for the float.
                h.m_246336_(xbow.m_20270_(blimey) <= 12.0 && Standards.under(xbow)
                                && Math.abs(Standards.factor(xbow) - 1.2F) < 0.0001,
                        "His crossbowman: under " + Standards.under(xbow) + ", factor " + Standards.factor(xbow)
                                + ", off " + xbow.m_20270_(blimey));
                // The stranger is neither under a standard nor lifted, so his factor is exactly
                // 1.0.
                h.m_246336_(!Standards.under(stranger) && Standards.factor(stranger) == 1.0f,
                        "Another owner's crossbowman is lifted");

                // A standard-bearer joins the fight; the factor does not stack.
                bearer[0] = MercTestKit.hire(h, owner, MercKind.STANDARD_BEARER, MercTestKit.bed(h, 10, 12));
                // The bearer, also without AI, targets the zombie so his banner goes up; with both
                // active, the factor must stay 1.2 rather than multiply to 1.44.
                bearer[0].m_21557_(true);
                MercTestKit.place(h, bearer[0], 1, 2, 7, MercMode.STAND);
                bearer[0].m_6710_(zombie);
            })
                    .m_177546_(25, () -> {
                        h.m_246336_(bearer[0].flag(64), "The bearer's banner is not up");
                        h.m_246336_(Math.abs(Standards.factor(xbow) - 1.2F) < 0.0001,
                                "With a bearer too: " + Standards.factor(xbow));

                        // Asleep at night, his hype is down.
                        zombie.m_146870_();
                        // Targets are dropped and base fights are cleared, so nothing keeps a
                        // fight going.
                        blimey.m_6710_(null);
                        bearer[0].m_6710_(null);
                        Mercenary.clearBaseFights();
                        level.m_8615_(31_000L);
                        // He goes to sleep in his own bed, and Standards.tick is run by hand, so
                        // the hype update happens now instead of on a later tick.
                        blimey.m_5802_(blimey.bed());
                        Standards.tick(blimey, level);
                        // He must be asleep with his hype down, and the next step checks that it
                        // stays down 20 ticks later.
                        h.m_246336_(blimey.m_5803_() && !blimey.flag(64),
                                "Asleep: sleeping " + blimey.m_5803_() + ", hype " + blimey.flag(64));
                    })
                    .m_177546_(20, () -> h.m_246336_(!blimey.flag(64),
                            "The hype rose while he slept"))
                    .m_177543_();
        });
    }

    /** Eighty rhymes go round without repeats, also after a load, and every line exists in both languages. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1992_rhymes", m_177042_ = 300)
    public static void blimeyRhymesNeverRepeat(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);

            // The order is a permutation of all eighty for any seed.
            for (long seed : new long[]{0L, 1L, 1992L, -7L, 123_456_789L}) {
                // Hype.order turns a seed into an order of the 80 rhyme indices; the five seeds
                // include zero and a negative one.
                int[] order = Hype.order(seed);
                Set<Integer> all = new HashSet<>();
                for (int i : order) all.add(i);
                // Length 80, 80 distinct values and all of them in 0 to 79 together make the order
                // a permutation.
                h.m_246336_(order.length == 80 && all.size() == 80 && all.stream().allMatch(i -> i >= 0 && i < 80),
                        "Not a permutation for seed " + seed);
            }

            ServerPlayer owner = MercTestKit.owner(h, 1, 1, 8, 8);
            Mercenary blimey = friend(h, owner, MercKind.BLIMEY, 2, 12, 8, 8, MercMode.PATROL);

            // Eighty in a row: all different, the 81st not the 80th.
            Set<Integer> said = new HashSet<>();
            // After 80 calls every index has been said once. The 81st call starts a new round and
            // must differ from the 80th, so the new round does not repeat the line that ended the
            // old one.
            int last = -1;
            for (int i = 0; i < 80; i++) {
                last = Hype.nextRhyme(blimey);
                said.add(last);
            }
            // This 81st rhyme is the first of the second round.
            int next = Hype.nextRhyme(blimey);
            h.m_246336_(said.size() == 80 && next != last,
                    "A round: " + said.size() + " distinct, the 81st " + next + " after " + last);

            // A copy loaded mid-round carries on where he stopped.
            for (int i = 1; i < 37; i++) Hype.nextRhyme(blimey);
            // After the 81st call and 36 more, 37 rhymes of the new round have been said, so the
            // next one is position 37 of the order. The seed is read from him now, because it may
            // have changed at the round boundary.
            int expected = Hype.order(blimey.hype.rhymes.seed)[37];
            // The save happens mid-round, so it must hold both the seed and the position.
            CompoundTag tag = blimey.m_20240_(new CompoundTag());
            Mercenary loaded = ModEntities.MERCENARY.get().m_20615_(h.m_177100_());
            h.m_246336_(loaded != null, "No mercenary made");
            loaded.m_20258_(tag);
            // The loaded copy's next rhyme must be the expected one, while the original, which was
            // not drawn from, still stands at 37.
            int got = Hype.nextRhyme(loaded);
            h.m_246336_(blimey.hype.rhymes.at == 37 && got == expected,
                    "After a load: " + got + ", expected " + expected + " (at " + blimey.hype.rhymes.at + ")");
            // The loaded copy is discarded once its rhyme is checked.
            loaded.m_146870_();

            // Every rhyme and drown line exists in both languages, unique and plain.
            List<String> problems = new ArrayList<>();
            // Both language files go through the same checks, so a line present in only one of
            // them is reported.
            for (String lang : List.of("en_us", "ru_ru")) {
                // SecretTestKit.lang reads a language file as a map from key to text.
                Map<String, String> words = SecretTestKit.lang(lang);
                // Each pair is a key prefix and a count: rhyme keys 0 to 79 and drown keys 0 to 7.
                for (String[] set : new String[][]{{"zenrovel.merc.blimey.rhyme.", "80"},
                        {"zenrovel.merc.blimey.drown.", "8"}}) {
                    // Repeats are looked for within one language and one set only.
                    Set<String> seen = new HashSet<>();
                    for (int i = 0; i < Integer.parseInt(set[1]); i++) {
                        String line = words.get(set[0] + i);
                        // A missing or blank line is reported. Otherwise a line is reported if it
                        // repeats, runs over 120 characters, has a percent sign, contains http in
                        // any case, or contains the text " NBHEV".
                        if (line == null || line.isBlank()) problems.add(lang + " has no " + set[0] + i);
                        else if (!seen.add(line) || line.length() > 120 || line.contains("%")
                                || line.toLowerCase().contains("http") || line.contains(" NBHEV")) {
                            problems.add(lang + " " + set[0] + i + ": " + line);
                        }
                    }
                }
            }
            // One assertion lists every rhyme problem found in both languages.
            h.m_246336_(problems.isEmpty(), "The rhymes: " + problems);

            // A player 20 blocks off hears the rhyme, one 40 off does not.
            Vec3 o = h.m_177227_(Vec3.f_82478_);
            // The structure origin turns his absolute position back into structure coordinates.
            // near stands 20 blocks east of him and far 40, and because the casts truncate, the
            // real distances are only about 20 and 40.
            ServerPlayer near = ZenroVelTests.realPlayer(h, (int) (blimey.m_20185_() - o.f_82479_) + 20, (int) (blimey.m_20189_() - o.f_82481_));
            ServerPlayer far = ZenroVelTests.realPlayer(h, (int) (blimey.m_20185_() - o.f_82479_) + 40, (int) (blimey.m_20189_() - o.f_82481_));
            // A fight is started to raise his hype, which the rhyme wait relies on.
            Zombie zombie = ring(h, 8.5, 10.5, 500.0f, true);
            blimey.m_6710_(zombie);
            // The sequence waits for his hype and then clears the counters. Zeroing his nextRhyme
            // makes a rhyme due, so the following wait can end once Hype.said counts it.
            h.m_177425_().m_177552_(() -> h.m_246336_(blimey.flag(64), "His hype is not up"))

                    // Force the next rhyme and wait for it.
                    .m_177562_(() -> {
                        // Counters and the heard log are cleared in the same step, so later counts
                        // cover only the forced rhyme.
                        Hype.said = 0;
                        Friends.heard.clear();
                        blimey.hype.nextRhyme = 0L;
                    })
                    .m_177552_(() -> h.m_246336_(Hype.said >= 1, "No rhyme yet"))
                    .m_177562_(() -> {
                        // Exactly one rhyme is said, heard by the near player and not the far one,
                        // which puts its range between about 20 and 40 blocks. His rap pose, flag
                        // 32, must be up now and gone 42 ticks later.
                        h.m_246336_(Hype.said == 1, "Rhymes said: " + Hype.said);
                        h.m_246336_(heard(near, "zenrovel.merc.blimey.rhyme.", true) == 1
                                        && heard(far, "zenrovel.merc.blimey.rhyme.", true) == 0,
                                "Heard: near " + heard(near, "zenrovel.merc.blimey.rhyme.", true)
                                        + " (" + near.m_20270_(blimey) + " off), far "
                                        + heard(far, "zenrovel.merc.blimey.rhyme.", true)
                                        + " (" + far.m_20270_(blimey) + " off)");
                        // He raps in a pose that ends later.
                        h.m_246336_(blimey.flag(32), "No rap pose");
                    })
                    .m_177546_(42, () -> h.m_246336_(!blimey.flag(32), "The rap pose did not end"))
                    .m_177543_();
        });
    }

    /** A blimey within about ten blocks drowns a screamer's call; asleep or far away he does not. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1992_drown", m_177042_ = 200)
    public static void screamerChokesNearBlimey(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            ServerLevel level = h.m_177100_();
            ServerPlayer owner = MercTestKit.owner(h, 14, 8, 8, 8);
            // He stands at (11,1), 10 blocks from the screamer at (1,1), and with his AI off he
            // stays there.
            Mercenary blimey = friend(h, owner, MercKind.BLIMEY, 2, 12, 11, 1, MercMode.STAND);
            blimey.m_21557_(true);

            // The screamer has no AI, so only the direct scream() calls below make him scream.
            ScreamerZombie screamer = h.m_177168_(ModEntities.SCREAMER.get(), 1, 2, 1);
            screamer.m_21557_(true);
            screamer.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            // An idle zombie at (1.5,11.5), about 10 blocks from the screamer in the other
            // direction; its reaction shows whether the call got through.
            Zombie zombie = MastersTestKit.idleZombie(h, 1.5, 11.5, 40.0f);
            // The prey is a player near the screamer, and the drown line is counted for that
            // player.
            ServerPlayer prey = ZenroVelTests.realPlayer(h, 3, 3);
            h.m_177425_().m_177546_(5, () -> {
                // Both distances must be within 10.5 blocks, so the blimey and the zombie are both
                // in range.
                h.m_246336_(blimey.m_20270_(screamer) <= 10.5 && zombie.m_20270_(screamer) <= 10.5,
                        "Not 10 off: " + blimey.m_20270_(screamer) + " / " + zombie.m_20270_(screamer));
                // A drowned scream returns -1 and leaves the state IDLE, and nextScream must land
                // 95 to 105 ticks ahead.
                int came = screamer.scream(prey);
                long ahead = screamer.nextScream - level.m_46467_();
                ZombieMind mind = ZombieMind.get(zombie);
                h.m_246336_(came == -1 && screamer.getState() == ScreamerZombie.State.IDLE
                                && ahead >= 95L && ahead <= 105L,
                        "Drowned: came " + came + ", state " + screamer.getState() + ", next in " + ahead);
                // The zombie's mind must not have taken up the horde call, and neither of the two
                // checked effects may be on it.
                h.m_246336_(mind != null && mind.interest() != ZombieMind.Interest.HORDE_CALL
                                && !zombie.m_21023_(MobEffects.f_19596_) && !zombie.m_21023_(MobEffects.f_19600_),
                        "The zombie answered a drowned scream: " + (mind != null ? mind.interest() : null));
                // The prey hears one drown line, and Hype.drowned counts one drowned scream.
                h.m_246336_(heard(prey, "zenrovel.merc.blimey.drown.", true) == 1 && Hype.drowned == 1,
                        "The drown line: " + heard(prey, "zenrovel.merc.blimey.drown.", true)
                                + ", drowned " + Hype.drowned);

                // A sleeping blimey drowns nothing.
                blimey.m_5802_(blimey.bed());
                // The sleeping case is checked through drowns() directly, without another scream.
                h.m_246336_(!Hype.drowns(level, screamer, prey), "Drowned by a sleeping blimey");
                // He is woken again before the move, so the out-of-range case below tests distance
                // alone.
                blimey.m_5796_();

                // Move him out of range.
                BlockPos away = h.m_177449_(new BlockPos(14, 2, 14));
                // Teleported to (14,14), about 18 blocks from the screamer, which is over the 16
                // checked next.
                blimey.m_6021_(away.m_123341_() + 0.5, away.m_123342_(), away.m_123343_() + 0.5);
            })
                    .m_177546_(2, () -> {
                        // Two ticks on, a scream from that far is not drowned: it brings at least
                        // one zombie, and the zombie takes up the horde call.
                        h.m_246336_(blimey.m_20270_(screamer) > 16.0, "Not far: " + blimey.m_20270_(screamer));
                        int came = screamer.scream(prey);
                        ZombieMind mind = ZombieMind.get(zombie);
                        h.m_246336_(came >= 1 && mind != null && mind.interest() == ZombieMind.Interest.HORDE_CALL,
                                "Not drowned: came " + came + ", interest " + (mind != null ? mind.interest() : null));
                    })
                    .m_177543_();
        });
    }

    /** CRC-32 of the older mercenary skins, which must stay unchanged. */
    private static final Object[][] OLD_1991 = {
            {"crossbowman", 1943884681L}, {"engineer", 3236404103L}, {"man_at_arms", 2642932419L},
            {"medic", 1610590723L}, {"sapper", 3425061575L}, {"standard_bearer", 2187574602L}};

    /**
     * Language keys that must be present and non-blank in both en_us and ru_ru, with the same
     * placeholders in each.
     */
    private static final List<String> KEYS = List.of(
            "zenrovel.merc.kind.nbhev", "zenrovel.merc.kind.blimey",
            "zenrovel.merc.kind.nbhev.desc", "zenrovel.merc.kind.blimey.desc",
            "zenrovel.merc.hire.hint.nbhev", "zenrovel.merc.hire.hint.blimey",
            "zenrovel.dossier.mercs.nbhev", "zenrovel.dossier.mercs.blimey",
            "zenrovel.merc.say", "zenrovel.merc.nbhev.kiai", "zenrovel.merc.nbhev.hello",
            "zenrovel.merc.blimey.hello", "advancements.zenrovel.yang_zi.title",
            "advancements.zenrovel.yang_zi.description", "subtitles.zenrovel.merc.kiai",
            "subtitles.zenrovel.merc.beat");

    /** The skins, the advancement, the lines, the names, the model rules and the sounds. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1992_looks", m_177042_ = 100)
    public static void friendsLooksAndWordsShip(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            List<String> problems = new ArrayList<>();
            // Skin directory on the classpath, shared by the new skins and the older ones.
            String dir = "/assets/zenrovel/textures/entity/mercenary/";

            for (String kind : List.of("nbhev", "blimey")) {
                // RubezhTests.png gives a PNG resource's width and height, or null; each new skin
                // must be 128 by 64.
                int[] size = RubezhTests.png(dir + kind + ".png");
                if (size == null || size[0] != 128 || size[1] != 64) {
                    problems.add(kind + ".png is " + (size == null ? "missing" : size[0] + "x" + size[1]));
                }
            }
            // Each older skin's bytes are hashed with CRC-32 and compared with the stored value,
            // and a missing file also counts as changed.
            for (Object[] t : OLD_1991) {
                byte[] b = RubezhTests.resource(dir + t[0] + ".png");
                CRC32 crc = new CRC32();
                // The hash is only fed when bytes exist; a null file is caught by the check on the
                // next line.
                if (b != null) crc.update(b);
                if (b == null || crc.getValue() != (long) t[1]) problems.add("the 1.9.9.1 skin " + t[0] + " changed");
            }

            // The advancement follows mercenary_hired and has a single impossible criterion.
            Advancement yang = h.m_177100_().m_7654_().m_129889_().m_136041_(ModAdvancements.id("yang_zi"));
            // The null checks come first, so a missing advancement, display or parent is reported
            // instead of throwing. The display flag checked here must be set, the parent must be
            // mercenary_hired, and the single criterion's trigger must be minecraft:impossible, so
            // only code can grant it.
            if (yang == null || yang.m_138320_() == null || !yang.m_138320_().m_14997_()
                    || yang.m_138319_() == null || !yang.m_138319_().m_138327_().equals(ModAdvancements.id("mercenary_hired"))
                    || yang.m_138325_().size() != 1
                    || !yang.m_138325_().values().iterator().next().m_11416_().m_7294_().toString().equals("minecraft:impossible")) {
                problems.add("yang_zi: " + yang);
            }

            Map<String, String> en = SecretTestKit.lang("en_us");
            Map<String, String> ru = SecretTestKit.lang("ru_ru");
            for (String key : KEYS) {
                String e = en.get(key);
                String r = ru.get(key);
                // A key that is missing or blank in either file is reported and skipped, since the
                // placeholder comparison needs both texts.
                if (e == null || r == null || e.isBlank() || r.isBlank()) { problems.add("missing " + key); continue; }
                // Placeholder lists must match, so each translation uses the same arguments.
                if (!placeholders(e).equals(placeholders(r))) problems.add("placeholders of " + key);
            }
            // The shown names.
            if (!"Yang-Zi".equals(en.get("advancements.zenrovel.yang_zi.title"))
                    || !"Yang-Zi".equals(ru.get("advancements.zenrovel.yang_zi.title"))
                    || !"Мастер тхэквондо".equals(ru.get("zenrovel.merc.kind.nbhev"))
                    || !"Hype man".equals(en.get("zenrovel.merc.kind.blimey"))) {
                // One problem covers all four exact shown names.
                problems.add("the names");
            }

            // The rules the models are built by.
            if (MercLook.skirt(MercKind.NBHEV) || !MercLook.skirt(MercKind.BLIMEY)
                    || !MercLook.skirt(MercKind.MAN_AT_ARMS) || MercLook.toeCaps(MercKind.NBHEV, false)
                    || !MercLook.toeCaps(MercKind.BLIMEY, false) || MercLook.toeCaps(MercKind.MEDIC, true)
                    || !MercLook.mic(MercKind.BLIMEY, true, false) || MercLook.mic(MercKind.BLIMEY, false, false)
                    || MercLook.mic(MercKind.BLIMEY, true, true) || MercLook.mic(MercKind.NBHEV, true, false)) {
                // Model rules: a skirt for the blimey and the man-at-arms but not NBHEV; toe caps
                // for the blimey but not NBHEV or the medic; a mic only for the blimey, with the
                // first flag true and the second false.
                problems.add("the MercLook rules");
            }

            // Both sounds are registered with their subtitles.
            try (InputStream in = FriendsTests.class.getResourceAsStream("/assets/zenrovel/sounds.json")) {
                // A missing sounds.json gives an empty object, so both sounds are reported missing
                // instead of failing with a null.
                JsonObject sounds = in == null
                        ? new JsonObject()
                        : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                // Each sound entry must exist and carry a subtitle key built from its name, so
                // merc.kiai needs subtitles.zenrovel.merc.kiai.
                for (String s : List.of("merc.kiai", "merc.beat")) {
                    if (!sounds.has(s) || !sounds.getAsJsonObject(s).has("subtitle")
                            || !sounds.getAsJsonObject(s).get("subtitle").getAsString()
                            .equals("subtitles.zenrovel." + s)) {
                        problems.add("the sound " + s);
                    }
                }
            } catch (IOException e) {
                // A read failure is recorded as a problem, so the final assertion still reports it
                // with the rest.
                problems.add("sounds.json: " + e);
            }
            // One assertion reports every collected problem at once.
            h.m_246336_(problems.isEmpty(), "Looks and words: " + problems);
            h.m_177412_();
        });
    }

    /**
     * Lists the argument positions of the %s and %d placeholders, sorted, so two texts compare
     * equal when they use the same arguments in any order. A numbered %2$d gives 2 and an
     * unnumbered one takes the next counter value, so "Hi %s, %2$d%%" gives [1, 2].
     */
    private static List<String> placeholders(String text) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("%(?:(\\d+)\\$)?([sd%])").matcher(text);
        int next = 1;
        while (m.find()) {
            // Escaped percent signs are matched only so they can be skipped, and they do not move
            // the counter.
            if (m.group(2).equals("%")) continue;
            out.add(m.group(1) != null ? m.group(1) : String.valueOf(next++));
        }
        // Sorted as strings, which is enough for comparing two lists for equality.
        out.sort(String::compareTo);
        return out;
    }
}
