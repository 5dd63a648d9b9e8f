/*
 * Builds buffered file streams, zip readers and MD5 digests from one injected object, plus a
 * stream wrapper that counts bytes read. createMonitoredFileInputStream chains the buffered file
 * stream into MonitoredInputStream. That wrapper forwards each read to the wrapped stream and adds
 * every non-negative result to a running total.
 */
package issf.issfnews.android.utils.factories;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A class that can be used to create InputStreams and OutputStreams, and
 * subclasses therein.
 * 
 */
@Singleton
public class StreamFactory
{
	@Inject
	public StreamFactory()
	{
	}

	public InputStream createFileInputStream(File file) throws FileNotFoundException
	{
		return new BufferedInputStream(new FileInputStream(file));
	}

	/**
	 * size is the buffer length in bytes given to BufferedInputStream, which throws
	 * IllegalArgumentException when size is zero or negative.
	 */
	public InputStream createFileInputStream(File file, int size)
		throws FileNotFoundException
	{
		return new BufferedInputStream(new FileInputStream(file), size);
	}

	public MonitoredInputStream createMonitoredFileInputStream(File file, int size)
		throws FileNotFoundException
	{
		return new MonitoredInputStream(createFileInputStream(file, size));
	}

	/**
	 * When append is true, writes go after the existing contents; when it is false, the file is
	 * truncated first.
	 */
	public OutputStream createFileOutputStream(File file, boolean append)
		throws FileNotFoundException
	{
		return new BufferedOutputStream(new FileOutputStream(file, append));
	}

	public OutputStream createFileOutputStream(File file, boolean append, int bufSize)
		throws FileNotFoundException
	{
		return new BufferedOutputStream(new FileOutputStream(file, append), bufSize);
	}

	public ZipInputStream createZipInputStream(InputStream is)
	{
		return new ZipInputStream(is);
	}

	public MessageDigest getMD5Digest() throws NoSuchAlgorithmException
	{
		// getInstance returns a fresh digest on each call and throws NoSuchAlgorithmException when
		// no provider offers MD5.
		return MessageDigest.getInstance("MD5");
	}

	public static class MonitoredInputStream extends InputStream
	{
		private final InputStream _fos;
		private int _bytesRead = 0;

		public MonitoredInputStream(InputStream fos) throws FileNotFoundException
		{
			_fos = fos;
		}

		@Override
		public int read() throws IOException
		{
			int readByte = _fos.read();
			// byte was read, add one
			if (readByte != -1)
			{
				_bytesRead++;
			}

			return readByte;
		}

		@Override
		public int read(byte[] buffer) throws IOException
		{
			int bytesRead = _fos.read(buffer);
			// -1 marks end of stream and is not added; for example, reads of 8192, then 100, then
			// -1 leave the total at 8292.
			if (bytesRead != -1)
			{
				_bytesRead += bytesRead;
			}

			return bytesRead;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException
		{
			int bytesRead = _fos.read(buffer, offset, length);
			if (bytesRead != -1)
			{
				_bytesRead += bytesRead;
			}

			return bytesRead;
		}

		@Override
		public void close() throws IOException
		{
			// Closing the wrapped stream releases the underlying file, since InputStream.close
			// itself does nothing.
			_fos.close();
			super.close();
		}

	}
}
