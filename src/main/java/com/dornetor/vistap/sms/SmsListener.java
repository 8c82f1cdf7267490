package com.dornetor.vistap.sms;

/**
 * This interface sets the requirements for a class to be used as SMS message
 * listener.
 */
public interface SmsListener
{
    /**
     * Called to deliver a message that this listener matches.
     */
    abstract public void onMessage(String theSender,SmsMessage theMessage);

    /**
     * True if theMessage has been processed.
     */
    public boolean isProcessed(String theSender,SmsMessage theMessage);

    /**
     * True if this listener wants to receive theMessage.
     */
    public boolean matches(String theSender,SmsMessage theMessage);
    
}
