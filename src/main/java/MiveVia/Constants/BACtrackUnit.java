package MiveVia.Constants;

/**
 * Units a breathalyzer reports in. C6Breathalyzer reads a units reply as an ordinal of this order,
 * so the codes its setUnits sends (bac 0, mgL 1, permille 4) decode to the unit that sent them.
 */
public enum BACtrackUnit {
    BACtrackUnit_bac,
    BACtrackUnit_mgL,
    BACtrackUnit_permilleByMass,
    BACtrackUnit_mg,
    BACtrackUnit_permille
}
