/*
 * Unit codes the drivers exchange with the app through BACtrackUnits and setUnits.
 */
package MiveVia.Constants;

/**
 * Units a breathalyzer reports in. C6Breathalyzer reads the codes 0, 1 and 4 of a units reply as
 * ordinals of this order, so the codes its setUnits sends (bac 0, mgL 1, permille 4) decode to the
 * unit that sent them; it maps 11 and 12 to permilleByMass and mg itself.
 */
public enum BACtrackUnit {
    /**
     * Ordinals run 0 to 4 in this order, and reordering the constants changes what a units reply
     * decodes to.
     */
    BACtrackUnit_bac,
    BACtrackUnit_mgL,
    BACtrackUnit_permilleByMass,
    BACtrackUnit_mg,
    BACtrackUnit_permille
}
