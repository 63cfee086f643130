/*
 * Registers eight block-entity types under the "zenrovel" namespace. Each type is built from the
 * constructor reference of its block-entity class and bound to exactly one block taken from
 * ModBlocks. Every id string here matches the id of its block in ModBlocks. The suppliers run only
 * when the block-entity registry is filled, and each one calls ModBlocks.X.get(), so those blocks
 * must already be registered by then.
 */
package com.zenrovel.registry;

import com.zenrovel.block.NestHeartBlockEntity;
import com.zenrovel.block.ZombieMoundBlockEntity;
import com.zenrovel.fort.block.BarricadeBlockEntity;
import com.zenrovel.fort.block.BearTrapBlockEntity;
import com.zenrovel.fort.block.PitchCauldronBlockEntity;
import com.zenrovel.fort.block.ResonatorBlockEntity;
import com.zenrovel.fort.block.SapperMineBlockEntity;
import com.zenrovel.fort.block.WatchFireBlockEntity;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** All block entities. */
public final class ModBlockEntities {
    /**
     * Collects the entries below; none of them exists until this register is attached to an event
     * bus and the registry event fires.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "zenrovel");

    /**
     * The one-element Block array is the only block this type is tied to, so any further block
     * meant to carry a ZombieMoundBlockEntity has to be added to this array.
     */
    public static final RegistryObject<BlockEntityType<ZombieMoundBlockEntity>> ZOMBIE_MOUND =
            BLOCK_ENTITIES.register("zombie_mound", () -> BlockEntityType.Builder
                    .m_155273_(ZombieMoundBlockEntity::new, new Block[]{ModBlocks.ZOMBIE_MOUND.get()}).m_58966_(null));

    public static final RegistryObject<BlockEntityType<NestHeartBlockEntity>> NEST_HEART =
            BLOCK_ENTITIES.register("nest_heart", () -> BlockEntityType.Builder
                    .m_155273_(NestHeartBlockEntity::new, new Block[]{ModBlocks.NEST_HEART.get()}).m_58966_(null));

    public static final RegistryObject<BlockEntityType<BearTrapBlockEntity>> BEAR_TRAP =
            BLOCK_ENTITIES.register("bear_trap", () -> BlockEntityType.Builder
                    .m_155273_(BearTrapBlockEntity::new, new Block[]{ModBlocks.BEAR_TRAP.get()}).m_58966_(null));

    /**
     * The field is WATCH_FIRE but the saved id is "brazier", matching ModBlocks.WATCH_FIRE;
     * renaming the field is harmless, while changing the string changes the key stored for
     * existing blocks.
     */
    public static final RegistryObject<BlockEntityType<WatchFireBlockEntity>> WATCH_FIRE =
            BLOCK_ENTITIES.register("brazier", () -> BlockEntityType.Builder
                    .m_155273_(WatchFireBlockEntity::new, new Block[]{ModBlocks.WATCH_FIRE.get()}).m_58966_(null));

    /**
     * Same split between field and id as above: PITCH_CAULDRON is stored as "pitch_pot".
     */
    public static final RegistryObject<BlockEntityType<PitchCauldronBlockEntity>> PITCH_CAULDRON =
            BLOCK_ENTITIES.register("pitch_pot", () -> BlockEntityType.Builder
                    .m_155273_(PitchCauldronBlockEntity::new, new Block[]{ModBlocks.PITCH_CAULDRON.get()}).m_58966_(null));

    public static final RegistryObject<BlockEntityType<ResonatorBlockEntity>> RESONATOR =
            BLOCK_ENTITIES.register("resonator", () -> BlockEntityType.Builder
                    .m_155273_(ResonatorBlockEntity::new, new Block[]{ModBlocks.RESONATOR.get()}).m_58966_(null));

    public static final RegistryObject<BlockEntityType<SapperMineBlockEntity>> SAPPER_MINE =
            BLOCK_ENTITIES.register("sapper_mine", () -> BlockEntityType.Builder
                    .m_155273_(SapperMineBlockEntity::new, new Block[]{ModBlocks.SAPPER_MINE.get()}).m_58966_(null));

    /**
     * The class is BarricadeBlockEntity while the field and id carry the sapper prefix, paired
     * with ModBlocks.SAPPER_BARRICADE.
     */
    public static final RegistryObject<BlockEntityType<BarricadeBlockEntity>> SAPPER_BARRICADE =
            BLOCK_ENTITIES.register("sapper_barricade", () -> BlockEntityType.Builder
                    .m_155273_(BarricadeBlockEntity::new, new Block[]{ModBlocks.SAPPER_BARRICADE.get()}).m_58966_(null));

    /**
     * No instances; the class only holds static registry handles.
     */
    private ModBlockEntities() {}
}
