/*
 * Keeps the registered SmsListener objects in order and offers each SmsMessage to those whose
 * matches method returns true.
 */
package com.dornetor.vistap.sms;

import com.dornetor.theatre3.log.Log;

import java.util.Vector;

/**
 * SmsDispatcher is used by PollingMaster to dispatch SMS messages to registered listeners.
 */
public class SmsDispatcher
{
    public static String systemSender = "SYSTEM";

    // List of listeners
    private Vector listeners = new Vector();

    public void addListener(SmsListener theListener)
    {
        listeners.add(theListener);
    }

    public void removeListener(SmsListener theListener)
    {
        Log.info("NEVER REMOVE SMS component BEFORE END OF THE SHOW!! (you may lose text messages!)");
        listeners.remove(theListener);
    }

    /**
     * Returns false as soon as a listener matches the message but does not report it processed;
     * returns true when there are no listeners or none of them match.
     */
    public boolean allAccepted(SmsMessage theMessage)
    {
        for(int i =0; i < listeners.size(); i++)
        {
            SmsListener listener = (SmsListener) listeners.elementAt(i);
            if(listener.matches(theMessage.sender,theMessage) && !listener.isProcessed(theMessage.sender,theMessage))
            {                
                return false;
            }
        }
        return true;
    }

    /**
     * Every matching listener receives the message, in registration order; delivery does not stop
     * after the first match.
     */
    public void dispatch(SmsMessage theMessage)
    {
        for(int i =0; i < listeners.size(); i++)
        {
            SmsListener listener = (SmsListener) listeners.elementAt(i);
            if(listener.matches(theMessage.sender,theMessage))
            {
                listener.onMessage(theMessage.sender,theMessage);
                if(PollingMaster.debug)
                {
                    Log.info("Delivered message from number "+theMessage.sender+" to "+listener);
                }
            }
        }
    }
}
