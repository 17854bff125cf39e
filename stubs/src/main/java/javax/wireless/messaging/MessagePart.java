/*
 * Stand-in for the JSR-205 API (stubs/, not the MIDlet): one part of a multipart message.
 */
package javax.wireless.messaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MessagePart {
	private final byte[] content;
	private final String mimeType;
	private final String contentId;
	private final String contentLocation;

	public MessagePart(byte[] contents, int offset, int length, String mimeType, String contentId,
			String contentLocation, String enc) throws SizeExceededException {
		// No size or MIME type check here, so this stub never throws SizeExceededException, unlike
		// the JSR-205 class for oversized parts.
		this.content = new byte[length];
		System.arraycopy(contents, offset, content, 0, length);
		this.mimeType = mimeType;
		this.contentId = contentId;
		this.contentLocation = contentLocation;
	}

	/**
	 * Reads the stream to its end.
	 */
	public MessagePart(InputStream is, String mimeType, String contentId, String contentLocation,
			String enc) throws IOException, SizeExceededException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = is.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		this.content = bytes.toByteArray();
		this.mimeType = mimeType;
		this.contentId = contentId;
		this.contentLocation = contentLocation;
	}

	public byte[] getContent() {
		return content;
	}

	public String getMIMEType() {
		return mimeType;
	}

	public String getContentID() {
		return contentId;
	}

	public String getContentLocation() {
		return contentLocation;
	}
}
