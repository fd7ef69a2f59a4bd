// Stand-in for Unity's UnityPlayer: Unity is not here. It prints each message that the plug-in sends
// to the game, one a line, as GameObject.Method(message).
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + "." + method + "(" + message + ")");
    }
}
