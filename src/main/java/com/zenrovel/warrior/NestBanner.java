package com.zenrovel.warrior;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Nest banners: each nest gets a dark base colour with a light border and skull over a random accent pattern,
 * chosen deterministically from the nest id and a seed. Fixed designs exist for the blood moon, the wild horde and
 * the war banner, and banner stacks carry a mark naming their nest.
 */
public final class NestBanner {

    /**
     * Tag keys of the banner pattern data, shared by designs, banner block entities and shields.
     */
    public static final String BASE = "Base";

    public static final String PATTERNS = "Patterns";

    public static final String PATTERN = "Pattern";

    public static final String COLOR = "Color";

    /** The stack tag key under which a banner carries its nest mark. */
    public static final String MARK = "zenrovel_banner";

    /** The nest id the mark carries for the blood moon banner. */
    public static final int MOON = -1;

    /** The nest id the mark carries for the war banner. */
    public static final int WAR = -2;

    /** Mixed into the per-nest random seed. */
    private static final long SALT = 0x42616E6E6572L;

    /**
     * Base colours for nest banners; the border and skull are always drawn from LIGHT so they
     * stand out against them.
     */
    private static final DyeColor[] DARK = {DyeColor.BLACK, DyeColor.GRAY, DyeColor.BROWN,
            DyeColor.GREEN, DyeColor.RED, DyeColor.BLUE, DyeColor.PURPLE, DyeColor.CYAN};

    private static final DyeColor[] LIGHT = {DyeColor.WHITE, DyeColor.LIGHT_GRAY, DyeColor.YELLOW,
            DyeColor.ORANGE, DyeColor.LIME, DyeColor.LIGHT_BLUE, DyeColor.PINK, DyeColor.MAGENTA};

    /** Accent patterns, one picked per nest under the border and skull. */
    private static final String[] ACCENTS = {"cbo", "bri", "tt", "gra"};

    /** The blood moon banner: red ground with a black border and a black skull. */
    public static final CompoundTag BLOOD = design(DyeColor.RED,
            "bo", DyeColor.BLACK, "sku", DyeColor.BLACK);

    /** The wild banner: green ground with a black skull. */
    public static final CompoundTag WILD = design(DyeColor.GREEN, "sku", DyeColor.BLACK);

    /** The war banner: black ground with a red cross, a grey border and a light grey skull. */
    public static final CompoundTag WAR_BANNER = design(DyeColor.BLACK,
            "cr", DyeColor.RED, "bo", DyeColor.GRAY, "sku", DyeColor.LIGHT_GRAY);

    private NestBanner() {}

    /** A pattern stack: the base colour, then (pattern id, colour) pairs. */
    public static CompoundTag design(DyeColor base, Object... patterns) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_(BASE, base.m_41060_());
        ListTag list = new ListTag();
        // Entries come in (id, colour) pairs; a trailing odd entry is dropped, and a wrong type
        // throws ClassCastException.
        for (int i = 0; i + 1 < patterns.length; i += 2) {
            CompoundTag p = new CompoundTag();
            p.m_128359_(PATTERN, (String) patterns[i]);
            p.m_128405_(COLOR, ((DyeColor) patterns[i + 1]).m_41060_());
            list.add(p);
        }
        tag.m_128365_(PATTERNS, list);
        return tag;
    }

    /** The banner design for one nest, always the same for the same nest id and seed. */
    public static CompoundTag forNest(int nestId, long seed) {
        // A fixed mix of seed, nest id and salt, so the same nest and seed always give the same
        // banner and neighbouring ids spread apart.
        RandomSource r = RandomSource.m_216335_(seed * 31L ^ (long) nestId * 0x9E3779B97F4A7C15L ^ SALT);
        DyeColor base = DARK[r.m_188503_(DARK.length)];
        int skull = r.m_188503_(LIGHT.length);
        // Adding 1 plus a value below LIGHT.length - 1 before taking the modulus always gives the
        // border a light colour different from the skull's.
        int border = (skull + 1 + r.m_188503_(LIGHT.length - 1)) % LIGHT.length;
        String accent = ACCENTS[r.m_188503_(ACCENTS.length)];
        // The accent must differ from the base, so a black base gets a grey accent and every other
        // base gets black.
        DyeColor accentColour = base == DyeColor.BLACK ? DyeColor.GRAY : DyeColor.BLACK;
        return design(base, accent, accentColour, "bo", LIGHT[border], "sku", LIGHT[skull]);
    }

    public static DyeColor base(CompoundTag design) {
        return DyeColor.m_41053_(design.m_128451_(BASE));
    }

    public static ListTag patterns(CompoundTag design) {
        // The list is copied, so changes to the returned patterns do not reach the design tag.
        return design.m_128437_(PATTERNS, 10).m_6426_();
    }

    /** A banner item of the design: the base picks the block, the patterns go into its block entity data, the name
     *  says whether it is the blood moon, war or a numbered nest banner, and the stack is marked with the nest id. */
    public static ItemStack banner(CompoundTag design, int nestId) {
        ItemStack stack = new ItemStack(BannerBlock.m_49014_(base(design)));
        CompoundTag entity = new CompoundTag();
        entity.m_128365_(PATTERNS, patterns(design));
        BlockItem.m_186338_(stack, BlockEntityType.f_58935_, entity);
        stack.m_41714_(nestId == MOON
                ? Component.m_237115_("zenrovel.banner.blood_moon")
                : nestId == WAR
                        ? Component.m_237115_("zenrovel.banner.war")
                        : Component.m_237110_("zenrovel.banner.nest", nestId));
        CompoundTag mark = new CompoundTag();
        // Stored as an int under "Nest"; 0 stays free because nestOf returns it for unmarked
        // stacks.
        mark.m_128405_("Nest", nestId);
        stack.m_41784_().m_128365_(MARK, mark);
        return stack;
    }

    /** The nest a banner stack names, or 0 for one that isn't ours. */
    public static int nestOf(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Type 10 is a compound tag, so a mark key holding some other type is treated as no mark.
        return tag != null && tag.m_128425_(MARK, 10) ? tag.m_128469_(MARK).m_128451_("Nest") : 0;
    }

    /** Puts the design on the shield, replacing any design it already carries. */
    public static ItemStack onShield(ItemStack shield, CompoundTag design) {
        CompoundTag entity = new CompoundTag();
        entity.m_128405_(BASE, design.m_128451_(BASE));
        entity.m_128365_(PATTERNS, patterns(design));
        BlockItem.m_186338_(shield, BlockEntityType.f_58935_, entity);
        return shield;
    }

    /** The design a banner stack or a shield carries, or null if it bears none. */
    public static @Nullable CompoundTag designOf(ItemStack stack) {
        CompoundTag entity = BlockItem.m_186336_(stack);
        int base;
        // For banners the colour comes from the item itself, since the block entity data holds
        // only the patterns.
        if (stack.m_41720_() instanceof BannerItem banner) {
            base = banner.m_40545_().m_41060_();
        } else if (entity != null && entity.m_128441_(BASE)) {
            base = entity.m_128451_(BASE);
        } else {
            return null;
        }
        CompoundTag design = new CompoundTag();
        design.m_128405_(BASE, base);
        // A banner with no block entity data still yields a design with an empty pattern list.
        design.m_128365_(PATTERNS, entity != null ? entity.m_128437_(PATTERNS, 10).m_6426_() : new ListTag());
        return design;
    }
}
