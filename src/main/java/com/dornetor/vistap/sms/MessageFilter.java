/*
 * Removes each occurrence of the configured prefixes, ignoring case, together with the rest of
 * that word and the space after it. With filtering disabled, the input comes back unchanged.
 */
package com.dornetor.vistap.sms;

/**
 * Message filter removes words starting with specific prefixes from incoming messages.
 */
public class MessageFilter
{    
    public static String[] prefixesToRemove = new String[0];
    public static boolean enabled = false;
    
    public MessageFilter()
    {
    }

    public String filter(String theIncomingMessage)
    {
	if(!enabled)
	{
	    return theIncomingMessage;
	}

	String message = new String(theIncomingMessage);
	String uppercase = message.toUpperCase();

	for(int i=0; i < prefixesToRemove.length; i++)
	{	
	    String prefix = prefixesToRemove[i].toUpperCase();	  
	    int startingIndex = uppercase.indexOf(prefix);
	    
	    int maxAttemps = 1000; // Fail safe
	    while(startingIndex != -1 && maxAttemps-- > 0)
	    {
		StringBuffer msgBuffer = new StringBuffer();
		
		msgBuffer.append(message.substring(0,startingIndex));
		
		// Cuts from the match up to and including the next space; with prefix ///aku, hi ///AKUfoo
		// bar becomes hi bar. If no space follows, the rest of the message is dropped.
		int spacePos = uppercase.indexOf(" ",startingIndex);
		
		if(spacePos != -1)
		{
		    msgBuffer.append(message.substring(spacePos + 1, message.length()));
		}
		
		message = msgBuffer.toString();
		uppercase = message.toUpperCase();
		
		startingIndex = uppercase.indexOf(prefix);
	    }   
	} 
	return message;
    }

}
