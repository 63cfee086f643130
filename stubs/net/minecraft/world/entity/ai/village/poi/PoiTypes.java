// Stand-in for Minecraft's PoiTypes: the home (bed head), meeting (bell) and farmer (composter) points of interest.
package net.minecraft.world.entity.ai.village.poi;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
public class PoiTypes {
    static final ResourceKey<Registry<PoiType>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("point_of_interest_type"));
    public static final ResourceKey<PoiType> f_218060_ = key("home"), f_218051_ = key("farmer"), MEETING = key("meeting");
    /**
     * Only three types exist here; Minecraft registers many more, such as job sites and beehives.
     */
    static final List<Holder<PoiType>> ALL = List.of(
            new Holder.Reference<>(f_218060_, new PoiType(s -> s.m_60734_() instanceof BedBlock && s.m_61143_(BedBlock.f_49440_) == BedPart.HEAD, 1, 1)),
            new Holder.Reference<>(MEETING, new PoiType(s -> s.m_60713_(Blocks.f_50680_), 32, 6)),
            new Holder.Reference<>(f_218051_, new PoiType(s -> s.m_60713_(Blocks.f_50715_), 1, 1)));
    private static ResourceKey<PoiType> key(String id) { return ResourceKey.m_135785_(REGISTRY, new ResourceLocation(id)); }
}
