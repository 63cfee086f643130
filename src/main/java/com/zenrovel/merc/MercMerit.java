package com.zenrovel.merc;

import com.zenrovel.entity.CowboyZombie;
import com.zenrovel.reward.ModAdvancements;
import com.zenrovel.warrior.WarriorKind;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

/**
 * Merit handling: what a mercenary earns for his kills, and the rank it buys
 * ({@link MercRank}).
 *
 * <p>Merit is earned by killing {@linkplain #worth(Entity) enemies}: most for
 * a captain ({@link WarriorKind#CAPTAIN}), less for a {@link CowboyZombie},
 * one point for any other enemy that is not counted a friend.</p>
 *
 * <p>Every rank-up is the same: a sound, a puff of particles, a chat line,
 * and a write to the record.</p>
 */
public final class MercMerit {

    private MercMerit() {}

    // -- Rank → attributes ------------------------------------------------

    public static final UUID HEALTH_ID = UUID.fromString("2f6c1d54-8a0e-4b5f-9c61-3e7a0b9d1c41");
    public static final UUID ARMOR_ID  = UUID.fromString("2f6c1d54-8a0e-4b5f-9c61-3e7a0b9d1c42");
    public static final UUID DAMAGE_ID = UUID.fromString("2f6c1d54-8a0e-4b5f-9c61-3e7a0b9d1c43");

    // -- Merit rules ------------------------------------------------------

    /** An ordinary enemy is worth a point. */
    public static final int KILL = 1;
    public static final int COWBOY = 3;
    public static final int CAPTAIN = 5;

    /** Adds merit, then promotes through every rank the new total reaches. */
    public static void add(Mercenary merc, int points) {
        // Non-positive points and dead mercenaries change nothing.
        if (points <= 0 || !merc.m_6084_()) return;
        merc.addMerit(points);
        MercRank now = MercRank.forMerit(merc.kind(), merc.merit());
        // Each rank passed is promoted through one step at a time, so a big gain still fires every
        // rank-up. For example, going from NOVICE to HERO runs two rank-ups.
        while (merc.rank().ordinal() < now.ordinal())
            rankUp(merc, MercRank.of(merc.rank().ordinal() + 1));
    }

    private static void rankUp(Mercenary merc, MercRank rank) {
        // The rank is set before apply, because apply reads it.
        merc.setRank(rank);
        apply(merc);
        // A promotion heals fully.
        merc.m_21153_(merc.m_21233_());

        merc.m_5496_(SoundEvents.f_12275_, 0.8f, 1.0f);
        // Particles are only spawned on the server level.
        if (merc.m_9236_() instanceof ServerLevel server)
            server.m_8767_(ParticleTypes.f_123767_,
                    merc.m_20185_(), merc.m_20186_() + 1.0, merc.m_20189_(), 30, 0.4, 0.6, 0.4, 0.25);

        merc.tell(Component.m_237110_("zenrovel.merc.rank_up", merc.m_7755_(),
                Component.m_237115_("zenrovel.merc.rank." + rank.id()).m_130940_(ChatFormatting.GOLD))
                .m_130940_(ChatFormatting.GREEN));

        // The advancement is granted to the owner.
        if (rank == MercRank.HERO) ModAdvancements.grant(merc.owner(), "mercenary_hero");

        merc.writeRecord();
    }

    public static final double HEALTH_PER_RANK = 10.0;
    public static final double ARMOR_PER_RANK = 2.0;
    /** Extra attack damage per rank, for the kinds that gain it. */
    public static final double DAMAGE_PER_RANK = 1.0;

    /** Re-derive the rank attributes from what the mercenary already is. */
    public static void apply(Mercenary merc) {
        // Bonuses scale with the ordinal, so a HERO (ordinal 2) gets +20 health and +4 armor.
        int r = merc.rank().ordinal();
        set(merc, Attributes.f_22276_, HEALTH_ID, "Mercenary rank health", HEALTH_PER_RANK * r);
        set(merc, Attributes.f_22284_, ARMOR_ID,  "Mercenary rank armor",  ARMOR_PER_RANK * r);
        // Only men-at-arms and NBHEVs gain damage with rank.
        boolean handsman = merc.kind() == MercKind.MAN_AT_ARMS || merc.kind() == MercKind.NBHEV;
        set(merc, Attributes.f_22281_, DAMAGE_ID, "Mercenary rank damage", handsman ? DAMAGE_PER_RANK * r : 0);
        // This caps current health when a lower bonus shrinks the maximum.
        if (merc.m_21223_() > merc.m_21233_()) merc.m_21153_(merc.m_21233_());
    }

    private static void set(LivingEntity e, Attribute attribute, UUID id, String name, double amount) {
        AttributeInstance instance = e.m_21051_(attribute);
        if (instance == null) return;
        AttributeModifier old = instance.m_22111_(id);
        // An unchanged amount leaves the modifier alone.
        if (old != null && old.m_22218_() == amount) return;
        // The old modifier is removed before re-adding, because one id can hold only a single
        // modifier.
        instance.m_22120_(id);
        // A zero amount leaves no modifier at all.
        if (amount != 0) instance.m_22125_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.ADDITION));
    }

    // -- Victims ----------------------------------------------------------

    /** What a given enemy is worth in merit; 0 if the slayer cannot claim it. */
    public static int worth(Entity victim) {
        // Captains are checked first, so a captain is worth 5 whatever else it is.
        if (victim instanceof Mob mob && WarriorKind.of(mob) == WarriorKind.CAPTAIN) return CAPTAIN;
        if (victim instanceof CowboyZombie) return COWBOY;
        return victim instanceof Enemy && !MercRules.friend(victim) ? KILL : 0;
    }

    static void onDeath(LivingDeathEvent event) {
        // A kill counts only if a mercenary caused it, the victim is not that mercenary himself,
        // and this is not the client.
        if (!(event.getSource().m_7639_() instanceof Mercenary merc) || merc == event.getEntity()
                || merc.m_9236_().f_46443_) return;
        add(merc, worth(event.getEntity()));
    }
}
