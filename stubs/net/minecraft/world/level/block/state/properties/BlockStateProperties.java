// Stand-in for Minecraft's BlockStateProperties: the shared property instances blocks use.
package net.minecraft.world.level.block.state.properties;
import net.minecraft.core.Direction;
public class BlockStateProperties {
  public static final BooleanProperty f_61427_ = BooleanProperty.m_61465_("bottom"), f_61431_ = BooleanProperty.m_61465_("enabled"), f_61435_ = BooleanProperty.m_61465_("hanging"), f_61434_ = BooleanProperty.m_61465_("falling"),
    f_61436_ = BooleanProperty.m_61465_("has_bottle_0"), f_61437_ = BooleanProperty.m_61465_("has_bottle_1"), f_61438_ = BooleanProperty.m_61465_("has_bottle_2"),
    f_61440_ = BooleanProperty.m_61465_("has_book"), f_61442_ = BooleanProperty.m_61465_("in_wall"), f_61443_ = BooleanProperty.m_61465_("lit"), f_61445_ = BooleanProperty.m_61465_("occupied"),
    f_61446_ = BooleanProperty.m_61465_("open"), f_61447_ = BooleanProperty.m_61465_("persistent"), f_61448_ = BooleanProperty.m_61465_("powered"), f_61450_ = BooleanProperty.m_61465_("signal_fire"),
    f_61360_ = BooleanProperty.m_61465_("triggered"), f_61362_ = BooleanProperty.m_61465_("waterlogged"),
    f_61366_ = BooleanProperty.m_61465_("up"), f_61368_ = BooleanProperty.m_61465_("north"), f_61369_ = BooleanProperty.m_61465_("east"), f_61370_ = BooleanProperty.m_61465_("south"), f_61371_ = BooleanProperty.m_61465_("west");
  public static final EnumProperty<Direction.Axis> f_61364_ = EnumProperty.m_61598_("axis", Direction.Axis.class, Direction.Axis.X, Direction.Axis.Z), f_61365_ = EnumProperty.m_61587_("axis", Direction.Axis.class);
  public static final DirectionProperty f_61372_ = DirectionProperty.m_61549_("facing", Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN),
    f_61373_ = DirectionProperty.m_61546_("facing", d -> d != Direction.UP), f_61374_ = DirectionProperty.m_61546_("facing", Direction.Plane.HORIZONTAL),
    f_154938_ = DirectionProperty.m_61549_("vertical_direction", Direction.UP, Direction.DOWN);
  public static final EnumProperty<AttachFace> f_61376_ = EnumProperty.m_61587_("face", AttachFace.class);
  public static final EnumProperty<BellAttachType> f_61377_ = EnumProperty.m_61587_("attachment", BellAttachType.class);
  public static final EnumProperty<WallSide> f_61378_ = EnumProperty.m_61587_("east", WallSide.class), f_61379_ = EnumProperty.m_61587_("north", WallSide.class), f_61380_ = EnumProperty.m_61587_("south", WallSide.class), f_61381_ = EnumProperty.m_61587_("west", WallSide.class);
  public static final EnumProperty<DoubleBlockHalf> f_61401_ = EnumProperty.m_61587_("half", DoubleBlockHalf.class);
  public static final EnumProperty<Half> f_61402_ = EnumProperty.m_61587_("half", Half.class);
  public static final IntegerProperty f_61407_ = IntegerProperty.m_61631_("age", 0, 3), f_61409_ = IntegerProperty.m_61631_("age", 0, 7), f_61414_ = IntegerProperty.m_61631_("distance", 1, 7),
    f_61417_ = IntegerProperty.m_61631_("layers", 1, 8), f_61418_ = IntegerProperty.m_61631_("level", 1, 3), f_61422_ = IntegerProperty.m_61631_("level", 0, 15), f_61420_ = IntegerProperty.m_61631_("level", 1, 8), f_61423_ = IntegerProperty.m_61631_("moisture", 0, 7),
    f_61424_ = IntegerProperty.m_61631_("note", 0, 24), f_61426_ = IntegerProperty.m_61631_("power", 0, 15), f_61388_ = IntegerProperty.m_61631_("distance", 0, 7), f_61390_ = IntegerProperty.m_61631_("rotation", 0, 15), f_155997_ = IntegerProperty.m_61631_("candles", 1, 4);
  public static final EnumProperty<BedPart> f_61391_ = EnumProperty.m_61587_("part", BedPart.class);
  public static final EnumProperty<ChestType> f_61392_ = EnumProperty.m_61587_("type", ChestType.class);
  public static final EnumProperty<DoorHingeSide> f_61394_ = EnumProperty.m_61587_("hinge", DoorHingeSide.class);
  public static final EnumProperty<NoteBlockInstrument> f_61395_ = EnumProperty.m_61587_("instrument", NoteBlockInstrument.class);
  public static final EnumProperty<SlabType> f_61397_ = EnumProperty.m_61587_("type", SlabType.class);
  public static final EnumProperty<SculkSensorPhase> f_155999_ = EnumProperty.m_61587_("sculk_sensor_phase", SculkSensorPhase.class);
  public static final EnumProperty<DripstoneThickness> f_156006_ = EnumProperty.m_61587_("thickness", DripstoneThickness.class);
}
