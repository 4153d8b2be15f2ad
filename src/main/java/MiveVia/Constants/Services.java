/*
 * Gives device-family names to service UUIDs defined in other packages. Nothing is computed here:
 * each field copies another class's constant when Services is initialized.
 */
package MiveVia.Constants;

import ble.alpha.AlphaServices;
import ble.beta.BetaServices;
import ble.gamma.GammaServices;
import breath.gatt.ServiceUuids;
import breath.legacy.LegacyServiceUuids;

import java.util.UUID;

public class Services {

    //Services for Mobile Devices
    public static final UUID MOBILE_GENERAL = BetaServices.GENERAL;
    /**
     * MOBILE_GENERAL and MOBILE_SERIAL are the BetaServices values that MobileDevice also uses
     * directly.
     */
    public static final UUID MOBILE_SERIAL = BetaServices.SERIAL;

    public static final UUID MOBILEV2_BREATH = GammaServices.BREATH;

    public static final UUID VIO_SERIAL = LegacyServiceUuids.vendorService;

    //C6 Services
    public static final UUID C6_GENERAL = AlphaServices.GENERAL;

    //SKYN
    public static final UUID SKYN_SERIAL = ServiceUuids.vendorService;
    public static final UUID SKYN_SYNC_SERIAL = ServiceUuids.vendorServiceAlt;
}
