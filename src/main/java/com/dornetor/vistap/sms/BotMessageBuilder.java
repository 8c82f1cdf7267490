package com.dornetor.vistap.sms;

/**
 * Builds the text messages that bots send. A null message means nothing is sent.
 */
public class BotMessageBuilder
{
    /**
     * A bot joins by sending its name.
     */
    public String spawnMessage(String genericBotId, String botName)
    {
        return botName;
    }

    public String shootMessage(String genericBotId)
    {
        return "shoot";
    }
}
