package com.talvitia.android;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

// A local HTTP server on 127.0.0.1 serving the files that a test puts in it, and a writer of
// the .ja archives that N3vJetArchive reads.
public class DataServer
{
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/**
	 * Read once per response, so a gate set mid-response does not hold that response.
	 */
	public volatile CountDownLatch gate = null;
	private final HttpServer server;

	public DataServer() throws IOException
	{
		// Port 0 takes a free port; url() reads the one bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// The length is sent up front; -1 sends no body, for the 404.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try
			{
				if (body != null)
				{
					// With a gate, the body stops halfway until the test opens it.
					CountDownLatch wait = gate;
					// Half the body is written and flushed, so the client has begun the download
					// while the gate holds the rest.
					exchange.getResponseBody().write(body, 0, body.length / 2);
					exchange.getResponseBody().flush();
					if (wait != null)
						wait.await(20, TimeUnit.SECONDS);
					exchange.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
				}
			}
			catch (IOException | InterruptedException ex)
			{
				// The client has gone.
			}
			exchange.close();
		});
		// A thread per exchange, so a response held at the gate does not block other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	// Points the app at this server through remoteDataUrl.txt in its storage.
	public void pointAppAtServer(Context context) throws IOException
	{
		write(new File(context.getFilesDir(), "remoteDataUrl.txt"), (url() + "/\n").getBytes());
	}

	public static void write(File file, byte[] data) throws IOException
	{
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	// An archive of the given build version holding name, content pairs.
	public static byte[] archive(int version, String... entries)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("ARCH".getBytes());
		out.writeBytes(block("INFO", 24));
		out.writeBytes("0CRA".getBytes());
		// "0CRA" and five ints make 4 + 20 = 24 bytes, the size given to INFO.
		out.writeBytes(ints(0x102, entries.length / 2, 0, version, 0));
		for (int i = 0; i < entries.length; i += 2)
		{
			byte[] data = entries[i + 1].getBytes();
			// A name zero-padded to 260 bytes, seven ints (28 bytes), then the data. "route" gives
			// 260 + 28 + 5 = 293. A name over 260 bytes throws BufferOverflowException.
			out.writeBytes(block("FIL ", 260 + 28 + data.length));
			out.writeBytes(ByteBuffer.allocate(260).put(entries[i].getBytes()).array());
			out.writeBytes(ints(data.length, data.length, 0, 0, 0, 0, 0));
			out.writeBytes(data);
		}
		return out.toByteArray();
	}

	private static byte[] block(String type, int size)
	{
		// A four-byte tag, then the size. A longer tag overflows the 8 bytes.
		return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(type.getBytes()).putInt(size).array();
	}

	private static byte[] ints(int... values)
	{
		ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int value : values)
			buffer.putInt(value);
		return buffer.array();
	}
}
