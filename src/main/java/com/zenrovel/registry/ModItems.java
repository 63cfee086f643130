/*
 * Declares the mod's items as entries in one deferred item register under the "zenrovel"
 * namespace. Each static field passes an id and a supplier to ITEMS.register. A supplier runs only
 * when Forge fires the item registry event, and that event reaches ITEMS only once ITEMS has been
 * attached to the mod event bus. Block items look up their block through ModBlocks inside the
 * supplier. Spawn eggs receive a ModEntities entry that they resolve later. Other code reads an
 * item through its RegistryObject field with get(), which returns it only after registration has
 * run.
 */
package com.zenrovel.registry;

import com.zenrovel.book.HandbookItem;
import com.zenrovel.book.HandbookPageItem;
import com.zenrovel.defence.WallBraceItem;
import com.zenrovel.fort.BrazierItem;
import com.zenrovel.fort.CopperPlatesItem;
import com.zenrovel.fort.DecoyDummyItem;
import com.zenrovel.fort.DoorBarItem;
import com.zenrovel.fort.PitchPotItem;
import com.zenrovel.fort.PowderKegItem;
import com.zenrovel.fort.ResonatorItem;
import com.zenrovel.fort.StakesItem;
import com.zenrovel.fort.WallShieldItem;
import com.zenrovel.hunter.ArrowKind;
import com.zenrovel.hunter.BallistaItem;
import com.zenrovel.hunter.BearTrapItem;
import com.zenrovel.hunter.BoltItem;
import com.zenrovel.hunter.BoltKind;
import com.zenrovel.hunter.BracersItem;
import com.zenrovel.hunter.GunnerSightItem;
import com.zenrovel.hunter.HolyWaterItem;
import com.zenrovel.hunter.HunterArrowItem;
import com.zenrovel.hunter.LawnmowerItem;
import com.zenrovel.hunter.MortarItem;
import com.zenrovel.hunter.NetheriteBallistaItem;
import com.zenrovel.hunter.RapidCrossbow;
import com.zenrovel.hunter.RapidModuleItem;
import com.zenrovel.hunter.ShellItem;
import com.zenrovel.hunter.ShellKind;
import com.zenrovel.hunter.SoulBrazierItem;
import com.zenrovel.hunter.SoulBurnerItem;
import com.zenrovel.hunter.TsarBarrelItem;
import com.zenrovel.hunter.TsarMortarItem;
import com.zenrovel.item.CaptainEggItem;
import com.zenrovel.item.DaggerItem;
import com.zenrovel.item.MutantHeadItem;
import com.zenrovel.merc.ContractItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds nothing but static registry fields, and the private constructor stops anyone from creating
 * an instance; the fields are initialised when the class loads, and that only queues the suppliers
 * without building any item.
 */
public final class ModItems {
    private ModItems() {}

    /**
     * The namespace "zenrovel" must match the mod id and the one used by the other registers,
     * or item ids and their models, recipes and lang keys no longer line up.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "zenrovel");

    /**
     * The block is fetched with get() inside the supplier because Forge fills the block registry
     * before the item registry; calling ModBlocks.ROTTEN_SCAFFOLD.get() while this field is
     * initialised, outside the lambda, would throw because the block is not present yet.
     */
    public static final RegistryObject<Item> ROTTEN_SCAFFOLD =
            ITEMS.register("rotten_scaffold",
                    () -> new BlockItem(ModBlocks.ROTTEN_SCAFFOLD.get(), new Item.Properties()));

    /**
     * DaggerItem receives default properties, so nothing about stacking or rarity is set here and
     * anything the dagger does comes from that class.
     */
    public static final RegistryObject<Item> GRIEFER_DAGGER =
            ITEMS.register("griefer_dagger", () -> new DaggerItem(new Item.Properties()));

    /**
     * Passing Rarity.RARE changes the colour of the item's name in tooltips; the block itself
     * comes from ModBlocks inside the supplier, for the same ordering reason as the rotten
     * scaffold.
     */
    public static final RegistryObject<Item> NEST_HEART =
            ITEMS.register("nest_heart", () -> new BlockItem(ModBlocks.NEST_HEART.get(),
                    new Item.Properties().m_41497_(Rarity.RARE)));

    // Spawn eggs.
    public static final RegistryObject<Item> BRUTE_SPAWN_EGG =
            ITEMS.register("brute_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.BRUTE, 0x5D6B4C, 0x9B2D24, new Item.Properties()));
    /**
     * Like the other ForgeSpawnEggItem entries, this one takes the ModEntities RegistryObject
     * itself rather than its get() value, because the egg resolves the entity type later through
     * that supplier; the two ints are the base and spot colours as 0xRRGGBB, here a 0x33303D base
     * with 0x8A7A2C spots.
     */
    public static final RegistryObject<Item> GRIEFER_SPAWN_EGG =
            ITEMS.register("griefer_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.GRIEFER, 0x33303D, 0x8A7A2C, new Item.Properties()));
    public static final RegistryObject<Item> BUTCHER_SPAWN_EGG =
            ITEMS.register("butcher_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.BUTCHER, 0xD8D2C2, 0x8E1B1B, new Item.Properties()));
    public static final RegistryObject<Item> BLOATER_SPAWN_EGG =
            ITEMS.register("bloater_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.BLOATER, 0x9AA05A, 0x5E3D63, new Item.Properties()));
    public static final RegistryObject<Item> SCREAMER_SPAWN_EGG =
            ITEMS.register("screamer_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.SCREAMER, 0xA8B098, 0x8A2D3B, new Item.Properties()));
    public static final RegistryObject<Item> MARAUDER_SPAWN_EGG =
            ITEMS.register("marauder_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.MARAUDER, 0x4A3B2C, 0xA0763C, new Item.Properties()));
    public static final RegistryObject<Item> SAPPER_SPAWN_EGG =
            ITEMS.register("sapper_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.SAPPER, 0x5B3A1E, 0xC0392B, new Item.Properties()));
    public static final RegistryObject<Item> SPITTER_SPAWN_EGG =
            ITEMS.register("spitter_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.SPITTER, 0x7FA33A, 0xC8E04A, new Item.Properties()));
    public static final RegistryObject<Item> ARCHER_SPAWN_EGG =
            ITEMS.register("archer_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.ARCHER, 0x4B5634, 0x9A6B3C, new Item.Properties()));
    public static final RegistryObject<Item> NEWSPAPER_SPAWN_EGG =
            ITEMS.register("newspaper_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.NEWSPAPER, 0xD8D2BC, 0x3C3A36, new Item.Properties()));
    public static final RegistryObject<Item> ROT_WOLF_SPAWN_EGG =
            ITEMS.register("rot_wolf_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.ROT_WOLF, 0x5D6650, 0xA3242A, new Item.Properties()));
    public static final RegistryObject<Item> WITCH_DOCTOR_SPAWN_EGG =
            ITEMS.register("witch_doctor_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.WITCH_DOCTOR, 0x4F5A2E, 0xC9568C, new Item.Properties()));
    public static final RegistryObject<Item> MUTANT_SPAWN_EGG =
            ITEMS.register("mutant_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.MUTANT, 0x56664A, 0xD8CCB0, new Item.Properties()));
    /**
     * A MutantHeadItem, not an egg, even though it sits among them; its properties pass 16 to
     * m_41487_ together with Rarity.EPIC.
     */
    public static final RegistryObject<Item> MUTANT_HEAD =
            ITEMS.register("mutant_head", () -> new MutantHeadItem(new Item.Properties()
                    .m_41487_(16).m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> COLLECTOR_SPAWN_EGG =
            ITEMS.register("collector_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.COLLECTOR, 0x6C7A5C, 0xB3945E, new Item.Properties()));
    public static final RegistryObject<Item> WATER_CARRIER_SPAWN_EGG =
            ITEMS.register("water_carrier_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.WATER_CARRIER, 0x4B3A2A, 0x3F76E4, new Item.Properties()));
    public static final RegistryObject<Item> BLACKSMITH_SPAWN_EGG =
            ITEMS.register("blacksmith_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.BLACKSMITH, 0x3D3A36, 0xE0782A, new Item.Properties()));
    public static final RegistryObject<Item> GRAMOTEY_SPAWN_EGG =
            ITEMS.register("gramotey_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.GRAMOTEY, 0x3D5A2A, 0xE8DCB0, new Item.Properties()));
    public static final RegistryObject<Item> COWBOY_SPAWN_EGG =
            ITEMS.register("cowboy_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.COWBOY, 0x4F7A3A, 0x8A5A2B, new Item.Properties()));
    public static final RegistryObject<Item> JAILER_SPAWN_EGG =
            ITEMS.register("jailer_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.JAILER, 0x46603A, 0x9A8A3C, new Item.Properties()));
    /**
     * The captain egg is its own CaptainEggItem and gets no entity or colour arguments here, so
     * those come from that class rather than from this register call.
     */
    public static final RegistryObject<Item> CAPTAIN_SPAWN_EGG =
            ITEMS.register("captain_spawn_egg", () -> new CaptainEggItem(new Item.Properties()));
    public static final RegistryObject<Item> SCOUT_SPAWN_EGG =
            ITEMS.register("scout_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.SCOUT, 0x2F5A8E, 0x5D8A3C, new Item.Properties()));
    /**
     * Last of the eggs; adding a new egg needs its entity entry in ModEntities first, because the
     * RegistryObject passed here is read when the egg is used.
     */
    public static final RegistryObject<Item> CROW_SPAWN_EGG =
            ITEMS.register("crow_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.CROW, 0x2B2A35, 0xC2FF3D, new Item.Properties()));

    // Arrows.
    public static final RegistryObject<Item> DECOY_ARROW =
            ITEMS.register("decoy_arrow", () -> new HunterArrowItem(ArrowKind.DECOY, new Item.Properties()));
    /**
     * All four arrows share HunterArrowItem and differ only by their ArrowKind constant, so adding
     * an arrow means a new ArrowKind value plus a register call with its own id.
     */
    public static final RegistryObject<Item> PIERCING_ARROW =
            ITEMS.register("piercing_arrow", () -> new HunterArrowItem(ArrowKind.PIERCING, new Item.Properties()));
    public static final RegistryObject<Item> FIRE_ARROW =
            ITEMS.register("fire_arrow", () -> new HunterArrowItem(ArrowKind.FIRE, new Item.Properties()));
    public static final RegistryObject<Item> TORCH_ARROW =
            ITEMS.register("torch_arrow", () -> new HunterArrowItem(ArrowKind.TORCH, new Item.Properties()));

    // Rapid crossbow and its module.
    public static final RegistryObject<Item> RAPID_MODULE =
            ITEMS.register("rapid_module", () -> new RapidModuleItem(new Item.Properties()
                    .m_41497_(Rarity.UNCOMMON)));
    /**
     * The 930 passed to m_41503_ and Rarity.RARE are the only values set for the crossbow here;
     * RAPID_MODULE above is a separate item with its own class.
     */
    public static final RegistryObject<Item> RAPID_CROSSBOW =
            ITEMS.register("rapid_crossbow", () -> new RapidCrossbow(new Item.Properties()
                    .m_41503_(930).m_41497_(Rarity.RARE)));

    // Ballista and its related items.
    public static final RegistryObject<Item> BALLISTA =
            ITEMS.register("ballista", () -> new BallistaItem(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    /**
     * The bolts follow the arrow pattern: one BoltItem class, told apart only by the BoltKind
     * value it is given.
     */
    public static final RegistryObject<Item> HEAVY_BOLT =
            ITEMS.register("heavy_bolt", () -> new BoltItem(BoltKind.HEAVY, new Item.Properties()));
    public static final RegistryObject<Item> FIRE_BOLT =
            ITEMS.register("fire_bolt", () -> new BoltItem(BoltKind.FIRE, new Item.Properties()));
    public static final RegistryObject<Item> EXPLOSIVE_BOLT =
            ITEMS.register("explosive_bolt", () -> new BoltItem(BoltKind.EXPLOSIVE, new Item.Properties()));
    /**
     * The gunner sight passes 1 to m_41487_, calls m_41486_() and sets Rarity.UNCOMMON; the soul
     * burner and tsar barrel use this same three-call chain.
     */
    public static final RegistryObject<Item> GUNNER_SIGHT =
            ITEMS.register("gunner_sight", () -> new GunnerSightItem(new Item.Properties()
                    .m_41487_(1).m_41486_().m_41497_(Rarity.UNCOMMON)));
    /**
     * The netherite ballista calls m_41486_() and sets Rarity.RARE, as do the soul brazier and
     * tsar mortar.
     */
    public static final RegistryObject<Item> NETHERITE_BALLISTA =
            ITEMS.register("netherite_ballista", () -> new NetheriteBallistaItem(new Item.Properties()
                    .m_41486_().m_41497_(Rarity.RARE)));

    /**
     * Of the five bolts, only the crystal bolt is given a rarity (UNCOMMON); the heavy, fire,
     * explosive and frost bolts keep default properties.
     */
    public static final RegistryObject<Item> CRYSTAL_BOLT =
            ITEMS.register("crystal_bolt", () -> new BoltItem(BoltKind.CRYSTAL, new Item.Properties()
                    .m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<Item> FROST_BOLT =
            ITEMS.register("frost_bolt", () -> new BoltItem(BoltKind.FROST, new Item.Properties()));

    // Soul burner and soul brazier.
    public static final RegistryObject<Item> SOUL_BURNER =
            ITEMS.register("soul_burner", () -> new SoulBurnerItem(new Item.Properties()
                    .m_41487_(1).m_41486_().m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<Item> SOUL_BRAZIER =
            ITEMS.register("soul_brazier", () -> new SoulBrazierItem(new Item.Properties()
                    .m_41486_().m_41497_(Rarity.RARE)));

    // Holy water in its three forms.
    public static final RegistryObject<Item> HOLY_WATER =
            ITEMS.register("holy_water", () -> new HolyWaterItem(HolyWaterItem.Form.BASE,
                    new Item.Properties().m_41487_(1)));
    /**
     * The three holy water items share HolyWaterItem and differ only by the Form constant; each
     * passes 1 to m_41487_.
     */
    public static final RegistryObject<Item> SPLASH_HOLY_WATER =
            ITEMS.register("splash_holy_water", () -> new HolyWaterItem(HolyWaterItem.Form.SPLASH,
                    new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> LINGERING_HOLY_WATER =
            ITEMS.register("lingering_holy_water", () -> new HolyWaterItem(HolyWaterItem.Form.LINGERING,
                    new Item.Properties().m_41487_(1)));

    // Defence items.
    public static final RegistryObject<Item> BEAR_TRAP =
            ITEMS.register("bear_trap", () -> new BearTrapItem(ModBlocks.BEAR_TRAP.get(),
                    new Item.Properties()));
    /**
     * WallBraceItem is built without a block argument, unlike the bear trap above, whose
     * BearTrapItem receives ModBlocks.BEAR_TRAP.get() inside its supplier.
     */
    public static final RegistryObject<Item> WALL_BRACE =
            ITEMS.register("wall_brace", () -> new WallBraceItem(new Item.Properties()));
    public static final RegistryObject<Item> LAWNMOWER =
            ITEMS.register("lawnmower", () -> new LawnmowerItem(new Item.Properties()
                    .m_41497_(Rarity.UNCOMMON)));

    // Mortar and its shells.
    public static final RegistryObject<Item> MORTAR =
            ITEMS.register("mortar", () -> new MortarItem(new Item.Properties()
                    .m_41497_(Rarity.UNCOMMON)));
    /**
     * The shells share ShellItem and are told apart by ShellKind; the id mortar_shell maps to
     * ShellKind.ROUND, not to a kind named after the id, and the BIG kind is registered further
     * down as big_shell.
     */
    public static final RegistryObject<Item> MORTAR_SHELL =
            ITEMS.register("mortar_shell", () -> new ShellItem(ShellKind.ROUND, new Item.Properties()));
    public static final RegistryObject<Item> FIRE_SHELL =
            ITEMS.register("fire_shell", () -> new ShellItem(ShellKind.FIRE, new Item.Properties()));
    // Tsar mortar, its barrel and its big shell.
    public static final RegistryObject<Item> TSAR_BARREL =
            ITEMS.register("tsar_barrel", () -> new TsarBarrelItem(new Item.Properties()
                    .m_41487_(1).m_41486_().m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<Item> TSAR_MORTAR =
            ITEMS.register("tsar_mortar", () -> new TsarMortarItem(new Item.Properties()
                    .m_41486_().m_41497_(Rarity.RARE)));
    public static final RegistryObject<Item> BIG_SHELL =
            ITEMS.register("big_shell", () -> new ShellItem(ShellKind.BIG, new Item.Properties()));

    // Fort items.
    public static final RegistryObject<Item> DOOR_BAR =
            ITEMS.register("door_bar", () -> new DoorBarItem(new Item.Properties()));
    /**
     * Each fort item that takes a block (stakes, wall shield, pitch pot, brazier, powder keg,
     * resonator) fetches it with get() inside its supplier, for the same ordering reason as the
     * rotten scaffold.
     */
    public static final RegistryObject<Item> STAKES =
            ITEMS.register("stakes", () -> new StakesItem(ModBlocks.STAKES.get(),
                    new Item.Properties()));
    public static final RegistryObject<Item> WALL_SHIELD =
            ITEMS.register("wall_shield", () -> new WallShieldItem(ModBlocks.WALL_SHIELD.get(),
                    new Item.Properties()));
    /**
     * The pitch pot places ModBlocks.PITCH_CAULDRON, so the item id and the block field name do
     * not match; to find its block, search for PITCH_CAULDRON.
     */
    public static final RegistryObject<Item> PITCH_POT =
            ITEMS.register("pitch_pot", () -> new PitchPotItem(ModBlocks.PITCH_CAULDRON.get(),
                    new Item.Properties()));
    /**
     * The brazier item places the WATCH_FIRE block; the field names differ, but both ids are "brazier".
     */
    public static final RegistryObject<Item> BRAZIER =
            ITEMS.register("brazier", () -> new BrazierItem(ModBlocks.WATCH_FIRE.get(),
                    new Item.Properties()));
    public static final RegistryObject<Item> POWDER_KEG =
            ITEMS.register("powder_keg", () -> new PowderKegItem(ModBlocks.POWDER_KEG.get(),
                    new Item.Properties()));
    /**
     * Registered under the id copper_golem_armor while its class is CopperPlatesItem; models,
     * recipes and lang keys follow the id, not the class name.
     */
    public static final RegistryObject<Item> COPPER_GOLEM_ARMOR =
            ITEMS.register("copper_golem_armor", () -> new CopperPlatesItem(new Item.Properties()));
    /**
     * A bare Item with 1 passed to m_41487_; it has no class of its own, so whatever it does must
     * come from other code that compares stacks against ICE_CORE.get().
     */
    public static final RegistryObject<Item> ICE_CORE =
            ITEMS.register("ice_core", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> RESONATOR =
            ITEMS.register("resonator", () -> new ResonatorItem(ModBlocks.RESONATOR.get(),
                    new Item.Properties()));
    /**
     * DecoyDummyItem takes no block here, and it has no link to DECOY_ARROW, which is a
     * HunterArrowItem with ArrowKind.DECOY.
     */
    public static final RegistryObject<Item> DECOY_DUMMY =
            ITEMS.register("decoy_dummy", () -> new DecoyDummyItem(new Item.Properties()));

    // Archer's bracers.
    public static final RegistryObject<Item> ARCHER_BRACERS =
            ITEMS.register("archer_bracers", () -> new BracersItem(new Item.Properties()
                    .m_41487_(16).m_41497_(Rarity.UNCOMMON)));

    // Mercenary contract.
    public static final RegistryObject<Item> MERCENARY_CONTRACT =
            ITEMS.register("mercenary_contract", () -> new ContractItem(new Item.Properties()
                    .m_41487_(1).m_41497_(Rarity.UNCOMMON)));

    // Hunter's handbook and its pages.
    public static final RegistryObject<Item> HUNTER_HANDBOOK =
            ITEMS.register("hunter_handbook", () -> new HandbookItem(new Item.Properties()
                    .m_41487_(1)));
    /**
     * Pages use their own HandbookPageItem class with default properties, while the handbook above
     * passes 1 to m_41487_.
     */
    public static final RegistryObject<Item> HANDBOOK_PAGE =
            ITEMS.register("handbook_page", () -> new HandbookPageItem(new Item.Properties()));

    // Plain items with no behaviour of their own.
    public static final RegistryObject<Item> ACID_GLOB =
            ITEMS.register("acid_glob", () -> new Item(new Item.Properties()));
    /**
     * Like ACID_GLOB, a plain Item; every id here must stay lowercase with underscores, because
     * Minecraft resource locations reject uppercase characters.
     */
    public static final RegistryObject<Item> MEAT_HOOK =
            ITEMS.register("meat_hook", () -> new Item(new Item.Properties()));
}
