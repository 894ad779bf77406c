/*
 * Sends one text message to address on port 5000 through the Wireless Messaging API, either on its
 * own thread via start or directly via send. finished makes it single-use, so later calls return
 * false after the first attempt. The result is true only when the message was sent.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender extends Thread
{
    private String message = null;
    private String address = null;
    private boolean sent = false;
    private boolean finished = false;

    public SmsSender(String address, String message)
    {
	this.address = address;
	this.message = message;
    }

    public final void run()
    {
	send();
    }

    public final boolean send()
    {
	if (finished)
	{
	    return false;
	}
	else
	{
	    String url = new StringBuffer().append("sms://").append(address).append(":5000").toString();
	    MessageConnection connection;
	    try
	    {
		TextMessage textMessage = (TextMessage)(connection = (MessageConnection)Connector.open(url)).newMessage("text");
		textMessage.setPayloadText(message);
		connection.send(textMessage);
		sent = true;
	    }
	    catch (Exception e)
	    {
		// A failed open or send still counts as the single attempt.
		finished = true;
		return false;
	    }

	    try
	    {
		if (connection != null)
		{
		    connection.close();
		}
	    }
	    catch (Exception e)
	    {
	    }

	    finished = true;
	    return sent;
	}
    }
}
