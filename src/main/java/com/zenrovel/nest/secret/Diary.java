package com.zenrovel.nest.secret;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.GramoteyZombie;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.SiteKind;
import com.zenrovel.nest.village.Cowboys;
import com.zenrovel.nest.village.Wardens;
import com.zenrovel.warrior.Warband;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The zombie diary — the book a gramotey zombie drops when a real player kills it while it is
 * linked to a live nest. Its pages are lang keys ({@code zenrovel.diary.*}):
 * - three or four of the 26 notes, picked from a seed mixed with the nest id;
 * - the nest's last two chronicle lines, two events each;
 * - a hint: compass direction and rounded distance from the drop spot to the nest's gate, plus
 *   the kind of site the nest sits in;
 * - with rewards on, a tip about a captain, cowboy or warden the nest holds (or a random kind if
 *   none can be found).
 * Keys: {@code zenrovel.diary.note.N}, {@code .chronicle}, {@code .hint}, {@code .dir.<dir>},
 * {@code .where.<site>}, {@code .tip.<kind>.<n>}.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Diary {

    public static final int NOTES = 26;
    private static final long SALT = 0x5ec12e7d1a2b0b5L;

    private Diary() {
    }

    // ── the gramotey drop ────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof GramoteyZombie m) || !(m.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Player-inflicted death only, and the rule may be off.
        if (!SZConfig.gramoteyEnabled() || !event.isRecentlyHit()
                || !(event.getSource().m_7639_() instanceof ServerPlayer player) || !NestManager.isRealPlayer(player)) {
            return;
        }
        CompoundTag link = NestLink.tag(m);
        Nest n = link != null ? NestManager.byId(level, link.m_128451_("Nest")) : null;
        // A missing link, an unknown id or a dissolved nest all give no diary, so the book never
        // points at a nest that is gone.
        if (n == null || n.dissolved) {
            return;
        }
        // The seed mixes game time with the zombie's UUID bits, so two gramoteys killed in the
        // same tick still get different notes.
        ItemStack diary = make(n, m.m_20183_(), level.m_46467_() ^ m.m_20148_().getLeastSignificantBits());
        ItemEntity ent = new ItemEntity(level, m.m_20185_(), m.m_20186_() + 0.5, m.m_20189_(), diary);
        // Applies the usual pickup delay to the dropped item.
        ent.m_32060_();
        event.getDrops().add(ent);
    }

    // ── the book ─────────────────────────────────────────────────────────────────────────

    /** The diary as an item: a titled book with its pages, tagged with the nest id. */
    public static ItemStack make(Nest n, BlockPos at, long seed) {
        ItemStack stack = new ItemStack(Items.f_42615_);
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_("title", "Zombie Diary");
        tag.m_128359_("author", "???");
        // Generation 3 marks the book as a copy of a copy, which vanilla will not duplicate
        // further.
        tag.m_128405_("generation", 3);
        ListTag pages = new ListTag();
        for (Component page : pages(n, at, seed)) {
            // Pages are stored as serialized component JSON, so the lang keys resolve on the
            // reader's client.
            pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(page)));
        }
        tag.m_128365_("pages", pages);
        // This tag is what isDiary checks; without it the stack reads as a plain written book.
        tag.m_128405_(TAG, n.id);
        stack.m_41714_(Component.m_237115_("item.zenrovel.diary")
                .m_130938_(s -> s.m_131155_(false))); // shown without italics
        return stack;
    }

    /** Page models, in inking order (pure function of nest + seed; {@link #hint} depends on {@code at}). */
    public static List<Component> pages(Nest n, BlockPos at, long seed) {
        // The nest id is multiplied by a large odd constant before mixing, so nests with
        // neighbouring ids and the same seed still diverge.
        RandomSource rng = RandomSource.m_216335_(seed ^ SALT ^ (n.id * -7046029254386353131L));

        // Notes: a seeded sample of the 26 (1..26), in the order picked.
        List<Integer> pool = new ArrayList<>(NOTES);
        for (int i = 1; i <= NOTES; i++) {
            pool.add(i);
        }
        // Three or four notes; removing each pick from the pool means no note repeats within a
        // book.
        int notes = 3 + rng.m_188503_(2);
        List<Component> out = new ArrayList<>(notes + 2);
        for (int i = 0; i < notes; i++) {
            out.add(Component.m_237115_("zenrovel.diary.note." + pool.remove(rng.m_188503_(pool.size()))));
        }

        // The history page: the last two chronicle lines, at most two events each.
        Chronicle.State book = n.chronicle;
        if (!book.lines.isEmpty()) {
            MutableComponent pg = Component.m_237115_("zenrovel.diary.chronicle");
            // Starts at size minus two, clamped to zero, so a one-line chronicle shows that single
            // line.
            for (int i = Math.max(0, book.lines.size() - 2); i < book.lines.size(); i++) {
                Chronicle.Line line = book.lines.get(i);
                // A shortened copy of the line is built so the shared chronicle itself is never
                // trimmed.
                List<Chronicle.Event> head = line.events().subList(0, Math.min(2, line.events().size()));
                pg.m_130946_("\n\n").m_7220_(
                        Chronicle.page(new Chronicle.Line(line.from(), line.to(), head)));
            }
            out.add(pg);
        }

        out.add(hint(n, at));
        // The tip is drawn last from the same rng, so turning rewards on or off leaves the notes
        // unchanged.
        if (SZConfig.rewards()) {
            out.add(tip(n, rng));
        }
        return out;
    }

    /**
     * The quest-tip page: the kind from {@link #tipAbout}, or a random one of {@link #TIPS} if
     * that gives none; the variant is picked at random.
     */
    public static Component tip(Nest n, RandomSource rng) {
        String kind = tipAbout(n);
        if (kind == null) {
            kind = TIPS[rng.m_188503_(TIPS.length)];
        }
        // Variant is 1-based: with TIP_VARIANTS at 2 the key ends in .1 or .2.
        return Component.m_237115_("zenrovel.diary.tip." + kind + "." + (1 + rng.m_188503_(TIP_VARIANTS)));
    }

    /**
     * The monster kind this nest's bank holds, captain before cowboy before warden — null if
     * there's no server or the nest holds none of them.
     */
    @Nullable
    public static String tipAbout(Nest n) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return null;
        }
        NestBank bank = NestManager.bank(server.m_129783_(), n);
        // Checked in TIPS order; the indices here must stay in step with that array.
        if (Warband.captains(n, bank) > 0) {
            return TIPS[0];
        }
        if (Cowboys.count(n, bank) > 0) {
            return TIPS[1];
        }
        return Wardens.count(n, bank) > 0 ? TIPS[2] : null;
    }

    /** Tip kinds, in priority order. */
    public static final String[] TIPS = {"captain", "cowboy", "warden"};
    public static final int TIP_VARIANTS = 2; // .1/.2 per TIPS entry: zenrovel.diary.tip.<kind>.<1..2>

    /** The bearing page: compass heading plus a vague distance to this nest's gate. */
    public static Component hint(Nest n, BlockPos at) {
        BlockPos gate = n.gate();
        double dx = gate.m_123341_() - at.m_123341_();
        double dz = gate.m_123343_() - at.m_123343_();
        return Component.m_237110_("zenrovel.diary.hint",
                Component.m_237115_("zenrovel.diary.dir." + direction(dx, dz)),
                String.valueOf(distance(Math.sqrt(dx * dx + dz * dz))),
                Component.m_237115_("zenrovel.diary.where." + where(n)));
    }

    public static final String[] DIRS = {"n", "ne", "e", "se", "s", "sw", "w", "nw"};
    public static final int SEA_LEVEL = 63;
    public static final int MOUNTAIN = 40; // blocks above sea level that make a hill feel like a mountain

    /** Compass octant toward (dx,dz), dx east / dz south, in MC's -Z = north convention. */
    public static String direction(double dx, double dz) {
        // atan2(dx, -dz) puts 0 degrees at -Z. For example dx=10, dz=-10 gives 45, which is "ne".
        double heading = Math.toDegrees(Math.atan2(dx, -dz)); // 0 = north, 90 = east
        // Rounding to the nearest 45 degrees and floorMod folds -180..180 into 0..7; -135 rounds
        // to -3, which maps to 5, "sw".
        return DIRS[Math.floorMod((int) Math.round(heading / 45.0), 8)];
    }

    /** Rounded distance: to 10 m up to 100 m (at least 10), to 50 m beyond (at least 100). */
    public static int distance(double metres) {
        if (metres <= 100) {
            // Examples: 3 m gives 10, 47 m gives 50, and 100 m stays 100.
            return Math.max(10, (int) Math.round(metres / 10) * 10);
        }
        // 101 m rounds to 100, 130 m to 150, and 1234 m to 1250.
        return Math.max(100, (int) Math.round(metres / 50) * 50);
    }

    /** Where the nest sits, from its plan's site; a high enough hillside reads as a mountain. */
    public static String where(Nest n) {
        return switch (n.plan.site()) {
            // The mountain threshold is gate Y of at least 103, that is 63 plus 40.
            case HILLSIDE -> n.gate().m_123342_() >= SEA_LEVEL + MOUNTAIN ? "mountain" : "hill";
            case RAVINE -> "ravine";
            case CAVE_MOUTH -> "cave";
            case SUNKEN -> "plain";
        };
    }

    // ── tags ─────────────────────────────────────────────────────────────────────────────

    /** True if the stack is a book made by {@link #make}. */
    public static boolean isDiary(@Nullable ItemStack stack) {
        // The nest-id tag, not the title, is what marks a diary, so a hand-written book with the
        // same title does not count.
        return stack != null && stack.m_150930_(Items.f_42615_) && stack.m_41783_() != null
                && stack.m_41783_().m_128441_(TAG);
    }

    /** The item tag holding the nest id. */
    public static final String TAG = "zenrovel_diary";
}
