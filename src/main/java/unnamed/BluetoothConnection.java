package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Represents a Bluetooth connection to a remote device
 */
public final class BluetoothConnection implements Runnable
{
  /**
   * Told about forwarded messages, lost links and disconnects.
   */
  private final BluetoothExchange owner;

  /**
   * Outgoing messages keyed by command id. Each holds a reference taken in enqueue, and the writer
   * thread or close releases it.
   */
  private final Hashtable pendingWrites = new Hashtable();

  public final String address;

  public final String name;

  private volatile boolean closed = false;

  private StreamConnection connection = null;

  private DataOutputStream outputStream = null;

  private DataInputStream inputStream = null;

  /**
   * Throws if the connection cannot be opened, in which case no thread is started. On success the
   * reader thread opens the streams and starts the writer.
   */
  public BluetoothConnection(BluetoothExchange owner, String name, String address,
                             ServiceRecord service, int connectionParameters) throws IOException
  {
    this.owner = owner;
    this.address = address;
    this.name = name;

    String url = service.getConnectionURL(connectionParameters, false);

    Log.info("Openning connection through url " + url);
    connection = (StreamConnection)Connector.open(url);

    start();
  }

  public BluetoothConnection(BluetoothExchange owner, String name, String address,
                             StreamConnection connection)
  {
    this.owner = owner;
    this.address = address;
    this.name = name;

    this.connection = connection;

    start();
  }

  /**
   * Each call starts another thread running run(). Both constructors already call it once.
   */
  public final synchronized void start()
  {
    (new Thread(this)).start();
  }

  /**
   * Close this connection to the remote Bluetooth device; true if this call closed it
   */
  public final boolean close()
  {
    // A second call returns at once.
    synchronized(this)
    {
      if (closed)
      {
        return false;
      }
      closed = true;
    }

    synchronized(pendingWrites)
    {
      Enumeration keys;

      // Releases and drops every queued message, then wakes the writer so its loop sees closed
      // and ends.
      while ((keys = pendingWrites.keys()).hasMoreElements())
      {
        Integer key = (Integer)keys.nextElement();
        SmsMessage sms = (SmsMessage)pendingWrites.get(key);
        sms.release();

        pendingWrites.remove(key);
      }

      pendingWrites.notify();
    }

    if (outputStream != null)
    {
      try
      {
        outputStream.close();
        synchronized(this)
        {
          outputStream = null;
        }
      }
      catch (IOException e)
      {
        // Just ignore this
      }
    }

    if (inputStream != null)
    {
      try
      {
        inputStream.close();
        synchronized(this)
        {
          inputStream = null;
        }
      }
      catch (IOException e)
      {
        // Just ignore this
      }
    }

    if (connection != null)
    {
      try
      {
        connection.close();
        synchronized(this)
        {
          connection = null;
        }
      }
      catch (IOException e)
      {
        // Just ignore this
      }
    }
    return true;
  }

  /**
   * The queue takes its own reference to sms. Reusing a command id replaces the earlier entry in
   * the table.
   */
  public final void enqueue(Integer commandId, SmsMessage sms)
  {
    synchronized(pendingWrites)
    {
      sms.acquire();
      pendingWrites.put(commandId, sms);
      pendingWrites.notify();
    }
  }

  /**
   * Called by the writer while it holds the pendingWrites lock.
   */
  private void write(SmsMessage m) throws IOException
  {
    m.write(outputStream);
    outputStream.flush();
  }

  public final void run()
  {
    try
    {
      // Open the input and output streams
      this.inputStream = new DataInputStream(connection.openInputStream());
      this.outputStream = new DataOutputStream(connection.openOutputStream());

      // Sends at most one message per pass. The entry is removed only after a successful write,
      // and its reference is released whether or not the write succeeded. The writer blocks only
      // while the queue is empty.
      Runnable writer = new Runnable()
      {
        private final BluetoothConnection self = BluetoothConnection.this;

        private final BluetoothConnection link = BluetoothConnection.this;

        public final void run()
        {
          while (!self.closed)
          {
            synchronized(self.pendingWrites)
            {
              Enumeration keys;

              // Check for pending writes
              if ((keys = self.pendingWrites.keys()).hasMoreElements())
              {
                Integer key = (Integer)keys.nextElement();
                SmsMessage sms = (SmsMessage)self.pendingWrites.get(key);

                try
                {
                  self.write(sms);

                  // Remove this item from the queue
                  self.pendingWrites.remove(key);
                }
                catch (Exception e)
                {
                  Log.error("Writer error [" + self.address + "]", e);

                  // The output stream failed, so close this connection; finally releases this
                  // message, so close must not find it queued
                  self.pendingWrites.remove(key);
                  if (self.close())
                  {
                    self.owner.onDisconnected(link, e.getMessage());
                  }
                }
                finally
                {
                  if (sms != null)
                  {
                    sms.release();
                  }
                }
              }

              // Wait() for a notify() message or
              // the queue to be flushed
              if (self.pendingWrites.isEmpty())
              {
                try
                {
                  self.pendingWrites.wait();
                }
                catch (InterruptedException e)
                {
                  // Ignored
                }
              }
            }
          }
        }
      };

      Thread t = new Thread(writer);
      t.start();
      Log.info("Started a reader & writer...");
    }
    catch (Exception e)
    {
      // A failure while opening the streams is reported as a lost link rather than a disconnect,
      // and the read loop never starts.
      Log.error("Failed to open connection or streams", e);
      this.close();

      // Signal to the server that the
      // client has lost connection somehow
      String msg = "Exception: '" + e.getMessage() + "'";
      owner.onLinkLost(this, msg);
      return;
    }

    // Main loop until we receive a terminate flag
    while (!closed)
    {
      // read may return null, and then nothing is forwarded. The reader's reference is released
      // after forwarding.
      SmsMessage sms = null;

      try
      {
        // Read an incoming message
        if ((sms = SmsMessage.read(inputStream)) != null)
        {
          this.owner.forwardMessage(this, sms);
        }
      }
      catch (Exception e)
      {
        Log.error("IOStream error [" + address + "]", e);

        // A link the writer or the owner already closed is not reported again.
        boolean closedHere = false;
        try
        {
          closedHere = this.close();
        }
        catch (Exception e1)
        {
          Log.error("BTConnection.close()", e1);
        }

        if (closedHere)
        {
          this.owner.onDisconnected(this, e.getMessage());
        }
      }
      finally
      {
        if (sms != null)
        {
          sms.release();
        }
      }

      try
      {
        // Pauses 50 ms between reads.
        Thread.sleep(50);
      }
      catch (Exception e)
      {
        // do nowt
      }
    }
  }
}
