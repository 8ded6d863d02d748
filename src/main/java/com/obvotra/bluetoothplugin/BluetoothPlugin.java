/*
 * Runs a static Bluetooth LE peer exchange for Unity: each device can act as a GATT server and as
 * a GATT client at once. Init gets the adapter, opens the server and, on API 21 and later, builds
 * the scan and advertise callbacks; the service, characteristic and advertise data are set up only
 * when multiple advertisement is supported. Search then advertises and scans. A scan hit carrying
 * SERVICE_UUID starts a client chain: connect, discover, read, send the value to Unity, write uid,
 * disconnect. The server side answers reads with uid and passes written values to Unity. All state
 * lives in static fields, so Init must succeed before the other calls.
 */
package com.obvotra.bluetoothplugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class BluetoothPlugin {
	///<summary>
    ///サービスUUID
    ///</summary>
    private static final String SERVICE_UUID = "1036d7bc-7f79-4116-b648-134957a29414";

    ///<summary>
    ///キャラクタリスティックUUID
    ///</summary>
    private static final String CHAR_UUID = "30c2601e-ad48-45d6-b648-4293d22fd7f7";

	/**
	 * This value is sent to peers both ways: as the server's read reply and as the client's write
	 * after a read.
	 */
	static String uid = "1614023ea1a9";
	static BluetoothAdapter adapter;
	static BluetoothManager manager;
	static BluetoothLeAdvertiser advertiser;
	static BluetoothLeScanner scanner;
	/**
	 * This field and scanCallback are typed Object and cast at each use; Init assigns them only on
	 * the API 21 and later path.
	 */
	static Object advertiseCallback;
	static Object scanCallback;
	static AdvertiseData advertiseData;
	static AdvertiseSettings settings;
	static BluetoothGattServer gattServer;
	/**
	 * True only when the adapter supports multiple advertisement; it gates service registration
	 * and both advertising calls.
	 */
	static boolean isPeripheral = false;
	/**
	 * Set by StartScan, cleared by StopScan and by scan failure, so repeated start or stop calls
	 * do nothing.
	 */
	static boolean isScan = false;
	/**
	 * This is the Unity object that gets OnCharacteristicRead messages, both for values this
	 * client reads and for values peers write to this server.
	 */
	static String gameObject;
	/**
	 * Addresses of peers with an open client connection; a peer is connected again only once it closes.
	 */
	static Set<String> connecting = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Returns false with no adapter or a disabled one; below API 21 it returns true but sets no
	 * advertiser, server or callbacks.
	 */
	static boolean Init()
	{
		Context context = UnityPlayer.currentActivity.getApplicationContext();

		manager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = manager.getAdapter();
		if(adapter == null)
		{
			Log.d("BluetoothPlugin", "adapter is null");
			return false;
		}
		if(adapter.isEnabled() == false)
		{
			Log.d("BluetoothPlugin", "adapter is disable");
			return false;
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			isPeripheral = adapter.isMultipleAdvertisementSupported();
			advertiser = adapter.getBluetoothLeAdvertiser();
			// A repeated Init closes the earlier server first, so only one stays open.
			if(gattServer != null)
				gattServer.close();
			gattServer = manager.openGattServer(context, bluetoothGattServerCallback);
			if(isPeripheral)
			{
				BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
				BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(CHAR_UUID),
					//Read/WriteできるCharacteristicを作成
					BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
					BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

				service.addCharacteristic(characteristic);
				// サービス把登録
				gattServer.addService(service);

				AdvertiseSettings.Builder settingBuilder = new AdvertiseSettings.Builder();
				settingBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER);
				settingBuilder.setConnectable(true);
				// A timeout of 0 keeps advertising until StopAdvertising.
				settingBuilder.setTimeout(0);
				settingBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_LOW);
				settings = settingBuilder.build();

				AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
				// The name is left out: with it, most names take the data past its 31 bytes.
				dataBuilder.setIncludeDeviceName(false);
				dataBuilder.addServiceUuid(new ParcelUuid(UUID.fromString(SERVICE_UUID)));
				advertiseData = dataBuilder.build();
			}

			// Newer scan results are fed into the legacy leScanCallback, so both API paths share
			// one filter and connect step.
			scanCallback = new ScanCallback()
			{
				@Override
				public void onScanResult(int callbackType, ScanResult result)
				{
	                super.onScanResult(callbackType,result);
					leScanCallback.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
	            }

	            @Override
	            public void onScanFailed(int intErrorCode)
	            {
					super.onScanFailed(intErrorCode);
					// Clearing the flag lets a later StartScan try again.
					isScan = false;
	            }
        	};
			if(scanCallback == null)
				Log.d("BluetoothPlugin", "scanCallback is null");
			advertiseCallback = new AdvertiseCallback()
			{
				@Override
		        public void onStartSuccess(AdvertiseSettings settingsInEffect)
				{
            		super.onStartSuccess(settingsInEffect);
					Log.d("BluetoothPlugin", "Success");
		        }
				@Override
        		public void onStartFailure(int errorCode)
				{
            		super.onStartFailure(errorCode);
					Log.d("BluetoothPlugin", "Failure:"+errorCode);
		        }
	       	};
		}

		return true;
	}

	static void StartAdvertising()
	{
		Log.d("BluetoothPlugin", "StartAdvertising:"+isPeripheral);
		if(isPeripheral && advertiser != null)
			advertiser.startAdvertising(settings, advertiseData, (AdvertiseCallback)advertiseCallback);
    }

	static void StopAdvertising()
	{
        Log.d("BluetoothPlugin", "StopAdvertising:"+isPeripheral);
		// This tears down the server and nulls advertiser, so StartAdvertising does nothing until
		// Init runs again.
		if(isPeripheral)
		{
			if(gattServer != null) {
				gattServer.clearServices();
				gattServer.close();
				gattServer = null;
			}
			if(advertiser != null) {
				advertiser.stopAdvertising((AdvertiseCallback)advertiseCallback);
				advertiser = null;
			}
		}
	}

	static void StartScan()
	{
		Log.d("BluetoothPlugin", "StartScan:"+isScan);
		if(isScan)
			return;

		isScan = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The scanner is fetched on each start, and StopScan stops this same instance.
			scanner = adapter.getBluetoothLeScanner();
			scanner.startScan((ScanCallback)scanCallback);
		}
		else {
		 	adapter.startLeScan(leScanCallback);
		}
	}

	static void StopScan()
	{
		Log.d("BluetoothPlugin", "StopScan:"+isScan);
		if(isScan == false)
			return;
		isScan = false;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			scanner.stopScan((ScanCallback)scanCallback);
		}
		else {
			adapter.stopLeScan(leScanCallback);
		}
	}

	private static BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback()
	{
    	@Override
    	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			device.getUuids();
			String uuid = GetUUID(scanRecord);
			String msg = "name="+device.getName()+", bondStatus="+device.getBondState()+", address="+device.getAddress()+", type"+device.getType()+", uuid="+uuid;
			Log.d("BluetoothPlugin", msg);
			// Only peers advertising our service, and not already connected, are connected.
			// autoConnect is false, so this is a direct connect.
			if(SERVICE_UUID.equals(uuid) && connecting.add(device.getAddress()))
			{
				Log.d("BluetoothPlugin", "Connect:"+ device.getName());
				// Replies go to gattCallback.
				device.connectGatt(UnityPlayer.currentActivity.getApplicationContext(), false, gattCallback);
			}
		}
	};

    // Reads the 128-bit service UUID (AD type 0x07, little-endian) from the first 31 bytes of the scan record
    private static String GetUUID(byte[] scanRecord)
	{
		// An empty result never equals SERVICE_UUID, so such devices are skipped.
		String uuid = "";
		int size = scanRecord.length;
		// Records of 30 bytes or fewer return "".
		if(size > 30)
		{
			// Walks the length-type-data entries that start in the first 31 bytes. For example,
			// "02 01 06" gives len 2 and type 1, so i moves to 3. Then "11 07 ..." gives len 17
			// and type 0x07, so the UUID is read from bytes 5 to 20.
			for(int i=0; i < 31; )
			{
				if (i + 1 >= size)
					break;
				int len = scanRecord[i] & 0xff;
				// The type is not masked, so it compares as a signed byte; 0x07 is positive, so
				// the match holds.
				int stype = scanRecord[i + 1];
				if (stype == ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE)
				{
					int pos = i+2;
					// All 16 UUID bytes, from pos to pos+15, must lie inside the array.
					if (pos + 15 >= size)
						break;
					String byte15 = IntToHex2(scanRecord[pos + 15] & 0xff);
					String byte14 = IntToHex2(scanRecord[pos + 14] & 0xff);
					String byte13 = IntToHex2(scanRecord[pos + 13] & 0xff);
					String byte12 = IntToHex2(scanRecord[pos + 12] & 0xff);
					String byte11 = IntToHex2(scanRecord[pos + 11] & 0xff);
					String byte10 = IntToHex2(scanRecord[pos + 10] & 0xff);
					String byte9 = IntToHex2(scanRecord[pos + 9] & 0xff);
					String byte8 = IntToHex2(scanRecord[pos + 8] & 0xff);
					String byte7 = IntToHex2(scanRecord[pos + 7] & 0xff);
					String byte6 = IntToHex2(scanRecord[pos + 6] & 0xff);
					String byte5 = IntToHex2(scanRecord[pos + 5] & 0xff);
					String byte4 = IntToHex2(scanRecord[pos + 4] & 0xff);
					String byte3 = IntToHex2(scanRecord[pos + 3] & 0xff);
					String byte2 = IntToHex2(scanRecord[pos + 2] & 0xff);
					String byte1 = IntToHex2(scanRecord[pos + 1] & 0xff);
					String byte0 = IntToHex2(scanRecord[pos] & 0xff);
					// The bytes are reversed from little-endian order and grouped 8-4-4-4-12.
					// IntToHex2 writes lowercase, so the result can match SERVICE_UUID with
					// equals.
					uuid = (byte15 + byte14 + byte13 + byte12) + "-" + (byte11 + byte10) + "-" + (byte9 + byte8) + "-" + (byte7 + byte6) + "-" + (byte5 + byte4 + byte3 + byte2 + byte1 + byte0);
					break;
				}
				// This skips the length byte plus len bytes; a length of 0 still moves i on by
				// one.
				i += len + 1;
			}
		}
		return uuid;
	}

	/**
	 * Makes two lowercase hex digits with a leading zero, for example 10 gives "0a" and 255 gives
	 * "ff".
	 */
	private static String IntToHex2(int i)
	{
		char hex_2[] = { Character.forDigit((i >> 4) & 0x0f,16),Character.forDigit(i&0x0f, 16)};
		return new String(hex_2);
	}

	 private static BluetoothGattCallback gattCallback = new BluetoothGattCallback()
	 {
		 @Override
		 public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		 {
			 super.onConnectionStateChange(gatt, status, newState);
			 Log.d("BluetoothPlugin", "onConnectionStateChange:"+newState);
			 // Starts the client chain: discover services, read the characteristic, write uid,
			 // then disconnect. A disconnect closes the client and frees the peer for a new connect.
			 if (newState == BluetoothProfile.STATE_CONNECTED)
			 {
				 Log.d("BluetoothPlugin", "discoverServices");
				 gatt.discoverServices();
			 }
			 else if (newState == BluetoothProfile.STATE_DISCONNECTED)
			 {
				 // Removing the address lets the next matching scan hit connect to this peer
				 // again.
				 gatt.close();
				 connecting.remove(gatt.getDevice().getAddress());
			 }
		 }

		 @Override
		 public void onServicesDiscovered(BluetoothGatt gatt, int status)
		 {
			 super.onServicesDiscovered(gatt, status);
			 // If discovery fails or the service or characteristic is missing, this callback
			 // requests nothing further.
			 if (status == BluetoothGatt.GATT_SUCCESS)
			 {
				 // サービス得ます
				 BluetoothGattService service = gatt.getService(UUID.fromString(SERVICE_UUID));
				 if (service != null)
				 {
					 // キャラクタリスティック得ます
					 BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(CHAR_UUID));
					 if (characteristic != null)
					 {
						 boolean ret = gatt.readCharacteristic(characteristic);
						 Log.d("BluetoothPlugin", "readCharacteristic:"+ret);
					 }
				 }
			 }
		 }

		 @Override
		 public void onCharacteristicRead(BluetoothGatt gatt,
		     BluetoothGattCharacteristic characteristic, int status)
		 {
			 if (status != BluetoothGatt.GATT_SUCCESS)
			 {
				 // The disconnect leads to onConnectionStateChange, which closes the client and
				 // frees the address.
				 gatt.disconnect();
				 return;
			 }
			 Log.d("BluetoothPlugin", new String(characteristic.getValue()));
			 // The bytes become a string in the platform default charset for Unity.
			 UnityPlayer.UnitySendMessage(gameObject, "OnCharacteristicRead", new String(characteristic.getValue()));
			 // The same characteristic object is reused to write this device's uid back to the
			 // peer.
			 characteristic.setValue(uid.getBytes());
			 boolean ret = gatt.writeCharacteristic(characteristic);
			 Log.d("BluetoothPlugin", "writeCharacteristic:"+ret);
		 }

		 @Override
		 public void onCharacteristicWrite(BluetoothGatt gatt,
			 BluetoothGattCharacteristic characteristic, int status)
		 {
			 Log.d("BluetoothPlugin", "onCharacteristicWrite: "+status);
			 // The switch only logs; any other status gets just the first log line before the
			 // disconnect.
			 switch (status)
			 {
				 case BluetoothGatt.GATT_SUCCESS:
				 {
					 Log.d("BluetoothPlugin", "onCharacteristicWrite: GATT_SUCCESS");
					 Log.d("BluetoothPlugin", new String(characteristic.getValue()));
					 break;
				 }
				 case BluetoothGatt.GATT_FAILURE:
				 {
					 Log.e("BluetoothPlugin", "onCharacteristicWrite: GATT_FAILURE");
					 break;
				 }
				 case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
				 {
					 Log.e("BluetoothPlugin", "onCharacteristicWrite: GATT_REQUEST_NOT_SUPPORTED");
					 break;
				 }
				 case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
				 {
					 Log.e("BluetoothPlugin", "onCharacteristicWrite: GATT_WRITE_NOT_PERMITTED");
					 break;
				 }
			 }
			 // Every write result ends the connection.
			 gatt.disconnect();
		 }
	 };

	static BluetoothGattServerCallback bluetoothGattServerCallback = new BluetoothGattServerCallback()
	{
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic)
		{
            // Reads are served in slices by offset. With a 12-character uid, offset 0 returns all
            // of it, offset 5 returns the last 7 characters, and offset 12 or more returns an
            // empty value. Character and byte offsets line up because uid is ASCII.
            if (offset < uid.length())
			{
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, uid.substring(offset).getBytes());
            }
			else
			{
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, "".getBytes());
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value)
		{
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);

            if (value != null)
			{
                Log.d("BluetoothPlugin", "value ~ " + new String(value));
            }
			// Written values go to the same Unity method as client reads, so Unity handles both
			// directions alike.
			UnityPlayer.UnitySendMessage(gameObject, "OnCharacteristicRead", new String(value));
            // The reply echoes the offset with no value.
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
        }

	};

	/**
	 * Each half checks its own guard, so on a non-peripheral device this only scans.
	 */
	static void Search()
	{
		Log.d("BluetoothPlugin", "Search");
		StartAdvertising();
		StartScan();
	}

	/**
	 * This undoes Search; advertising needs Init again before a later Search.
	 */
	static void StopSearch()
	{
		Log.d("BluetoothPlugin", "StopSearch");
		StopAdvertising();
		StopScan();
	}
}
