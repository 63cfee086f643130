/*
 * Declares every entity type the mod adds and wires them into Forge's startup events on the mod
 * bus. Each public field hands a builder supplier to the shared ENTITY_TYPES register under a
 * lowercase path, and that same path is the string passed to the chain's final m_20712_ call.
 * onAttributes reads 28 of those handles and puts an attribute set for each. onSpawnPlacements
 * passes ten zombie types through ground, which installs an on-ground placement rule using each
 * type's own predicate. Both handlers call get() on the handles, so they depend on entity-type
 * registration having finished first, which Forge's event order ensures.
 */
package com.zenrovel.registry;

import com.zenrovel.defence.ShepherdDog;
import com.zenrovel.defence.WallBrace;
import com.zenrovel.entity.AcidGlob;
import com.zenrovel.entity.ArcherZombie;
import com.zenrovel.entity.BlacksmithZombie;
import com.zenrovel.entity.BloaterZombie;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.entity.CartDriver;
import com.zenrovel.entity.CartHorse;
import com.zenrovel.entity.CollectorZombie;
import com.zenrovel.entity.CowboyZombie;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.entity.FireBottle;
import com.zenrovel.entity.GramoteyZombie;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.entity.JailerZombie;
import com.zenrovel.entity.MarauderZombie;
import com.zenrovel.entity.MeatHook;
import com.zenrovel.entity.MutantHeadEntity;
import com.zenrovel.entity.MutantRock;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.entity.NewspaperZombie;
import com.zenrovel.entity.RaidCart;
import com.zenrovel.entity.RotWolf;
import com.zenrovel.entity.SapperZombie;
import com.zenrovel.entity.ScoutZombie;
import com.zenrovel.entity.ScreamerZombie;
import com.zenrovel.entity.SpitterZombie;
import com.zenrovel.entity.ThrownBucket;
import com.zenrovel.entity.TornNewspaper;
import com.zenrovel.entity.WarMapEntity;
import com.zenrovel.entity.WaterCarrierZombie;
import com.zenrovel.entity.WitchDoctorZombie;
import com.zenrovel.entity.ZombieMortar;
import com.zenrovel.fort.DecoyDummy;
import com.zenrovel.fort.DoorBar;
import com.zenrovel.fort.LegacyFortEntity;
import com.zenrovel.hunter.Ballista;
import com.zenrovel.hunter.BallistaBolt;
import com.zenrovel.hunter.HunterArrow;
import com.zenrovel.hunter.Lawnmower;
import com.zenrovel.hunter.Mortar;
import com.zenrovel.hunter.MortarShell;
import com.zenrovel.hunter.NetheriteBallista;
import com.zenrovel.hunter.SoulBrazier;
import com.zenrovel.hunter.ThrownHolyWater;
import com.zenrovel.hunter.TsarMortar;
import com.zenrovel.liza.Liza;
import com.zenrovel.merc.CounterFlask;
import com.zenrovel.merc.Mercenary;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds every entity type of the mod. Each field is a lazy handle whose supplier runs only when
 * Forge fires the entity-type registry event, so builder code here never runs during class
 * loading. The living ones get their attributes and the natural spawners their placement rules
 * from the mod bus events below.
 */
@Mod.EventBusSubscriber(modid = "zenrovel", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModEntities {
    /**
     * Private, so the holder is never instantiated; everything is reached through the static
     * fields and the two static event handlers.
     */
    private ModEntities() {}

    /**
     * One deferred register covers every type below under the zenrovel namespace, so each handle's
     * id is zenrovel plus its path, for example zenrovel:brute. Handles resolve only after this
     * register is attached to a mod event bus and the entity-type registry event has run. Calling
     * get() on a handle before then throws rather than returning null.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "zenrovel");

    /**
     * Brute has the second largest float pair here (1.5F, 2.95F) and passes 10 to m_20702_. It is
     * one of the ten types that onSpawnPlacements sets up, and it takes its attributes from
     * BruteZombie.m_34328_.
     */
    public static final RegistryObject<EntityType<BruteZombie>> BRUTE = ENTITY_TYPES.register("brute",
            () -> EntityType.Builder.<BruteZombie>m_20704_(BruteZombie::new, MobCategory.MONSTER)
                    .m_20699_(1.5F, 2.95F).m_20702_(10).m_20712_("brute"));

    /**
     * Griefer and butcher pass 8 to m_20702_, while the other eight naturally spawning zombies
     * pass 10. The pair 0.6F, 1.95F is the one most zombie types in this class share.
     */
    public static final RegistryObject<EntityType<GrieferZombie>> GRIEFER = ENTITY_TYPES.register("griefer",
            () -> EntityType.Builder.<GrieferZombie>m_20704_(GrieferZombie::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F).m_20702_(8).m_20712_("griefer"));

    /**
     * Butcher's chain matches griefer's value for value; only the constructor reference and the id
     * string differ. Nothing ties the two together, so a change to one must be copied to the other
     * by hand.
     */
    public static final RegistryObject<EntityType<ButcherZombie>> BUTCHER = ENTITY_TYPES.register("butcher",
            () -> EntityType.Builder.<ButcherZombie>m_20704_(ButcherZombie::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F).m_20702_(8).m_20712_("butcher"));

    /**
     * Of the ten types given spawn placements, only bloater (1.3F, 2.1F) and brute use a float
     * pair other than 0.6F, 1.95F.
     */
    public static final RegistryObject<EntityType<BloaterZombie>> BLOATER = ENTITY_TYPES.register("bloater",
            () -> EntityType.Builder.<BloaterZombie>m_20704_(BloaterZombie::new, MobCategory.MONSTER)
                    .m_20699_(1.3F, 2.1F).m_20702_(10).m_20712_("bloater"));

    /**
     * Screamer and the five fields after it, up to newspaper, share one identical chain of 0.6F,
     * 1.95F and 10. A change meant for all of them has to be made in each field.
     */
    public static final RegistryObject<EntityType<ScreamerZombie>> SCREAMER = ENTITY_TYPES.register("screamer",
            () -> EntityType.Builder.<ScreamerZombie>m_20704_(ScreamerZombie::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F).m_20702_(10).m_20712_("screamer"));

    /**
     * Where a marauder may spawn is not set by this builder. That rule is
     * MarauderZombie::checkMarauderSpawnRules, installed through ground in onSpawnPlacements.
     */
    public static final RegistryObject<EntityType<MarauderZombie>> MARAUDER = ENTITY_TYPES.register("marauder",
            () -> EntityType.Builder.<MarauderZombie>m_20704_(MarauderZombie::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F).m_20702_(10).m_20712_("marauder"));

    /**
     * The sapper_mine, sapper_barricade and sapper_flask entries further down are separate types
     * built from LegacyFortEntity and CounterFlask. Only this zombie type receives attributes and
     * a spawn placement.
     */
    public static final RegistryObject<EntityType<SapperZombie>> SAPPER = ENTITY_TYPES.register("sapper",
            () -> EntityType.Builder.<SapperZombie>m_20704_(SapperZombie::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F).m_20702_(10).m_20712_("sapper"));

    /**
     * Like every MONSTER type here, its category is what the game uses when counting it against
     * the monster mob cap.
     */
    public static final RegistryObject<EntityType<SpitterZombie>> SPITTER = ENTITY_TYPES.register("spitter",
            () -> EntityType.Builder.<SpitterZombie>m_20704_(SpitterZombie::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F).m_20702_(10).m_20712_("spitter"));

    /**
     * The archer is the ninth of the ten types handed to ground, with
     * ArcherZombie::checkArcherSpawnRules as its predicate.
     */
    public static final RegistryObject<EntityType<ArcherZombie>> ARCHER = ENTITY_TYPES.register("archer",
            () -> EntityType.Builder.<ArcherZombie>m_20704_(ArcherZombie::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F).m_20702_(10).m_20712_("archer"));

    /**
     * Newspaper is a MONSTER type with attributes. TORN_NEWSPAPER below is a separate MISC type
     * with its own chain and no attributes.
     */
    public static final RegistryObject<EntityType<NewspaperZombie>> NEWSPAPER = ENTITY_TYPES.register("newspaper",
            () -> EntityType.Builder.<NewspaperZombie>m_20704_(NewspaperZombie::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F).m_20702_(10).m_20712_("newspaper"));

    /**
     * Witch doctor gets attributes but is not passed to ground, so this class gives it no
     * natural-spawn placement. Its second float is 1.6F rather than the common 1.95F.
     */
    public static final RegistryObject<EntityType<WitchDoctorZombie>> WITCH_DOCTOR = ENTITY_TYPES.register("witch_doctor",
            () -> EntityType.Builder.<WitchDoctorZombie>m_20704_(WitchDoctorZombie::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.6F).m_20702_(10).m_20712_("witch_doctor"));

    /**
     * Rot wolf is in the MONSTER category and takes its attributes from RotWolf.createAttributes
     * rather than the m_34328_ factory most zombie types use.
     */
    public static final RegistryObject<EntityType<RotWolf>> ROT_WOLF = ENTITY_TYPES.register("rot_wolf",
            () -> EntityType.Builder.<RotWolf>m_20704_(RotWolf::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 0.85F).m_20702_(10).m_20712_("rot_wolf"));

    /**
     * Torn newspaper ends its chain with m_20717_(2), m_20716_() and m_20698_(). The mutant rock
     * (with 5) and the meat hook (with 2) use the same three-call tail. It is left out of
     * onAttributes.
     */
    public static final RegistryObject<EntityType<TornNewspaper>> TORN_NEWSPAPER = ENTITY_TYPES.register(
            "torn_newspaper", () -> EntityType.Builder.<TornNewspaper>m_20704_(TornNewspaper::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.1F).m_20702_(6)
                    .m_20717_(2).m_20716_()
                    .m_20698_().m_20712_("torn_newspaper"));

    /**
     * Mutant has the largest second float in the class, 3.6F. It gets attributes but no spawn
     * placement, and its rock and head follow as separate MISC entries.
     */
    public static final RegistryObject<EntityType<MutantZombie>> MUTANT = ENTITY_TYPES.register("mutant",
            () -> EntityType.Builder.<MutantZombie>m_20704_(MutantZombie::new, MobCategory.MONSTER)
                    .m_20699_(1.8F, 3.6F).m_20702_(10).m_20712_("mutant"));

    /**
     * The rock shares torn newspaper's tail of m_20717_, m_20716_ and m_20698_, but passes 5
     * instead of 2.
     */
    public static final RegistryObject<EntityType<MutantRock>> MUTANT_ROCK = ENTITY_TYPES.register(
            "mutant_rock", () -> EntityType.Builder.<MutantRock>m_20704_(MutantRock::new, MobCategory.MISC)
                    .m_20699_(0.8F, 0.8F).m_20702_(8)
                    .m_20717_(5).m_20716_()
                    .m_20698_().m_20712_("mutant_rock"));

    /**
     * Mutant head calls m_20719_() and passes 20 to m_20717_. It has neither m_20716_ nor
     * m_20698_. The same m_20719_ call appears on the raid cart, both ballistas, the soul brazier,
     * the wall brace, the war map and Liza.
     */
    public static final RegistryObject<EntityType<MutantHeadEntity>> MUTANT_HEAD = ENTITY_TYPES.register(
            "mutant_head", () -> EntityType.Builder.<MutantHeadEntity>m_20704_(MutantHeadEntity::new, MobCategory.MISC)
                    .m_20699_(0.75F, 0.75F).m_20719_().m_20702_(10)
                    .m_20717_(20).m_20712_("mutant_head"));

    /**
     * Collector is a MONSTER type that gets attributes from m_34328_ but is not passed to ground,
     * so it has no placement from this class.
     */
    public static final RegistryObject<EntityType<CollectorZombie>> COLLECTOR = ENTITY_TYPES.register(
            "collector", () -> EntityType.Builder.<CollectorZombie>m_20704_(CollectorZombie::new, MobCategory.MONSTER)
                    .m_20699_(0.5F, 1.3F).m_20702_(8).m_20712_("collector"));

    /**
     * Raid cart is MISC and gets no attributes, while the cart horse and cart driver that follow
     * are MONSTER types that do. The three are registered independently, and nothing in this class
     * links them.
     */
    public static final RegistryObject<EntityType<RaidCart>> RAID_CART = ENTITY_TYPES.register(
            "raid_cart", () -> EntityType.Builder.<RaidCart>m_20704_(RaidCart::new, MobCategory.MISC)
                    .m_20699_(1.4F, 1.9F).m_20719_().m_20702_(10)
                    .m_20717_(3).m_20712_("raid_cart"));

    /**
     * Cart horse is the only type whose attributes come from CartHorse.m_31008_. Its first float,
     * 1.3964844F, appears nowhere else here.
     */
    public static final RegistryObject<EntityType<CartHorse>> CART_HORSE = ENTITY_TYPES.register(
            "cart_horse", () -> EntityType.Builder.<CartHorse>m_20704_(CartHorse::new, MobCategory.MONSTER)
                    .m_20699_(1.3964844F, 1.6F).m_20702_(10).m_20712_("cart_horse"));

    /**
     * Cart driver uses the common 0.6F, 1.95F and 10 chain and the m_34328_ attribute factory.
     */
    public static final RegistryObject<EntityType<CartDriver>> CART_DRIVER = ENTITY_TYPES.register(
            "cart_driver", () -> EntityType.Builder.<CartDriver>m_20704_(CartDriver::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F).m_20702_(10).m_20712_("cart_driver"));

    /**
     * Acid glob passes 4 to m_20702_ and 10 to m_20717_. The thrown bucket, holy water bottle,
     * fire bottle and sapper flask use the same pair.
     */
    public static final RegistryObject<EntityType<AcidGlob>> ACID_GLOB = ENTITY_TYPES.register(
            "acid_glob", () -> EntityType.Builder.<AcidGlob>m_20704_(AcidGlob::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F).m_20702_(4)
                    .m_20717_(10).m_20712_("acid_glob"));

    /**
     * Meat hook repeats torn newspaper's tail exactly (m_20717_(2), m_20716_(), m_20698_()) with
     * its own float pair of 0.3F each.
     */
    public static final RegistryObject<EntityType<MeatHook>> MEAT_HOOK = ENTITY_TYPES.register(
            "meat_hook", () -> EntityType.Builder.<MeatHook>m_20704_(MeatHook::new, MobCategory.MISC)
                    .m_20699_(0.3F, 0.3F).m_20702_(8)
                    .m_20717_(2).m_20716_()
                    .m_20698_().m_20712_("meat_hook"));

    /**
     * Water carrier is a MONSTER type with attributes but no spawn placement from this class.
     */
    public static final RegistryObject<EntityType<WaterCarrierZombie>> WATER_CARRIER = ENTITY_TYPES.register(
            "water_carrier", () -> EntityType.Builder.<WaterCarrierZombie>m_20704_(WaterCarrierZombie::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F).m_20702_(10).m_20712_("water_carrier"));

    /**
     * Blacksmith, gramotey, cowboy and jailer share one chain of 0.6F, 1.95F and 8, and all four
     * take attributes from m_34328_.
     */
    public static final RegistryObject<EntityType<BlacksmithZombie>> BLACKSMITH = ENTITY_TYPES.register(
            "blacksmith", () -> EntityType.Builder.<BlacksmithZombie>m_20704_(BlacksmithZombie::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F).m_20702_(8).m_20712_("blacksmith"));

    public static final RegistryObject<EntityType<GramoteyZombie>> GRAMOTEY = ENTITY_TYPES.register(
            "gramotey", () -> EntityType.Builder.<GramoteyZombie>m_20704_(GramoteyZombie::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F).m_20702_(8).m_20712_("gramotey"));

    public static final RegistryObject<EntityType<CowboyZombie>> COWBOY = ENTITY_TYPES.register(
            "cowboy", () -> EntityType.Builder.<CowboyZombie>m_20704_(CowboyZombie::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F).m_20702_(8).m_20712_("cowboy"));

    public static final RegistryObject<EntityType<JailerZombie>> JAILER = ENTITY_TYPES.register(
            "jailer", () -> EntityType.Builder.<JailerZombie>m_20704_(JailerZombie::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F).m_20702_(8).m_20712_("jailer"));

    /**
     * Scout takes attributes from ScoutZombie.createAttributes rather than m_34328_, and its
     * second float is 1.5F.
     */
    public static final RegistryObject<EntityType<ScoutZombie>> SCOUT = ENTITY_TYPES.register(
            "scout", () -> EntityType.Builder.<ScoutZombie>m_20704_(ScoutZombie::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.5F).m_20702_(8).m_20712_("scout"));

    /**
     * Crow is a MONSTER type whose first float (0.75F) exceeds its second (0.5F). Its attributes
     * come from CrowEntity.createAttributes.
     */
    public static final RegistryObject<EntityType<CrowEntity>> CROW = ENTITY_TYPES.register(
            "crow", () -> EntityType.Builder.<CrowEntity>m_20704_(CrowEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.75F, 0.5F).m_20702_(8).m_20712_("crow"));

    /**
     * Ballista and soul brazier have the same chain (1.0F, 1.0F, m_20719_, 10, 3); only the class
     * and id differ. Neither receives attributes.
     */
    public static final RegistryObject<EntityType<Ballista>> BALLISTA = ENTITY_TYPES.register(
            "ballista", () -> EntityType.Builder.<Ballista>m_20704_(Ballista::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F).m_20719_().m_20702_(10)
                    .m_20717_(3).m_20712_("ballista"));

    /**
     * The netherite ballista differs from the plain ballista only in its second float, 1.1F
     * instead of 1.0F.
     */
    public static final RegistryObject<EntityType<NetheriteBallista>> NETHERITE_BALLISTA = ENTITY_TYPES.register(
            "netherite_ballista", () -> EntityType.Builder.<NetheriteBallista>m_20704_(NetheriteBallista::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.1F).m_20719_().m_20702_(10)
                    .m_20717_(3).m_20712_("netherite_ballista"));

    /**
     * Soul brazier repeats the ballista chain value for value.
     */
    public static final RegistryObject<EntityType<SoulBrazier>> SOUL_BRAZIER = ENTITY_TYPES.register(
            "soul_brazier", () -> EntityType.Builder.<SoulBrazier>m_20704_(SoulBrazier::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F).m_20719_().m_20702_(10)
                    .m_20717_(3).m_20712_("soul_brazier"));

    /**
     * Mercenary is MISC yet receives attributes in onAttributes. Category and attribute
     * registration are independent, so a living type placed in MISC still needs its own put call.
     */
    public static final RegistryObject<EntityType<Mercenary>> MERCENARY = ENTITY_TYPES.register(
            "mercenary", () -> EntityType.Builder.<Mercenary>m_20704_(Mercenary::new, MobCategory.MISC)
                    .m_20699_(0.6F, 1.95F).m_20702_(10).m_20712_("mercenary"));

    /**
     * First of nine types built from LegacyFortEntity::new with one identical chain, including
     * m_20717_(Integer.MAX_VALUE). The factory passes the EntityType to the constructor, so that
     * type is the only thing the shared class can use to tell the nine apart. Each needs its own
     * field.
     */
    public static final RegistryObject<EntityType<LegacyFortEntity>> BEAR_TRAP = ENTITY_TYPES.register(
            "bear_trap", () -> EntityType.Builder.<LegacyFortEntity>m_20704_(LegacyFortEntity::new, MobCategory.MISC)
                    .m_20699_(0.9F, 0.9F).m_20698_()
                    .m_20702_(4).m_20717_(Integer.MAX_VALUE)
                    .m_20712_("bear_trap"));

    /**
     * Lawnmower is MISC, passes 8 and 2, and has no m_20719_ call, unlike the ballistas.
     */
    public static final RegistryObject<EntityType<Lawnmower>> LAWNMOWER = ENTITY_TYPES.register(
            "lawnmower", () -> EntityType.Builder.<Lawnmower>m_20704_(Lawnmower::new, MobCategory.MISC)
                    .m_20699_(1.0F, 0.7F).m_20702_(8).m_20717_(2).m_20712_("lawnmower"));

    /**
     * Mortar and tsar mortar differ only in their float pair. Tsar mortar has the largest first
     * float in the class, 2.0F.
     */
    public static final RegistryObject<EntityType<Mortar>> MORTAR = ENTITY_TYPES.register(
            "mortar", () -> EntityType.Builder.<Mortar>m_20704_(Mortar::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F).m_20702_(10).m_20717_(3).m_20712_("mortar"));

    public static final RegistryObject<EntityType<TsarMortar>> TSAR_MORTAR = ENTITY_TYPES.register(
            "tsar_mortar", () -> EntityType.Builder.<TsarMortar>m_20704_(TsarMortar::new, MobCategory.MISC)
                    .m_20699_(2.0F, 1.9F).m_20702_(10).m_20717_(3).m_20712_("tsar_mortar"));

    /**
     * Zombie mortar is one of four MISC types that receive attributes, together with mercenary,
     * decoy dummy and Liza.
     */
    public static final RegistryObject<EntityType<ZombieMortar>> ZOMBIE_MORTAR = ENTITY_TYPES.register(
            "zombie_mortar", () -> EntityType.Builder.<ZombieMortar>m_20704_(ZombieMortar::new, MobCategory.MISC)
                    .m_20699_(1.6F, 1.4F).m_20698_().m_20702_(10).m_20717_(2)
                    .m_20712_("zombie_mortar"));

    /**
     * Door bar passes 20 to m_20717_, and its second float, 0.3F, is lower than its first.
     */
    public static final RegistryObject<EntityType<DoorBar>> DOOR_BAR = ENTITY_TYPES.register(
            "door_bar", () -> EntityType.Builder.<DoorBar>m_20704_(DoorBar::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.3F).m_20702_(8).m_20717_(20).m_20712_("door_bar"));

    /**
     * Second LegacyFortEntity type; it has the same chain as bear_trap and only the id differs.
     */
    public static final RegistryObject<EntityType<LegacyFortEntity>> STAKES = ENTITY_TYPES.register(
            "stakes", () -> EntityType.Builder.<LegacyFortEntity>m_20704_(LegacyFortEntity::new, MobCategory.MISC)
                    .m_20699_(0.9F, 0.9F).m_20698_()
                    .m_20702_(4).m_20717_(Integer.MAX_VALUE)
                    .m_20712_("stakes"));

    /**
     * Third LegacyFortEntity type; it has the same chain.
     */
    public static final RegistryObject<EntityType<LegacyFortEntity>> WALL_SHIELD = ENTITY_TYPES.register(
            "wall_shield", () -> EntityType.Builder.<LegacyFortEntity>m_20704_(LegacyFortEntity::new, MobCategory.MISC)
                    .m_20699_(0.9F, 0.9F).m_20698_()
                    .m_20702_(4).m_20717_(Integer.MAX_VALUE)
                    .m_20712_("wall_shield"));

    /**
     * Fourth LegacyFortEntity type; it has the same chain.
     */
    public static final RegistryObject<EntityType<LegacyFortEntity>> PITCH_POT = ENTITY_TYPES.register(
            "pitch_pot", () -> EntityType.Builder.<LegacyFortEntity>m_20704_(LegacyFortEntity::new, MobCategory.MISC)
                    .m_20699_(0.9F, 0.9F).m_20698_()
                    .m_20702_(4).m_20717_(Integer.MAX_VALUE)
                    .m_20712_("pitch_pot"));

    /**
     * Fifth LegacyFortEntity type. This is a separate registration from the SOUL_BRAZIER entry
     * above, with its own class and id.
     */
    public static final RegistryObject<EntityType<LegacyFortEntity>> BRAZIER = ENTITY_TYPES.register(
            "brazier", () -> EntityType.Builder.<LegacyFortEntity>m_20704_(LegacyFortEntity::new, MobCategory.MISC)
                    .m_20699_(0.9F, 0.9F).m_20698_()
                    .m_20702_(4).m_20717_(Integer.MAX_VALUE)
                    .m_20712_("brazier"));

    /**
     * Sixth LegacyFortEntity type; it has the same chain.
     */
    public static final RegistryObject<EntityType<LegacyFortEntity>> POWDER_KEG = ENTITY_TYPES.register(
            "powder_keg", () -> EntityType.Builder.<LegacyFortEntity>m_20704_(LegacyFortEntity::new, MobCategory.MISC)
                    .m_20699_(0.9F, 0.9F).m_20698_()
                    .m_20702_(4).m_20717_(Integer.MAX_VALUE)
                    .m_20712_("powder_keg"));

    /**
     * Seventh LegacyFortEntity type; it has the same chain.
     */
    public static final RegistryObject<EntityType<LegacyFortEntity>> RESONATOR = ENTITY_TYPES.register(
            "resonator", () -> EntityType.Builder.<LegacyFortEntity>m_20704_(LegacyFortEntity::new, MobCategory.MISC)
                    .m_20699_(0.9F, 0.9F).m_20698_()
                    .m_20702_(4).m_20717_(Integer.MAX_VALUE)
                    .m_20712_("resonator"));

    /**
     * Decoy dummy is MISC but gets attributes from DecoyDummy.createAttributes. Without that put
     * call, the type would have no attributes registered.
     */
    public static final RegistryObject<EntityType<DecoyDummy>> DECOY_DUMMY = ENTITY_TYPES.register(
            "decoy_dummy", () -> EntityType.Builder.<DecoyDummy>m_20704_(DecoyDummy::new, MobCategory.MISC)
                    .m_20699_(0.6F, 1.9F).m_20702_(10).m_20712_("decoy_dummy"));

    /**
     * Mortar shell passes 10 to both m_20702_ and m_20717_.
     */
    public static final RegistryObject<EntityType<MortarShell>> MORTAR_SHELL = ENTITY_TYPES.register(
            "mortar_shell", () -> EntityType.Builder.<MortarShell>m_20704_(MortarShell::new, MobCategory.MISC)
                    .m_20699_(0.4F, 0.4F).m_20702_(10).m_20717_(10).m_20712_("mortar_shell"));

    /**
     * Wall brace passes 40 to m_20717_, the largest finite value passed to that call in this
     * class.
     */
    public static final RegistryObject<EntityType<WallBrace>> WALL_BRACE = ENTITY_TYPES.register(
            "wall_brace", () -> EntityType.Builder.<WallBrace>m_20704_(WallBrace::new, MobCategory.MISC)
                    .m_20699_(0.9F, 2.2F).m_20719_().m_20702_(8)
                    .m_20717_(40).m_20712_("wall_brace"));

    /**
     * Shepherd dog is the only CREATURE type here, so it counts toward the creature category
     * rather than monster or misc. Its attributes come from ShepherdDog.m_30425_, which no other
     * type uses.
     */
    public static final RegistryObject<EntityType<ShepherdDog>> SHEPHERD_DOG = ENTITY_TYPES.register(
            "shepherd_dog", () -> EntityType.Builder.<ShepherdDog>m_20704_(ShepherdDog::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 0.85F).m_20702_(10).m_20712_("shepherd_dog"));

    /**
     * Ballista bolt passes 8 and 20 and has no m_20716_ or m_20698_ call.
     */
    public static final RegistryObject<EntityType<BallistaBolt>> BALLISTA_BOLT = ENTITY_TYPES.register(
            "ballista_bolt", () -> EntityType.Builder.<BallistaBolt>m_20704_(BallistaBolt::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F).m_20702_(8).m_20717_(20)
                    .m_20712_("ballista_bolt"));

    /**
     * War map is the only chain in the class that calls both m_20698_ and m_20719_.
     */
    public static final RegistryObject<EntityType<WarMapEntity>> WAR_MAP = ENTITY_TYPES.register(
            "war_map", () -> EntityType.Builder.<WarMapEntity>m_20704_(WarMapEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F).m_20698_().m_20719_()
                    .m_20702_(10).m_20717_(20)
                    .m_20712_("war_map"));

    /**
     * Thrown bucket puts m_20716_ and m_20698_ after m_20717_(10), where the other chains with
     * those calls place m_20717_ first.
     */
    public static final RegistryObject<EntityType<ThrownBucket>> THROWN_BUCKET = ENTITY_TYPES.register(
            "thrown_bucket", () -> EntityType.Builder.<ThrownBucket>m_20704_(ThrownBucket::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F).m_20702_(4).m_20717_(10)
                    .m_20716_().m_20698_()
                    .m_20712_("thrown_bucket"));

    /**
     * Hunter arrow uses 4 and 20, a pair no other type here shares.
     */
    public static final RegistryObject<EntityType<HunterArrow>> HUNTER_ARROW = ENTITY_TYPES.register(
            "hunter_arrow", () -> EntityType.Builder.<HunterArrow>m_20704_(HunterArrow::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F).m_20702_(4).m_20717_(20)
                    .m_20712_("hunter_arrow"));

    /**
     * The field is HOLY_WATER_BOTTLE and the id is holy_water_bottle, but the class is
     * ThrownHolyWater.
     */
    public static final RegistryObject<EntityType<ThrownHolyWater>> HOLY_WATER_BOTTLE = ENTITY_TYPES.register(
            "holy_water_bottle", () -> EntityType.Builder.<ThrownHolyWater>m_20704_(ThrownHolyWater::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F).m_20702_(4).m_20717_(10)
                    .m_20712_("holy_water_bottle"));

    /**
     * Fire bottle has the same chain as the holy water bottle; only the class and id differ.
     */
    public static final RegistryObject<EntityType<FireBottle>> FIRE_BOTTLE = ENTITY_TYPES.register(
            "fire_bottle", () -> EntityType.Builder.<FireBottle>m_20704_(FireBottle::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F).m_20702_(4).m_20717_(10)
                    .m_20712_("fire_bottle"));

    /**
     * Liza is MISC with m_20719_, passes 8 to m_20702_, and gets attributes from
     * Liza.createAttributes.
     */
    public static final RegistryObject<EntityType<Liza>> LIZA = ENTITY_TYPES.register(
            "liza", () -> EntityType.Builder.<Liza>m_20704_(Liza::new, MobCategory.MISC)
                    .m_20699_(0.5F, 1.3F).m_20719_().m_20702_(8)
                    .m_20712_("liza"));

    /**
     * Eighth LegacyFortEntity type; it has the same chain.
     */
    public static final RegistryObject<EntityType<LegacyFortEntity>> SAPPER_MINE = ENTITY_TYPES.register(
            "sapper_mine", () -> EntityType.Builder.<LegacyFortEntity>m_20704_(LegacyFortEntity::new, MobCategory.MISC)
                    .m_20699_(0.9F, 0.9F).m_20698_()
                    .m_20702_(4).m_20717_(Integer.MAX_VALUE)
                    .m_20712_("sapper_mine"));

    /**
     * Ninth and last LegacyFortEntity type; it has the same chain.
     */
    public static final RegistryObject<EntityType<LegacyFortEntity>> SAPPER_BARRICADE = ENTITY_TYPES.register(
            "sapper_barricade",
            () -> EntityType.Builder.<LegacyFortEntity>m_20704_(LegacyFortEntity::new, MobCategory.MISC)
                    .m_20699_(0.9F, 0.9F).m_20698_()
                    .m_20702_(4).m_20717_(Integer.MAX_VALUE)
                    .m_20712_("sapper_barricade"));

    /**
     * The field and id say sapper_flask, while the class is CounterFlask from the merc package. It
     * uses the same 4 and 10 pair as the thrown bottles.
     */
    public static final RegistryObject<EntityType<CounterFlask>> SAPPER_FLASK = ENTITY_TYPES.register(
            "sapper_flask", () -> EntityType.Builder.<CounterFlask>m_20704_(CounterFlask::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F).m_20702_(4).m_20717_(10)
                    .m_20712_("sapper_flask"));

    /**
     * Runs on the mod bus after the entity-type registry has been filled, which is why get() on
     * each handle works here. Each put pairs a type with a builder from its class's static
     * factory, finished by m_22265_. A type with no put call gets no attributes from this class.
     */
    @SubscribeEvent
    public static void onAttributes(EntityAttributeCreationEvent event) {
        // Most entries use the m_34328_ factory. Seven use their class's createAttributes instead:
        // rot wolf, scout, crow, mercenary, zombie mortar, decoy dummy and Liza.
        event.put(BRUTE.get(), BruteZombie.m_34328_().m_22265_());
        event.put(GRIEFER.get(), GrieferZombie.m_34328_().m_22265_());
        event.put(BUTCHER.get(), ButcherZombie.m_34328_().m_22265_());
        event.put(BLOATER.get(), BloaterZombie.m_34328_().m_22265_());
        event.put(SCREAMER.get(), ScreamerZombie.m_34328_().m_22265_());
        event.put(MARAUDER.get(), MarauderZombie.m_34328_().m_22265_());
        event.put(SAPPER.get(), SapperZombie.m_34328_().m_22265_());
        event.put(SPITTER.get(), SpitterZombie.m_34328_().m_22265_());
        event.put(ARCHER.get(), ArcherZombie.m_34328_().m_22265_());
        event.put(NEWSPAPER.get(), NewspaperZombie.m_34328_().m_22265_());
        event.put(WITCH_DOCTOR.get(), WitchDoctorZombie.m_34328_().m_22265_());
        // Rot wolf is the first entry here to use createAttributes instead of m_34328_.
        event.put(ROT_WOLF.get(), RotWolf.createAttributes().m_22265_());
        event.put(MUTANT.get(), MutantZombie.m_34328_().m_22265_());
        event.put(COLLECTOR.get(), CollectorZombie.m_34328_().m_22265_());
        // Cart horse uses m_31008_; no other entry calls it.
        event.put(CART_HORSE.get(), CartHorse.m_31008_().m_22265_());
        event.put(CART_DRIVER.get(), CartDriver.m_34328_().m_22265_());
        event.put(WATER_CARRIER.get(), WaterCarrierZombie.m_34328_().m_22265_());
        event.put(BLACKSMITH.get(), BlacksmithZombie.m_34328_().m_22265_());
        event.put(GRAMOTEY.get(), GramoteyZombie.m_34328_().m_22265_());
        event.put(COWBOY.get(), CowboyZombie.m_34328_().m_22265_());
        event.put(JAILER.get(), JailerZombie.m_34328_().m_22265_());
        event.put(SCOUT.get(), ScoutZombie.createAttributes().m_22265_());
        event.put(CROW.get(), CrowEntity.createAttributes().m_22265_());
        // Mercenary is MISC, yet it still needs this entry like any MONSTER type.
        event.put(MERCENARY.get(), Mercenary.createAttributes().m_22265_());
        event.put(ZOMBIE_MORTAR.get(), ZombieMortar.createAttributes().m_22265_());
        event.put(DECOY_DUMMY.get(), DecoyDummy.createAttributes().m_22265_());
        // Shepherd dog uses m_30425_; no other entry calls it.
        event.put(SHEPHERD_DOG.get(), ShepherdDog.m_30425_().m_22265_());
        // Liza is the last of the 28 types given attributes.
        event.put(LIZA.get(), Liza.createAttributes().m_22265_());
    }

    /** The ten specials that spawn naturally stand on the ground, under their own rules. */
    @SubscribeEvent
    public static void onSpawnPlacements(SpawnPlacementRegisterEvent event) {
        // Each line passes the handle and that class's static predicate to ground. Types not
        // listed here, such as witch doctor, mutant or collector, get no placement rule from this
        // class.
        ground(event, BRUTE, BruteZombie::checkBruteSpawnRules);
        ground(event, GRIEFER, GrieferZombie::checkGrieferSpawnRules);
        ground(event, BUTCHER, ButcherZombie::checkButcherSpawnRules);
        ground(event, BLOATER, BloaterZombie::checkBloaterSpawnRules);
        ground(event, SCREAMER, ScreamerZombie::checkScreamerSpawnRules);
        ground(event, MARAUDER, MarauderZombie::checkMarauderSpawnRules);
        ground(event, SAPPER, SapperZombie::checkSapperSpawnRules);
        ground(event, SPITTER, SpitterZombie::checkSpitterSpawnRules);
        ground(event, ARCHER, ArcherZombie::checkArcherSpawnRules);
        ground(event, NEWSPAPER, NewspaperZombie::checkNewspaperSpawnRules);
    }

    /**
     * Generic on T so that the predicate must accept the same Mob subtype as the handle's
     * EntityType, which the compiler checks at each call.
     */
    private static <T extends Mob> void ground(SpawnPlacementRegisterEvent event, RegistryObject<EntityType<T>> type,
                                               SpawnPlacements.SpawnPredicate<T> rules) {
        // ON_GROUND with MOTION_BLOCKING_NO_LEAVES takes candidate heights from the top
        // motion-blocking block while ignoring leaves, so spawns land on the ground rather than on
        // tree canopies. REPLACE overwrites any placement already registered for the type instead
        // of combining predicates with AND or OR.
        event.register(type.get(), SpawnPlacements.Type.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, rules,
                SpawnPlacementRegisterEvent.Operation.REPLACE);
    }
}
