/*
 * Reads a whole resource into a byte array, either from a URL (optionally through an HTTP proxy)
 * or from a local file, and writes a byte array to a file. Each stream opened here is closed in a
 * finally block.
 */
package ru.talnodor.xpi.af.modules.cronos;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

public class FileUtils {

	public static byte[] loadFromURL(URL url, String proxyHost, int proxyPort)	throws Exception {

		URLConnection uc;
		// A proxy is used only for a positive port. With port 0 or below, proxyHost is ignored and
		// a direct connection is opened.
		if (proxyPort > 0) {
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
			uc = url.openConnection(proxy);
		} else {
			uc = url.openConnection();
		}
		uc.connect();

		return readAndClose(uc.getInputStream());
	}

	public static byte[] loadFromFile(String fileName) throws Exception {
		return readAndClose(new FileInputStream(fileName));
	}

	/**
	 * Reads the stream to its end and closes it, also on failure.
	 */
	private static byte[] readAndClose(InputStream istrm) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    byte[] buf = new byte[1024];
	    try {
		    while (true) {
		      int i = istrm.read(buf);
		      // With a non-empty buffer, read blocks until it returns at least one byte or -1, so
		      // the loop ends only at end of stream.
		      if (i > 0)
		    	  baos.write(buf, 0, i);
		      else
		        break;
		    }
	    } finally {
	    	istrm.close();
	    }
		
		return baos.toByteArray();
	}

	public static void saveBytesToFile(File f, byte[] b) throws IOException
	{
	    // An existing file is overwritten, not appended to.
	    FileOutputStream fos = new FileOutputStream(f);
	    try {
		    fos.write(b);
		    fos.flush();
	    } finally {
	    	fos.close();
	    }
	}

	
	public static void main(String[] args) {
	}

}
