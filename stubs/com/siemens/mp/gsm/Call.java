package com.siemens.mp.gsm;

import java.io.IOException;

/**
 * Stand-in for the Siemens phone's dialler: prints the number it would call.
 */
public class Call {
    public static void start(String number) throws IOException {
        System.out.println("Call " + number);
    }
}
