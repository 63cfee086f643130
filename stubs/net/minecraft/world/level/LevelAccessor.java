// Stand-in for Minecraft's LevelAccessor: what world code may do to any level (ticks, sounds, events, neighbours).
package net.minecraft.world.level;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.*;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.*;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.ticks.LevelTickAccess;
public interface LevelAccessor extends LevelTimeAccess, LevelWriter, EntityGetter {
 @Override default long m_8044_(){return m_6106_().m_6793_();}
 long m_183596_();
 LevelTickAccess<Block> m_183326_();
 LevelTickAccess<Fluid> m_183324_();
 default void m_186460_(BlockPos p,Block b,int delay){m_183326_().m_183393_(new net.minecraft.world.ticks.ScheduledTick<>(b,p.m_7949_(),m_6106_().m_6783_()+delay,m_183596_()));}
 LevelData m_6106_();
 DifficultyInstance m_6436_(BlockPos p);
 @Nullable MinecraftServer m_7654_();
 default Difficulty m_46791_(){return m_6106_().m_5472_();}
 ChunkSource m_7726_();
 @Override default boolean m_7232_(int x,int z){return m_7726_().m_5563_(x,z);}
 RandomSource m_213780_();
 /**
  * This stub does nothing here, unlike Minecraft, where the level implements this and notifies the
  * neighbours of the block.
  */
 default void m_6289_(BlockPos p,Block b){}
 /**
  * This stub leaves this empty, so no shape update reaches the neighbour, unlike Minecraft, whose
  * default runs the neighbour shape update.
  */
 default void m_213683_(Direction d,BlockState s,BlockPos p,BlockPos from,int flags,int recursion){}
 void m_5594_(@Nullable Player pl,BlockPos p,SoundEvent e,SoundSource s,float v,float pitch);
 void m_7106_(ParticleOptions o,double x,double y,double z,double dx,double dy,double dz);
 void m_5898_(@Nullable Player pl,int type,BlockPos p,int data);
 default void m_46796_(int type,BlockPos p,int data){m_5898_(null,type,p,data);}
 void m_214171_(GameEvent e,Vec3 p,GameEvent.Context c);
 default void m_220400_(@Nullable Entity e,GameEvent g,Vec3 p){m_214171_(g,p,new GameEvent.Context(e,null));}
 default void m_142346_(@Nullable Entity e,GameEvent g,BlockPos p){m_214171_(g,Vec3.m_82512_(p),new GameEvent.Context(e,null));}
 default void m_220407_(GameEvent g,BlockPos p,GameEvent.Context c){m_214171_(g,Vec3.m_82512_(p),c);}
 @Override default List<VoxelShape> m_183134_(@Nullable Entity e,AABB b){return EntityGetter.super.m_183134_(e,b);}
 @Override default boolean m_5450_(@Nullable Entity e,VoxelShape s){return EntityGetter.super.m_5450_(e,s);}
}
