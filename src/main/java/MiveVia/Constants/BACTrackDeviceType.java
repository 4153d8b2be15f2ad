/*
 * Device families a driver can name when it reports a connection, each with a short display name
 * such as "C6".
 */
package MiveVia.Constants;

public enum BACTrackDeviceType {
    BACTrackDeviceType_MOBILE("Mobile"),
    BACTrackDeviceType_C6("C6"),
    BACTrackDeviceType_C8("C8");

    private final String displayName;

    BACTrackDeviceType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
