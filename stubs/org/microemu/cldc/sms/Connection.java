// Stand-in for the sms:// protocol in MicroEmulator (its Connector opens org.microemu.cldc.<scheme>.Connection).
// The SMS is the game's purchase, that is billing: it answers unpaid, the message is not delivered,
// unless a test's own call to setDelivering(true) lets it through.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection, TextMessage
{
    private static boolean delivering = false;
    private static String delivered;

    private String address;
    private String text;

    public static void setDelivering(boolean on)
    {
	delivering = on;
    }

    // "address text" of the last message delivered, or null
    public static String getDelivered()
    {
	return delivered;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
    {
	Connection connection = new Connection();
	connection.address = name.substring("sms://".length());
	return connection;
    }

    public Message newMessage(String type)
    {
	return this;
    }

    public void setPayloadText(String text)
    {
	this.text = text;
    }

    public void send(Message message) throws IOException
    {
	if (!delivering)
	{
	    throw new IOException("SMS not delivered: purchase unpaid");
	}
	delivered = address + " " + ((Connection)message).text;
    }

    public void close()
    {
    }
}
