/*
 * Turns phone-state broadcasts into call messages for the web client. onReceive passes
 * ACTION_PHONE_STATE_CHANGED to handleCallState, which caches the caller's number, contact and a
 * fresh call id in static fields, drops repeated states, and steps a small ringing/answered state
 * machine. sendCallStatus builds the JSON for each step, a full notification with name and photo
 * when ringing and a short action message otherwise, and queues it on WebMessageQueue. endCall
 * hangs up through TelecomManager and falls back to the hidden ITelephony interface by reflection.
 */
package com.pelnemex.airmore.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.internal.telephony.ITelephony;
import com.pelnemex.common.log.Logger;
import com.pelnemex.imageutil.BitmapUtil;
import com.pelnemex.airmore.iJetty.handlers.WebMessageQueue;
import com.pelnemex.airmore.iJetty.json.NotificationJson;
import com.phone.data.contact.ContactLookup;

import java.lang.reflect.Method;

public class PhoneReceiver extends BroadcastReceiver
{
    /**
     * All state is static so it carries across broadcasts, each of which may arrive on a new
     * receiver instance; this lock guards only the repeat check.
     */
    private static final Object stateLock = new Object();
    private static ContactLookup.ContactInfo contactInfo;
    private static String contactName;
    /**
     * ringing and answered are reset together only when the phone returns to idle after ringing.
     */
    private static boolean ringing = false;
    private static boolean answered = false;
    private static int lastCallState = 0;
    private static long lastEventTime = 0L;
    private static String incomingNumber;
    /**
     * Every message of one call carries this id; a new one is made only when a different number
     * arrives.
     */
    private static String callId;

    public void handleCallState(Context context, Intent intent)
    {

        String inNumber = intent.getStringExtra("incoming_number");
        if (!TextUtils.isEmpty(inNumber))
        {
            // A repeated broadcast for the same number keeps the cached contact and callId.
            if (TextUtils.isEmpty(incomingNumber) || !inNumber.equals(incomingNumber))
            {
                incomingNumber = inNumber;
                contactInfo = ContactLookup.lookup(context, inNumber);
                contactName = null;
                if (contactInfo != null)
                {
                    contactName = contactInfo.name;
                }

                callId = NotificationJson.randomId();
            }
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The number is cached above even when the SIM is not ready; only state handling stops
        // here.
        if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY)
        {
            Logger.debug("PhoneReceiver", "Sim card isn't ready!");
            return;
        }

        int currState = telephonyManager.getCallState();

        Logger.debug("PhoneReceiver", "inNumber: " + inNumber + ", currState: " + currState);

        // drop a repeated state that arrives within 3 seconds
        synchronized (stateLock)
        {
            long currTime = System.currentTimeMillis();
            if (currState == lastCallState && currTime - lastEventTime < 3000L)
            {
                // A dropped repeat still refreshes the timestamp, so the same state arriving again
                // and again under 3 seconds apart keeps being dropped.
                lastCallState = currState;
                lastEventTime = currTime;
                Logger.debug("PhoneReceiver", " Intercept CallState = " + currState);
                return;
            }

            lastCallState = currState;
            lastEventTime = currTime;
        }

        switch (currState)
        {
            case TelephonyManager.CALL_STATE_IDLE:
                // Only a call that rang produces a message here; idle after an outgoing call,
                // which never set ringing, sends nothing.
                if (ringing)
                {
                    if (answered)
                    {
                        Logger.debug("PhoneReceiver", "CallEnd");
                        sendCallStatus(context, incomingNumber, CallEventType.CallMiss);
                    }
                    else
                    {
                        Logger.debug("PhoneReceiver", "CallMiss");
                        sendCallStatus(context, incomingNumber, CallEventType.CallMiss);
                    }

                    // Clearing the number makes the next ringing number count as new, which
                    // triggers a fresh lookup and callId.
                    incomingNumber = null;

                    ringing = false;
                    answered = false;
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                if (!ringing)
                {
                    // inNumber comes from this broadcast; a ringing broadcast without a number
                    // leaves ringing false, so a later one carrying the number can still announce
                    // the call.
                    if (!TextUtils.isEmpty(inNumber))
                    {
                        ringing = true;
                        sendCallStatus(context, incomingNumber, CallEventType.CallRinging);
                    }
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
            case 3:
                // The answer message goes out once per ringing call; further off-hook states are
                // ignored while answered is true.
                if (ringing)
                {
                    if (!answered)
                    {
                        Logger.debug("PhoneReceiver", "CallAnswer");
                        answered = true;
                        sendCallStatus(context, incomingNumber, CallEventType.CallAnswer);
                    }
                }
                break;
        }


    }

    public void sendCallStatus(final Context context, String fromNumber, CallEventType type)
    {
        // With no cached number nothing is queued, for example when the idle branch has already
        // cleared it.
        if (TextUtils.isEmpty(fromNumber))
        {
            Logger.debug("PhoneReceiver", "sendCallStatus fromNumber is empty");
            return;
        }

        String notify;
        if (type.equals(CallEventType.CallRinging))
        {
            String contactIcon = null;

            // The photo is read and Base64-encoded only for the ringing message; for an unknown
            // number contactInfo is null and the icon stays null.
            if (contactInfo != null)
            {
                String path = ContactLookup.getPhotoPath(context, contactInfo.id);
                if (!TextUtils.isEmpty(path))
                {
                    contactIcon = BitmapUtil.bitmapToBase64(BitmapFactory.decodeFile(path));
                }
            }

            notify = NotificationJson.callNotifyToJson(callId, incomingNumber, contactName, contactIcon, null);
        }
        else
        {
            notify = NotificationJson.callActionToJson(callId, type);
        }

        Logger.debug("PhoneReceiver", "sendCallStatus：" + notify);
        WebMessageQueue.getInstance().addMessage(notify);
    }

    public static boolean endCall(Context context)
    {
        boolean success = false;
        try
        {
            Logger.debug("PhoneReceiver", "endPhone");
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            // If both paths throw, false is returned; the reflection path unboxes the Boolean that
            // ITelephony.endCall returns.
            success = telecomManager.endCall();
        }
        catch (Exception ex)
        {
            Logger.debug("PhoneReceiver", "endPhone ex1: " + ex.getMessage());
            try
            {
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                Method m = TelephonyManager.class.getDeclaredMethod("getITelephony", (Class[]) null);
                m.setAccessible(true);
                ITelephony iTelephony = (ITelephony) m.invoke(tm, (Object[]) null);
                success = (Boolean) ITelephony.class.getMethod("endCall").invoke(iTelephony);
            }
            catch (Exception e2)
            {
                Logger.debug("PhoneReceiver", "endPhone ex2: " + e2.getMessage());
                success = false;
            }
        }

        return success;
    }

    public enum CallEventType
    {
        CallRinging, CallAnswer, CallMiss,
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (TextUtils.isEmpty(action))
        {
            return;
        }

        if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
        {
            handleCallState(context, intent);
        }
    }
}
