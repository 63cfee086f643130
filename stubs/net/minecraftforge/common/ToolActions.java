// Stand-in for Forge's ToolActions: the vanilla tools' actions and their default sets.
package net.minecraftforge.common;
import java.util.Set;
public class ToolActions {
    public static final ToolAction AXE_DIG = ToolAction.get("axe_dig"), PICKAXE_DIG = ToolAction.get("pickaxe_dig"), SHOVEL_DIG = ToolAction.get("shovel_dig"),
            HOE_DIG = ToolAction.get("hoe_dig"), SWORD_DIG = ToolAction.get("sword_dig"), SHEARS_DIG = ToolAction.get("shears_dig"),
            AXE_STRIP = ToolAction.get("axe_strip"), AXE_SCRAPE = ToolAction.get("axe_scrape"), AXE_WAX_OFF = ToolAction.get("axe_wax_off"),
            SHOVEL_FLATTEN = ToolAction.get("shovel_flatten"), SWORD_SWEEP = ToolAction.get("sword_sweep"), SHEARS_HARVEST = ToolAction.get("shears_harvest"),
            SHEARS_CARVE = ToolAction.get("shears_carve"), SHEARS_DISARM = ToolAction.get("shears_disarm"), HOE_TILL = ToolAction.get("till"),
            SHIELD_BLOCK = ToolAction.get("shield_block"), FISHING_ROD_CAST = ToolAction.get("fishing_rod_cast");
    public static final Set<ToolAction> DEFAULT_AXE_ACTIONS = Set.of(AXE_DIG, AXE_STRIP, AXE_SCRAPE, AXE_WAX_OFF);
    public static final Set<ToolAction> DEFAULT_HOE_ACTIONS = Set.of(HOE_DIG, HOE_TILL);
    public static final Set<ToolAction> DEFAULT_SHOVEL_ACTIONS = Set.of(SHOVEL_DIG, SHOVEL_FLATTEN);
    public static final Set<ToolAction> DEFAULT_PICKAXE_ACTIONS = Set.of(PICKAXE_DIG);
    public static final Set<ToolAction> DEFAULT_SWORD_ACTIONS = Set.of(SWORD_DIG, SWORD_SWEEP);
    public static final Set<ToolAction> DEFAULT_SHEARS_ACTIONS = Set.of(SHEARS_DIG, SHEARS_HARVEST, SHEARS_CARVE, SHEARS_DISARM);
    public static final Set<ToolAction> DEFAULT_SHIELD_ACTIONS = Set.of(SHIELD_BLOCK);
    public static final Set<ToolAction> DEFAULT_FISHING_ROD_ACTIONS = Set.of(FISHING_ROD_CAST);
}
