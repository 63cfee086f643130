// Stand-in for Minecraft's TicketType: why a chunk region is held loaded.
package net.minecraft.server.level;
import java.util.Comparator;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Unit;
import net.minecraft.world.level.ChunkPos;
public class TicketType<T> {
 public static final TicketType<Unit> f_9442_=m_9462_("start",(a,b)->0),f_9443_=m_9462_("dragon",(a,b)->0);
 public static final TicketType<ChunkPos> f_9444_=m_9462_("player",Comparator.comparingLong(ChunkPos::m_45588_)),f_9445_=m_9462_("forced",Comparator.comparingLong(ChunkPos::m_45588_)),f_9446_=m_9462_("light",Comparator.comparingLong(ChunkPos::m_45588_));
 public static final TicketType<BlockPos> f_9447_=m_9465_("portal",Vec3iCmp.C,300);
 public static final TicketType<Integer> f_9448_=m_9465_("post_teleport",Integer::compareTo,5);
 public static final TicketType<ChunkPos> f_9449_=m_9465_("unknown",Comparator.comparingLong(ChunkPos::m_45588_),1);
 private final String f_9450_;
 /**
  * The comparator and lifespan are dropped here; Minecraft's TicketType keeps them to order
  * tickets and to expire timed ones.
  */
 private TicketType(String n,Comparator<T> c,long life){f_9450_=n;}
 public static <T> TicketType<T> m_9462_(String n,Comparator<T> c){return new TicketType<>(n,c,0L);}
 public static <T> TicketType<T> m_9465_(String n,Comparator<T> c,int life){return new TicketType<>(n,c,life);}
 public String toString(){return f_9450_;}
 private enum Vec3iCmp implements Comparator<BlockPos>{C;public int compare(BlockPos a,BlockPos b){return a.compareTo(b);}}
}
