/*
 * Drives a C6 or C8 breathalyzer over Bluetooth LE. API calls become queued GATT reads and writes,
 * and the device's replies become listener callbacks. After service discovery a serial-number read
 * is queued, and its reply names the model and reports the connection. Command packets go to the
 * custom characteristic through sendCommand and writeCharacteristic, while reads go through
 * requestCharacteristicRead, which refuses them until connected and servicesDiscovered are both
 * true. Notifications on the custom characteristic are parsed by handleNotification, and the blow
 * progress runs on a Timer thread that shares blowAborted and blowTimerRunning with that parser.
 */
package MiveVia.Devices;

import MiveVia.API.BacTrackListener;
import MiveVia.API.BreathalyzerApi;
import MiveVia.Commands.Command;
import MiveVia.Commands.CommandQueue;
import MiveVia.Commands.ReadCharacteristicCommand;
import MiveVia.Commands.WriteCharacteristicCommand;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.BACtrackUnit;
import MiveVia.Utilities.BluetoothUtils;

import ble.alpha.AlphaCharacteristics;
import ble.alpha.AlphaDescriptors;
import ble.alpha.AlphaPacketTypes;
import ble.alpha.AlphaServices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class C6Breathalyzer implements BreathalyzerApi, Command.CommandListener {

	/**
	 * onCharacteristicRead compares the first serial-number byte against these two values to
	 * report a C6 or a C8 connection.
	 */
	private static final int PRESENT_TAG_C6 = 0x30;
	private static final int PRESENT_TAG_C8 = 0x31;

	public static final String FAMILY_NAME = "C_Family";
	
	/**
	 * Set by onDeviceError, and cleared when a blow starts (status 2) or by the blow timer when it
	 * stops on it. It is volatile because the Timer thread reads and writes it.
	 */
	private volatile boolean blowAborted = false;

	ReentrantLock lock = new ReentrantLock();
	
	// Constants
	private static final String LOG_TAG = "BACtrackAPI_C6_C8";

	/**
	 * Every service lookup, read and write goes through this connection, which the constructor
	 * sets.
	 */
	private BluetoothGatt gatt;

	/**
	 * Becomes true at the end of onServicesDiscovered, and requestCharacteristicRead refuses reads
	 * while it is false.
	 */
	private boolean servicesDiscovered;
	/**
	 * Set true in the constructor; requestCharacteristicRead refuses reads while it is false.
	 */
	private boolean connected;

	// Interfaces
	private final BacTrackListener deviceListener;
	/**
	 * Every read and write is enqueued here as a command rather than issued on gatt directly.
	 */
	private final CommandQueue commandQueue;
    /**
     * Passed to each queued command. It comes from the constructor, so command outcomes do not
     * reach this object's own commandComplete and related methods.
     */
    private Command.CommandListener commandListener;

    // Battery tracking state
    private float previousVoltage;
    /**
     * Is -1 until the first voltage arrives, and the first reading then picks a band from the
     * voltage alone.
     */
    private int batteryLevel;
	/**
	 * Stays true while a blow Timer is scheduled, so repeated status-3 notifications do not start
	 * a second timer.
	 */
	private volatile boolean blowTimerRunning;
    
    // Band edges in volts: a fifth each of the 3.0 V to 4.2 V span that the battery percent is taken on
	private static final float LEVEL_4_MIN = 3.96f;
	private static final float LEVEL_3_MIN = 3.72f;
	private static final float LEVEL_2_MIN = 3.48f;
	private static final float LEVEL_1_MIN = 3.24f;
    
    @Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		Log.d(LOG_TAG, "Service discovery completed successfully");
		// Reads through this.gatt rather than the parameter, and the status argument is not
		// examined, so the serial read is queued whatever the discovery status.
		BluetoothGattService baseService = this.gatt.getService(AlphaServices.DEVICE_INFO_SERVICE);

		BluetoothGattCharacteristic characteristic;
		ReadCharacteristicCommand readCharacteristic;
		if (baseService != null)
		{
			characteristic = baseService.getCharacteristic(AlphaCharacteristics.SERIAL_NUMBER);
			readCharacteristic = new ReadCharacteristicCommand(commandListener, this.gatt, characteristic);
			// The serial read is queued directly because servicesDiscovered is still false here,
			// so readSerialNumber would refuse it. Its reply drives the C6/C8 detection and the
			// BACtrackConnected callback in onCharacteristicRead.
			commandQueue.enqueue(readCharacteristic);
		}

		// Set only after the serial read is queued. From here on, readSerialNumber and
		// readFirmwareVersion can enqueue reads.
		servicesDiscovered = true;
	}

	/**
	 * Stores the queue, listeners and connection, marks the object connected and puts the battery
	 * state at -1. It sends nothing to the device itself.
	 */
	public C6Breathalyzer(Context context, CommandQueue commands,
			Command.CommandListener commandListener, BluetoothGatt gatt,
			BacTrackListener deviceListener) {
		
		commandQueue = commands;
		this.commandListener = commandListener;
				
		this.deviceListener = deviceListener;
		this.gatt = gatt;
		
		connected = true;
		
		Log.d(LOG_TAG, "BACtrackAPI created successfully.");
		
		// set ordinal for battery level to unknown state
        this.previousVoltage = -1;
        this.batteryLevel = -1;
		
		blowTimerRunning = false;
	}
	
    /**
     * Updates the battery level from a voltage reading and reports it to the listener
     */
	public void updateBatteryLevel(float voltage) {
    	// Ordinal 0 battery level is the lowest battery charge that a breathalyzer can operatein
    	if(batteryLevel < 0) {
    		// The first reading uses strict less-than at each edge. For example, 3.50 V is not
    		// below 3.48 but is below 3.72, so it gives level 2, and exactly 3.48 V also gives
    		// level 2.
    		if(voltage < LEVEL_1_MIN) {
    			batteryLevel = 0;
    		}
    		else if(voltage < LEVEL_2_MIN) {
    			batteryLevel = 1;
    		}
    		else if(voltage < LEVEL_3_MIN) {
    			batteryLevel = 2;
    		}
    		else if(voltage < LEVEL_4_MIN) {
    			batteryLevel = 3;
    		}
    		else {
    			batteryLevel = 4;
    		}
    	}
    	else if((voltage <= LEVEL_1_MIN) && (previousVoltage <= LEVEL_1_MIN)) {
    		batteryLevel = 0;
    	}
    	else if((voltage > LEVEL_1_MIN) && (previousVoltage > LEVEL_1_MIN) && (voltage <= LEVEL_2_MIN) && (previousVoltage <= LEVEL_2_MIN)) {
    		batteryLevel = 1;
    	}
    	else if((voltage > LEVEL_2_MIN) && (previousVoltage > LEVEL_2_MIN) && (voltage <= LEVEL_3_MIN) && (previousVoltage <= LEVEL_3_MIN)) {
    		batteryLevel = 2;
    	}
    	else if((voltage > LEVEL_3_MIN) && (previousVoltage > LEVEL_3_MIN) && (voltage <= LEVEL_4_MIN) && (previousVoltage <= LEVEL_4_MIN)) {
    		batteryLevel = 3;
    	}
    	else if((voltage > LEVEL_4_MIN) && (previousVoltage > LEVEL_4_MIN)) {
    		batteryLevel = 4;
    	}
    	
    	// The voltage is saved after the decision so the next call compares against it. The
    	// listener is told the level on every call, even when it has not changed.
    	this.previousVoltage = voltage;
    	this.deviceListener.BACtrackBatteryLevel(batteryLevel);
    }
	
	@Override
	public boolean readCalibrationResults() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean readSerialNumber() {
		Log.d(LOG_TAG, "Requesting getSerialNumber");
		// Goes through requestCharacteristicRead, so it returns false and enqueues nothing before
		// service discovery has finished.
		return requestCharacteristicRead(AlphaServices.DEVICE_INFO_SERVICE, AlphaCharacteristics.SERIAL_NUMBER);
	}

	@Override
	public boolean readFirmwareVersion() {
		return requestCharacteristicRead(AlphaServices.DEVICE_INFO_SERVICE, AlphaCharacteristics.FIRMWARE_REVISION);
	}
	
	@Override
	public boolean enableNotifications(boolean enable) {
        throw new UnsupportedOperationException();
	}
	
	@Override
	public UUID getMainServiceUuid() {
		return AlphaServices.GENERAL;
	}

	@Override
	public UUID getBreathCharacteristicUuid() {
		return AlphaCharacteristics.CUSTOM_CHARACTERISTIC;
	}

	@Override
	public UUID getNotificationDescriptorUuid() {
		return AlphaDescriptors.CLIENT_CONFIG;
	}

	@Override
	public void release() {
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		// Only changes on the custom characteristic are parsed; any other characteristic is just
		// logged as hex.
		UUID characteristicUUID = characteristic.getUuid();
		byte[] valueRead = characteristic.getValue();
		
		if(valueRead == null)
		{
			Log.e(LOG_TAG, String.format("valueRead is null, cannot process value for characteristic %s", characteristicUUID));
		}
		else if (characteristicUUID.equals(AlphaCharacteristics.CUSTOM_CHARACTERISTIC))
		{
			handleNotification(valueRead);
		}
		else
		{
			Log.d(LOG_TAG, String.format("Unrecognized Characteristic read: %s is %s", characteristicUUID, BluetoothUtils.toHexString(valueRead)));
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		// Dispatches on the characteristic UUID. The status argument is not examined, and a null
		// value stops processing before any callback.
		UUID characteristicUUID = characteristic.getUuid();
		byte[] valueRead = characteristic.getValue();
		
		if(valueRead == null)
		{
			Log.e(LOG_TAG, String.format("valueRead is null, cannot process value for characteristic %s", characteristicUUID));
			return;
		}
		else if (characteristicUUID.equals(AlphaCharacteristics.FIRMWARE_REVISION))
		{
			// The firmware bytes are decoded with the platform default charset.
			String firmwareRevision = new String(valueRead);
			Log.d(LOG_TAG, String.format("Firmware version read: %s", firmwareRevision));
			deviceListener.BACtrackFirmwareVersion(firmwareRevision);
		}
		else if(characteristicUUID.equals(AlphaCharacteristics.SERIAL_NUMBER))
		{
			String serialHex = BluetoothUtils.toHexString(valueRead);
			Log.d(LOG_TAG, String.format("Serial Hex read: %s", serialHex));
			// The serial number reaches the listener here as hex, and the check below may send it
			// again as text.
			deviceListener.BACtrackSerial(serialHex);
		}
		else if (characteristicUUID.equals(AlphaCharacteristics.TRANSMIT_POWER))
		{
		    // Maps the first byte to dBm: 0 gives -23, 1 gives -6, 2 gives 0 and 3 gives 4. Any
		    // other value reports 0.
		    byte transmitPower = valueRead[0] ;
		    byte transmitPowerDbm = 0;

		    switch(transmitPower) {
                case 0:
                    transmitPowerDbm = -23;
                    break;
                case 1:
                    transmitPowerDbm = -6;
                    break;
                case 2:
                    transmitPowerDbm = 0;
                    break;
                case 3:
                    transmitPowerDbm = 4;
            }
            Log.d(LOG_TAG, String.format("Transmit power read: %s", transmitPowerDbm));
            deviceListener.BACtrackTransmitPower(transmitPowerDbm);
		}
		else if (characteristicUUID.equals(AlphaCharacteristics.CALIBRATION))
		{
			Log.d(LOG_TAG, String.format("Calibration results read: %s", BluetoothUtils.toHexString(valueRead)));
			deviceListener.BACtrackCalibrationResults(valueRead);
		}
		else if (characteristicUUID.equals(AlphaCharacteristics.PROTECTION))
		{
			Log.d(LOG_TAG, String.format("Protection bytes read: %s", BluetoothUtils.toHexString(valueRead)));
			deviceListener.BACtrackProtectionBytes(valueRead);
		}
		
		// The first serial number byte tells a C6 from a C8
        if(characteristicUUID.equals(AlphaCharacteristics.SERIAL_NUMBER)) {
            if(valueRead[0] == PRESENT_TAG_C6) { // present is 0x30 for C6 and 0x31 for C8
            	Log.d(LOG_TAG, "C6");
				deviceListener.BACtrackConnected(BACTrackDeviceType.BACTrackDeviceType_C6);
                String serialNumber = new String(valueRead);    
                Log.d(LOG_TAG, String.format("Serial number read: %s", serialNumber));
                deviceListener.BACtrackSerial(serialNumber);
            }
            else if(valueRead[0] == PRESENT_TAG_C8) {
                deviceListener.BACtrackConnected(BACTrackDeviceType.BACTrackDeviceType_C8);
                String serialNumber = new String(valueRead);    
                Log.d(LOG_TAG, String.format("Serial number read: %s", serialNumber));
                deviceListener.BACtrackSerial(serialNumber);
            }
        }
		else {
			Log.d(LOG_TAG, String.format("Characteristic read: %s is %s", characteristicUUID, BluetoothUtils.toHexString(valueRead)));
		}
	}
	
	@Override
	public boolean requestDeviceInfo() {
		return sendCommand(AlphaPacketTypes.DEVICE_INFO_REQUEST);
	}

	@Override
	public boolean requestStatus() {
		// Both packets are enqueued, device info first. The device-info return value is ignored,
		// so the result reflects only the status write.
		this.requestDeviceInfo();
		return sendCommand(AlphaPacketTypes.STATUS_REQUEST);
	}

	@Override
	public boolean requestUnits() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean setUnits(BACtrackUnit units) {
        // Maps the unit to a code. A null unit or any unit not listed keeps 0, the same code as
        // bac.
        byte unitsByte = 0;

        if (units == BACtrackUnit.BACtrackUnit_bac) {
            unitsByte = 0;
        } else if (units == BACtrackUnit.BACtrackUnit_mgL) {
            unitsByte = 1;
        } else if (units == BACtrackUnit.BACtrackUnit_permille) {
            unitsByte = 4;
        } else if (units == BACtrackUnit.BACtrackUnit_permilleByMass) {
            unitsByte = 11;
        }
        else if (units == BACtrackUnit.BACtrackUnit_mg) {
            unitsByte = 12;
        }

        // The packet is three bytes, 0x06, 0x09, then the unit code, written like every other
        // command to the custom characteristic.
        byte[] commandBytes = new byte[] { (byte) 0x06, (byte) 0x09, unitsByte };
        return sendCommand(commandBytes);
	}
	
	@Override
	public boolean startCountdown() {
		Log.d(LOG_TAG, "startcountdown: about to send bytes");
		return sendCommand(AlphaPacketTypes.COUNTDOWN_REQUEST);
	}

	public void handleNotification(byte[] value) {
        // The first byte is read signed, so -128 is 0x80, -123 is 0x85 and -120 is 0x88. No length
        // is checked, so a packet shorter than a branch reads throws
        // ArrayIndexOutOfBoundsException.
        int packetType = value[0];

        if (packetType == -128) {
            int status = value[1];
            // Read unmasked, so a count byte above 0x7F arrives negative.
            int countdown = value[2];

            if (status == 1){
                deviceListener.BACtrackCountdown(countdown);
            }
            else if (status == 2) {
            	// Clearing the flag at blow start stops an error from an earlier test from ending
            	// this test's timer.
            	blowAborted = false;
                deviceListener.BACtrackStart();
            }
            else if (status == 3) {
            	// The flag is set before the timer is created, so a second status-3 packet
            	// arriving during the blow is ignored.
            	if(!blowTimerRunning){
            		blowTimerRunning = true;
	            	final Timer blowTimer = new Timer("blowTimer");
	            	final long startTime = System.currentTimeMillis();
	                // Fires at once and then every 100 ms. Progress falls linearly from 1.0 to 0
	                // over 4000 ms, so after 1000 ms it reports 0.75. Listener calls from here run
	                // on the timer's thread.
	                blowTimer.scheduleAtFixedRate(new TimerTask(){
						@Override
						public void run() {
							long delta =  System.currentTimeMillis() - startTime;
			            	if(!blowAborted){
			            		if(delta < 4000){
			            	    	float blowProgress = 1.0f - (float) delta / 4000.0f;
			            	    	deviceListener.BACtrackBlow(blowProgress);
			            		} else {
			            			// At four seconds the timer cancels itself and clears the
			            			// running flag, then reports a final 0 and the start of
			            			// analysis.
			            			blowTimer.cancel();
			            			blowTimerRunning = false;
			            	    	deviceListener.BACtrackBlow(0);
			            	    	deviceListener.BACtrackAnalyzing();
			            		}
			            	} else{
			            		// An error during the blow stops the timer without BACtrackBlow(0)
			            		// or BACtrackAnalyzing, and clears the abort flag for the next
			            		// test.
			            		blowAborted = false;
			            		blowTimerRunning = false;
			            		blowTimer.cancel();
			            	}
						}               	
	                }, 0, 100);
            	}
            }
            else if (status == 6) {
   		    	// Byte 3 is high and byte 4 is low, and the value is in thousandths. For example,
   		    	// 0x00 then 0x2A gives 42, reported as 0.042.
   		    	int resultLow = value[4] & 0xFF;
    		   	int resultHigh = value[3] & 0xFF;
    		   	int result = (resultHigh * 256 + resultLow);
    			float resultFloat = result / 1000.0f;
				deviceListener.BACtrackResults(resultFloat);
            }  
            else if (status == 7) {
            	// Statuses 7 through 15 map to error codes given to onDeviceError, which also
            	// aborts any running blow timer. Status 13 and any unknown status report nothing.
            	this.onDeviceError((byte)1);
            }
            else if (status == 8) {
            	this.onDeviceError((byte)2);
            }
            else if (status == 9) {
            	this.onDeviceError((byte)11);
            }
            else if (status == 10) {
            	this.onDeviceError((byte)4);
            }
            else if (status == 11 || status == 12){
            	this.onDeviceError((byte)3);
            }
            else if (status == 13) {
            	// No action for this status
            }
            else if (status == 14) {
            	this.onDeviceError((byte)6);
            }            
            else if (status == 15) {
            	this.onDeviceError((byte)10);
            }
        }
        else if (packetType == -123) {
            // Byte 2 is either 9, which marks a units reply, or the low byte of the use count,
            // with byte 3 as the high byte. For example, 0x10 then 0x02 gives 2 << 8 + 16 = 528. A
            // use count whose low byte is 9 is taken as a units reply.
            int lowByte = value[2] & 0xFF;

            if (lowByte == 9) {
            	int units = value[3] & 0xFF;            	
            	// The unit byte is the code setUnits sends: 11 and 12 are permilleByMass and mg, and
            	// 0, 1 and 4 are the ordinals of bac, mgL and permille in BACtrackUnit. Any other
            	// code at or past the number of constants throws ArrayIndexOutOfBoundsException.
            	BACtrackUnit btuUnit = units == 11 ? BACtrackUnit.BACtrackUnit_permilleByMass
            			: units == 12 ? BACtrackUnit.BACtrackUnit_mg : BACtrackUnit.values()[units];
            	deviceListener.BACtrackUnits(btuUnit);
            }
            else {
            	int highByte = value[3] & 0xFF;
            	int useCount = (highByte << 8) + lowByte;
            	deviceListener.BACtrackUseCount(useCount);
            }            	
        }
        else if (packetType == -120) {
            // The voltage arrives as little-endian millivolts in bytes 1 and 2. For example, 0x10
            // then 0x0E gives 3600, which is 3.6 V.
            int lowByte = value[1] & 0xFF;
            int highByte = value[2] & 0xFF;
            float volts = (float)(highByte * 256 + lowByte)/1000;

            Log.d(LOG_TAG, "volts " + Float.toString(volts));

            updateBatteryLevelFromVoltage(volts);

            // The percent of the 3.0 to 4.2 V span, truncated toward zero, so 3.6 V gives about
            // 50. Below 3.0 V the result is negative and above 4.2 V it passes 100. From about
            // 4.54 V the byte cast wraps negative.
            byte percent = (byte)((volts - 3.0f) / (4.2f - 3.0f) / 0.01f);

			deviceListener.BACtrackBatteryPercent(percent);
        }
		
	}
	
	/**
	 * Updates the battery level from a voltage reading and reports it to the listener
	 */
	public void updateBatteryLevelFromVoltage(float voltage) {
		// Ordinal 0 battery level is the lowest battery charge that a breathalyzer can operate in
		if(batteryLevel < 0) {
			// Uses the same banding as updateBatteryLevel and shares batteryLevel and
			// previousVoltage with it. handleNotification calls this one.
			if(voltage < LEVEL_1_MIN) {
				batteryLevel = 0;
			}
			else if(voltage < LEVEL_2_MIN) {
				batteryLevel = 1;
			}
			else if(voltage < LEVEL_3_MIN) {
				batteryLevel = 2;
			}
			else if(voltage < LEVEL_4_MIN) {
				batteryLevel = 3;
			}
			else {
				batteryLevel = 4;
			}
		}
		else if((voltage <= LEVEL_1_MIN) && (previousVoltage <= LEVEL_1_MIN)) {
			batteryLevel = 0;
		}
		else if((voltage > LEVEL_1_MIN) && (previousVoltage > LEVEL_1_MIN) && (voltage <= LEVEL_2_MIN) && (previousVoltage <= LEVEL_2_MIN)) {
			batteryLevel = 1;
		}
		else if((voltage > LEVEL_2_MIN) && (previousVoltage > LEVEL_2_MIN) && (voltage <= LEVEL_3_MIN) && (previousVoltage <= LEVEL_3_MIN)) {
			batteryLevel = 2;
		}
		else if((voltage > LEVEL_3_MIN) && (previousVoltage > LEVEL_3_MIN) && (voltage <= LEVEL_4_MIN) && (previousVoltage <= LEVEL_4_MIN)) {
			batteryLevel = 3;
		}
		else if((voltage > LEVEL_4_MIN) && (previousVoltage > LEVEL_4_MIN)) {
			batteryLevel = 4;
		}
		
		previousVoltage = voltage;
		deviceListener.BACtrackBatteryLevel(batteryLevel);
	}
    
	/**
	 * Finds the characteristic, sets its local value and enqueues a write. A true result means
	 * only that the write was queued. Unlike reads, it does not check connected or
	 * servicesDiscovered.
	 */
	private boolean writeCharacteristic(byte[] value,
			UUID serviceUuid, UUID characteristicUuid) {
		Log.d(LOG_TAG, "sending bytes");
		BluetoothGattService service = gatt.getService(serviceUuid);
		BluetoothGattCharacteristic characteristic = null;
		if(service != null)
		{
			characteristic = service.getCharacteristic(characteristicUuid);
		}
		
		String errorMessage = null;
		if(characteristic == null)
		{
			errorMessage = String.format("Characteristic (UUID: %s) is null", characteristicUuid);
		}
		else if(characteristic.setValue(value))
		{
			Log.d(LOG_TAG, String.format("Sending bytes %s to characteristic (UUID: %s)", BluetoothUtils.toHexString(value), characteristicUuid));
			
			// WRITE_TYPE_DEFAULT asks the device to acknowledge the write.
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			
			// The command carries the value as well, alongside the characteristic whose local
			// value was just set.
			WriteCharacteristicCommand writeCharacteristic = new WriteCharacteristicCommand(this.commandListener, gatt, characteristic, value);
			commandQueue.enqueue(writeCharacteristic);
			
			return true;
		}
		else
		{
			errorMessage = String.format("Could not set local value of characteristic (UUID: %s)", characteristicUuid);
		}

		Log.e(LOG_TAG, errorMessage);
		return false;
	}
	
	private boolean requestCharacteristicRead(UUID serviceUuid,
			UUID characteristicUuid) {
		String errorMessage = null;
		
		// The checks run in order, and the first one that fails is the one logged before false is
		// returned.
		if(!connected) {
			errorMessage = "Cannot request characteristic read: mBreathalyzerIsConnected is false";
		} else if(!servicesDiscovered) {
			errorMessage = "Cannot request characteristic read: mServicesDiscovered is false";
		} else {
			BluetoothGattService service = gatt.getService(serviceUuid);
			
			if(service == null) {
				errorMessage = "Cannot request characteristic read: service is null";
			} else {
				BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
				
				if(characteristic == null) {
					errorMessage = "Cannot request characteristic read: characteristic is null";
				} else {
					ReadCharacteristicCommand readCharacteristic =
						new ReadCharacteristicCommand(commandListener, gatt, characteristic);
					commandQueue.enqueue(readCharacteristic);
					return true;
				}
			}
		}
		
		Log.e(LOG_TAG, errorMessage);
		return false;
	}
	
	@Override
	public boolean isBlowing() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * These unsupported setters and queries return false rather than throwing, unlike
	 * readCalibrationResults, requestUnits and isBlowing.
	 */
	@Override
	public boolean setBuzzerEnabled(boolean enable) {
		// Not supported
		return false;
	}

	@Override
	public boolean setVolumeLevel(int level) {
		// Not supported
		return false;
	}

	@Override
	public boolean setAlarmEnabled(boolean enable)
			throws UnsupportedOperationException {
		// Not supported
		return false;
	}

	@Override
	public boolean setSensorEnabled(boolean enable) {
		// Not supported
		return false;
	}

	@Override
	public boolean isCalibrating() {
		// Not supported
		return false;
	}

	@Override
	public boolean requestLastResult() {
		return sendCommand(AlphaPacketTypes.LAST_RESULT_REQUEST);
	}
	
	@Override
	public boolean setLogLevel(int level) {
		// Not supported
		return false;
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
	BluetoothGattCharacteristic characteristic, int status) {
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status) {
	}

	/**
	 * Queued commands are built with the constructor's commandListener, so they report to it
	 * rather than to these methods.
	 */
	@Override
	public void commandCancelled(Command command) {
	}



	@Override
	public void commandComplete(Command command) {
	}

	@Override
	public void commandFailed(Command command) {
	}

	@Override
	public void commandTimedOut(Command command) {
	}

	@Override
	public void onReset() {
	}
	
      
    private boolean sendCommand(byte[] packet) {
    	// Every command packet goes to the custom characteristic in the general service, the same
    	// characteristic whose notifications handleNotification parses.
    	return writeCharacteristic(packet, AlphaServices.GENERAL, AlphaCharacteristics.CUSTOM_CHARACTERISTIC);
    }
    
    private boolean checkConnected() {
    	throw new UnsupportedOperationException();
    }
    
    private void onDeviceError(Byte error) {
    	// Setting the flag makes a running blow timer stop at its next 100 ms tick without
    	// reporting analysis.
    	blowAborted = true;
    	deviceListener.BACtrackError(error);
    }

}
