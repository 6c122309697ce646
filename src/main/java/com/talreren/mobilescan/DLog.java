/*
 * Adds an Android-and-tag prefix to a message and passes it to native debug logging, e.g. tag X
 * and message hi become [Android][X]hi.
 */
package com.talreren.mobilescan;

public class DLog {

    public static void d(String tag,String message){
        String log = "[Android]["+tag+ "]"+message;
        TalrerenService.logDebug(log);
    }
}
