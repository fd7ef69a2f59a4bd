/*
 * Drives BluetoothMain under Robolectric, with the framework's Bluetooth shadows acting as the
 * system and the peer, and checks what reaches the game. setUp builds the activity, takes the
 * plug-in from BluetoothMain.instance(), sets it up with the game object name BluetoothManager and
 * eight-byte buffers, and captures System.out, where UnityPlayer.UnitySendMessage prints each game
 * message as GameObject.Method(message). The helpers act the other side: broadcast delivers system
 * intents and runs the main looper, found and connected bring the plug-in to a discovered or
 * connected peer, and peerSends and peerReads move raw bytes through the shadow socket. awaitUnity
 * waits for messages that the plug-in sends from its own threads, and most tests that connect end
 * with Disconnect.
 */
package com.example.bluetoothfinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothMainTest {
    private static final String NAME = "HC-05";
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Collects every line that UnityPlayer.UnitySendMessage prints once setUp has redirected
     * System.out here, so assertions search this text for GameObject.Method(message).
     */
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private PrintStream stdout;
    private BluetoothMain main;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        stdout = System.out;
        // Autoflush is on so each printed line lands in the buffer at once, including lines
        // printed by the plug-in's worker threads while awaitUnity polls.
        System.setOut(new PrintStream(unity, true));
        Robolectric.buildActivity(BluetoothMain.class).setup();
        // The tests rely on instance() returning the activity that buildActivity just created,
        // which is why the same object is passed to setContext as its own context.
        main = BluetoothMain.instance();
        // The third argument sets the buffer size that the setup test checks (8), and with it the
        // packet length that peerReads and the receive tests expect.
        main.setContext(main, "BluetoothManager", 8);
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @After
    public void tearDown() {
        // Restores the real stdout, without which later output would keep going into this test's
        // buffer.
        System.setOut(stdout);
    }

    // The system and the peer, as Robolectric's shadows let a test act them

    private BluetoothDevice peer() {
        BluetoothDevice peer = adapter.getRemoteDevice(ADDRESS);
        shadowOf(peer).setName(NAME);
        // Advertises the plug-in's own UUIDown as the peer's service, so the RFCOMM sockets that
        // tests create use the same service UUID as the plug-in.
        shadowOf(peer).setUuids(new ParcelUuid[] {ParcelUuid.fromString(main.UUIDown)});
        return peer;
    }

    private void broadcast(Intent intent) {
        main.sendBroadcast(intent);
        // sendBroadcast only queues delivery on the main looper; idle runs it, so the plug-in's
        // receivers have handled the intent before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothDevice found() {
        main.StartFindBluetooth();
        BluetoothDevice peer = peer();
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
        return peer;
    }

    private void bondState(BluetoothDevice device, int previous, int state) {
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }

    private BluetoothSocket connected() throws Exception {
        // Reporting the peer as already bonded makes pairDevice connect at once instead of bonding
        // first, as the second pairing test shows.
        shadowOf(adapter).setBondedDevices(Set.of(peer()));
        main.pairDevice(NAME, ADDRESS);
        return main.ClientSocket;
    }

    private void awaitUnity(String message) throws InterruptedException {
        // Polls for up to 100 × 50 ms = 5 s, long enough for the one-second delayed connect in the
        // bonding test.
        for (int i = 0; i < 100 && !unity.toString().contains(message); i++) Thread.sleep(50);
        assertTrue(unity.toString(), unity.toString().contains(message));
    }

    private byte[] peerReads(BluetoothSocket socket) throws IOException {
        byte[] packet = new byte[8];
        // readFully blocks until all eight bytes the plug-in wrote to the socket are there, so a
        // short write would hang the test rather than pass.
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(packet);
        return packet;
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        // The cast keeps the low eight bits, so 0xFE (254) is stored as -2, the same byte the
        // plug-in writes.
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    private void peerSends(BluetoothSocket socket, int... values) throws IOException {
        shadowOf(socket).getInputStreamFeeder().write(bytes(values));
    }

    private static String message(int... payload) {
        // Base64.DEFAULT ends its output with a newline, so this matches only if the plug-in
        // encodes the payload with the same flags.
        return "BluetoothManager.GBt_OnMessage(" + Base64.encodeToString(bytes(payload), Base64.DEFAULT) + ")";
    }

    // 1. set up

    @Test
    public void setContextAsksForLocationAndRegistersThePairingReceiver() {
        // setContext is expected to have asked for fine location and registered receivers on the
        // application for bond changes, pairing requests and link loss.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)));
        assertEquals(adapter, main.adapter);
        // Both buffers take their length from the size passed to setContext in setUp.
        assertEquals(8, main.ReadBuffer.length);
        assertEquals(8, main.SendBuffer.length);
    }

    // 2. radio power

    @Test
    public void bluetoothTurnsOnAndOff() {
        main.BluetoothEnable();
        assertTrue(main.IsBluetoothOn());
        main.BluetoothDisable();
        assertFalse(main.IsBluetoothOn());
    }

    @Test
    public void bluetoothDisableIsRefusedWhileASocketIsOpen() throws Exception {
        main.BluetoothEnable();
        connected();
        // With a socket open, the disable request is expected to be ignored and the radio to stay
        // on.
        main.BluetoothDisable();
        assertTrue(main.IsBluetoothOn());
        main.Disconnect();
    }

    // 3. discovery

    @Test
    public void discoveryReportsEachFoundDevice() {
        main.BluetoothEnable();
        found();
        assertTrue(adapter.isDiscovering());
        // A found device reaches the game as address|name, here 00:11:22:33:44:55|HC-05, together
        // with a toast.
        assertTrue(unity.toString().contains("BluetoothManager.GBt_OnDeviceFounded(" + ADDRESS + "|" + NAME + ")"));
        assertEquals("Found device " + NAME, ShadowToast.getTextOfLatestToast());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Discovery start and finish are sent through the same GBt_OnDeviceFounded method, with
        // the action name as the message.
        assertTrue(unity.toString().contains("BluetoothManager.GBt_OnDeviceFounded(ACTION_DISCOVERY_STARTED)"));
        assertTrue(unity.toString().contains("BluetoothManager.GBt_OnDeviceFounded(ACTION_DISCOVERY_FINISHED)"));
        main.StopFindBluetooth();
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void discoveryAsksToTurnBluetoothOnWhenItIsOff() {
        main.BluetoothDisable();
        main.StartFindBluetooth();
        // With the radio off, discovery is expected to ask the user to enable Bluetooth rather
        // than start scanning.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    // 4. pair and connect

    @Test
    public void aFoundDeviceIsBondedThenConnected() throws Exception {
        BluetoothDevice peer = found();
        // setCreatedBond(true) makes the shadow's createBond succeed, so pairDevice leaves the
        // peer bonded.
        shadowOf(peer).setCreatedBond(true);
        main.pairDevice(NAME, ADDRESS);
        assertEquals(BluetoothDevice.BOND_BONDED, peer.getBondState());
        shadowOf(peer).setUuids(null);  // not cached yet, just after pairing
        BluetoothSocket spp = peer.createRfcommSocketToServiceRecord(UUID.fromString(main.UUIDown));
        // The plug-in's connect is expected to block here until the helper thread unblocks it a
        // second later.
        shadowOf(spp).blockConnect();  // the peer is slow to answer; let it answer in a second
        new Thread(() -> {
            try { Thread.sleep(1000); } catch (InterruptedException e) { }
            shadowOf(spp).unblockConnect();
        }).start();
        bondState(peer, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        assertEquals("Paired", ShadowToast.getTextOfLatestToast());
        // The bond broadcast has already returned while connect is still blocked, so no
        // GBt_OnConnected yet shows the connect ran off the main thread.
        assertFalse("the main thread waited for connect", unity.toString().contains("GBt_OnConnected"));
        awaitUnity("BluetoothManager.GBt_OnConnected(empty)");
        assertTrue(main.ClientSocket.isConnected());
        main.Disconnect();
    }

    @Test
    public void pairDeviceConnectsABondedDeviceAtOnceAndDoesNotBondAnUnknownOne() throws Exception {
        BluetoothDevice peer = found();
        shadowOf(peer).setCreatedBond(true);
        // A name that does not match the peer's is expected to neither bond nor connect, even
        // though the address matches.
        main.pairDevice("Other", ADDRESS);
        assertEquals(BluetoothDevice.BOND_NONE, peer.getBondState());
        assertFalse(unity.toString().contains("GBt_OnConnected"));
        assertTrue(connected().isConnected());
        awaitUnity("BluetoothManager.GBt_OnConnected(empty)");
        main.Disconnect();
    }

    @Test
    public void aFailedBondGivesDisconnectedAndALostOneUnpaired() {
        BluetoothDevice peer = found();
        // A bond that fails while bonding (BONDING to NONE) is reported as a disconnection.
        bondState(peer, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        assertTrue(unity.toString().contains("BluetoothManager.GBt_OnDisconnected(empty)"));
        // Losing an existing bond (BONDED to NONE) only shows the Unpaired toast.
        bondState(peer, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE);
        assertEquals("Unpaired", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectFallsBackToADirectSocketWhenTheSppConnectFails() throws Exception {
        BluetoothSocket spp = peer().createRfcommSocketToServiceRecord(UUID.fromString(main.UUIDown));
        // Makes connecting through the service UUID fail, so the plug-in has to use its second,
        // direct socket.
        shadowOf(spp).setConnectException(new IOException("refused"));
        spp.close();
        main.BluetoothEnable();
        BluetoothSocket socket = connected();
        // The connected socket must be a different object from the failed SPP socket.
        assertNotSame(spp, socket);
        assertTrue(socket.isConnected());
        awaitUnity("BluetoothManager.GBt_OnConnected(empty)");
        main.Disconnect();
    }

    @Test
    public void connectGivesDisconnectedWhenBothSocketsFail() throws Exception {
        BluetoothSocket spp = peer().createRfcommSocketToServiceRecord(UUID.fromString(main.UUIDown));
        shadowOf(spp).setConnectException(new IOException("refused"));
        spp.close();
        connected();
        // When the direct socket fails too, the game gets GBt_OnDisconnected and never
        // GBt_OnConnected.
        assertTrue(unity.toString().contains("BluetoothManager.GBt_OnDisconnected(empty)"));
        assertFalse(unity.toString().contains("GBt_OnConnected"));
    }

    // 5. serve

    @Test
    public void aPeerThatConnectsToTheServerIsConnected() throws Exception {
        main.BluetoothDisable();
        main.RequestToDiscoverable();
        // RequestToDiscoverable is expected to switch the radio on first, then request 300 seconds
        // of discoverability.
        assertTrue(adapter.isEnabled());
        Intent discoverable = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        assertEquals(300, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        // deviceConnected acts as a peer reaching the plug-in's listening server socket, which
        // should be reported as connected.
        shadowOf(main.serverSocket).deviceConnected(peer());
        awaitUnity("BluetoothManager.GBt_OnConnected(empty)");
        main.Disconnect();
    }

    @Test
    public void aFailedAcceptGivesDisconnected() throws Exception {
        main.RequestToDiscoverable();
        // Interrupts every live ServerAcceptThread; the plug-in is expected to report the ended
        // accept as a disconnection.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof BluetoothMain.ServerAcceptThread) thread.interrupt();
        }
        awaitUnity("BluetoothManager.GBt_OnDisconnected(empty)");
    }

    // 6. send

    @Test
    public void sendMessageWritesOneMarkedPacket() throws Exception {
        BluetoothSocket socket = connected();
        main.SendMessage(Base64.encodeToString(new byte[] {1, 2, 3, 4, 5}, Base64.DEFAULT));
        // The packet is 0xFE followed by the decoded payload, padded with zeros to the eight-byte
        // buffer: {1,2,3,4,5} gives FE 01 02 03 04 05 00 00.
        assertArrayEquals(new byte[] {(byte) 0xFE, 1, 2, 3, 4, 5, 0, 0}, peerReads(socket));
        main.SendMessage(Base64.encodeToString(new byte[] {9}, Base64.DEFAULT));
        // A one-byte payload after a five-byte one comes out as FE 09 and six zeros, so nothing
        // from the earlier packet is left in the send buffer.
        assertArrayEquals(new byte[] {(byte) 0xFE, 9, 0, 0, 0, 0, 0, 0}, peerReads(socket));
        main.Disconnect();
    }

    // 7. receive

    @Test
    public void aWholePacketGivesItsPayload() throws Exception {
        BluetoothSocket socket = connected();
        peerSends(socket, 0xFE, 9, 8, 7, 6, 5, 4, 3);
        // From FE 09 08 07 06 05 04 03 the game is expected to get the eight bytes
        // 9,8,7,6,5,4,3,3: the seven bytes after 0xFE, with the last one repeated.
        awaitUnity(message(9, 8, 7, 6, 5, 4, 3, 3));
        main.Disconnect();
    }

    @Test
    public void strayBytesAreDroppedAndASplitPacketIsPutTogether() throws Exception {
        BluetoothSocket socket = connected();
        // Eight bytes with no leading 0xFE are expected to be dropped without any message.
        peerSends(socket, 1, 2, 3, 4, 5, 6, 7, 8);
        peerSends(socket, 0xFE, 1, 2);
        // The pause lets the reader take in the first three bytes alone, so the packet really
        // reaches it in two parts.
        Thread.sleep(200);
        peerSends(socket, 3, 4, 5, 6, 7);
        awaitUnity(message(1, 2, 3, 4, 5, 6, 7, 7));
        // Splitting on the method name gives one more piece than there are matches, so this checks
        // exactly one GBt_OnMessage line, none from the dropped bytes.
        assertEquals(1, unity.toString().split("GBt_OnMessage").length - 1);
        main.Disconnect();
    }

    // 8. disconnect

    @Test
    public void disconnectClosesTheSocketAndLinkLossIsReported() throws Exception {
        BluetoothSocket socket = connected();
        main.Disconnect();
        assertFalse(socket.isConnected());
        // Disconnect also clears ClientSocket, so a later connect starts from no socket.
        assertNull(main.ClientSocket);
        // A link-loss broadcast for the peer is expected to reach the game as GBt_OnDisconnected.
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, peer()));
        assertTrue(unity.toString().contains("BluetoothManager.GBt_OnDisconnected(empty)"));
    }

    // 9. unpair

    @Test
    public void bondsAreRemoved() {
        BluetoothDevice peer = found();
        BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        for (BluetoothDevice device : new BluetoothDevice[] {peer, other}) {
            shadowOf(device).setCreatedBond(true);
            device.createBond();
        }
        shadowOf(adapter).setBondedDevices(Set.of(other));
        // RemoveBonds is expected to unbond only the devices the adapter lists as bonded (just
        // other here), leaving peer bonded.
        main.RemoveBonds();
        assertEquals(BluetoothDevice.BOND_NONE, other.getBondState());
        assertEquals(BluetoothDevice.BOND_BONDED, peer.getBondState());
        // unpairDevice is then expected to remove peer's bond.
        main.unpairDevice();
        assertEquals(BluetoothDevice.BOND_NONE, peer.getBondState());
    }

    // 10. PIN

    @Test
    public void theSelectedDevicesPairingRequestGetsItsPin() throws Exception {
        BluetoothDevice peer = found();
        main.pairDevice(NAME, ADDRESS);
        broadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
        // A pairing request for the device chosen by pairDevice is answered with the PIN 1234.
        assertArrayEquals("1234".getBytes(), shadowOf(peer).getPin());
        main.setBluetoothPairingPin(peer);
        assertArrayEquals("0000".getBytes(), shadowOf(peer).getPin());
        // setBluetoothPairingPin sets the PIN 0000 and also confirms the pairing.
        assertTrue(shadowOf(peer).getPairingConfirmation());
    }

    @Test
    public void convertPinToBytesRefusesNullEmptyAndLongPins() {
        assertArrayEquals("1234".getBytes(), BluetoothMain.convertPinToBytes("1234"));
        assertNull(BluetoothMain.convertPinToBytes(null));
        assertNull(BluetoothMain.convertPinToBytes(""));
        // A four-character PIN becomes its bytes, while null, an empty string and a 17-character
        // PIN all give null.
        assertNull(BluetoothMain.convertPinToBytes("12345678901234567"));
    }

    // 11. debug

    @Test
    public void debugLogsUnderUnityAndDebugToastShowsAToast() {
        main.Debug("hello");
        // Debug is expected to log under the tag Unity; the test reads the newest entry for that
        // tag.
        assertEquals("hello", ShadowLog.getLogsForTag("Unity").get(ShadowLog.getLogsForTag("Unity").size() - 1).msg);
        main.DebugToast("toast");
        assertEquals("toast", ShadowToast.getTextOfLatestToast());
    }
}
