package com.example.bluetoothfinder;

// The game hands in its own implementation through BluetoothMain.registerMessageHandler.
public interface PluginCallback {
}
