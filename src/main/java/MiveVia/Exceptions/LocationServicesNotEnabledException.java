/*
 * Thrown by BACtrackAPI's constructor when location services are off.
 */
package MiveVia.Exceptions;

public class LocationServicesNotEnabledException extends Exception {
    public LocationServicesNotEnabledException(String message) {
        super(message);
    }
}
