/*
 * Declares the mod's custom sound events through a Forge DeferredRegister under the zenrovel
 * namespace. Each public field calls register, which appends the name to NAMES and queues a
 * supplier that builds the SoundEvent later, when the sound event registry fires. Static fields
 * initialize in source order, so NAMES fills in field order, and ALL exposes that order read-only.
 * SOUNDS and NAMES are shared by every register call and must exist before the first one runs.
 */
package com.zenrovel.registry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Custom sound events. {@link #ALL} lists every registered key in
 * registration order.
 */
public final class ModSounds {
    /**
     * The register only holds suppliers until it is attached to a mod event bus. Until the sound
     * event registry has been populated, calling get() on any of the RegistryObject fields below
     * fails.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "zenrovel");

    /**
     * This must stay declared above the first register call. Java runs static initializers top to
     * bottom, so moving a register field above this line (or above SOUNDS) would hit a null
     * reference and fail class initialization with an ExceptionInInitializerError.
     */
    private static final List<String> NAMES = new ArrayList<>();
    /**
     * This is a read-only view over NAMES, not a copy, so an add or remove through it throws
     * UnsupportedOperationException. Once the class is initialized it holds 114 names: ALL.get(0)
     * is "crow.ambient" and the last entry is "rot_wolf.howl".
     */
    public static final List<String> ALL = Collections.unmodifiableList(NAMES);

    /**
     * Each call has two effects: it appends to NAMES and registers with SOUNDS. The name becomes a
     * resource-location path, so it may contain only lowercase letters, digits, underscore,
     * hyphen, dot and slash; any other character makes the ResourceLocation constructor throw.
     */
    private static RegistryObject<SoundEvent> register(String name) {
        // The name is recorded before SOUNDS.register runs, so it stays in NAMES even if that call
        // throws. NAMES itself never checks for duplicates.
        NAMES.add(name);
        // The event id is zenrovel:<name>, and it must match a key in the mod's sounds.json
        // for the sound to play. For example, register("crow.ambient") produces
        // zenrovel:crow.ambient. Because the name is captured by the lambda, each supplier
        // builds its own id.
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(
                new ResourceLocation("zenrovel", name)));
    }

    /**
     * The class is only a holder for static registry entries and is never instantiated.
     */
    private ModSounds() {}

    /**
     * Field order here decides the order of ALL, so reordering these lines reorders ALL. For
     * example, the crow sounds on these first seven fields occupy indices 0 through 6.
     */
    public static final RegistryObject<SoundEvent> CROW_AMBIENT = register("crow.ambient");
    public static final RegistryObject<SoundEvent> CROW_HURT = register("crow.hurt");
    public static final RegistryObject<SoundEvent> CROW_DEATH = register("crow.death");
    public static final RegistryObject<SoundEvent> CROW_FLY = register("crow.fly");
    public static final RegistryObject<SoundEvent> CROW_TAKEOFF = register("crow.takeoff");
    public static final RegistryObject<SoundEvent> CROW_DIVE = register("crow.dive");
    public static final RegistryObject<SoundEvent> CROW_PECK = register("crow.peck");
    public static final RegistryObject<SoundEvent> SCREAMER_ROAR = register("screamer.roar");
    public static final RegistryObject<SoundEvent> SCREAMER_INHALE = register("screamer.inhale");
    public static final RegistryObject<SoundEvent> SPITTER_INHALE = register("spitter.inhale");
    public static final RegistryObject<SoundEvent> SPITTER_SPIT = register("spitter.spit");
    public static final RegistryObject<SoundEvent> ACID_SPLASH = register("acid.splash");
    public static final RegistryObject<SoundEvent> BLOATER_BURST = register("bloater.burst");
    public static final RegistryObject<SoundEvent> BLOATER_GAS = register("bloater.gas");
    public static final RegistryObject<SoundEvent> BRUTE_ROAR = register("brute.roar");
    public static final RegistryObject<SoundEvent> CAPTAIN_RAGE = register("captain.rage");
    public static final RegistryObject<SoundEvent> CAPTAIN_GROWL = register("captain.growl");
    public static final RegistryObject<SoundEvent> KEEPER_ROAR = register("keeper.roar");
    public static final RegistryObject<SoundEvent> ZOMBIE_SNORE = register("zombie.snore");
    public static final RegistryObject<SoundEvent> NEST_HEARTBEAT = register("nest.heartbeat");
    /**
     * This key is zenrovel:blood_moon.heartbeat, which is separate from nest.heartbeat above, so
     * each needs its own sounds.json entry.
     */
    public static final RegistryObject<SoundEvent> BLOOD_MOON_HEARTBEAT = register("blood_moon.heartbeat");
    public static final RegistryObject<SoundEvent> BLOOD_MOON_HOWL = register("blood_moon.howl");
    public static final RegistryObject<SoundEvent> GRAMOTEY_GIGGLE = register("gramotey.giggle");
    public static final RegistryObject<SoundEvent> GRIEFER_THROW = register("griefer.throw");

    /**
     * From here on, some keys use only underscores with no dot. For example, decoy_ring becomes
     * zenrovel:decoy_ring, and the sounds.json key must be spelled the same way.
     */
    public static final RegistryObject<SoundEvent> DECOY_RING = register("decoy_ring");
    public static final RegistryObject<SoundEvent> RAPID_SHOT = register("rapid_shot");
    /**
     * The three ballista keys here use underscores (ballista_shot), while BALLISTA_DEFLECT further
     * down uses a dot (ballista.deflect). Each key must match its own sounds.json entry exactly.
     */
    public static final RegistryObject<SoundEvent> BALLISTA_SHOT = register("ballista_shot");
    public static final RegistryObject<SoundEvent> BALLISTA_CRANK = register("ballista_crank");
    public static final RegistryObject<SoundEvent> BALLISTA_SWITCH = register("ballista_switch");
    public static final RegistryObject<SoundEvent> HOLY_SIZZLE = register("holy_sizzle");
    public static final RegistryObject<SoundEvent> BEAR_TRAP_SNAP = register("bear_trap_snap");
    public static final RegistryObject<SoundEvent> MERC_HIRED = register("merc_hired");
    /**
     * The separator differs within the merc group: this key is zenrovel:merc_shot, while
     * MERC_RIPOSTE and the later merc fields use merc.<name>. The two forms are distinct ids.
     */
    public static final RegistryObject<SoundEvent> MERC_SHOT = register("merc_shot");
    public static final RegistryObject<SoundEvent> MERC_BANDAGE = register("merc_bandage");
    public static final RegistryObject<SoundEvent> ARCHER_SHOOT = register("archer.shoot");
    public static final RegistryObject<SoundEvent> CAPTAIN_VOLLEY = register("captain.volley");
    public static final RegistryObject<SoundEvent> MUTANT_AMBIENT = register("mutant.ambient");
    public static final RegistryObject<SoundEvent> MUTANT_HURT = register("mutant.hurt");
    public static final RegistryObject<SoundEvent> MUTANT_DEATH = register("mutant.death");
    public static final RegistryObject<SoundEvent> MUTANT_SLAM = register("mutant.slam");
    public static final RegistryObject<SoundEvent> MUTANT_CHARGE = register("mutant.charge");
    public static final RegistryObject<SoundEvent> MUTANT_STUNNED = register("mutant.stunned");
    public static final RegistryObject<SoundEvent> MUTANT_THROW = register("mutant.throw");
    public static final RegistryObject<SoundEvent> MUTANT_ROAR = register("mutant.roar");
    public static final RegistryObject<SoundEvent> MUTANT_DEVOUR = register("mutant.devour");
    public static final RegistryObject<SoundEvent> MUTANT_CLUB = register("mutant.club");
    public static final RegistryObject<SoundEvent> MUTANT_GRAB = register("mutant.grab");
    /**
     * The prefix before the dot is mutant_head, so the id is zenrovel:mutant_head.roar, not
     * mutant.head_roar.
     */
    public static final RegistryObject<SoundEvent> MUTANT_HEAD_ROAR = register("mutant_head.roar");
    public static final RegistryObject<SoundEvent> MUTANT_DEFLECT = register("mutant.deflect");
    public static final RegistryObject<SoundEvent> MUTANT_LEAP = register("mutant.leap");
    public static final RegistryObject<SoundEvent> MERC_RIPOSTE = register("merc.riposte");
    public static final RegistryObject<SoundEvent> MERC_SHIELD_BASH = register("merc.shield_bash");
    public static final RegistryObject<SoundEvent> MERC_SECOND_WIND = register("merc.second_wind");
    public static final RegistryObject<SoundEvent> BRACE_THUD = register("brace.thud");
    public static final RegistryObject<SoundEvent> BRACE_KNOCKED = register("brace.knocked");
    public static final RegistryObject<SoundEvent> MASON_TROWEL = register("mason.trowel");
    public static final RegistryObject<SoundEvent> DOG_SNIFF = register("dog.sniff");
    public static final RegistryObject<SoundEvent> BALLISTA_DEFLECT = register("ballista.deflect");
    public static final RegistryObject<SoundEvent> SIGHT_MARK = register("sight.mark");
    public static final RegistryObject<SoundEvent> SIGHT_HEADSHOT = register("sight.headshot");
    /**
     * The field name leaves out the bolt part, but the key includes it:
     * zenrovel:crystal_bolt.blast.
     */
    public static final RegistryObject<SoundEvent> CRYSTAL_BLAST = register("crystal_bolt.blast");
    /**
     * As with the line above, the key is zenrovel:frost_bolt.shatter even though the field is
     * named FROST_SHATTER.
     */
    public static final RegistryObject<SoundEvent> FROST_SHATTER = register("frost_bolt.shatter");
    /**
     * Brazier keys are split across the list: roar and sputter are here, while crackle and tip
     * come near the end. Their positions in ALL are therefore not adjacent.
     */
    public static final RegistryObject<SoundEvent> BRAZIER_ROAR = register("brazier.roar");
    public static final RegistryObject<SoundEvent> BRAZIER_SPUTTER = register("brazier.sputter");
    public static final RegistryObject<SoundEvent> MERC_BANNER = register("merc.banner");
    public static final RegistryObject<SoundEvent> MERC_KIAI = register("merc.kiai");
    public static final RegistryObject<SoundEvent> MERC_BEAT = register("merc.beat");
    public static final RegistryObject<SoundEvent> MERC_PARRY = register("merc.parry");
    public static final RegistryObject<SoundEvent> MERC_WHIRL = register("merc.whirl");
    public static final RegistryObject<SoundEvent> MERC_DRAGON = register("merc.dragon");
    public static final RegistryObject<SoundEvent> MERC_CRY = register("merc.cry");
    public static final RegistryObject<SoundEvent> MERC_TSK = register("merc.tsk");
    public static final RegistryObject<SoundEvent> MERC_WHIP = register("merc.whip");
    public static final RegistryObject<SoundEvent> MERC_SONIC = register("merc.sonic");
    public static final RegistryObject<SoundEvent> NEWSPAPER_READ = register("newspaper.read");
    public static final RegistryObject<SoundEvent> NEWSPAPER_TEAR = register("newspaper.tear");
    public static final RegistryObject<SoundEvent> NEWSPAPER_RAGE = register("newspaper.rage");
    public static final RegistryObject<SoundEvent> MOWER_START = register("mower.start");
    public static final RegistryObject<SoundEvent> MOWER_RUN = register("mower.run");
    public static final RegistryObject<SoundEvent> MOWER_CHOP = register("mower.chop");
    public static final RegistryObject<SoundEvent> MOWER_CRASH = register("mower.crash");
    public static final RegistryObject<SoundEvent> MOWER_HOP = register("mower.hop");
    public static final RegistryObject<SoundEvent> MORTAR_FIRE = register("mortar.fire");
    public static final RegistryObject<SoundEvent> MORTAR_WHISTLE = register("mortar.whistle");
    public static final RegistryObject<SoundEvent> MORTAR_BLAST = register("mortar.blast");
    public static final RegistryObject<SoundEvent> TSAR_FIRE = register("tsar.fire");
    public static final RegistryObject<SoundEvent> TSAR_WHEEL = register("tsar.wheel");
    /**
     * zombie_mortar.fire is its own id and is distinct from mortar.fire a few lines above.
     */
    public static final RegistryObject<SoundEvent> ZOMBIE_MORTAR_FIRE = register("zombie_mortar.fire");
    public static final RegistryObject<SoundEvent> LINK_SEND = register("link.send");
    public static final RegistryObject<SoundEvent> DOOR_BAR_HIT = register("door_bar.hit");
    public static final RegistryObject<SoundEvent> DOOR_BAR_FALL = register("door_bar.fall");
    public static final RegistryObject<SoundEvent> STAKES_HURT = register("stakes.hurt");
    public static final RegistryObject<SoundEvent> WALL_SHIELD_HIT = register("wall_shield.hit");
    public static final RegistryObject<SoundEvent> WALL_SHIELD_BREAK = register("wall_shield.break");
    public static final RegistryObject<SoundEvent> PITCH_POUR = register("pitch.pour");
    public static final RegistryObject<SoundEvent> PITCH_BOIL = register("pitch.boil");
    public static final RegistryObject<SoundEvent> BRAZIER_CRACKLE = register("brazier.crackle");
    public static final RegistryObject<SoundEvent> BRAZIER_TIP = register("brazier.tip");
    public static final RegistryObject<SoundEvent> KEG_BURST = register("keg.burst");
    public static final RegistryObject<SoundEvent> GOLEM_SHOCK = register("golem.shock");
    /**
     * This is the last entry before the grouped sections. The group comments that follow only lay
     * out the source and have no effect on the keys or on their order in ALL.
     */
    public static final RegistryObject<SoundEvent> RESONATOR_RING = register("resonator.ring");

    // Dummy
    public static final RegistryObject<SoundEvent> DUMMY_HIT = register("dummy.hit");
    /**
     * The dummy group adds three names in a row: dummy.hit, dummy.break and dummy.place.
     */
    public static final RegistryObject<SoundEvent> DUMMY_BREAK = register("dummy.break");
    public static final RegistryObject<SoundEvent> DUMMY_PLACE = register("dummy.place");

    // Witch Doctor
    public static final RegistryObject<SoundEvent> WITCH_DOCTOR_AMBIENT = register("witch_doctor.ambient");
    /**
     * The witch doctor sounds are five consecutive entries in ALL, all under the witch_doctor
     * prefix.
     */
    public static final RegistryObject<SoundEvent> WITCH_DOCTOR_HURT = register("witch_doctor.hurt");
    public static final RegistryObject<SoundEvent> WITCH_DOCTOR_DEATH = register("witch_doctor.death");
    public static final RegistryObject<SoundEvent> WITCH_DOCTOR_THROW = register("witch_doctor.throw");
    public static final RegistryObject<SoundEvent> WITCH_DOCTOR_RAISE = register("witch_doctor.raise");

    // Rot Wolf
    public static final RegistryObject<SoundEvent> ROT_WOLF_AMBIENT = register("rot_wolf.ambient");
    public static final RegistryObject<SoundEvent> ROT_WOLF_HURT = register("rot_wolf.hurt");
    public static final RegistryObject<SoundEvent> ROT_WOLF_DEATH = register("rot_wolf.death");
    public static final RegistryObject<SoundEvent> ROT_WOLF_STEP = register("rot_wolf.step");
    /**
     * This is the final register call, so rot_wolf.howl is the last element of ALL. Any new field
     * added below it becomes the new last element.
     */
    public static final RegistryObject<SoundEvent> ROT_WOLF_HOWL = register("rot_wolf.howl");
}
