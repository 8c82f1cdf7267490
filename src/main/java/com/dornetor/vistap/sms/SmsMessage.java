/*
 * Plain holder for a message's sender, body, separator and originating server index; the index
 * stays -1 unless one is given.
 */
package com.dornetor.vistap.sms;

/**
 * SMS Message holder
 */

public class SmsMessage
{
    public String sender = null;
    public String body = null;
    public String separator = " ";
    public int serverIndex = -1;
	
    public SmsMessage()
    {
    }

    public SmsMessage(String theBody)
    {
	body = theBody;
    }

    public SmsMessage(String theSender,String theBody,int theServerIndex)
    {
	sender = theSender;
	body = theBody;
	serverIndex = theServerIndex;
    }

    /**
     * Copies only the body and separator; sender stays null and serverIndex stays -1.
     */
    public SmsMessage(SmsMessage copy)
    {
	body = copy.body;
	separator = copy.separator;
    }

    public SmsMessage(String theBody,String theSeparator)
    {
	body = theBody;
	separator = theSeparator;
    }
}
