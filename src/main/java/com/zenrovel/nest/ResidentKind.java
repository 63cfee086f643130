package com.zenrovel.nest;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.Roles;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.nest.forge.SleeperGear;
import com.zenrovel.warrior.WarriorKind;
import com.zenrovel.warrior.Warriors;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The kind of a nest resident: entity type, role, optional tool tier and
 * optional warrior archetype, stored as a string key.
 *
 * <p>Formats:
 * <ul>
 *   <li>{@code type#role} or {@code type#role:tier}, plus an optional
 *       {@code +} {@link WarriorKind} suffix for warriors;</li>
 *   <li>specials → {@code zenrovel:type#-} (or {@code #keeper});</li>
 *   <li>drowned keys are read as zombies ({@link #parseKnown}).</li>
 * </ul>
 */
public record ResidentKind(ResourceLocation type, String role, @Nullable String tier, @Nullable WarriorKind warrior)
{
    /** A plain zombie without a class. */
    public static final String NORMAL_ZOMBIE = "minecraft:zombie#normal";
    /** The role marker of specials. */
    public static final String SPECIAL = "-";
    /** The role marker of the nest keeper. */
    public static final String KEEPER = "keeper";

    /**
     * Zombie ids stand in for a missing or unreadable type throughout this class, so this id must
     * resolve before any fallback is built.
     */
    private static final ResourceLocation ZOMBIE = ForgeRegistries.ENTITY_TYPES.getKey(EntityType.f_20501_);
    private static final ResourceLocation DROWNED = ForgeRegistries.ENTITY_TYPES.getKey(EntityType.f_20562_);

    /** Fallback for keys whose type is not registered or cannot be read. */
    private static final ResidentKind PLAIN = new ResidentKind(ZOMBIE, Role.NORMAL.key(), null, null);

    /** Words a command accepts as a resident kind. */
    public static final List<String> COMMAND_KINDS = List.of(
            "random", "normal", "digger", "miner", "builder", "breaker", "warrior", "shieldbearer",
            "digger_wood", "digger_stone", "digger_iron", "digger_diamond",
            "miner_wood", "miner_stone", "miner_iron", "miner_diamond",
            "husk", "brute", "griefer", "screamer", "marauder", "butcher", "spitter", "bloater", "sapper", "collector", "water_carrier", "blacksmith", "gramotey", "cowboy", "jailer");

    /** @param tier a tier name, or null when the key carries no tier. */
    public static String key(ResourceLocation type, String role, @Nullable String tier)
    {
        return type + "#" + role + (tier != null ? ":" + tier : "");
    }

    public static String key(EntityType<?> type, Role role, @Nullable Roles.Tier tier)
    {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        return key(id != null ? id : ZOMBIE, role.key(),
                tier != null ? tier.name().toLowerCase(java.util.Locale.ROOT) : null);
    }

    /** Full round-trip key — class plus the {@code +} warrior suffix. */
    public String key()
    {
        return key(type, role, tier) + (warrior != null ? warrior.suffix() : "");
    }

    // ---------------------------------------------------------------------------
    // Warrior archetype — the suffixed key and its parse
    // ---------------------------------------------------------------------------

    /** The warrior archetype of a non-special warrior; an unsuffixed warrior
     * key is a swordsman. Null for every other kind. */
    public @Nullable WarriorKind warriorKind()
    {
        // A null warrior field on a warrior means swordsman, the default that parseKnown stores as
        // no suffix.
        if (!Role.WARRIOR.key().equals(role) || isSpecial()) return null;
        return warrior != null ? warrior : WarriorKind.SWORDSMAN;
    }

    /** Rewrite the kind's warrior suffix. Returns the key unchanged for
     * non-warrior kinds. */
    public static String withWarrior(String kindKey, @Nullable WarriorKind kind)
    {
        ResidentKind k = parse(kindKey);
        // Non-warriors and specials return the input string unchanged, not a normalized key.
        if (k.warriorKind() == null) return kindKey;
        return key(k.type, k.role, k.tier) + (kind != null ? kind.suffix() : "");
    }

    // ---------------------------------------------------------------------------
    // Parse — memoized per key string
    // ---------------------------------------------------------------------------

    /** Bounded: the cache is cleared once it reaches this size. */
    private static final int PARSED_MAX = 1024;
    private static final Map<String, ResidentKind> PARSED = new ConcurrentHashMap<>();

    /**
     * Parse any kind string. A key whose type cannot be read or is not
     * registered reads as a plain zombie.
     */
    public static ResidentKind parse(String key)
    {
        ResidentKind known = PARSED.get(key);
        if (known != null) return known;
        int hash = key.indexOf('#');
        // With no '#', the whole key is read as the type id, so "minecraft:zombie" parses with an
        // empty role and gets the normal role below.
        ResourceLocation type = ResourceLocation.m_135820_(hash < 0 ? key : key.substring(0, hash));
        // An id without a registered type: plain zombie, not memoized.
        if (type == null || !ForgeRegistries.ENTITY_TYPES.containsKey(type)) return PLAIN;
        ResidentKind kind = parseKnown(key, hash, type);
        // Clearing everything at the cap keeps memory bounded; a later parse of a dropped key
        // builds an equal record again.
        if (PARSED.size() >= PARSED_MAX) PARSED.clear();
        PARSED.put(key, kind);
        return kind;
    }

    private static ResidentKind parseKnown(String key, int hash, ResourceLocation type)
    {
        // Drowned are filed as zombies.
        if (type.equals(DROWNED)) type = ZOMBIE;
        String rest = hash < 0 ? "" : key.substring(hash + 1);
        WarriorKind warrior = null;
        int plus = rest.indexOf('+');
        if (plus >= 0)
        {
            // The swordsman default is stored as no suffix.
            WarriorKind suffix = WarriorKind.fromSuffix(rest.substring(plus));
            // Dropping the swordsman suffix makes "…#warrior" and "…#warrior+swordsman" parse to
            // equal records and one canonical key().
            warrior = (suffix == WarriorKind.SWORDSMAN) ? null : suffix;
            rest = rest.substring(0, plus);
        }
        int colon = rest.indexOf(':');
        String role = colon < 0 ? rest : rest.substring(0, colon);
        // A trailing colon, as in "type#miner:", gives a null tier rather than an empty string.
        String tier = colon < 0 || colon == rest.length() - 1 ? null : rest.substring(colon + 1);
        // An empty role means specials get "-" and everything else gets "normal".
        if (role.isEmpty()) role = isSpecial(type) ? SPECIAL : Role.NORMAL.key();
        // Only non-special warriors carry an archetype.
        if (!Role.WARRIOR.key().equals(role) || isSpecial(type)) warrior = null;
        return new ResidentKind(type, role, tier, warrior);
    }

    // ---------------------------------------------------------------------------
    // Command words
    // ---------------------------------------------------------------------------

    /**
     * Resolve a command's {@code kind} argument to a full key.
     *
     * @return null for words not in {@link #COMMAND_KINDS}.
     */
    public static @Nullable String forCommand(String word, Nest nest, RandomSource random,
                                              long day, Difficulty difficulty, boolean diamonds)
    {
        if (!COMMAND_KINDS.contains(word)) return null;
        // <role>_<wood|stone|iron|diamond> — a fixed tier for diggers and miners.
        int cut = word.startsWith("digger_") || word.startsWith("miner_") ? word.indexOf('_') : -1;
        if (cut > 0)
            return key(EntityType.f_20501_, Role.valueOf(word.substring(0, cut).toUpperCase(java.util.Locale.ROOT)),
                    Roles.Tier.valueOf(word.substring(cut + 1).toUpperCase(java.util.Locale.ROOT)));
        return switch (word)
        {
            // "random" defers to the nest simulation and may return any key it rolls.
            case "random" -> NestSim.recruitKind(nest, random, day, difficulty, diamonds);
            case "normal" -> key(EntityType.f_20501_, Role.NORMAL, null);
            case "builder" -> key(EntityType.f_20501_, Role.BUILDER, null);
            case "digger", "miner", "breaker", "warrior" ->
            {
                Role role = Role.valueOf(word.toUpperCase(java.util.Locale.ROOT));
                yield key(EntityType.f_20501_, role, Roles.loadoutFor(role, random, day).tier());
            }
            // A warrior's key with the shieldbearer suffix.
            case "shieldbearer" -> key(EntityType.f_20501_, Role.WARRIOR, Roles.loadoutFor(Role.WARRIOR, random, day).tier())
                    + WarriorKind.SHIELDBEARER.suffix();
            case "husk" -> key(EntityType.f_20458_, Role.NORMAL, null);
            // every other word names a special of this mod
            default -> "zenrovel:" + word + "#" + SPECIAL;
        };
    }

    /** An entity of this mod's own namespace. */
    public boolean isSpecial()
    {
        return isSpecial(type);
    }

    private static boolean isSpecial(ResourceLocation type)
    {
        return "zenrovel".equals(type.m_135827_());
    }

    public boolean isKeeper()
    {
        return KEEPER.equals(role);
    }

    /** The role of this kind — null for specials, {@link Role#NORMAL} for
     * unknown role keys. */
    public @Nullable Role roleOrNull()
    {
        if (isSpecial()) return null;
        for (Role r : Role.values())
            if (r.key().equals(role)) return r;
        return Role.NORMAL;
    }

    // ---------------------------------------------------------------------------
    // Job economy — the worker weight a kind brings to a job board.
    // ---------------------------------------------------------------------------

    /** Work weight of this kind. Without roles every kind weighs the same;
     * of the specials only the butcher counts. */
    public double workerWeight(boolean roles)
    {
        if (!roles) return 0.5;
        // Specials have no Role, so they are weighed by path: butcher 0.25, all others 0.
        if (isSpecial()) return "butcher".equals(type.m_135815_()) ? 0.25 : 0.0;
        // roleOrNull is null only for specials, which returned above, so the NORMAL fallback is a
        // guard.
        return switch (roleOrNull() == null ? Role.NORMAL : roleOrNull())
        {
            // A diamond miner weighs 1.0 × 1.3 = 1.3; a wood digger 0.7 × 0.6 = 0.42; a tierless
            // key keeps factor 1.0.
            case MINER -> 1.0 * tierFactor(tier);
            case DIGGER -> 0.7 * tierFactor(tier);
            case BUILDER -> 0.6;
            default -> 0.25;
        };
    }

    // ---------------------------------------------------------------------------
    // Write — capture a body
    // ---------------------------------------------------------------------------

    /**
     * The kind of a living mob, classified from its held item and gear.
     * Specials keep their type and get the {@link #KEEPER} or
     * {@link #SPECIAL} role.
     */
    public static String of(Mob mob, Job job)
    {
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        if (type == null) type = ZOMBIE;
        if (mob instanceof SpecialZombie)
            return key(type, job == Job.KEEPER ? KEEPER : SPECIAL, null);
        Role role = Role.of(mob);
        ItemStack hand = mob.m_21205_();
        // Normal and builder kinds never store a tier, even when holding a tiered tool.
        String tier = role != Role.NORMAL && role != Role.BUILDER && hand.m_41720_() instanceof TieredItem ti
                ? tierKey(ti.m_43314_()) : null;
        // A warrior's archetype follows its live gear.
        WarriorKind warrior = WarriorKind.of(mob);
        return key(type, role.key(), tier) + (warrior != null ? warrior.suffix() : "");
    }

    /**
     * The kind of a saved body, read from its entity NBT without spawning it.
     */
    public static String ofSaved(CompoundTag entityNbt, Job job)
    {
        ResourceLocation type = ResourceLocation.m_135820_(entityNbt.m_128461_("id"));
        if (type == null || !ForgeRegistries.ENTITY_TYPES.containsKey(type)) type = ZOMBIE;
        // Specials are never classified by gear, matching of() for live mobs.
        if (isSpecial(type)) return key(type, job == Job.KEEPER ? KEEPER : SPECIAL, null);
        ItemStack hand = ItemStack.f_41583_;
        ListTag hands = entityNbt.m_128437_("HandItems", 10);
        // HandItems entry 0 is the main hand; an empty list leaves an empty stack, so the kind
        // reads as its item-less role.
        if (!hands.isEmpty()) hand = ItemStack.m_41712_(hands.m_128728_(0));
        String key = withRole(type, hand);
        // The warrior archetype from the saved main hand, off hand and chest.
        if (SZConfig.warriors() && Role.ofItem(hand) == Role.WARRIOR)
        {
            var warrior = WarriorKind.ofGear(hand,
                    SleeperGear.get(entityNbt, EquipmentSlot.OFFHAND),
                    SleeperGear.get(entityNbt, EquipmentSlot.CHEST));
            key += warrior != null ? warrior.suffix() : "";
        }
        return key;
    }

    /**
     * The kind implied by one hand item, keeping the type but taking the
     * role and tier from the item. Specials keep their kind.
     */
    public static String withHand(String kindKey, ItemStack hand)
    {
        ResidentKind kind = parse(kindKey);
        if (kind.isSpecial()) return kind.key();
        String key = withRole(kind.type, hand);
        // The archetype is kept only while the item still makes a warrior.
        if (kind.warrior != null && Role.ofItem(hand) == Role.WARRIOR)
            key += kind.warrior.suffix();
        return key;
    }

    private static String withRole(ResourceLocation type, ItemStack hand)
    {
        Role role = Role.ofItem(hand);
        String tier = role != Role.NORMAL && role != Role.BUILDER && hand.m_41720_() instanceof TieredItem ti
                ? tierKey(ti.m_43314_()) : null;
        return key(type, role.key(), tier);
    }

    private static String tierKey(Tier tier)
    {
        if (tier == Tiers.WOOD) return "wood";
        if (tier == Tiers.STONE) return "stone";
        if (tier == Tiers.GOLD) return "gold";
        if (tier == Tiers.DIAMOND) return "diamond";
        if (tier == Tiers.NETHERITE) return "netherite";
        // Any tier not named here, including mod tiers, is stored as iron.
        return "iron";
    }

    // ---------------------------------------------------------------------------
    // Spawn and equip
    // ---------------------------------------------------------------------------

    /** A new body of this kind's type, or null when the type is not
     * registered or does not make a mob. */
    public @Nullable Mob create(ServerLevel level)
    {
        var entityType = ForgeRegistries.ENTITY_TYPES.getValue(type);
        Mob mob = null;
        if (entityType != null && entityType.m_20615_(level) instanceof Mob made) mob = made;
        if (mob == null) return null;
        // Mark the role as already rolled; equip() sets it from this kind.
        mob.getPersistentData().m_128379_("zenrovel_role_rolled", true);
        return mob;
    }

    /**
     * Dress a mob for this kind's role and tier.
     *
     * @param difficulty passed on to {@link Roles#equip}.
     */
    public void equip(Mob mob, RandomSource random, long day, Difficulty difficulty)
    {
        equip(mob, random, day, difficulty, null);
    }

    /** {@link #equip(Mob, RandomSource, long, Difficulty)} with the nest,
     * which is passed on to {@link Warriors#equipResident}. */
    public void equip(Mob mob, RandomSource random, long day, Difficulty difficulty, @Nullable Nest nest)
    {
        Role work = roleOrNull();
        // Specials (null) and plain zombies keep their spawned gear; no loadout is applied.
        if (work == null || work == Role.NORMAL) return; // specials and plain zombies stay as spawned
        // Builders get a null tool tier; gold maps down to stone and netherite to diamond, since
        // Roles.Tier has only four steps.
        Roles.Tier toolTier = work == Role.BUILDER ? null : switch (tier == null ? "" : tier)
        {
            case "wood" -> Roles.Tier.WOOD;
            case "stone", "gold" -> Roles.Tier.STONE;
            case "iron" -> Roles.Tier.IRON;
            case "diamond", "netherite" -> Roles.Tier.DIAMOND;
            default -> Roles.loadoutFor(work, random, day).tier(); // tierless key: roll one
        };
        Roles.equip(mob, new Roles.Loadout(work, toolTier), difficulty);
        // The archetype's gear goes on after the class gear.
        if (warrior != null && work == Role.WARRIOR)
            Warriors.equipResident(mob, warrior, nest);
    }

    // ---------------------------------------------------------------------------
    // Special types
    // ---------------------------------------------------------------------------

    public boolean isBrute()
    {
        return "zenrovel".equals(type.m_135827_()) && "brute".equals(type.m_135815_());
    }

    public boolean isBlacksmith()
    {
        return "zenrovel".equals(type.m_135827_()) && "blacksmith".equals(type.m_135815_());
    }

    public boolean isButcher()
    {
        return "zenrovel".equals(type.m_135827_()) && "butcher".equals(type.m_135815_());
    }

    public boolean isCowboy()
    {
        return "zenrovel".equals(type.m_135827_()) && "cowboy".equals(type.m_135815_());
    }

    public boolean isJailer()
    {
        return "zenrovel".equals(type.m_135827_()) && "jailer".equals(type.m_135815_());
    }

    public boolean isScreamer()
    {
        return "zenrovel".equals(type.m_135827_()) && "screamer".equals(type.m_135815_());
    }

    public boolean isCollector()
    {
        return "zenrovel".equals(type.m_135827_()) && "collector".equals(type.m_135815_());
    }

    /** Griefers and marauders. */
    public boolean isThief()
    {
        return "zenrovel".equals(type.m_135827_())
                && ("griefer".equals(type.m_135815_()) || "marauder".equals(type.m_135815_()));
    }

    /** The work multiplier of a tool tier. */
    public static double tierFactor(@Nullable String tier)
    {
        // A null tier counts as 1.0, the same as iron or any unlisted name.
        if (tier == null) return 1.0;
        return switch (tier)
        {
            case "wood" -> 0.6;
            case "stone", "gold" -> 0.8;
            case "diamond" -> 1.3;
            case "netherite" -> 1.5;
            default -> 1.0;
        };
    }
}
