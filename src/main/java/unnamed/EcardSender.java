package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mybuddy.MainMIDlet;

/**
 * This class sends the generated ecard image as a multi media messages
 * with an attached text message with a predefined subject.
 */
public final class EcardSender implements Runnable {
	private MessageCallback listener;
	/**
	 * Determines whether the sending was aborted or if there was an error.
	 */
	private boolean aborted = false;	
	/**
	 * Determines whether the user aborted the sending.
	 */
	private boolean userAborted = false;	
	/**
	 * The writer that is used to write the GIF files
	 */
	private GifWriter frameWriter;	
	/**
	 * The ecard that this sender is trying to send
	 */
	private EcardController ecard;
	/**
	 * The item that is updated during the time the ecard is created and send 
	 */
	private ProgressItem progressMonitor;
	/**
	 * The paths to the written gif files
	 */
	private String[] framePaths;
	
	/**
	 * Creates a new EcardSender that prepares and sends an ecard message.
	 * 
	 * @param listener listener that is notified about the sending status
	 * @param ecard ecard controller with the information regarding the ecard
	 * @param progressMonitor the item that will be updated when the progress advances
	 */
	public EcardSender(MessageCallback listener, EcardController ecard, ProgressItem progressMonitor) {
		this.listener = listener;
		this.ecard = ecard;
		this.progressMonitor = progressMonitor;
	}
	
	/**
	 * Aborts the current sending and stop the sending.
	 */
	public final void abort() {
		// Sets both flags so run reports a cancel instead of an error. The writer is cancelled
		// only while one exists.
		aborted = true;
		userAborted = true;
		// Read once, as the sending thread clears the field when the frame is done.
		GifWriter writer = frameWriter;
		if (writer != null) {
			writer.cancel();
		}
	}
	
	/**
	 * Renders the frame image of this eCard, stores it as GIF file on the device,
	 * creates an MMS message, adds the frame and the optional text as parts to the
	 * message and sends the message away using the MMSTransport.
	 */
	public final void run() {		
		aborted = false;
		EcardPanel panel = null;
		String phoneNumber = ecard.recipient;
		MmsMessage mms = new MmsMessage();
		mms.listener = this.listener;
		try {
			mms.setAddress("mms://" + phoneNumber);
		} catch (IllegalArgumentException e) {		
			aborted = true;
		}
		if (phoneNumber == null) {
			aborted = true;
		}
		this.frameWriter = new GifWriter();
		// firstFrame and lastFrame are both 0, so exactly one frame is rendered and framePaths has
		// 1 slot.
		int firstFrame = 0;
		int lastFrame = 0;
		String fileExtension = null;
		int width = EcardController.cardWidth;
		int height = EcardController.cardHeight;
		this.framePaths = new String[lastFrame - firstFrame + 1];
		if (!aborted) {
			// create frame images
			for (int index = 0; ! aborted && index <= lastFrame; index++) {
				// prepare objects:
				final Item item = new Item() {
					// Each frame adds up to weight percent to the bar: progress moving from 0 to
					// 50 adds 10.
					public int weight = 20;
					public int lastValue;
					public final void setProgress(int progress) {
						getEcard(EcardSender.this).updateProgress(
								getProgressMonitor(EcardSender.this).value 
								+ ((progress - lastValue) * weight / 100));
						// Only the change since the last callback is added, so repeated reports
						// are not counted twice.
						lastValue = progress;	
					}
				};
				try {
					// render the image:
					Image image = Image.createImage(width, height);
					Graphics g = image.getGraphics();
					panel = ecard.backgroundView;
					panel.paintEcard(g, index);
					this.framePaths[index - firstFrame] = 
						this.frameWriter.writeGif(item, image, image.getWidth(), image.getHeight()); 
					fileExtension = "gif";
				} catch (IOException e) {
					Log.error("IOException: file system full?", e);
					aborted = true;
				} catch (Exception e) {
					Log.error("Error writing image files to filesystem, f" + "#" + index, e);
					aborted = true;
				} catch (OutOfMemoryError e) {
					Log.error("OutOfMemoryError caught: OutOfMemory?", e);
					aborted = true;
				} finally {
					// release the writer so that it can be garbage collected
					this.frameWriter = null;
					// Asks for the rendered image and the writer to be reclaimed before the
					// message is built.
					System.gc();
					// Runs on failure too, in which case the logged path is null.
					Log.info("Frame " + index + " written to " + this.framePaths[index - firstFrame]);
				}
			}
		}
		if (aborted) {
			// A user cancel calls onSendCancelled. Any other abort reports failure to the
			// listener.
			if (this.userAborted == false) {
				Log.info("Error creating ecard. Sending Aborted");
				// inform user
				this.listener.onSendResult(null, false, Localization.getString(121));
			} else {
				Log.info("User Aborted");
				this.ecard.onSendCancelled();
			}
			return;
		}
		String text = ecard.message;
		ecard.updateProgress(80);
	
		mms.subject = "'" + MainMIDlet.getInstance().appName + "' " + Localization.getString(120);
		
		FileConnection fconn = null;
		// add frames to MMS:
		InputStream framesIn = null;
		try {
			String fileName = null;
			for (int index = 0; ! aborted && index < this.framePaths.length; index++) {
				if (index == 0) {
					// Parts are named ecard.gif, then ecard1.gif, ecard2.gif and so on.
					fileName = "ecard." + fileExtension;
				} else {
					fileName = "ecard" + index + "." + fileExtension;
				}			
				Log.info("Try to get file connection of " + this.framePaths[index]);
				fconn = Log.openFile(this.framePaths[index], Connector.READ, false);				
				Log.info("open file input stream...");
				framesIn = fconn.openInputStream();
				
				Log.info("add msg part - " + fileName);
				mms.addStreamPart(framesIn, fileName);			
				Log.info("added part");
				
				framesIn.close();
				fconn.close();
			}
		} catch (Exception e) {
			// A card without its image is not sent.
			Log.error("add msg parts", e);
			aborted = true;
			try {
				if (framesIn != null) {
					framesIn.close();
				}
				fconn.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		// add text message part
		if (text != null && text.length() > 0) {
			try {
				Log.info("MMSMessage: addMessage(" + text + ")");
				mms.addTextPart(text);
			} catch (Exception e) {
				Log.error("Cannot add ecard message", e);
			}
		}
		
		// send the MMS:
		try {
			if (aborted == false) {
				ecard.onSendStalled();
				Log.info("MMSTransport: submit");
				MmsSender.getInstance().sendMessage(mms);
			} else if (this.userAborted) {
				this.ecard.onSendCancelled();
			} else {
				Log.info("Message Sending aborted.");
				this.listener.onSendResult(null, false, Localization.getString(121));
			}
		} catch (Exception e) {	
			Log.error("Cannot send message", e);
			mms.notifyListener(false);
		}	
	}
	
	/**
	 * Deletes the frames of the ecard.
	 */
	public final void deleteFrames() {
		FileConnection conn = null;
		try {
			int length = this.framePaths.length;
			// Frames are written in order, so the first missing path ends the written ones.
			for (int index = 0; index < length && this.framePaths[index] != null; index++) {
				try {
					Log.info("Try to get file connection of " + this.framePaths[index]);
					conn = Log.openFile(this.framePaths[index], Connector.WRITE, false);
					if (!conn.exists() || !conn.isOpen()) {
						System.out.println("conn not opened / not exist");
					} else {
						conn.delete(); 
					}
				} catch (IOException ex) {
					Log.error("Cannot delete file " + this.framePaths[index], ex);
				} finally {
					try {
						conn.close();
					} catch (Exception e) {
						// ignore
					}
				}
			}
		} catch (Exception e) {
			Log.error("Cannot delete image", e);
		}
		// A second call then fails on framePaths.length, and the outer catch logs it.
		this.framePaths = null;
	}

	/**
	 * Static accessors used by the anonymous progress Item in run.
	 */
	public static final ProgressItem getProgressMonitor(EcardSender obj) {
		return obj.progressMonitor;
	}
	public static final EcardController getEcard(EcardSender obj) {
		return obj.ecard;
	}
	
}
