/*
 * Holds int codes for login and session states, each running 0, 1, 2 from not connected upward.
 */
package com.mi.drariro.sdk.data;

public class Const {

    public interface LoginState {
        int NotLogin = 0;
        int Logining = 1;
        int Logined = 2;
    }

    public interface SessionState {
        int Disconnected = 0;
        int Connecting = 1;
        int Connected = 2;
    }



}
