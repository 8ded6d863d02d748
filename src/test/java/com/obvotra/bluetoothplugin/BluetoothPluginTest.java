/*
 * Tests the plug-in's Bluetooth calls against Robolectric's shadows, with the stub UnityPlayer
 * logging each message it would send to Unity. setUp gives every test a fresh activity, the game
 * object name and an enabled adapter. tearDown calls StopSearch so no scan or advertisement
 * carries over, since the plug-in keeps its state in static fields. record and peer fake other
 * phones: record builds a scan record from RECORD_HEAD, and peer queues that record as a scan
 * result and answers a connection with a service holding a given value. The checks go through
 * logged, which searches the log, and through the shadows of the gatt, server and advertiser.
 */
package com.obvotra.bluetoothplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPluginTest {
	static final UUID SERVICE = UUID.fromString("1036d7bc-7f79-4116-b648-134957a29414");
	static final UUID CHAR = UUID.fromString("30c2601e-ad48-45d6-b648-4293d22fd7f7");
	/** Flags, then SERVICE as a complete list of 128-bit UUIDs, little-endian. */
	static final byte[] RECORD_HEAD = {2, 0x01, 0x06, 17, 0x07,
		0x14, (byte)0x94, (byte)0xa2, 0x57, 0x49, 0x13, 0x48, (byte)0xb6, 0x16, 0x41, 0x79, 0x7f, (byte)0xbc, (byte)0xd7, 0x36, 0x10};

	/**
	 * The adapter of the current test's activity; peer queues scan results on its scanner.
	 */
	BluetoothAdapter adapter;

	@Before
	public void setUp()
	{
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		BluetoothPlugin.gameObject = "Bluetooth";
		adapter = ((BluetoothManager)UnityPlayer.currentActivity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		// A name of ordinary length, which must not push the advertisement past 31 bytes.
		adapter.setName("Kenji's Phone");
	}

	@After
	public void tearDown()
	{
		BluetoothPlugin.StopSearch();
	}

	/**
	 * Returns true if any entry logged under tag has exactly msg as its message; a partial match
	 * does not count.
	 */
	static boolean logged(String tag, String msg)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.equals(msg))
				return true;
		return false;
	}

	/** A scan record of {@code size} bytes: RECORD_HEAD with its UUID's first byte set to {@code first}, then zero padding. */
	static byte[] record(int size, byte first)
	{
		byte[] record = new byte[size];
		// RECORD_HEAD has 21 bytes. So record(31, b) is the head plus 10 zero bytes, record(30, b)
		// is the head plus 9, and any size under 21 cuts the head short.
		System.arraycopy(RECORD_HEAD, 0, record, 0, Math.min(size, RECORD_HEAD.length));
		// Index 5 is the UUID's first byte, coming after the five header bytes. Any value other
		// than RECORD_HEAD's own 0x14 gives a UUID other than SERVICE.
		record[5] = first;
		return record;
	}

	/** A peer running the plug-in, found by the next scan with {@code record}, that serves {@code value} once connected. */
	BluetoothDevice peer(String address, byte[] record, String value)
	{
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		// The interceptor is what completes the connection. The pending device in the search test
		// has none, so its connection never completes.
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHAR,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
			characteristic.setValue(value);
			service.addCharacteristic(characteristic);
			shadowOf(gatt).addDiscoverableService(service);
			shadowOf(gatt).notifyConnection(address);
		});
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0));
		return device;
	}

	@Test
	public void initNeedsAnEnabledAdapterAndBuildsTheService()
	{
		shadowOf(adapter).setEnabled(false);
		assertFalse(BluetoothPlugin.Init());

		// This is a static switch on the shadow class. It is set back to true at once so the next
		// Init, and later tests, see a supported adapter.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertFalse(BluetoothPlugin.Init());
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);

		shadowOf(adapter).setEnabled(true);
		assertTrue(BluetoothPlugin.Init());
		// Init also builds the server's service with CHAR on it.
		assertNotNull(BluetoothPlugin.gattServer.getService(SERVICE).getCharacteristic(CHAR));
	}

	@Test
	public void searchAdvertisesAndSwapsUidsWithAPeerOfTheService()
	{
		// Only this peer should be connected. other's UUID differs in its first byte. tooShort has
		// the right bytes in a 30-byte record, which the plug-in is expected to pass over, while
		// it accepts 31.
		BluetoothDevice match = peer("00:11:22:33:44:55", record(31, (byte)0x14), "peer-uid");
		BluetoothDevice other = peer("00:11:22:33:44:66", record(31, (byte)0x15), "other");
		BluetoothDevice tooShort = peer("00:11:22:33:44:77", record(30, (byte)0x14), "short");
		// A peer whose connection is still pending when its next advertisement comes.
		BluetoothDevice pending = ShadowBluetoothDevice.newInstance("00:11:22:33:44:99");
		// Two advertisements come from a device with no interceptor, at -50 and -49 dBm. The
		// second arrives while the first connection is still pending, and the test expects only
		// one connection.
		for (int rssi = -50; rssi < -48; rssi++)
			shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(pending, ScanRecord.parseFromBytes(record(31, (byte)0x14)), rssi, 0));

		assertTrue(BluetoothPlugin.Init());
		BluetoothPlugin.Search();
		// Lets the posted scan and GATT callbacks run.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(logged("BluetoothPlugin", "Success"));
		assertEquals(SERVICE, shadowOf(BluetoothPlugin.advertiser).getLastAdvertisingData().getServiceUuids().get(0).getUuid());
		// The peer's value reaches Unity through the stub as Bluetooth.OnCharacteristicRead, where
		// Bluetooth is the game object set in setUp.
		assertTrue(logged("Unity", "Bluetooth.OnCharacteristicRead(peer-uid)"));
		BluetoothGatt gatt = shadowOf(match).getBluetoothGatts().get(0);
		// The plug-in writes to the peer the same bytes its own server answers reads with (see the
		// next test), then disconnects and closes.
		assertArrayEquals("1614023ea1a9".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
		assertFalse(shadowOf(gatt).isConnected());
		assertTrue(shadowOf(gatt).isClosed());
		assertEquals(1, shadowOf(pending).getBluetoothGatts().size());
		assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
		assertTrue(shadowOf(tooShort).getBluetoothGatts().isEmpty());
	}

	@Test
	public void serverAnswersReadsFromTheOffsetAndPassesWritesToUnity()
	{
		assertTrue(BluetoothPlugin.Init());
		ShadowBluetoothGattServer server = shadowOf(BluetoothPlugin.gattServer);
		BluetoothGattServerCallback callback = server.getGattServerCallback();
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:88");
		BluetoothGattCharacteristic characteristic = BluetoothPlugin.gattServer.getService(SERVICE).getCharacteristic(CHAR);

		// On the 12-byte value, offsets 0, 4 and 12 give all of it, its last 8 bytes, and an empty
		// array. So a read at the very end returns nothing rather than failing.
		callback.onCharacteristicReadRequest(device, 1, 0, characteristic);
		callback.onCharacteristicReadRequest(device, 2, 4, characteristic);
		callback.onCharacteristicReadRequest(device, 3, 12, characteristic);
		List<byte[]> responses = server.getResponses();
		assertArrayEquals("1614023ea1a9".getBytes(), responses.get(0));
		assertArrayEquals("023ea1a9".getBytes(), responses.get(1));
		assertArrayEquals(new byte[0], responses.get(2));

		// The arguments are request 4, not a prepared write, response needed, and offset 0.
		server.notifyOnCharacteristicWriteRequest(device, 4, characteristic, false, true, 0, "peer-uid".getBytes());
		assertTrue(logged("Unity", "Bluetooth.OnCharacteristicRead(peer-uid)"));
		responses = server.getResponses();
		assertEquals(4, responses.size());
		// The write is acknowledged with a fourth response that carries no value.
		assertNull(responses.get(3));
	}

	@Test
	public void stopSearchStopsScanAndAdvertising()
	{
		assertTrue(BluetoothPlugin.Init());
		BluetoothLeAdvertiser advertiser = BluetoothPlugin.advertiser;
		BluetoothPlugin.Search();
		// One advertisement is running after Search. StopSearch brings the count to zero, clears
		// the active scans and resets isScan.
		assertEquals(1, shadowOf(advertiser).getAdvertisementRequestCount());

		BluetoothPlugin.StopSearch();
		assertEquals(0, shadowOf(advertiser).getAdvertisementRequestCount());
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
		assertFalse(BluetoothPlugin.isScan);
	}
}
