/*
 * Routes chat messages through the shared SmsTransport under the token "C". Built with no
 * argument, it is in mode 3 and passes each incoming plain message on to every session member
 * except its sender. Built with a recipient, it is in mode 1, and sendToPeer addresses that one
 * recipient. enter registers the handler for "C" and exit unregisters it, so messages reach
 * onMessage only between those two calls.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public final class BroadcastHandler extends Mode implements MessageHandler
{
  private String recipient = null;

  private String sender = null;

  // Default build method
  public BroadcastHandler()
  {
    this.mode = 3;
  }

  public BroadcastHandler(String recipient)
  {
    this.mode = 1;
    this.recipient = recipient;
  }

  public final String getName() throws Exception
  {
    return sender;
  }

  public final void process(SmsMessage sms) throws Exception
  {
    // Every outgoing message is tagged "C" with category 2, as in sendToPeer and broadcast.
    sms.routingToken = "C";
    sms.category = 2;

    SmsTransport.getInstance().submit(sms);
  }

  public final void sendToPeer(SmsMessage sms) throws Exception
  {
    sms.setRecipient(recipient);
    sms.routingToken = "C";
    sms.category = 2;

    Log.info("Broadcast to master.... " + new Date());
    SmsTransport.getInstance().submit(sms);
  }

  public final void broadcast(SmsMessage sms) throws Exception
  {
    // Only broadcast when a session is attached
    if (session != null)
    {
      sms.routingToken = "C";
      sms.category = 2;

      // Iterate through the clients and send to each
      Log.info("Broadcasting to slave.... " + new Date());

      Hashtable members;

      if ((members = session.members) != null)
      {
        Enumeration targets;

        if ((targets = members.keys()) != null)
        {
          while (targets.hasMoreElements())
          {
            String dest;

            // Skips null keys and the message's own sender, so the author is not sent its own
            // message back.
            if ((dest = (String) targets.nextElement()) != null && !dest.equals(sms.sender))
            {
              // The same message object is reused for each member, and its recipient is
              // overwritten before each submit; after the loop it holds the last member's address.
              sms.setRecipient(dest);
              Log.error("Submitting message in broadcast...");
              SmsTransport.getInstance().submit(sms);
            }
          }
        }
      }
      else
      {
        Log.error("Chatroom members = null!!");
      }
    }
  }

  public final void onMessage(SmsMessage message)
  {
    // Keep the name returned by getName()
    sender = message.recipient;

    // Only forward plain messages when broadcasting to all clients
    if (this.mode == 3)
    {
      if (message.type == SmsMessage.TYPE_PLAIN)
      {
        try
        {
          System.out.println("Forwarding to all recipients");
          broadcast(message);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }

    // Every message, whether forwarded or not, is then passed to defaultSession.
    defaultSession.handleMessage(message);
  }

  public final void enter() throws Exception
  {
    SmsTransport.getInstance().register(this, "C");
  }
  public final void exit() throws Exception
  {
    SmsTransport.getInstance().unregister("C");
  }
}
