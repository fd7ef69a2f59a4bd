package com.example.bluetoothfinder;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.DataInputStream;

/**
 * Does Unity's part, as a game script would: launches BluetoothMain, finds, pairs with and talks to one peer.
 * Robolectric's Bluetooth shadows act as the Android system and the peer device.
 * Run: mvn -q test -Dtest=UnityExample [-Dname=HC-05 -Daddress=00:11:22:33:44:55 -Dmessage=SGVsbG8= -Dreply=UGVlcg==]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws Exception {
        String name = System.getProperty("name", "HC-05");
        String address = System.getProperty("address", "00:11:22:33:44:55");
        String message = System.getProperty("message", "SGVsbG8=");
        String reply = System.getProperty("reply", "UGVlcg==");

        // Android launches the app's main activity; the game script sets the plug-in up
        BluetoothMain activity = Robolectric.buildActivity(BluetoothMain.class).setup().get();
        BluetoothMain plugin = BluetoothMain.instance();
        plugin.setContext(activity, "BluetoothManager", 16);
        plugin.BluetoothEnable();
        plugin.StartFindBluetooth();

        // The system finds the peer
        BluetoothDevice peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowPeer = shadowOf(peer);
        shadowPeer.setName(name);
        shadowPeer.setUuids(new ParcelUuid[] {ParcelUuid.fromString(plugin.UUIDown)});
        shadowPeer.setCreatedBond(true);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
        shadowOf(Looper.getMainLooper()).idle();

        // The game pairs; the system reports the bond complete, and the plug-in connects
        plugin.pairDevice(name, address);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, peer)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);  // the plug-in connects on a thread of its own

        // The game sends; the peer reads one packet and answers with one of its own
        plugin.SendMessage(message);
        byte[] packet = new byte[16];
        new DataInputStream(shadowOf(plugin.ClientSocket).getOutputStreamSink()).readFully(packet);
        StringBuilder hex = new StringBuilder("Peer received:");
        for (byte b : packet) hex.append(String.format(" %02X", b));
        System.out.println(hex);
        byte[] answer = new byte[16];
        answer[0] = (byte) 0xFE;
        byte[] payload = Base64.decode(reply, Base64.DEFAULT);
        System.arraycopy(payload, 0, answer, 1, payload.length);
        shadowOf(plugin.ClientSocket).getInputStreamFeeder().write(answer);
        Thread.sleep(500);

        plugin.Disconnect();
    }
}
