package com.zenrovel.nest.forge;

import com.zenrovel.ai.Role;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.warrior.WarriorKind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/** Pure planning for the nest forge: a census of the residents, the pieces to craft from the
 *  nest's stock, and which rack pieces go to which wearer. It works on plain inputs, so it can
 *  be tested without live entities. */
public final class ForgePlanner {

    private ForgePlanner() {}

    public static final int PLANKS_PER_SHIELD = 6;
    /** Divisor of the rack size for the open armour order under dress-all. */
    public static final int OPEN_SHARE = 6;
    /** Crafting tiers; {@link #rank(Tier)} gives the gear rank of each. */
    public enum Tier { STONE, LEATHER, CHAIN, IRON, DIAMOND }
    /** Number of gear ranks, leather/wood (0) up to netherite (5). */
    public static final int RANKS = 6;
    /** Rank of diamond gear; netherite ranks 5. */
    public static final int DIAMOND_RANK = 4;

    /** Every gear piece the planner knows. */
    public enum Piece {
        /**
         * The declaration order matters: plan walks Piece.values() in this order, so earlier
         * pieces get ordered first. Census and planning arrays are also indexed by ordinal(), so
         * reordering changes both the priority and every stored low[] row.
         */
        SWORD, PICKAXE, CHESTPLATE, AXE, LEGGINGS, BOOTS, HELMET, SHIELD;

        /** Hand gear (main hand), as opposed to worn gear. */
        public boolean hand() { return this == SWORD || this == PICKAXE || this == AXE; }

        /** The worn slot of an armour piece, null for hand gear and shields. */
        @javax.annotation.Nullable
        public EquipmentSlot armourSlot() {
            return switch (this) {
                case CHESTPLATE -> EquipmentSlot.CHEST;
                case LEGGINGS -> EquipmentSlot.LEGS;
                case BOOTS -> EquipmentSlot.FEET;
                case HELMET -> EquipmentSlot.HEAD;
                default -> null;
            };
        }

        /** What one stack is, or null for anything that is not a gear piece. */
        @javax.annotation.Nullable
        public static Piece of(ItemStack stack) {
            // Any item outside these classes, and armour for other slots, is not a gear piece.
            Item item = stack.m_41720_();
            if (item instanceof net.minecraft.world.item.SwordItem) return SWORD;
            if (item instanceof net.minecraft.world.item.PickaxeItem) return PICKAXE;
            if (item instanceof net.minecraft.world.item.AxeItem) return AXE;
            if (item instanceof net.minecraft.world.item.ShieldItem) return SHIELD;
            if (item instanceof net.minecraft.world.item.ArmorItem armour) {
                return switch (armour.m_40402_()) {
                    case CHEST -> CHESTPLATE;
                    case LEGS -> LEGGINGS;
                    case FEET -> BOOTS;
                    case HEAD -> HELMET;
                    default -> null;
                };
            }
            return null;
        }
    }

    /** The slots the census reads, in the order of its gear array. */
    private static final EquipmentSlot[] GEAR = { EquipmentSlot.MAINHAND, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.HEAD };

    // ---- orders ----

    /** One piece to craft at a tier, with the materials it takes. */
    public record Order(Piece piece, Tier tier, int iron, int coal, int diamond, int leather, int planks) {
        public Order(Piece piece, Tier tier, int iron, int coal, int diamond, int leather) {
            this(piece, tier, iron, coal, diamond, leather, 0);
        }
    }

    // ---- the census: who needs what ----

    /** One resident entry, possibly standing for several bodies. */
    public record Resident(String kind, Job job, @javax.annotation.Nullable net.minecraft.nbt.CompoundTag nbt, int count) {
        /** One body. */
        public Resident(String kind, Job job, @javax.annotation.Nullable net.minecraft.nbt.CompoundTag nbt) { this(kind, job, nbt, 1); }
    }

    /** What the nest is short of. n is the ordinary body count; diamonds counts diamond pieces
     *  worn (or diamond-tier bodies without gear data); low counts swappable worn pieces by
     *  piece and rank; outside counts ordinary bodies without gear data. */
    public record Census(int n, int swords, int axes, int picks, int emptyHands, int bareChest, int bareLegs, int bareFeet, int bareHead,
                         int diamonds, int[][] low, int outside, int outsideHead,
                         int shieldbearers, int captains) {
        /** Swappable worn pieces of this kind below the given rank. */
        public int lowerThan(Piece p, int rank) {
            int count = 0;
            // The r < RANKS bound keeps ranks above netherite from indexing past the array.
            for (int r = 0; r < rank && r < RANKS; r++) count += low[p.ordinal()][r];
            return count;
        }
    }

    /** A resident who may receive rack pieces; worn stacks are read from the NBT on demand. */
    public record Wearer(Job job, String kind, CompoundTag nbt, ItemStack[] held) {
        public Wearer(Job job, String kind, CompoundTag nbt) {
            this(job, kind, nbt, new ItemStack[EquipmentSlot.values().length]);
        }

        /** The stack in a slot, read once and then cached. */
        public ItemStack held(EquipmentSlot slot) {
            ItemStack stack = held[slot.ordinal()];
            // A null entry means the slot has not been read yet, so each slot is read from the NBT
            // at most once.
            if (stack == null) held[slot.ordinal()] = stack = SleeperGear.get(nbt, slot);
            return stack;
        }
    }

    /** An ordinary resident: not a recruit or raider, and not of a special kind. */
    public static boolean ordinary(String kind, Job job) {
        return job != Job.RECRUIT && job != Job.RAIDER
                && !ResidentKind.parse(kind).isSpecial();
    }

    public static Census census(List<Resident> residents, int nestId) {
        int n = 0, swords = 0, axes = 0, picks = 0, empty = 0, chest = 0, legs = 0, feet = 0, head = 0, diamonds = 0, outside = 0, outsideHead = 0, shieldbearers = 0, captains = 0;
        int[][] low = new int[Piece.values().length][RANKS];
        for (Resident r : residents) {
            // Entries with a count of zero or less stand for no bodies and add nothing, not even
            // diamonds.
            if (r.count() <= 0) continue; // no bodies behind this entry
            int count = r.count();
            net.minecraft.world.item.ItemStack[] gear = r.nbt() != null ? SleeperGear.get(r.nbt(), GEAR) : null;
            // With gear data, each worn diamond piece counts once. Without it, a diamond-tier kind
            // counts as one diamond per body.
            if (gear != null) for (var piece : gear)
                diamonds += !piece.m_41619_() && rank(piece) == DIAMOND_RANK ? 1 : 0;
            else if ("diamond".equals(ResidentKind.parse(r.kind()).tier())) diamonds += count;
            if (!ordinary(r.kind(), r.job())) continue; // specials only count toward diamonds
            n += count;
            var role = ResidentKind.parse(r.kind()).roleOrNull();
            if (role == com.zenrovel.ai.Role.WARRIOR) swords += count; else if (role == com.zenrovel.ai.Role.BREAKER) axes += count; else if (role == com.zenrovel.ai.Role.MINER) picks += count;
            // warrior kind from the worn gear when known, else from the kind id
            var warrior = role != com.zenrovel.ai.Role.WARRIOR ? null
                : gear != null ? WarriorKind.ofGear(gear[0], SleeperGear.get(r.nbt(), EquipmentSlot.OFFHAND), gear[1])
                : ResidentKind.parse(r.kind()).warriorKind();
            shieldbearers += warrior == WarriorKind.SHIELDBEARER ? count : 0;
            captains += warrior == WarriorKind.CAPTAIN ? count : 0;
            // Without gear data, bodies count as outside. Only NORMAL-role bodies count as
            // empty-handed. Daylight burners are left out of the helmet demand because they are
            // not given helmets.
            if (gear == null) { empty += role == com.zenrovel.ai.Role.NORMAL ? count : 0; outside += count; outsideHead += burnsInDaylight(r.kind()) ? 0 : count; continue; } // no gear data: counted as bare
            var nbt = r.nbt();
            // Gear-based counts add one per entry, because the NBT describes a single body, while
            // n, swords and the others add the full count.
            empty += gear[0].m_41619_() ? 1 : 0;
            chest += gear[1].m_41619_() ? 1 : 0; legs += gear[2].m_41619_() ? 1 : 0; feet += gear[3].m_41619_() ? 1 : 0;
            head += gear[4].m_41619_() && !SleeperGear.burnsInDaylight(nbt) ? 1 : 0;
            for (int i = 0; i < GEAR.length; i++) {
                Piece p = Piece.of(gear[i]);
                if (p == null || !swappable(gear[i], SleeperGear.dropChance(nbt, GEAR[i]), nestId)) continue;
                // rank() returns 0 to 5, which always fits the RANKS columns.
                low[p.ordinal()][rank(gear[i])]++;
            }
        }
        return new Census(n, swords, axes, picks, empty, chest, legs, feet, head, diamonds, low, outside, outsideHead, shieldbearers, captains);
    }

    /** Whether a kind burns in daylight; husks and zombified piglins don't. */
    public static boolean burnsInDaylight(String kind) {
        String type = ResidentKind.parse(kind).type().toString();
        return !"minecraft:husk".equals(type) && !"minecraft:zombified_piglin".equals(type);
    }

    /** Stock already waiting on the rack, by piece. */
    private static int[] rackCounts(List<net.minecraft.world.item.ItemStack> rack) {
        int[] counts = new int[Piece.values().length];
        for (var stack : rack) {
            Piece p = Piece.of(stack);
            if (p != null) counts[p.ordinal()]++;
        }
        return counts;
    }

    private static boolean has(int stations, Station s) { return s.in(stations); }

    /** Gear rank of a stack: leather and wood 0, stone and gold 1, chain 2, iron 3, diamond 4,
     *  netherite 5; anything else counts as 3. */
    public static int rank(net.minecraft.world.item.ItemStack stack) {
        Item item = stack.m_41720_();
        if (item instanceof net.minecraft.world.item.TieredItem tiered) {
            var t = tiered.m_43314_();
            if (t == net.minecraft.world.item.Tiers.WOOD) return 0;
            // Gold tools rank with stone, and any unknown tier ranks as iron.
            if (t == net.minecraft.world.item.Tiers.STONE || t == net.minecraft.world.item.Tiers.GOLD) return 1;
            return t == net.minecraft.world.item.Tiers.DIAMOND ? 4
                : t == net.minecraft.world.item.Tiers.NETHERITE ? 5 : 3;
        }
        if (item instanceof net.minecraft.world.item.ArmorItem armour) {
            if (armour.m_40401_() == net.minecraft.world.item.ArmorMaterials.LEATHER) return 0;
            if (armour.m_40401_() == net.minecraft.world.item.ArmorMaterials.GOLD) return 1;
            if (armour.m_40401_() == net.minecraft.world.item.ArmorMaterials.CHAIN) return 2;
            return armour.m_40401_() == net.minecraft.world.item.ArmorMaterials.DIAMOND ? 4
                : armour.m_40401_() == net.minecraft.world.item.ArmorMaterials.NETHERITE ? 5 : 3;
        }
        return 3;
    }

    /** The gear rank of a crafting tier. */
    public static int rank(Tier tier) {
        return switch (tier) {
            case LEATHER -> 0; case STONE -> 1; case CHAIN -> 2; case IRON -> 3; case DIAMOND -> 4;
        };
    }

    private static int tierCap(ForgeSettings s) {
        // The cap is a gear rank: stone 1, iron 3, and 4 (diamond) for any other value.
        return switch (s.maxTier()) { case "stone" -> 1; case "iron" -> 3; default -> 4; }; // anything else allows diamond
    }

    /** Whether the tier cap allows iron. */
    public static boolean metal(ForgeSettings s) {
        return tierCap(s) >= 3;
    }

    public static boolean diamonds(ForgeSettings s) {
        return tierCap(s) >= 4;
    }

    // ---- the purse: what one piece takes ----

    public static int cost(Piece p, Tier tier) {
        return switch (tier) {
            // Leather costs mirror the iron armour costs, paid in leather.
            case LEATHER -> switch (p) { case CHESTPLATE -> 8; case LEGGINGS -> 7; case BOOTS -> 4; case HELMET -> 5; default -> 0; };
            case STONE -> 0; // stone pieces cost nothing from the purse
            case CHAIN -> switch (p) { case CHESTPLATE, LEGGINGS -> 4; case BOOTS -> 2; case HELMET -> 3; default -> 0; };
            case IRON, DIAMOND -> switch (p) { case SWORD -> 2; case AXE, PICKAXE -> 3; case CHESTPLATE -> 8;
                case LEGGINGS -> 7; case BOOTS -> 4; case HELMET -> 5;
                case SHIELD -> tier == Tier.IRON ? 1 : 0; };
        };
    }

    /** The vanilla item for a piece at a tier, or null if there is none. */
    @javax.annotation.Nullable
    public static net.minecraft.world.item.Item item(Piece p, Tier tier) {
        return switch (tier) {
            case LEATHER -> switch (p) { case CHESTPLATE -> net.minecraft.world.item.Items.f_42408_;
                case LEGGINGS -> net.minecraft.world.item.Items.f_42462_;
                case BOOTS -> net.minecraft.world.item.Items.f_42463_;
                case HELMET -> net.minecraft.world.item.Items.f_42407_; default -> null; };
            case STONE -> switch (p) { case SWORD -> net.minecraft.world.item.Items.f_42425_;
                case AXE -> net.minecraft.world.item.Items.f_42428_;
                case PICKAXE -> net.minecraft.world.item.Items.f_42427_; default -> null; };
            case CHAIN -> switch (p) { case CHESTPLATE -> net.minecraft.world.item.Items.f_42465_;
                case LEGGINGS -> net.minecraft.world.item.Items.f_42466_;
                case BOOTS -> net.minecraft.world.item.Items.f_42467_;
                case HELMET -> net.minecraft.world.item.Items.f_42464_; default -> null; };
            case IRON -> switch (p) { case CHESTPLATE -> net.minecraft.world.item.Items.f_42469_;
                case LEGGINGS -> net.minecraft.world.item.Items.f_42470_;
                case BOOTS -> net.minecraft.world.item.Items.f_42471_;
                case HELMET -> net.minecraft.world.item.Items.f_42468_;
                case SWORD -> net.minecraft.world.item.Items.f_42383_; case AXE -> net.minecraft.world.item.Items.f_42386_;
                case PICKAXE -> net.minecraft.world.item.Items.f_42385_; case SHIELD -> net.minecraft.world.item.Items.f_42740_; };
            case DIAMOND -> switch (p) { case CHESTPLATE -> net.minecraft.world.item.Items.f_42473_;
                case LEGGINGS -> net.minecraft.world.item.Items.f_42474_;
                case BOOTS -> net.minecraft.world.item.Items.f_42475_;
                case HELMET -> net.minecraft.world.item.Items.f_42472_;
                case SWORD -> net.minecraft.world.item.Items.f_42388_; case AXE -> net.minecraft.world.item.Items.f_42391_;
                case PICKAXE -> net.minecraft.world.item.Items.f_42390_; case SHIELD -> null; };
        };
    }

    public static boolean isIron(net.minecraft.world.item.ItemStack stack) {
        return stack.m_41720_() instanceof net.minecraft.world.item.TieredItem tiered && tiered.m_43314_() == net.minecraft.world.item.Tiers.IRON
            || stack.m_41720_() instanceof net.minecraft.world.item.ArmorItem armour && armour.m_40401_() == net.minecraft.world.item.ArmorMaterials.IRON;
    }

    public static boolean isChain(net.minecraft.world.item.ItemStack stack) {
        return stack.m_41720_() instanceof net.minecraft.world.item.ArmorItem armour && armour.m_40401_() == net.minecraft.world.item.ArmorMaterials.CHAIN;
    }

    /** Metal returned by melting an old piece: half its iron cost for iron, one for chain. */
    public static int melt(net.minecraft.world.item.ItemStack old) {
        Piece p = Piece.of(old);
        if (p == null) return 0;
        // For example, an iron chestplate melts to 8/2 = 4 iron and an iron sword to 2/2 = 1.
        // Integer division rounds down.
        if (isIron(old)) return cost(p, Tier.IRON) / 2;
        return isChain(old) ? 1 : 0;
    }

    /** Whether a worn piece may be replaced by the forge: this nest's own plain piece below
     *  diamond, with no enchantment but the forge's Sharpness I. */
    public static boolean swappable(net.minecraft.world.item.ItemStack piece, float dropChance, int nestId) {
        // A drop chance above 1 keeps the piece on its wearer. Renamed pieces and pieces from
        // other nests are never swapped.
        return !piece.m_41619_()
            && !(dropChance > 1.0F)
            && !piece.m_41788_()
            && Forged.nestOf(piece) == nestId // only pieces this nest forged
            && rank(piece) < DIAMOND_RANK // diamond and better stay on their wearer
            && EnchantmentHelper.m_44831_(piece).entrySet().stream().allMatch(
                    e -> e.getKey() == net.minecraft.world.item.enchantment.Enchantments.f_44977_ && e.getValue() == 1);
    }

    /** Materials left to spend during one planning run. */
    private static final class Purse {
        int iron, coal, diamond, leather, planks;
        Purse(ForgeStock stock) {
            this.iron = stock.iron; this.coal = stock.coal; this.diamond = stock.diamond;
            this.leather = stock.leather; this.planks = stock.planks;
        }
        void pay(Order o) {
            iron -= o.iron(); coal -= o.coal(); diamond -= o.diamond(); leather -= o.leather(); planks -= o.planks();
        }
    }

    /** The best order for a piece the purse can pay right now: diamond when allowed, else iron
     *  or chain, else stone for hand pieces or leather for armour; null if none. */
    @javax.annotation.Nullable
    private static Order best(Piece p, Purse purse, int stations, ForgeSettings s, boolean diamondOk) {
        int cap = tierCap(s);
        boolean anvil = has(stations, Station.ANVIL);
        // The shield checks come before the tier checks, so shields are only ever iron. This is
        // why DIAMOND has no shield item.
        if (p == Piece.SHIELD && s.warriors()) // with warriors on, shields also take planks
            return cap >= 3 && purse.iron >= 1 && purse.planks >= PLANKS_PER_SHIELD
                ? new Order(p, Tier.IRON, 1, 0, 0, 0, PLANKS_PER_SHIELD) : null;
        if (p == Piece.SHIELD)
            return cap >= 3 && purse.iron >= 1 ? new Order(p, Tier.IRON, 1, 0, 0, 0) : null;
        // Diamond needs the anvil, one coal and the full diamond cost.
        if (diamondOk && cap >= 4 && anvil && purse.coal >= 1 && purse.diamond >= cost(p, Tier.DIAMOND))
            return new Order(p, Tier.DIAMOND, 0, 1, cost(p, Tier.DIAMOND), 0);
        if (cap >= 3 && purse.coal >= 1) {
            if ((p.hand() || anvil) && purse.iron >= cost(p, Tier.IRON)) // hand pieces need no anvil
                return new Order(p, Tier.IRON, cost(p, Tier.IRON), 1, 0, 0);
            // Chain is paid from iron. A chain chestplate needs no anvil, but the other chain
            // pieces do.
            if (!p.hand() && (p == Piece.CHESTPLATE || anvil) && purse.iron >= cost(p, Tier.CHAIN))
                return new Order(p, Tier.CHAIN, cost(p, Tier.CHAIN), 1, 0, 0);
        }
        // stone hand pieces cost nothing, so a hand piece can always be made
        if (p.hand()) return new Order(p, Tier.STONE, 0, 0, 0, 0);
        // armour falls back to leather when there is enough
        return purse.leather >= cost(p, Tier.LEATHER)
            ? new Order(p, Tier.LEATHER, 0, 0, 0, cost(p, Tier.LEATHER)) : null;
    }

    // ---- the orders: what to craft ----

    public static List<Order> plan(Census c, ForgeStock stock, int stations, ForgeSettings s, long day, long diamondDay) {
        List<Order> orders = new ArrayList<>();
        // The anvil adds its bonus to the daily piece count.
        int cap = s.piecesPerDay() + (has(stations, Station.ANVIL) ? s.anvilBonus() : 0);
        int room = s.rackSize() - stock.rack.size();
        int[] rack = rackCounts(stock.rack); // pieces already on the rack count toward demand
        Purse purse = new Purse(stock);
        int diamonds = c.diamonds();
        for (var piece : stock.rack) diamonds += rank(piece) == DIAMOND_RANK ? 1 : 0;
        // A negative diamondDay means no diamond piece has been made yet, so the waiting period
        // does not apply. The piece limit counts diamond pieces that are worn and those already on
        // the rack.
        boolean diamondOk = (diamondDay < 0 || day - diamondDay >= s.diamondEveryDays())
            && diamonds < s.maxDiamondPieces();

        // empty hands not yet covered by hand pieces on the rack
        int handsLeft = c.emptyHands() - rack[Piece.SWORD.ordinal()] - rack[Piece.PICKAXE.ordinal()] - rack[Piece.AXE.ordinal()];
        int[] wanted = new int[Piece.values().length];
        // The swords target is 30% of the ordinary bodies, rounded up: 7 bodies give ceil(2.1) =
        // 3, minus the swords already counted. The result may be negative, which means none are
        // wanted.
        wanted[Piece.SWORD.ordinal()] = (int) Math.ceil(0.30 * c.n()) - c.swords();
        // With tools on, about half the workers, rounded up, should have pickaxes, but never fewer
        // than minMiners. For example, 5 workers give 3.
        wanted[Piece.PICKAXE.ordinal()] = Math.max(s.tools() ? (s.workers() + 1) / 2 : 0, s.minMiners()) - c.picks();
        wanted[Piece.AXE.ordinal()] = (int) Math.ceil(0.10 * c.n()) - c.axes();
        // under dress-all, part of the rack is also kept for residents without gear data
        int open = s.dressAll() ? Math.max(1, s.rackSize() / OPEN_SHARE) : 0;
        wanted[Piece.CHESTPLATE.ordinal()] = s.armour() ? c.bareChest() + Math.min(open, c.outside()) : 0;
        wanted[Piece.LEGGINGS.ordinal()] = s.armour() ? c.bareLegs() + Math.min(open, c.outside()) : 0;
        wanted[Piece.BOOTS.ordinal()] = s.armour() ? c.bareFeet() + Math.min(open, c.outside()) : 0;
        wanted[Piece.HELMET.ordinal()] = s.armour() ? c.bareHead() + Math.min(open, c.outsideHead()) : 0;
        wanted[Piece.SHIELD.ordinal()] = shieldTarget(c, stations, s);

        int weapons = 0; // weapons ordered in this run; under dress-all, payable armour comes first after one
        // Orders are capped by the daily pieces, including the anvil bonus, and by the free rack
        // room. A full or overfull rack leaves room at zero or below, so nothing is ordered.
        while (orders.size() < cap && orders.size() < room) {
            Order next = null;
            boolean armourFirst = s.dressAll() && weapons >= 1
                && armourPayable(wanted, rack, purse, stations, s, diamondOk);
            for (Piece need : Piece.values()) {
                // Under dress-all, once one weapon has been ordered, swords and axes wait for as
                // long as any wanted armour piece is payable.
                if (armourFirst && weapon(need)) continue;
                if (rack[need.ordinal()] >= wanted[need.ordinal()]) continue;
                // Hand pieces need an empty hand; handsLeft already subtracts the hand pieces that
                // are on the rack.
                if (need.hand() && handsLeft <= 0) continue; // no empty hand left for it
                next = best(need, purse, stations, s, diamondOk);
                if (next != null) break;
            }
            if (next == null && has(stations, Station.SMITHING)) // with a smithing table, upgrade worn pieces below the best tier affordable
                for (Piece need : Piece.values()) {
                if (need == Piece.SHIELD || need == Piece.PICKAXE && !s.tools()  // shields are not upgraded; pickaxes only with tools on
                    || need.armourSlot() != null && !s.armour()) continue; // armour only with armour on
                Order o = best(need, purse, stations, s, diamondOk);
                // Base is the plain demand this piece already answers: for hand pieces it is
                // capped by the empty hands, and it is never negative. Only rack pieces beyond the
                // base are spare to cover worn pieces that need upgrading.
                int base = Math.max(0, need.hand() ? Math.min(wanted[need.ordinal()], c.emptyHands()) : wanted[need.ordinal()]);
                // Upgrade only while worn low pieces outnumber the spare rack pieces. For example,
                // with 3 low swords, 5 swords on the rack and a base of 3, there are 2 spares; 3 >
                // 2, so one more sword is ordered.
                if (o != null && c.lowerThan(need, rank(o.tier())) > Math.max(0, rack[need.ordinal()] - base)) { next = o; break; }
            }
            if (next == null) return orders;
            orders.add(next);
            // Count the new order as if it were already on the rack, so the next loop sees its
            // demand as met.
            rack[next.piece().ordinal()]++;
            purse.pay(next);
            weapons += weapon(next.piece()) ? 1 : 0;
            // Once a diamond piece is ordered, this run makes no further diamond pieces.
            diamondOk &= next.tier() != Tier.DIAMOND;
            if (next.piece().hand()) handsLeft--;
        }
        return orders;
    }

    /** The shields still needed beyond those on the rack; zero unless warriors are on and the
     *  tier cap allows iron. */
    public static int shieldsWanted(Census c, ForgeStock stock, int stations, ForgeSettings s) {
        if (!s.warriors() || !metal(s)) return 0;
        return Math.max(0, shieldTarget(c, stations, s) - rackCounts(stock.rack)[Piece.SHIELD.ordinal()]);
    }

    /** Shield demand: the crafting-table reserve, plus with warriors on the shield share of the
     *  non-captain warriors minus the shieldbearers already present. */
    private static int shieldTarget(Census c, int stations, ForgeSettings s) {
        int stock = has(stations, Station.CRAFTING) ? s.shieldStock() : 0;
        if (!s.warriors()) return stock;
        int warriors = Math.max(0, c.swords() - c.captains()); // captains take no shield
        // This is integer ceil(share·n/100). For example, share 25 with 5 warriors gives
        // (125+99)/100 = 2. Subtracting the shieldbearers can make the target zero or negative;
        // plan then skips shields because the rack count already meets the target.
        return (s.shieldShare() * warriors + 99) / 100 - c.shieldbearers() + stock; // ceil(share·n/100)
    }

    private static boolean weapon(Piece p) {
        return p == Piece.SWORD || p == Piece.AXE;
    }

    private static boolean armourPayable(int[] wanted, int[] rack, Purse purse, int stations, ForgeSettings s, boolean diamondOk) {
        for (Piece p : Piece.values())
            if (p.armourSlot() != null && rack[p.ordinal()] < wanted[p.ordinal()]
                    && best(p, purse, stations, s, diamondOk) != null) return true;
        return false;
    }

    /** The finished stack for an order: worn 0.15-0.35 of its durability from the bench or
     *  up to 0.10 with an anvil, Sharpness I on swords and axes with a grindstone, and the
     *  nest's mark. */
    public static net.minecraft.world.item.ItemStack make(Order o, int stations, int nestId, net.minecraft.util.RandomSource random) {
        Item item = item(o.piece(), o.tier());
        if (item == null) return net.minecraft.world.item.ItemStack.f_41583_;
        var stack = new net.minecraft.world.item.ItemStack(item);
        if (stack.m_41763_()) {
            boolean anvil = has(stations, Station.ANVIL);
            double worn = anvil ? random.m_188500_() * 0.10 : 0.15 + random.m_188500_() * 0.20;
            // Wear is clamped to max - 1 so a new piece is never already broken. For example, with
            // a durability of 250 and 0.35 wear, the damage is about 88.
            stack.m_41721_(Math.min(stack.m_41776_() - 1, (int) Math.round(stack.m_41776_() * worn)));
        }
        if (has(stations, Station.GRINDSTONE) && (o.piece() == Piece.SWORD || o.piece() == Piece.AXE))
            stack.m_41663_(net.minecraft.world.item.enchantment.Enchantments.f_44977_, 1);
        return Forged.mark(stack, nestId);
    }

    /** One rack piece given to a wearer's slot; swap means it replaces a worse worn piece. */
    public record Handout(int rack, int wearer, EquipmentSlot slot, boolean swap) {}

    /** Assigns rack pieces to wearers: hand pieces first, then worn pieces, each to the first
     *  fitting wearer along the piece's job order. A piece fills an empty slot; with a smithing
     *  table it may instead replace a lower-ranked swappable piece. Each wearer slot is used at
     *  most once. */
    public static List<Handout> handOut(List<net.minecraft.world.item.ItemStack> rack, List<Wearer> wearers,
                                        int stations, ForgeSettings s, int nestId) {
        List<Handout> out = new ArrayList<>();
        boolean[][] taken = new boolean[wearers.size()][EquipmentSlot.values().length];
        boolean smithing = has(stations, Station.SMITHING); // without it, pieces only fill empty slots
        // Pass 0 hands out hand pieces and pass 1 hands out worn pieces and shields. This way the
        // main hands are settled before any wearer is chosen for other gear.
        for (int pass = 0; pass < 2; pass++)
            for (int i = 0; i < rack.size(); i++) {
                net.minecraft.world.item.ItemStack piece = rack.get(i);
                Piece p = Piece.of(piece);
                // Shields are only handed out with warriors on.
                if (p == null || p == Piece.SHIELD && !s.warriors() || p.hand() != (pass == 0)) continue;
                EquipmentSlot slot = p.hand() ? EquipmentSlot.MAINHAND
                    : p == Piece.SHIELD ? EquipmentSlot.OFFHAND : p.armourSlot();
                // job order per piece; a null entry means any non-trade wearer
                Job[] jobs = switch (p) {
                    case SWORD -> new Job[]{Job.GUARD, Job.FORAGER, Job.WORKER};
                    case AXE -> new Job[]{Job.FORAGER, Job.GUARD, null};
                    case PICKAXE -> new Job[]{Job.WORKER, null};
                    case SHIELD -> new Job[]{Job.GUARD, Job.FORAGER, Job.WORKER};
                    default -> new Job[]{Job.GUARD, Job.FORAGER, Job.WORKER, Job.TRADE};
                };
                // Filling an empty slot is always tried before swapping a worse piece.
                int w = pick(wearers, taken, slot, jobs, null, 0, nestId); // empty slots first
                boolean swap = false;
                // Shields never replace a worn offhand.
                if (w < 0 && smithing && p != Piece.SHIELD) { // then upgrades of worse pieces
                    w = pick(wearers, taken, slot, jobs, p, rank(piece), nestId);
                    swap = w >= 0;
                }
                if (w < 0) continue;
                // A slot that has received a piece cannot receive another in the same handout.
                taken[w][slot.ordinal()] = true;
                out.add(new Handout(i, w, slot, swap));
            }
        return out;
    }

    /** The first wearer, job by job (a null job matches any non-trade wearer), whose slot is
     *  free this round and who fits the piece, or who has a worse piece to swap when swapFor
     *  is set; -1 if none. */
    private static int pick(List<Wearer> wearers, boolean[][] taken, EquipmentSlot slot, Job[] jobs,
                            @javax.annotation.Nullable Piece swapFor, int rank, int nestId) {
        for (Job job : jobs)
            for (int w = 0; w < wearers.size(); w++) {
                Wearer wearer = wearers.get(w);
                // A null job accepts any wearer except traders. Jobs are tried in list order, so
                // the first job in the list wins over later ones.
                if ((job == null ? wearer.job() != Job.TRADE : wearer.job() == job) && !taken[w][slot.ordinal()]
                        && (swapFor == null ? fits(wearer, slot) : swaps(wearer, slot, swapFor, rank, nestId))) return w;
            }
        return -1;
    }

    /** An empty slot an ordinary wearer may fill; no helmets for daylight-burning wearers, and
     *  shields only for sword warriors without a banner who are not saved berserkers. */
    private static boolean fits(Wearer w, EquipmentSlot slot) {
        if (!ordinary(w.kind(), w.job()) || slot == EquipmentSlot.HEAD && SleeperGear.burnsInDaylight(w.nbt())) return false;
        // Shields go only to sword wielders. Banner wearers and saved berserkers are refused.
        if (slot == EquipmentSlot.OFFHAND && (Role.ofItem(w.held(EquipmentSlot.MAINHAND)) != Role.WARRIOR
                || WarriorKind.isBanner(w.held(EquipmentSlot.CHEST))
                || com.zenrovel.warrior.Berserk.saved(w.nbt()))) return false;
        return SleeperGear.isEmpty(w.nbt(), slot);
    }

    /** Whether an ordinary wearer holds a swappable piece of the same kind below the given rank. */
    private static boolean swaps(Wearer w, EquipmentSlot slot, Piece p, int rank, int nestId) {
        if (!ordinary(w.kind(), w.job()) || slot == EquipmentSlot.HEAD && SleeperGear.burnsInDaylight(w.nbt())) return false;
        var held = w.held(slot);
        // Only a lower-ranked piece of the same kind can be replaced, and the worn piece must
        // itself be swappable.
        return Piece.of(held) == p && rank(held) < rank
            && swappable(held, SleeperGear.dropChance(w.nbt(), slot), nestId);
    }
}
