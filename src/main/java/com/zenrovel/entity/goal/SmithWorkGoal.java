/*
 * Keeps a blacksmith working at her nest's forge. She qualifies only with no target, a FORGE-phase
 * link that has a post, and a ready layout whose forge furniture has every required bit. Each tick
 * the link and layout are looked up again and a Trek walks her to the post. Once there she faces
 * the anvil and strikes it every 30 to 50 ticks, with a sound, a particle and a NestForge.struck
 * record. A furnace sound also plays every 600 ticks.
 */
package com.zenrovel.entity.goal;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.BlacksmithZombie;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.ai.Trek;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.NestFurniture;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * The Blacksmith at her nest's anvil (FORGE phase): she walks to her post and strikes the anvil
 * on a steady beat.
 *
 * <p>Only active while the nest's forge has the required furniture, and only while she has no
 * target.
 */
public class SmithWorkGoal extends Goal {

    public static final double REACH = 1.2;
    private static final double SPEED = 0.8;
    private static final int REPATH = 20;
    private static final int CRACKLE = 600;

    private final BlacksmithZombie mob;

    private int nextBlow;
    /**
     * Never reset in start, so it begins at 0 and the furnace sounds on the first tick she spends
     * at her post.
     */
    private int nextCrackle;
    private final Trek trek;

    public SmithWorkGoal(BlacksmithZombie mob) {
        this.mob = mob;
        this.trek = new Trek(mob).repathEvery(REPATH);
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Nullable
    private NestLink link() {
        ZombieMind mind = ZombieMind.get(mob);
        NestLink link = mind != null ? mind.home : null;
        return link != null && link.phase == NestLink.Phase.FORGE && link.post != null ? link : null;
    }

    @Nullable
    private NestLayout layout(NestLink link) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) {return null;}
        Nest n = NestManager.byId(level, link.nestId);
        NestLayout layout = n != null ? NestManager.layoutIfReady(n) : null;
        // Furniture bits the forge must have for work to happen.
        int need = 5;
        // need is 5, bits 1 and 4: furniture 7 passes since 7 & 5 == 5, while 4 fails since 4 & 5
        // == 4.
        return layout != null && (n.forge.furniture & need) == need ? layout : null;
    }

    @Override
    public boolean m_8036_() {
        NestLink link = link();
        return mob.m_5448_() == null && link != null && layout(link) != null;
    }

    @Override
    public boolean m_8045_() {
        // Reuses the start test, so gaining a target or losing a required furniture bit ends the
        // work.
        return m_8036_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        // The countdown only runs after she arrives, so the first strike lands 20 ticks after she
        // reaches the post.
        nextBlow = 20;
        trek.reset();
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
        trek.reset();
    }

    @Override
    public void m_8037_() {
        NestLink link = link();
        NestLayout layout = link != null ? layout(link) : null;
        if (layout == null || !(mob.m_9236_() instanceof ServerLevel level)) {return;}

        BlockPos anvil = NestForge.anvil(layout);
        trek.to(link.post);
        // Until trek.tick reports true she is still walking, and the strike and crackle timers are
        // left untouched.
        if (!trek.tick(SPEED, REACH)) {return;}
        // Without an anvil she stays at her post but never strikes.
        if (anvil == null) {return;}
        Vec3 top = Vec3.m_82539_(anvil).m_82520_(0, 0.5, 0);
        mob.m_21563_().m_24950_(top.f_82479_, top.f_82480_, top.f_82481_, 30, 30);

        // A strike every 30-50 ticks.
        if (--nextBlow <= 0) {
            nextBlow = 30 + mob.m_217043_().m_188503_(21);
            mob.m_6674_(InteractionHand.MAIN_HAND);
            level.m_5594_(null, anvil, SoundEvents.f_11671_, SoundSource.BLOCKS, 0.35f,
                    0.85f + mob.m_217043_().m_188501_() * 0.2f);
            level.m_8767_(ParticleTypes.f_123756_, top.f_82479_, top.f_82480_, top.f_82481_, 1, 0.1, 0, 0.1, 0);
            // The nest is fetched again by id so it can be passed, with the current time, to
            // NestForge.struck.
            Nest n = NestManager.byId(level, link.nestId);
            if (n != null) {NestForge.struck(n, level.m_46467_());}
        }
        // The furnace crackles occasionally.
        if (--nextCrackle <= 0) {
            nextCrackle = CRACKLE;
            BlockPos furnace = NestFurniture.forgeCell(layout, 0);
            if (furnace != null) {
                level.m_5594_(null, furnace, SoundEvents.f_11907_, SoundSource.BLOCKS, 1.0f, 1.0f);
            }
        }
    }
}
