/*
 * Converts a legacy defence entity into its block form on the server, picking a per-type converter
 * from the path of the entity's registry key. Each converter builds a block state from the
 * entity's saved tag, and for some types from its yaw or persistent data, then writes it through
 * put and afterwards restores block-entity or wear data. On failure most converters add the item
 * form to a shared list, and convert drops that list when the entity-drops rule allows. convert
 * also counts each outcome in two pairs of static counters and logs the running totals at most
 * once per 1200 ticks of level time.
 */
package com.zenrovel.fort;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.event.ModDays;
import com.zenrovel.fort.block.BarricadeBlock;
import com.zenrovel.fort.block.BearTrapBlock;
import com.zenrovel.fort.block.BearTrapBlockEntity;
import com.zenrovel.fort.block.PitchCauldronBlock;
import com.zenrovel.fort.block.PitchCauldronBlockEntity;
import com.zenrovel.fort.block.PowderKegBlock;
import com.zenrovel.fort.block.ResonatorBlock;
import com.zenrovel.fort.block.ResonatorBlockEntity;
import com.zenrovel.fort.block.SapperMineBlock;
import com.zenrovel.fort.block.StakesBlock;
import com.zenrovel.fort.block.WallShieldBlock;
import com.zenrovel.fort.block.WatchFireBlock;
import com.zenrovel.fort.block.WatchFireBlockEntity;
import com.zenrovel.registry.ModBlocks;
import com.zenrovel.registry.ModEnchantments;
import com.zenrovel.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Converts legacy defence entities into their block forms, or hands them back as items
 * when the block cannot be placed.
 */
public final class FortConvert {

    /**
     * Reset by clear() and bumped together with the private totals, so these count outcomes since
     * the last clear.
     */
    public static int testConverted = 0;
    public static int testDropped = 0;

    /**
     * Totals for the log line; clear() never touches them, so they keep growing for the life of
     * the class.
     */
    private static int converted = 0;
    private static int dropped = 0;
    /**
     * Level time of the last log line; MIN_VALUE means none yet. It is tested by identity because
     * now - Long.MIN_VALUE would overflow for any non-negative now.
     */
    private static long lastLog = Long.MIN_VALUE;

    private FortConvert() {}

    /**
     * Resets only the public counters, leaving the logged totals and the log timer as they are.
     */
    public static void clear() { testConverted = 0; testDropped = 0; }

    /**
     * Turn one legacy defence into its block — or, if there is no room for it to stand,
     * into its item.
     */
    public static void convert(LegacyFortEntity e) {
        // Non-server levels return here, so nothing is placed, dropped or counted.
        if (!(e.m_9236_() instanceof ServerLevel level)) return;
        ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        // Only the path is matched below, so the namespace is ignored; an unregistered type
        // becomes an empty string and falls to default.
        String type = rl != null ? rl.m_135815_() : "";
        CompoundTag tag = e.saved();
        // Nudge up slightly so a defence resting on the ground maps to the cell it stood in.
        BlockPos at = BlockPos.m_274561_(e.m_20185_(), e.m_20186_() + 0.01, e.m_20189_());
        // Filled only by converters that fail; mine and barricade never add to it, so their
        // failures drop nothing.
        List<ItemStack> gave = new ArrayList<>();
        boolean placed = switch (type) {
            case "stakes" -> stakes(level, at, tag, gave);
            case "bear_trap" -> trap(level, at, e, tag, gave);
            case "brazier" -> fire(level, at, e, tag, gave);
            case "resonator" -> resonator(level, at, e, tag, gave);
            case "wall_shield" -> shield(level, e, tag, gave);
            case "pitch_pot" -> pot(level, at, tag, gave);
            case "powder_keg" -> keg(level, at, e, tag, gave);
            case "sapper_mine" -> mine(level, at, e, tag);
            case "sapper_barricade" -> barricade(level, at, e, tag);
            // An unknown type places nothing and gives nothing back, but is still counted as
            // dropped.
            default -> false;
        };
        if (placed) {
            testConverted++;
            converted++;
        } else {
            testDropped++;
            dropped++;
            // Items are only dropped when the entity-drops game rule allows it.
            if (level.m_46469_().m_46207_(GameRules.f_46137_))
                for (ItemStack s : gave) e.m_19983_(s);
        }
        long now = level.m_46467_();
        // With lastLog 4000, a call at time 5000 is 1000 ticks later and stays quiet, while one at
        // 5200 reaches 1200 and logs.
        if (lastLog == Long.MIN_VALUE || now - lastLog >= 1200) {
            lastLog = now;
            ZenroVel.LOGGER.info("Hordy Zombies: {} old defences turned into blocks, "
                    + "{} given back as items (1.9.9.7)", converted, dropped);
        }
    }

    // ---- plumbing ----

    private static boolean put(ServerLevel level, BlockPos at, BlockState state) {
        // The checks short-circuit left to right, so the block is written only after the cell and
        // the new state pass every earlier test; a refused cell is left unchanged.
        return level.m_46749_(at) && level.m_8055_(at).m_247087_()
                && state.m_60710_(level, at) && level.m_7731_(at, state, 3);
    }

    @Nullable
    private static UUID uuid(CompoundTag tag, String key) {
        // Null when the tag holds no UUID under key; callers pass that null straight into the
        // owner and sapper setters.
        return tag.m_128403_(key) ? tag.m_128342_(key) : null;
    }

    /** The old hit count carries over as wear. */
    private static boolean stakes(ServerLevel level, BlockPos at, CompoundTag t, List<ItemStack> gave) {
        // Negative saved hits become 0. The block shows only the wear stage computed from hits
        // against the configured limit, and the raw count goes to FortWear.
        int hits = Math.max(0, t.m_128451_("Hits"));
        BlockState s = ModBlocks.STAKES.get().m_49966_()
                .m_61124_(StakesBlock.FACING, Direction.m_122407_(t.m_128445_("Facing")))
                .m_61124_(StakesBlock.WEAR, FortWear.stage(hits, SZConfig.fortStakesHits()));
        // Falling back to a plain item loses the hit count.
        if (!put(level, at, s)) { gave.add(new ItemStack(ModItems.STAKES.get())); return false; }
        // Wear is stored only after a successful put because it is keyed by the position just
        // written.
        FortWear.set(level, at, hits);
        return true;
    }

    private static boolean trap(ServerLevel level, BlockPos at, LegacyFortEntity e,
                                CompoundTag t, List<ItemStack> gave) {
        // Sapper data sits on the entity's persistent tag.
        CompoundTag pt = e.getPersistentData();
        UUID sapper = uuid(pt, "SzSapper");
        // -1 marks a trap with no sapper owner; any stored day, even 0, counts as owned.
        long sday = pt.m_128441_("SzSapperOwn") ? pt.m_128454_("SzSapperOwn") : -1L;
        // A missing Armed key means armed.
        boolean armed = !t.m_128441_("Armed") || t.m_128471_("Armed");
        UUID caught = uuid(t, "Caught");
        long until = t.m_128454_("HoldUntil");
        // A hold survives only when a victim was stored and HoldUntil is still after the current
        // time. A trap saved armed with a live hold becomes ARMED false and HOLDING true; once the
        // hold has expired it comes back armed and not holding.
        boolean holding = caught != null && until > level.m_46467_();
        BlockState s = ModBlocks.BEAR_TRAP.get().m_49966_()
                .m_61124_(BearTrapBlock.FACING, Direction.m_122364_(e.m_146908_()))
                .m_61124_(BearTrapBlock.ARMED, armed && !holding)
                .m_61124_(BearTrapBlock.HOLDING, holding);
        if (!put(level, at, s)) {
            if (sday < 0) gave.add(new ItemStack(ModItems.BEAR_TRAP.get()));
            return false;   // a sapper-owned trap gives nothing back
        }
        // Owner, sapper and hold are restored only when the expected block entity is present;
        // otherwise the block stays with its defaults.
        if (level.m_7702_(at) instanceof BearTrapBlockEntity btbe) {
            btbe.setOwner(uuid(t, "Owner"));
            btbe.setSapper(sapper, sday);
            if (holding) btbe.restoreHold(caught, until);
        }
        return true;
    }

    private static boolean fire(ServerLevel level, BlockPos at, LegacyFortEntity e,
                                CompoundTag t, List<ItemStack> gave) {
        if (t.m_128441_("LightAt")) {   // remove the light block the old brazier left behind
            BlockPos far = BlockPos.m_122022_(t.m_128454_("LightAt"));
            // This clean-up runs before placement is tried, so it happens even when the brazier
            // ends up as an item.
            if (level.m_46749_(far) && level.m_8055_(far).m_60713_(Blocks.f_152480_)) {
                BlockState st = level.m_8055_(far);
                level.m_7731_(far, st.m_61143_(BlockStateProperties.f_61362_)
                        ? Blocks.f_49990_.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
            }
        }
        // A missing Lit key means lit.
        boolean lit = !t.m_128441_("Lit") || t.m_128471_("Lit");
        // Clamped to 0..3, so a saved 5 becomes 3 and -1 becomes 0.
        int blessing = Math.max(0, Math.min(3, t.m_128451_("Blessing")));
        // Zero when absent.
        long bday = t.m_128454_("BlessedDay");
        BlockState s = ModBlocks.WATCH_FIRE.get().m_49966_()
                .m_61124_(WatchFireBlock.FACING, Direction.m_122364_(e.m_146908_()))
                .m_61124_(WatchFireBlock.LIT, lit)
                .m_61124_(WatchFireBlock.TIPPED, t.m_128471_("Tipped"))
                .m_61124_(WatchFireBlock.BLESSING, blessing)
                .m_61124_(WatchFireBlock.LIGHT, SZConfig.fortBrazierLight());
        if (!put(level, at, s)) {
            ItemStack it = new ItemStack(ModItems.BRAZIER.get());
            // An unblessed brazier comes back as a bare item; a blessed one carries its blessing
            // as the Hallowing level.
            if (blessing > 0) {
                EnchantmentHelper.m_44865_(Map.of(ModEnchantments.HALLOWING.get(), blessing), it);
                it.m_41784_().m_128356_("BlessedDay", bday);   // the saved day, not a new one
            }
            gave.add(it);
            return false;
        }
        // Owner and blessing are restored only when the block entity has the expected type.
        if (level.m_7702_(at) instanceof WatchFireBlockEntity bfbe) {
            bfbe.setOwner(uuid(t, "Owner"));
            bfbe.bless(blessing, bday);
        }
        return true;
    }

    /** Cooldown and owner carry over. */
    private static boolean resonator(ServerLevel level, BlockPos at, LegacyFortEntity e,
                                     CompoundTag t, List<ItemStack> gave) {
        BlockState s = ModBlocks.RESONATOR.get().m_49966_()
                .m_61124_(ResonatorBlock.FACING, Direction.m_122364_(e.m_146908_()))
                .m_61124_(ResonatorBlock.POWERED, level.m_276867_(at));
        if (!put(level, at, s)) { gave.add(new ItemStack(ModItems.RESONATOR.get())); return false; }
        if (level.m_7702_(at) instanceof ResonatorBlockEntity rbe)
            rbe.restore(t.m_128451_("Cooldown"), uuid(t, "Owner"));
        return true;
    }

    /**
     * The shield goes one cell out from the merlon below the saved position, along the
     * facing it already had.
     */
    private static boolean shield(ServerLevel level, LegacyFortEntity e, CompoundTag t, List<ItemStack> gave) {
        int hits = Math.max(0, t.m_128451_("Hits"));
        Direction facing = Direction.m_122407_(t.m_128445_("Facing"));
        // Subtracting 0.01 picks the cell just below the saved position, the opposite nudge to
        // convert's. A shield saved at y 65.0 gives a merlon at y 64, and the shield goes in the
        // neighbouring cell at y 64 on the facing side.
        BlockPos merlon = BlockPos.m_274561_(e.m_20185_(), e.m_20186_() - 0.01, e.m_20189_());
        BlockPos at = merlon.m_121945_(facing);
        BlockState s = ModBlocks.WALL_SHIELD.get().m_49966_()
                .m_61124_(WallShieldBlock.FACING, facing)
                .m_61124_(WallShieldBlock.WEAR, FortWear.stage(hits, SZConfig.fortWallShieldHits()));
        // Unlike the other converters, the shield also refuses a cell whose fluid state is not
        // empty, before put runs.
        if (!level.m_46749_(at) || !level.m_6425_(at).m_76178_() || !put(level, at, s)) {
            // The hit count goes into the returned item rather than being dropped, unlike stakes.
            gave.add(WallShieldBlock.item(hits));
            return false;
        }
        FortWear.set(level, at, hits);
        return true;
    }

    private static boolean pot(ServerLevel level, BlockPos at, CompoundTag t, List<ItemStack> gave) {
        // Honey and coal are clamped to at least 0 so the counts below cannot go negative.
        int honey = Math.max(0, t.m_128451_("Honey"));
        int coal = Math.max(0, t.m_128451_("Coal"));
        BlockState s = ModBlocks.PITCH_CAULDRON.get().m_49966_()
                .m_61124_(PitchCauldronBlock.FACING, Direction.m_122407_(t.m_128445_("Facing")));
        if (!put(level, at, s)) {
            // What you put in gets you out: the pot, the honey, the coal.
            gave.add(new ItemStack(ModItems.PITCH_POT.get()));
            // Honey units per whole item, at least 1 so the division and remainder never divide by
            // zero.
            int ppl = Math.max(1, SZConfig.fortPitchHoneyLoads());
            // Whole multiples go back as one item and the remainder as another; with honey 7 and
            // ppl 4 that is 1 and 3.
            if (honey / ppl > 0) gave.add(new ItemStack(Items.f_42787_, honey / ppl));
            if (honey % ppl > 0) gave.add(new ItemStack(Items.f_42784_, honey % ppl));
            if (coal > 0) gave.add(new ItemStack(Items.f_42414_, coal));
            return false;
        }
        // Missing keys restore as 0 or false.
        if (level.m_7702_(at) instanceof PitchCauldronBlockEntity pbe)
            pbe.restore(honey, coal, t.m_128451_("Heat"), t.m_128451_("Cooldown"),
                    t.m_128471_("Powered"), uuid(t, "Owner"));
        return true;
    }

    /** A keg that had a fuse running is relit with the fuse it had left. */
    private static boolean keg(ServerLevel level, BlockPos at, LegacyFortEntity e,
                               CompoundTag t, List<ItemStack> gave) {
        BlockState s = ModBlocks.POWDER_KEG.get().m_49966_()
                .m_61124_(PowderKegBlock.FACING, Direction.m_122364_(e.m_146908_()));
        if (!put(level, at, s)) { gave.add(new ItemStack(ModItems.POWDER_KEG.get())); return false; }
        // -1 means no fuse was running; a saved 0 still counts and is raised to 1 when lighting.
        int fuse = t.m_128441_("Fuse") ? t.m_128451_("Fuse") : -1;
        // The state is re-read after placement, and the keg is lit only if the cell still holds an
        // unlit keg.
        BlockState got = level.m_8055_(at);
        if (fuse >= 0 && got.m_60734_() instanceof PowderKegBlock && !got.m_61143_(PowderKegBlock.LIT))
            PowderKegBlock.lightFor(level, at, got, got.m_60734_(), Math.max(1, fuse));
        return true;
    }

    /** Uses the stored sapper day, or today when none was stored. */
    private static boolean mine(ServerLevel level, BlockPos at, LegacyFortEntity e, CompoundTag t) {
        CompoundTag pt = e.getPersistentData();
        // A sapper day from the persistent tag wins over today.
        long day = pt.m_128441_("SzSapperOwn") ? pt.m_128454_("SzSapperOwn") : ModDays.day(level);
        // There is no item fallback, so a failed mine counts as dropped with nothing given back.
        return level.m_46749_(at) && SapperMineBlock.set(level, at,
                uuid(t, "Owner"), uuid(pt, "SzSapper"), day);
    }

    /** Health and max health carry over; a missing max falls back to the configured one. */
    private static boolean barricade(ServerLevel level, BlockPos at, LegacyFortEntity e, CompoundTag t) {
        // Max is at least 1 whether it is saved or configured.
        int max = Math.max(1, t.m_128441_("MaxHealth") ? t.m_128451_("MaxHealth")
                : SZConfig.mercsSapperBarricadeHealth());
        // A saved Health is floored at 1 but not capped at max, so 0 becomes 1. With no Health, a
        // MaxHealth of 40 gives 40.
        int health = t.m_128441_("Health") ? Math.max(1, t.m_128451_("Health")) : max;
        // A missing Tall key means tall.
        boolean tall = !t.m_128441_("Tall") || t.m_128471_("Tall");
        Direction facing = Direction.m_122364_(e.m_146908_());
        // A tall barricade whose second cell fails this check fails outright, with no single-cell
        // attempt.
        if (!level.m_46749_(at) || (tall && !level.m_46749_(at.m_7494_()))) return false;
        // No room for two cells? Fall back to a single one.
        return BarricadeBlock.set(level, at, facing, tall, uuid(t, "Owner"), uuid(t, "Sapper"),
                t.m_128454_("Day"), health, max)
                || (tall && BarricadeBlock.set(level, at, facing, false, uuid(t, "Owner"), uuid(t, "Sapper"),
                t.m_128454_("Day"), health, max));
    }
}
