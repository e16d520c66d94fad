package com.siemens.mp.gsm;

import java.io.IOException;

/**
 * Stand-in for the Siemens phone's SMS sender: prints the message it would send.
 */
public class SMS {
    public static int send(String number, String text) throws IOException {
        System.out.println("SMS to " + number + ": " + text);
        return 1;
    }
}
