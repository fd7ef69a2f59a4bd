/*
 * Bridges a Unity game to classic Bluetooth: the game calls public methods on the shared activity
 * instance, and results go back as UnitySendMessage calls to the object named in setContext. A
 * session starts either by discovery and pairing (StartFindBluetooth, then pairDevice, which bonds
 * and connects as a client) or by listening (RequestToDiscoverable, whose accept thread waits for
 * a peer). Both paths store one output stream and one input stream in shared fields and start a
 * MessageReceiveThread. That thread keeps running while any of the three socket fields is
 * non-null. Packets are fixed-size frames of BufferSize bytes starting with 0xFE, and their
 * payloads cross the Unity boundary as Base64 text. Disconnect closes everything and nulls the
 * socket fields, which ends the receive loop.
 */
package com.example.bluetoothfinder;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BluetoothMain extends UnityPlayerActivity {
    /**
     * Set by the constructor, so it holds the most recently constructed activity; instance() only
     * creates one when none exists yet.
     */
    private static BluetoothMain m_instance;
    /**
     * Receiver object for every UnitySendMessage call here, which targets the GBt_OnDeviceFounded,
     * GBt_OnConnected, GBt_OnDisconnected and GBt_OnMessage methods.
     */
    String GameObjectName;
    /**
     * Frame length for both sending and receiving, overwritten in setContext; both peers must use
     * the same value, because a frame is only delivered once exactly this many bytes have arrived.
     */
    int BufferSize=1024;
    Context context;
    private static final int  REQUEST_ENABLE_BT= 1;
    BluetoothAdapter adapter;
    List<BluetoothDevice> FindedDevicesList=null;
    BluetoothDevice DeviceSelected=null;
    /**
     * Listening socket created by RequestToDiscoverable; distinct from ServerSocket, which is the
     * connection it accepted.
     */
    volatile BluetoothServerSocket serverSocket;
    byte[] ReadBuffer;
    byte[] ReadBuffer2;
    byte[] SendBuffer;
    String  ReceiveMess;
    byte[] MessBytes;
    int inStream_available;
    private OutputStream outputStream;
    private volatile InputStream inStream;
    BluetoothDevice findedDevice;
    /**
     * Registered in setContext; handles pairing requests, link loss and bond changes for the
     * device chosen in pairDevice.
     */
    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                Debug("ACTION_PAIRING_REQUEST");
                // The PIN is only supplied for the device chosen in pairDevice, matched by
                // address; pairing requests from other devices are left alone.
                if (DeviceSelected!=null && device!=null
                        && DeviceSelected.getAddress().equals(device.getAddress()))
                {
                    // BluetoothDevice.setPin is public API only from KitKat (API 19), so older
                    // systems skip the automatic PIN.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        device.setPin("1234".getBytes());
                        Debug("pin inputed");
                    }
                }

            }


            // Any ACL disconnect in the system reaches here, not only the current connection, and
            // each one reports GBt_OnDisconnected to the game.
            if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
            {
                Debug("ACTION_ACL_DISCONNECTED");
                UnityPlayer.UnitySendMessage(GameObjectName, "GBt_OnDisconnected", "empty");
            }
            if(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action))
            {
                Debug("ACTION_ACL_DISCONNECT_REQUESTED");
            }

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                // Only a transition from BONDING to BONDED counts as a fresh pairing; this is the
                // second half of pairDevice, which started the bond and returned without
                // connecting.
                if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
                    showToast("Paired");
                    Debug("Paired");
                    // Connection runs on its own thread because ConnectToBondedDevice blocks in
                    // connect() and this receiver runs on the main thread.
                    DeviceSelected = device;
                    // Connect off the main thread: connect() blocks
                    new Thread() {
                        public void run() {
                            try {
                                ConnectToBondedDevice();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (NoSuchMethodException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                } else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED){
                    showToast("Unpaired");
                    Debug("Unpaired");
                }
                else if (state == BluetoothDevice.BOND_NONE )              {
                    // Reached for BOND_NONE after any state other than BONDED, for example a
                    // failed or rejected BONDING attempt, which the game sees as a disconnect.
                    Debug("Pair error");
                    UnityPlayer.UnitySendMessage(GameObjectName, "GBt_OnDisconnected", "empty");
                }
            }
        }
    };
    /**
     * Registered by StartFindBluetooth and fills the list it created there; every callback
     * forwards a status string or a device line to GBt_OnDeviceFounded.
     */
    private final BroadcastReceiver FindedDevices = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("Unity", action);
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                //Finding started
                UnityPlayer.UnitySendMessage(GameObjectName, "GBt_OnDeviceFounded", "ACTION_DISCOVERY_STARTED");
            }
            else   if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                //Finding finished
                UnityPlayer.UnitySendMessage(GameObjectName, "GBt_OnDeviceFounded", "ACTION_DISCOVERY_FINISHED");
            }
            else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null){
                    // A device reported more than once is appended again, and FindDeviceInList
                    // then returns the first copy.
                    FindedDevicesList.add(device);
                    // The device line is "address|name"; a device with no name gives for example
                    // "00:11:22:33:44:55|null" through string concatenation.
                    UnityPlayer.UnitySendMessage(GameObjectName, "GBt_OnDeviceFounded", device.getAddress()+"|"+device.getName());
                    // Keeps only the latest found device, and this is the device unpairDevice
                    // unbonds.
                    findedDevice=device;
                    showToast("Found device " + device.getName());
                }

            }
        }
    };
    /**
     * Socket returned by accept on the listening side; ClientSocket is the outgoing one. Either
     * one being non-null keeps MessageReceiveThread looping.
     */
    volatile BluetoothSocket ServerSocket=null;
    volatile BluetoothSocket ClientSocket=null;
    /**
     * Success flag for ConnectToBondedDevice, set only after a connect() call returns.
     */
    Boolean isNice=false;

    /**
     * Service UUID used both for the outgoing socket and for the listening service record, so two
     * copies of this app can connect to each other.
     */
    String UUIDown="00001101-0000-1000-8000-00805f9b34fb";
    /**
     * Returns the UTF-8 bytes of the PIN, or null for a null PIN, an empty one, or more than 16
     * bytes; "0000" gives four bytes, and multi-byte characters count by bytes, not by characters.
     */
    public static byte[] convertPinToBytes(String pin) {
        byte[] pinBytes=null;
        if (pin == null) {
            return null;
        }
        try {
            pinBytes = pin.getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
            Log.e("ContentValues", "UTF-8 not supported?!?");  // this should not happen
            return null;
        }
        if (pinBytes.length <= 0 || pinBytes.length > 16) {
            return null;
        }
        return pinBytes;
    }
    /**
     * Reads the channel through reflection of the private fields mSocket and mPort; any failure is
     * logged and the result stays -1. The value is only used for logging in ServerAcceptThread.
     */
    private int getBluetoothListeningPort(BluetoothServerSocket mmServerSocket) {
        int port = -1;
        try {
            java.lang.reflect.Field socketField = BluetoothServerSocket.class.getDeclaredField("mSocket");
            socketField.setAccessible(true);
            BluetoothSocket socket = (BluetoothSocket) socketField.get(mmServerSocket);

            java.lang.reflect.Field portField = BluetoothSocket.class.getDeclaredField("mPort");
            portField.setAccessible(true);
            port = (Integer) portField.get(socket);
        } catch (Exception e1) {
            Log.d("ContentValues", "Error getting port from socket", e1);
        }
        return port;
    }
    public BluetoothMain() {
        m_instance = this;
    }

    public static BluetoothMain instance()
    {
        if (m_instance == null)
            m_instance = new BluetoothMain();

        return m_instance;
    }
    //////////////////////Нейтивные вызовы
    public void setContext(Context context,String _ObjectName,int BuffSize)
    {
        // The three buffers below are sized from this value, so setContext must run before any
        // send or receive.
        BufferSize=BuffSize;
        this.context = context;
        GameObjectName =_ObjectName;
        // Location permission is requested from Marshmallow on because discovery results need it
        // there; the request is asynchronous and this method does not wait for the answer.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions((Activity)this.context, new String[]
                    {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        IntentFilter pairReceiverIntentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        pairReceiverIntentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        pairReceiverIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Unregistering first lets setContext be called again without a double registration; the
        // IllegalArgumentException thrown when the receiver was not registered is ignored.
        try { this.context.unregisterReceiver(mPairReceiver); } catch (IllegalArgumentException e) { }
        this.context.registerReceiver(mPairReceiver, pairReceiverIntentFilter);
        adapter = BluetoothAdapter.getDefaultAdapter();
        ReadBuffer = new byte[BufferSize];
        SendBuffer = new byte[BufferSize];
        ReadBuffer2 = new byte[BufferSize];
    }

    /**
     * Unbonds every paired device through the hidden removeBond method; a failure on one device is
     * printed and the loop moves on to the next.
     */
    public void RemoveBonds()
    {
        if (this.adapter.getBondedDevices().size() > 0) {

            for (BluetoothDevice paired : this.adapter.getBondedDevices()){
                try {
                    Method m = paired.getClass()
                            .getMethod("removeBond", (Class[]) null);
                    m.invoke(paired, (Object[]) null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Precondition: StartFindBluetooth must have run, because FindDeviceInList reads the list it
     * creates. A device that is already bonded is connected on the calling thread, which blocks;
     * otherwise only bonding starts here and mPairReceiver connects after BOND_BONDED.
     */
    public void pairDevice(String _Name, String _Address) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException, IOException {
        // Discovery is cancelled first because an ongoing scan interferes with bonding and
        // connecting.
        StopFindBluetooth();
        if (CheckIfPaired(_Name,_Address) )
        {
            DeviceSelected = ReturnPairedDevice(_Name,_Address);
            Log.e("Unity", "Paired early");
            ConnectToBondedDevice();
        }
        else
        {
            // The device must have been reported by the current discovery and must match both name
            // and address.
            BluetoothDevice device=FindDeviceInList(_Name,_Address);
            if (device!=null)
            {
                DeviceSelected = device;
                Log.e("Unity", "Pairing");
                try
                {
                   // createBond is called through reflection; any failure is only printed, and the
                   // game gets no callback for it.
                   Method m = device.getClass()
                            .getMethod("createBond", (Class[]) null);
                    
                  m.invoke(device, (Object[]) null);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

            }else
            {
                Log.e("Unity", "Fail to pair");
            }
        }
    }
    /**
     * A bonded device only matches when both its name and its address equal the arguments; a
     * device whose name is null never matches.
     */
    Boolean CheckIfPaired(String DeviceName,String DeviceAdress){
        for(BluetoothDevice device: BluetoothAdapter.getDefaultAdapter().getBondedDevices()){
            if(DeviceName.equals(device.getName()) && device.getAddress().equals(DeviceAdress)){
                return true;
            }
        }

        return false;
    }
    /**
     * Same match rule as CheckIfPaired, but returns the device, or null when none matches.
     */
    BluetoothDevice ReturnPairedDevice(String DeviceName,String DeviceAdress){
        for(BluetoothDevice device: BluetoothAdapter.getDefaultAdapter().getBondedDevices()){
            if(DeviceName.equals(device.getName()) && device.getAddress().equals(DeviceAdress)){
                return device;
            }
        }

        return null;
    }
    /**
     * Linear search over the discovery results that returns the first entry with the same name and
     * address.
     */
    BluetoothDevice FindDeviceInList(String DeviceName,String DeviceAdress){
        for (int i=0;i<FindedDevicesList.size();i++){
            if (DeviceName.equals(FindedDevicesList.get(i).getName()) && DeviceAdress.equals(FindedDevicesList.get(i).getAddress()))
                return FindedDevicesList.get(i);
        }
        return null;
    }
    /**
     * Supplies the PIN "0000" and confirms pairing through reflection; each step logs and swallows
     * its own failure, and the confirmation is only tried after setPin succeeded.
     */
    public void setBluetoothPairingPin(BluetoothDevice device) {
        byte[] pinBytes = convertPinToBytes("0000");
        try {
            Log.e("Unity", "Try to set the PIN");
            Method m = device.getClass().getMethod("setPin", byte[].class);
            m.invoke(device, new Object[]{pinBytes});
            Log.e("Unity", "Success to add the PIN.");
            try {
                Log.e("Unity", "setPairingConfirmation name " + device.getName());
                device.getClass().getMethod("setPairingConfirmation", boolean.class).invoke(device, true);
                Log.e("Unity", "Success to setPairingConfirmation.");
            } catch (Exception e2) {
                Log.e("Unity", e2.getMessage());
                e2.printStackTrace();
            }
        } catch (Exception e1) {
            Log.e("Unity", e1.getMessage());
            e1.printStackTrace();
        }
    }
    public boolean IsBluetoothOn(){
       return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }
    /**
     * enable() only starts turning the adapter on; it returns before the adapter is ready.
     */
    public void BluetoothEnable(){
        if (!adapter.isEnabled()){
            adapter.enable();
        }
    }
    public void BluetoothDisable(){
        // Turning Bluetooth off is refused while any socket field is set, so Disconnect must run
        // first.
        if (adapter.isEnabled() && serverSocket==null && ServerSocket==null && ClientSocket==null){
            adapter.disable();
        }
    }

    /**
     * If Bluetooth is off, the user is asked through the system dialog; the request is
     * asynchronous, so the caller continues at once.
     */
    void SetAdapter(){
        if (adapter==null) adapter=BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity)context).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }
    public void StartFindBluetooth() {
        SetAdapter();
        // A call made while a scan is running does nothing, so the current result list is kept.
        if (!adapter.isDiscovering()) {
            // Each new scan starts with an empty list, so earlier results are lost before
            // pairDevice can use them.
            FindedDevicesList = new ArrayList<>();
            Log.e("Unity", "Started finding");
            //Регистрируем BroadcastReceiver, который получает данные по найденным устройствам.
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            try { context.unregisterReceiver(FindedDevices); } catch (IllegalArgumentException e) { }
            context.registerReceiver(FindedDevices, filter);
            //Запускаем процесс поиска
            adapter.startDiscovery();
        }
    }
    public void StopFindBluetooth(){
        //Если ищем — останавливаем.
        if (adapter.isDiscovering()){
            adapter.cancelDiscovery();
        }
    }
    /**
     * Precondition: DeviceSelected is set. Blocks during connect(), so callers off the main thread
     * are expected (mPairReceiver starts a thread for it). On success the streams are shared with
     * SendMessage and the receive thread.
     */
    public void ConnectToBondedDevice() throws IOException, NoSuchMethodException, InvocationTargetException, IllegalAccessException  {
        Log.e("Unity", "Trying connect to " + DeviceSelected.getName());
        Log.e("Unity", "UUID " + Arrays.toString(DeviceSelected.getUuids()));
        isNice = false;
        try {
            // First attempt uses the SDP lookup of UUIDown on the remote device.
            ClientSocket = DeviceSelected.createRfcommSocketToServiceRecord(UUID.fromString(UUIDown));
            ClientSocket.connect();
            isNice = true;
        } catch (Exception e1) {
            Log.e("Unity", e1.getMessage());
            // The close is wrapped because ClientSocket may be null or half open when the first
            // attempt failed.
            try { ClientSocket.close(); } catch (Exception e) { }
            // Fall back to a direct RFCOMM socket on channel 2
            try {
                // Second attempt opens an RFCOMM socket straight on channel 2 through the hidden
                // createRfcommSocket method, without a service lookup.
                Method m = DeviceSelected.getClass().getMethod("createRfcommSocket", int.class);
                ClientSocket = (BluetoothSocket) m.invoke(DeviceSelected, 2);
                ClientSocket.connect();
                isNice = true;
            } catch (Exception e2) {
                Log.e("Unity", e2.getMessage());
            }
            // Only after both attempts failed: the socket is dropped so the receive loop and
            // BluetoothDisable see no active connection, and the game is told.
            if (!isNice) {
                try { ClientSocket.close(); } catch (Exception e) { }
                ClientSocket=null;
                Log.e("Unity", "Error to connect");
                UnityPlayer.UnitySendMessage(GameObjectName, "GBt_OnDisconnected", "empty");
            }
        }
        if (isNice)
        {
            outputStream = ClientSocket.getOutputStream();
            inStream = ClientSocket.getInputStream();
            Log.e("Unity", "Connected");
            // The receive thread starts before GBt_OnConnected, so data that arrives right after
            // connecting is already being read.
            new MessageReceiveThread().start();
            UnityPlayer.UnitySendMessage(GameObjectName, "GBt_OnConnected", "empty");
        }
    }




    /**
     * Message is Base64 text from the game; the decoded payload must be at most BufferSize - 1
     * bytes, or arraycopy throws. Every write sends the whole buffer, so a 10-byte payload with
     * BufferSize 1024 goes out as 0xFE, 10 payload bytes and 1013 zeros.
     */
    public void SendMessage(String Message){
        MessBytes = Base64.decode(Message,Base64.DEFAULT);       // Decode
        // Clear the previous packet and put the payload after the 0xFE marker byte
        Arrays.fill(SendBuffer, (byte) 0);
        System.arraycopy(MessBytes, 0, SendBuffer, 1, MessBytes.length);
        SendBuffer[0]=(byte)0xFE;
        try {
            Log.e("Unity", "Отправляем пакет");
            // Without a connection the frame is built but not sent, and the game is not notified.
            if (outputStream!=null) {
                outputStream.write(SendBuffer);             
                }
        } catch (IOException e) {
            Log.e("Unity", "Отправка навернулась");
            e.printStackTrace();
        }
    }


    /**
     * Reassembles fixed frames of BufferSize bytes: the running count bytes grows with each read
     * until a full frame is present, then the frame is handed to GBt_OnMessage. It polls
     * available() instead of blocking in read.
     */
    public class MessageReceiveThread extends Thread {
        public void run(){
            Log.e("Unity", "Ждем пакеты");
            // New buffers per thread start; the fields are shared, so the frame is assembled in
            // the instance fields.
            ReadBuffer = new byte[BufferSize];
            ReadBuffer2 = new byte[BufferSize];
            int bytes=0;
            // The loop ends only when Disconnect nulls all three socket fields; an IOException is
            // logged and the loop keeps polling.
            while ((serverSocket != null || ServerSocket != null || ClientSocket != null)) {
                try {
                    // The field is volatile and may become null during Disconnect, so it is read
                    // into a local once per pass.
                    InputStream inStream = BluetoothMain.this.inStream; // read once: Disconnect may clear it meanwhile
                    if (inStream!=null){
                        if (inStream.available() > 0){
                            //Debug Message
                            Log.e("Unity", "Пришло пакетов " + inStream.available());
                            inStream_available=inStream.available();

                            // A read must fit in what is left of the frame. With BufferSize 1024
                            // and 600 bytes held, 424 available fits and completes the frame; 500
                            // available gives 1100 > 1024 and the else branch drops everything.
                            if (Math.min(inStream.available(),BufferSize)+bytes<=BufferSize) {
                                //Действительно читаем пакет
                                int length=inStream.read(ReadBuffer, bytes, Math.min(inStream_available, BufferSize));
                                //Проверяем пакет, если пришли потерянные байты, откидываем
                                if ((ReadBuffer[0]==(byte)0xFE) || (bytes>0)) {
                                    // A new frame is only started when its first byte, read at
                                    // offset 0, is the 0xFE marker; bytes that arrive without one
                                    // are discarded with the count reset.
                                    bytes+=length;
                                    if (bytes>=BufferSize){
                                        // Drop the 0xFE marker byte
                                        System.arraycopy(ReadBuffer,1,ReadBuffer,0,ReadBuffer.length-1);
                                        // The marker has been shifted off, and the whole
                                        // BufferSize-byte buffer is encoded, so the game always
                                        // receives the same length, padding included.
                                        ReceiveMess = Base64.encodeToString(ReadBuffer, Base64.DEFAULT);
                                        Log.e("Unity", "Получен полный пакет " + bytes + " число - " + ReadBuffer[5]);
                                        bytes = 0;
                                        UnityPlayer.UnitySendMessage(GameObjectName, "GBt_OnMessage", ReceiveMess);
                                    }
                                }
                                else {
                                    //Пакет потерян, опустошаем
                                    bytes=0;
                                    Log.e("Unity", "Потерян пакет_______________________________________________________");
                                }
                            }else{
                                //Пакет потерян, опустошаем
                                Log.e("Unity", "Потерян пакет_______________________________________________________");
                                // On overflow both the pending input and the partial frame are
                                // dropped, so the next frame must begin with a fresh marker.
                                inStream.skip(inStream.available());
                                bytes=0;
                            }
                        }
                    }
                } catch (IOException e){
                    Log.e("Unity", "Ошибка в принятии пакета======================================================");
                    e.printStackTrace();
                }
            }
            Log.e("Unity", "Прием пакетов закрылся");
        }

    }

    /**
     * Runs the blocking accept for the socket created in RequestToDiscoverable; one accepted peer
     * starts one receive thread. serverSocket stays open afterwards, which also keeps the receive
     * loop alive.
     */
    public class ServerAcceptThread extends Thread {
        public void run(){
            Log.e("Unity", "Mой поток запущен...");
            try {
                Log.e("Unity", "Порт "+getBluetoothListeningPort(serverSocket));
                // Blocks until a peer connects or until Disconnect closes serverSocket, which
                // makes accept throw.
                ServerSocket = serverSocket.accept();

                // Overwrites the shared streams, so a server connection and a client connection
                // cannot be used at the same time.
                outputStream = ServerSocket.getOutputStream();
                inStream = ServerSocket.getInputStream();
                new MessageReceiveThread().start();
                Log.e("Unity", "Кто-то подключился");

                UnityPlayer.UnitySendMessage(GameObjectName, "GBt_OnConnected", "empty");

            } catch (IOException e) {
                Log.e("Unity", e.getMessage());
                Log.e("Unity", "Походу никто не подключился или сокет был закрыт");
                // Failure and closing look the same here: the game gets GBt_OnDisconnected, and
                // Disconnect tidies up the rest on this thread.
                UnityPlayer.UnitySendMessage(GameObjectName, "GBt_OnDisconnected", "empty");
                e.printStackTrace();
                try {
                    Disconnect();
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }}

    /**
     * Precondition: setContext has stored an Activity context. Starts a listening session:
     * Bluetooth is switched on if needed, the user is asked for discoverability, then the service
     * socket is opened and the accept thread is started.
     */
    public void RequestToDiscoverable() throws IOException {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
        {
            BluetoothAdapter.getDefaultAdapter().enable();
        }
        //Проверяем, доступность блютуза для нахождения. Если недоступен, то запрашиваем доступность
        if (BluetoothAdapter.getDefaultAdapter().getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // Requests 300 seconds of discoverability; the dialog is asynchronous and the socket
            // below is created without waiting for the answer.
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300); // Длительность доступности
            ((Activity) context).startActivity(discoverableIntent);
        }
        // "NAME" is the service name published in the SDP record together with UUIDown.
        serverSocket = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord(
                "NAME", UUID.fromString(UUIDown)
        );
        Log.e("Unity", "Socket created " + serverSocket.toString());
        //Запускаем поток, который начинает ждать входящие подключения
        new ServerAcceptThread().start();
    }

    /**
     * Blocks for at least two seconds because of the two sleeps, including when called from onStop
     * or onDestroy on the main thread. Each close failure is ignored and the field is nulled
     * anyway, so calling it twice is harmless.
     */
    public void Disconnect() throws InterruptedException {
        // The first pause comes before the streams close; the second separates them from the
        // socket closes.
        Thread.sleep(1000);
        if (outputStream!=null){
            try {
                outputStream.close();
            }catch (Exception e){
            }
            outputStream=null;
        }
        if (inStream!=null){
            try {
                inStream.close();
            }catch (Exception e){
            }
            inStream=null;
        }
        Thread.sleep(1000);
        if (ClientSocket!=null){
            try {
                ClientSocket.close();
            }catch (Exception e){
            }
            ClientSocket=null;
        }

        // Nulling the socket fields ends MessageReceiveThread's loop once serverSocket is also
        // null.
        if (ServerSocket!=null){
            try {
                ServerSocket.close();
            }catch (Exception e){
            }
            ServerSocket=null;
        }
        // Closing the listening socket last also unblocks a pending accept in ServerAcceptThread,
        // which then reports a disconnect.
        if (serverSocket!=null){
            try {
                Log.e("Unity", "serverSocket не пустой");
                serverSocket.close();
                Log.e("Unity", "serverSocket отключен");
            }catch (Exception e){
            }
            serverSocket=null;
        }
    }

    public void Debug(String message){
        Log.e("Unity", message);
    }
    public void DebugToast(String message){
        showToast(message);
    }

    /**
     * Uses the context from setContext, so it needs setContext to have run first.
     */
    public void showToast(final String toast)
    {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }
    /**
     * Unbonds the last device reported by discovery; if none was found, the null device causes an
     * exception that is caught and printed.
     */
    public void unpairDevice() {

        try {
            Method m = findedDevice.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(findedDevice, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Leaving the foreground ends every connection and listening socket, so the game has to
     * reconnect after it resumes.
     */
    @Override
    protected void onStop(){
        Debug("Игра закрыта");
        try {
            Disconnect();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onStop();
    }
    @Override
    protected void onDestroy(){
        Debug("Игра закрыта");
        try {
            // Both unregisters share one try, so an exception from the first, such as for a
            // receiver never registered, skips the second; all exceptions are ignored.
            context.unregisterReceiver(mPairReceiver);
            context.unregisterReceiver(FindedDevices);
        } catch (Exception e) {
        }
        try {
            Disconnect();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
    static PluginCallback callback;
    /**
     * Keeps one handler in a static field, so a later call replaces the earlier handler for every
     * instance.
     */
    public static void registerMessageHandler(PluginCallback callback)
    {
        BluetoothMain.callback = callback;
    }

}
