/*
 * Runs the plug-in end to end under Robolectric and prints what each side sees, without asserting
 * anything. It enables the adapter and sets up a fake peer whose scan record names the service and
 * whose GATT connection serves OTHER_UID. Init and Search then run, and the main looper is idled
 * so the scan, connection, read and write finish. Next it replays the peer's own read and write
 * against the plug-in's static gattServer, and StopSearch ends the Bluetooth part. Last, an
 * install-referrer broadcast is sent and ReferrerReceiver's stored value is printed. Order matters
 * here: gattServer exists only after Init, and posted callbacks run only when the main looper is
 * idled.
 */
package com.obvotra.bluetoothplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obvotra.alchro.refferer_receiver.ReferrerReceiver;
import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowLog;

/**
 * Example that starts the plug-in: it plays its hosts under Robolectric, in the order a game
 * would. Robolectric is the phone, this class is Unity, and Robolectric's Bluetooth shadows play
 * one other phone running the plug-in and the store that sends the install referrer. It asserts
 * nothing; JUnit's runner is only how Robolectric starts. Run: mvn -q test -Dtest=UnityHost
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	/**
	 * These must match the UUIDs the plug-in uses, because the peer's service and the
	 * advertisement are built from them and gattServer is looked up by them.
	 */
	static final UUID SERVICE = UUID.fromString("1036d7bc-7f79-4116-b648-134957a29414");
	static final UUID CHAR = UUID.fromString("30c2601e-ad48-45d6-b648-4293d22fd7f7");
	static final String OTHER_ADDRESS = "5C:F3:70:12:34:56";
	/**
	 * This is the value the peer serves on CHAR and later writes to our server, so it should show
	 * up in the Unity log lines.
	 */
	static final String OTHER_UID = "7b2e90c4d153";

	@Test
	public void run()
	{
		// Sends android.util.Log output to the console, including the messages the stub
		// UnityPlayer logs.
		ShadowLog.stream = System.out;

		// The phone: Bluetooth on, with an ordinary name.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BluetoothAdapter adapter = ((BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		adapter.setName("Kenji's Phone");

		// The other phone: it advertises the service and serves its uid once connected.
		BluetoothDevice other = ShadowBluetoothDevice.newInstance(OTHER_ADDRESS);
		shadowOf(other).setName("Other");
		// Runs when the plug-in connects to this device. It gives the connection a discoverable
		// service whose readable, writable CHAR holds OTHER_UID, then reports the connection as
		// made.
		shadowOf(other).setGattConnectionInterceptor(gatt -> {
			BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHAR,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
			characteristic.setValue(OTHER_UID);
			service.addCharacteristic(characteristic);
			shadowOf(gatt).addDiscoverableService(service);
			shadowOf(gatt).notifyConnection(OTHER_ADDRESS);
		});
		// Its scan record: the service UUID (AD type 0x07, little-endian), zero-padded as a phone reports it.
		ByteBuffer advertisement = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN);
		// The length 17 counts the type byte plus 16 UUID bytes. Writing the low long and then the
		// high long in little-endian order puts the UUID's bytes fully reversed. That uses 18
		// bytes in all and leaves the rest of the 62 zero.
		advertisement.put((byte)17).put((byte)0x07).putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
		// Queues the record so the plug-in's next scan reports the peer, at -60 dBm.
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(other, ScanRecord.parseFromBytes(advertisement.array()), -60, 0));

		// Unity.
		UnityPlayer.currentActivity = activity;
		// With this name, Unity messages are logged as BluetoothManager.<method>(<message>).
		BluetoothPlugin.gameObject = "BluetoothManager";
		System.out.println("Unity: Init() = " + BluetoothPlugin.Init());
		BluetoothPlugin.Search();
		// Runs the callbacks Search set off: scan result, connect, service discovery, read and
		// write.
		shadowOf(Looper.getMainLooper()).idle();
		// This is the one connection the plug-in opened to the peer.
		BluetoothGatt gatt = shadowOf(other).getBluetoothGatts().get(0);
		System.out.println("Other phone: we wrote " + new String(shadowOf(gatt).getLatestWrittenBytes()) + " to it, connected = " + shadowOf(gatt).isConnected());

		// The other phone as a client of our GATT server: it reads our uid and writes its own.
		ShadowBluetoothGattServer server = shadowOf(BluetoothPlugin.gattServer);
		BluetoothGattCharacteristic ours = BluetoothPlugin.gattServer.getService(SERVICE).getCharacteristic(CHAR);
		// Offset 0 asks for the whole value, and the plug-in's reply is the first recorded
		// response.
		server.getGattServerCallback().onCharacteristicReadRequest(other, 1, 0, ours);
		System.out.println("Other phone: read " + new String(server.getResponses().get(0)) + " from us");
		// This write needs a response, and the plug-in passes the written uid on to Unity as
		// OnCharacteristicRead.
		server.notifyOnCharacteristicWriteRequest(other, 2, ours, false, true, 0, OTHER_UID.getBytes());

		// Stops scanning and advertising before the referrer part begins.
		BluetoothPlugin.StopSearch();

		// The store.
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER");
		referrer.putExtra("referrer", "utm_source=example&utm_medium=bluetooth");
		System.out.println("Store: sends " + referrer.getAction() + " with referrer=" + referrer.getStringExtra("referrer"));
		activity.sendBroadcast(referrer);
		// The broadcast reaches the receiver only once the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		// Prints the referrer extra the receiver stored.
		System.out.println("Unity: GetReferrerString() = " + ReferrerReceiver.GetReferrerString());
	}
}
