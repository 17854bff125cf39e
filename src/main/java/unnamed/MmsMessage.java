package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.wireless.messaging.MessagePart;

public final class MmsMessage
{
    public SmsMessage target;
    public MessageCallback listener = null;
    public String address;
    public String subject;
    private Vector parts = new Vector();
    private int partCounter = 0;
    
    private String stripPort(String addr)
    {
        if (addr != null && addr.startsWith("mms://")) {
            int p = addr.indexOf(":", 7);
            if (p >= 0) { // strip port 
                addr = addr.substring(0, p);
            }
        }
        return addr;
    }
    
    public void notifyListener(boolean success)
    {
        if (listener != null) {
            // The third callback argument is always null here.
            listener.onSendResult(this, success, null);
        }
    }
    
    public void setTarget(SmsMessage sms)
    {
        target = sms;
        if (target != null)
        {
            String baddr = sms.recipient;
            if (baddr.startsWith("sms://")) {
                baddr = "mms://" + baddr.substring(6);
            } 
            baddr = stripPort(baddr);
                
            address = baddr + ":" + 11000;
        }        
    }
    
    // MMS address startswith "mms://"
    private static boolean isValidAddress(String number)
    {
        System.out.println("testing address: " + number);
        String PREFIX = "mms://";
        if (number.startsWith(PREFIX))
        {
            number = number.substring(PREFIX.length());
            char[] chars = number.toCharArray();
            if (chars.length == 0)
                return false;
            int i = 0;
            if (chars[0] == '+')
                i = 1;
            for (; i < chars.length; i++)
            {
                char c = chars[i];
                if (!Character.isDigit(c))
                    return false;
            }
            return true;
        }
        return false;
    }

    public void setAddress(String ad)
    {
        // Unlike setTarget, this rejects anything carrying a port, so it cannot take the form
        // setTarget produces.
        if (!isValidAddress(ad))
            throw new IllegalArgumentException("Invalid phone number");
        this.address = ad;
    }

    public MessagePart[] getParts()
    {
        // The array holds only the parts added so far. Later additions do not appear in an array
        // already returned.
        MessagePart[] parts = new MessagePart[this.parts.size()];
        this.parts.copyInto(parts);
        return parts;
    }

    private String partId(int i) 
    {
        // Counter value 1 gives "<id1>".
        return "<id" + i + ">";
    }
    
    public void addTextPart(String s) throws Exception
    {
        // The pre-increment makes the first part's id "<id1>", and each later part of any kind
        // gets the next number. All text parts share the file name "message.txt".
        byte[] chars = s.getBytes("utf-8");
        MessagePart part = new MessagePart(
            chars, 0, chars.length,
            "text/plain",
            partId(++partCounter),
            "message.txt", "utf-8");
        addToParts(part);
    }

    public void addBinaryPart(byte[] data, int offset, int length, String filename) throws Exception
    {
        // Binary and stream parts pass a null encoding.
        MessagePart part = new MessagePart(
            data, offset, length,
            contentType(filename),
            partId(++partCounter),
            filename, null);
        addToParts(part);
    }

    public void addStreamPart(InputStream is, String filename) throws Exception
    {
        MessagePart part = new MessagePart(
            is,
            contentType(filename),
            partId(++partCounter),
            filename, null);
        addToParts(part);
    }

    public void addFilePart(String fileUrl) throws Exception
    {
        // The part's file name is the connection's getName, so its suffix picks the content type.
        FileConnection fconn = Log.openFile(fileUrl, Connector.READ, false);
        InputStream is = null;
        // The part is built while the stream is still open. The stream and the connection are
        // closed afterwards, also when that fails, and errors on close are ignored.
        try {
            is = fconn.openInputStream();
            addStreamPart(is, fconn.getName());
        } finally {
            try { is.close(); } catch (Exception e) { }
            try { fconn.close(); } catch (Exception e) { }
        }
    }

    private void addToParts(MessagePart part)
    {
        parts.addElement(part);
    }

    /**
     * The suffix match ignores case, so "Photo.JPG" gives "image/jpeg". A null name gives
     * application/octet-stream, and an unknown suffix gives the empty string.
     */
    private String contentType(String filename)
    {
        if (filename == null)
            return "application/octet-stream";
        String lc = filename.toLowerCase();
        if (lc.endsWith(".jpg"))
            return "image/jpeg";
        if (lc.endsWith(".png"))
            return "image/png";
        if (lc.endsWith(".gif"))
            return "image/gif";
        if (lc.endsWith(".bmp"))
            return "image/bmp";
        if (lc.endsWith(".3gp"))
            return "video/3gpp";
        if (lc.endsWith(".smil"))
            return "application/smil";
        return "";
    }
}
