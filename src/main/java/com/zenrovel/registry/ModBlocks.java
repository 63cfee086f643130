/*
 * Registers thirteen blocks under "zenrovel": four for the nest and nine for the fort, each as a
 * supplier that builds its block class with its own property chain. The suppliers run only when
 * the block registry fires, and other registers such as ModBlockEntities reach these blocks
 * through get() afterwards. Every chain ends with the same four-argument predicate, which returns
 * false for any input. The id string, not the field name, is what gets saved.
 */
package com.zenrovel.registry;

import com.zenrovel.block.NestBurrowBlock;
import com.zenrovel.block.NestHeartBlock;
import com.zenrovel.block.RottenScaffoldBlock;
import com.zenrovel.block.ZombieMoundBlock;
import com.zenrovel.fort.block.BarricadeBlock;
import com.zenrovel.fort.block.BearTrapBlock;
import com.zenrovel.fort.block.PitchCauldronBlock;
import com.zenrovel.fort.block.PowderKegBlock;
import com.zenrovel.fort.block.ResonatorBlock;
import com.zenrovel.fort.block.SapperMineBlock;
import com.zenrovel.fort.block.StakesBlock;
import com.zenrovel.fort.block.WallShieldBlock;
import com.zenrovel.fort.block.WatchFireBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** All blocks. */
public final class ModBlocks {
    /**
     * The "zenrovel" namespace is shared with every other register here. Changing it changes
     * every saved id.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "zenrovel");

    // ---- Nest ----
    public static final RegistryObject<Block> ROTTEN_SCAFFOLD = BLOCKS.register("rotten_scaffold",
            () -> new RottenScaffoldBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283774_).m_60978_(0.5f).m_60918_(SoundType.f_222469_)
                    .m_222994_().m_60922_((s, l, p, e) -> false)));

    /**
     * Zombie mound and nest burrow use the identical chain, including PushReaction.DESTROY, so a
     * piston push breaks either block instead of moving it; a change meant for both has to be made
     * in both places.
     */
    public static final RegistryObject<Block> ZOMBIE_MOUND = BLOCKS.register("zombie_mound",
            () -> new ZombieMoundBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283762_).m_60978_(0.6f).m_60918_(SoundType.f_154672_)
                    .m_60955_().m_222994_().m_278166_(PushReaction.DESTROY)
                    .m_60922_((s, l, p, e) -> false)));

    /**
     * The int function maps each state to 13 when NestHeartBlock.ACTIVE is true and to 10 when it
     * is false, so that property must exist on every state of NestHeartBlock; PushReaction.BLOCK
     * keeps pistons from moving the block.
     */
    public static final RegistryObject<Block> NEST_HEART = BLOCKS.register("nest_heart",
            () -> new NestHeartBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283916_).m_60913_(25f, 1200f)
                    .m_60999_().m_60918_(SoundType.f_154654_)
                    .m_60953_(s -> s.m_61143_(NestHeartBlock.ACTIVE) ? 13 : 10)
                    .m_278166_(PushReaction.BLOCK)
                    .m_60922_((s, l, p, e) -> false)));

    /**
     * Apart from its block class and id, this entry matches ZOMBIE_MOUND call for call.
     */
    public static final RegistryObject<Block> NEST_BURROW = BLOCKS.register("nest_burrow",
            () -> new NestBurrowBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283762_).m_60978_(0.6f).m_60918_(SoundType.f_154672_)
                    .m_60955_().m_222994_().m_278166_(PushReaction.DESTROY)
                    .m_60922_((s, l, p, e) -> false)));

    // ---- Fort ----
    public static final RegistryObject<Block> STAKES = BLOCKS.register("stakes",
            () -> new StakesBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283825_).m_60910_().m_60955_().m_60913_(0f, 1200f)
                    .m_60918_(SoundType.f_56736_).m_278166_(PushReaction.DESTROY)
                    .m_60922_((s, l, p, e) -> false)));

    /**
     * PushReaction.BLOCK here, where STAKES uses DESTROY, so pistons cannot move a keg.
     */
    public static final RegistryObject<Block> POWDER_KEG = BLOCKS.register("powder_keg",
            () -> new PowderKegBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283825_).m_60955_().m_60913_(0.5f, 1200f)
                    .m_60918_(SoundType.f_56736_).m_278166_(PushReaction.BLOCK)
                    .m_60922_((s, l, p, e) -> false)));

    /**
     * Shares the STAKES chain except for the map colour, the sound and the push reaction, which is
     * BLOCK here rather than DESTROY.
     */
    public static final RegistryObject<Block> BEAR_TRAP = BLOCKS.register("bear_trap",
            () -> new BearTrapBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_).m_60910_().m_60955_().m_60913_(0f, 1200f)
                    .m_60918_(SoundType.f_56728_).m_278166_(PushReaction.BLOCK)
                    .m_60922_((s, l, p, e) -> false)));

    /**
     * The saved id is "brazier", the same string ModBlockEntities uses for its type; the per-state
     * int value is computed for each state by WatchFireBlock.lightOf rather than being a fixed
     * number.
     */
    public static final RegistryObject<Block> WATCH_FIRE = BLOCKS.register("brazier",
            () -> new WatchFireBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_).m_60955_().m_60913_(2f, 1200f)
                    .m_60918_(SoundType.f_56743_).m_60953_(WatchFireBlock::lightOf)
                    .m_278166_(PushReaction.BLOCK)
                    .m_60922_((s, l, p, e) -> false)));

    /**
     * Stored as "pitch_pot"; the chain matches WATCH_FIRE apart from the per-state function, which
     * this block does not set.
     */
    public static final RegistryObject<Block> PITCH_CAULDRON = BLOCKS.register("pitch_pot",
            () -> new PitchCauldronBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_).m_60955_().m_60913_(2f, 1200f)
                    .m_60918_(SoundType.f_56743_).m_278166_(PushReaction.BLOCK)
                    .m_60922_((s, l, p, e) -> false)));

    /**
     * Uses the same sound constant as NEST_HEART, with its own map colour.
     */
    public static final RegistryObject<Block> RESONATOR = BLOCKS.register("resonator",
            () -> new ResonatorBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283889_).m_60955_().m_60913_(0.5f, 1200f)
                    .m_60918_(SoundType.f_154654_).m_278166_(PushReaction.BLOCK)
                    .m_60922_((s, l, p, e) -> false)));

    /**
     * Adds two three-argument predicates after the shared four-argument one, and each returns
     * false for any arguments.
     */
    public static final RegistryObject<Block> WALL_SHIELD = BLOCKS.register("wall_shield",
            () -> new WallShieldBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283825_).m_60955_().m_60913_(1f, 1200f)
                    .m_60918_(SoundType.f_56736_).m_278166_(PushReaction.BLOCK)
                    .m_60922_((s, l, p, e) -> false)
                    .m_60960_((s, l, p) -> false)
                    .m_60971_((s, l, p) -> false)));

    /**
     * Passes -1 as the first of the two floats, where every other block except SAPPER_BARRICADE
     * passes zero or more.
     */
    public static final RegistryObject<Block> SAPPER_MINE = BLOCKS.register("sapper_mine",
            () -> new SapperMineBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283762_)
                    .m_60910_().m_60955_().m_60913_(-1f, 1200f)
                    .m_60918_(SoundType.f_56739_)
                    .m_222994_().m_278166_(PushReaction.BLOCK)
                    .m_60922_((s, l, p, e) -> false)));

    /**
     * Has the most predicates of any entry: the shared four-argument one plus three three-argument
     * ones, all returning false regardless of input.
     */
    public static final RegistryObject<Block> SAPPER_BARRICADE = BLOCKS.register("sapper_barricade",
            () -> new BarricadeBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283825_)
                    .m_60955_().m_60913_(-1f, 1200f)
                    .m_60918_(SoundType.f_56736_)
                    .m_222994_().m_278166_(PushReaction.BLOCK)
                    .m_60922_((s, l, p, e) -> false)
                    .m_60924_((s, l, p) -> false)
                    .m_60960_((s, l, p) -> false)
                    .m_60971_((s, l, p) -> false)));

    /**
     * Static holder only; never instantiated.
     */
    private ModBlocks() {}
}
