package MiveVia.Constants;

/**
 * Units a breathalyzer reports in. C6Breathalyzer reads a units reply as an ordinal of this order.
 */
public enum BACtrackUnit {
    BACtrackUnit_bac,
    BACtrackUnit_mgL,
    BACtrackUnit_permille,
    BACtrackUnit_permilleByMass,
    BACtrackUnit_mg
}
