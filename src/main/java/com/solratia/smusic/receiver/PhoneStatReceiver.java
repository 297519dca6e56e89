/*
 * Pauses playback when a call starts: an outgoing-call broadcast, or any other broadcast that
 * finds the phone ringing, posts a CONTROLL_PLAYER event carrying "pause" on PlayerService's event
 * bus. Broadcasts other than outgoing calls are handled by the call state TelephonyManager reports
 * at that moment, not by the intent's extras. The static incomingFlag keeps across broadcasts
 * whether the current call came in, so later off-hook and idle states are logged only for incoming
 * calls.
 */
package com.solratia.smusic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.solratia.smusic.bean.MEven;
import com.solratia.smusic.player.PlayerService;

public class PhoneStatReceiver extends BroadcastReceiver {
    private static final String TAG = "zl--PhoneStatReceiver";

    /**
     * Static so the value outlives a single onReceive call; set on ringing and cleared by an
     * outgoing call.
     */
    private static boolean incomingFlag = false;
    private static String incoming_number = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            incomingFlag = false;
            MEven even = new MEven();
            even.type = MEven.Type.CONTROLL_PLAYER;
            even.object = "pause";
            PlayerService.eventBus.post(even);
        } else {

            TelephonyManager tm = (TelephonyManager) context

                    .getSystemService(Context.TELEPHONY_SERVICE);
            switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    incomingFlag = true;// 标识当前是来电

                    incoming_number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

                    MEven even = new MEven();
                    even.type = MEven.Type.CONTROLL_PLAYER;
                    even.object = "pause";
                    PlayerService.eventBus.post(even);


                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:

                    // Off-hook after ringing means the incoming call was answered; after an
                    // outgoing call the flag is false and nothing is logged.
                    if (incomingFlag) {
                        Log.i(TAG, "incoming ACCEPT :" + incoming_number);

                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (incomingFlag) {
                        Log.i(TAG, "incoming IDLE");
                    }
                    break;
            }
        }
    }
}
