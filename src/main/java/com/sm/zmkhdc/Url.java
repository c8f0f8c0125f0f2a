package com.sm.zmkhdc;

public class Url {
    /** The backend; by default the replacement in stubs/backend on this machine. */
    public static String BaseUrl = "http://127.0.0.1:8080/";
}
