package com.zenrovel.merc;

import com.zenrovel.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Nbhev mercenaries disapprove of players eating pork near them: they say a line, tsk, and turn to face the
 * eater.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Pork {
    /** How close an eater must be to be noticed. */
    public static final double PORK_RANGE = 8.0;
    /** How far the spoken line carries. */
    public static final double PORK_HEAR = 16.0;
    /** Cooldown between disapprovals, in ticks. */
    public static final int PORK_EVERY = 30 * 20;
    /** How many lines there are to choose from. */
    public static final int LINES = 3;
    /** Maximum turn per tick, in degrees, when facing the eater. */
    public static final float TURN = 30.0F;

    private Pork() {
    }

    /** Reacts to a player finishing raw or cooked pork. */
    @SubscribeEvent
    public static void eaten(LivingEntityUseItemEvent.Finish event) {
        ItemStack item = event.getItem();
        // Only raw and cooked porkchop are checked here; every other finished food returns at
        // once.
        if (!item.m_150930_(Items.f_42485_) && !item.m_150930_(Items.f_42486_)) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer eater && !eater.m_5833_()
                && eater.m_9236_() instanceof ServerLevel level && Mercenary.loaded(level) != 0) {
            for (Mercenary merc : level.m_6443_(Mercenary.class,
                    eater.m_20191_().m_82400_(PORK_RANGE),
                    m -> m.kind() == MercKind.NBHEV && m.m_6084_() && m.canAct()
                            && !m.m_5803_() && m.m_20280_(eater) <= PORK_RANGE * PORK_RANGE)) {
                disapprove(level, merc, eater);
            }
        }
    }

    /** Says a line and, when free, stops to face the eater. */
    static void disapprove(ServerLevel level, Mercenary merc, ServerPlayer eater) {
        Taekwondo.State st = merc.taekwondo;
        long now = level.m_46467_();
        if (!Taekwondo.ready(now, st.porkAt, PORK_EVERY)) {
            return;
        }
        st.porkAt = now;
        // Never the same line twice in a row.
        int line = merc.m_217043_().m_188503_(st.porkLast >= 0 ? LINES - 1 : LINES);
        if (st.porkLast >= 0 && line >= st.porkLast) {
            line++;
        }
        st.porkLast = line;
        Friends.sayNear(level, merc, "zenrovel.merc.nbhev.pork." + line, PORK_HEAR);
        level.m_6263_(null, merc.m_20185_(), merc.m_20186_(), merc.m_20189_(), ModSounds.MERC_TSK.get(), SoundSource.NEUTRAL, 1.0F, 1.0F);
        Taekwondo.porks++;
        // A mercenary that is fighting or already running only speaks; it does not stop to face
        // the eater.
        if (!Taekwondo.fighting(merc) && st.running == MercAct.NONE) {
            st.porkEater = eater.m_19879_();
            merc.m_21573_().m_26573_();
            merc.setAct(MercAct.SHAKE);
            shake(merc, level);
        }
    }

    /**
     * Keeps the mercenary still and turned toward the eater; ends the act when fighting, when the eater is no
     * longer a listener, or when the eater is more than 16 blocks away.
     */
    static void shake(Mercenary merc, ServerLevel level) {
        Taekwondo.State st = merc.taekwondo;
        Entity eater = st.porkEater >= 0 ? level.m_6815_(st.porkEater) : null;
        // 256 is 16 squared; the listener check comes before the distance read, which relies on it
        // rejecting a null eater.
        if (Taekwondo.fighting(merc) || !Taekwondo.listener(eater, merc) || eater.m_20280_(merc) > 256.0) {
            st.porkEater = -1;
            merc.setAct(MercAct.NONE);
            return;
        }
        merc.m_21573_().m_26573_();
        merc.m_21563_().m_24960_(eater, TURN, TURN);
        // Converts atan2 to degrees; the minus 90 turns it into an entity yaw, where zero faces
        // +Z.
        float want = (float) (Mth.m_14136_(eater.m_20189_() - merc.m_20189_(), eater.m_20185_() - merc.m_20185_()) * (180.0F / (float) Math.PI)) - 90.0F;
        // Turns at most TURN degrees per tick, so a full about-face takes six ticks.
        float yaw = Mth.m_14148_(merc.f_20883_, want, TURN);
        merc.m_146922_(yaw);
        merc.m_5618_(yaw);
        merc.m_5616_(yaw);
    }
}
