// Stand-in for Minecraft's LevelTicks: scheduled block/fluid ticks kept in order and run when due.
package net.minecraft.world.ticks;
import java.util.*;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
public class LevelTicks<T> implements LevelTickAccess<T> {
 /**
  * Sorted by due time, then sub-order; Minecraft also orders by tick priority between those two,
  * which this stub lacks.
  */
 private final PriorityQueue<ScheduledTick<T>> queue=new PriorityQueue<>(Comparator.<ScheduledTick<T>>comparingLong(ScheduledTick::f_193378_).thenComparingLong(ScheduledTick::f_193380_));
 private final Set<ScheduledTick<T>> running=new HashSet<>();
 public void m_183393_(ScheduledTick<T> t){if(!m_183582_(t.f_193377_(),t.f_193376_()))queue.add(t);}
 public boolean m_183582_(BlockPos p,T type){for(ScheduledTick<T> t:queue)if(t.f_193376_()==type&&t.f_193377_().equals(p))return true;return false;}
 public boolean m_183588_(BlockPos p,T type){for(ScheduledTick<T> t:running)if(t.f_193376_()==type&&t.f_193377_().equals(p))return true;return false;}
 public int m_183574_(){return queue.size();}
 public void m_193225_(long time,int max,BiConsumer<BlockPos,T> run){
  List<ScheduledTick<T>> due=new ArrayList<>();
  while(!queue.isEmpty()&&queue.peek().f_193378_()<=time&&due.size()<max)due.add(queue.poll());
  running.addAll(due);
  try{for(ScheduledTick<T> t:due)run.accept(t.f_193377_(),t.f_193376_());}finally{running.clear();}
 }
 public void m_193234_(BoundingBox b){queue.removeIf(t->b.m_71051_(t.f_193377_()));}
}
