/*
 * Keeps one RFCOMM link to a Bluetooth device and runs request/response exchanges over it, as an
 * Android Service that also implements DeviceConnection. connect() starts a ConnectThread that
 * opens the socket, retrying through a reflection-made fallback socket, and hands it to
 * connected(), which starts a ConnectedThread that reads the input stream. send() waits for a
 * connected state, then sendInternal() writes the request and blocks on the shared syncObject
 * until the reader has built a response in receivedBuffer and notified, or a timeout passes. The
 * framing rules the reader uses (expectedBytes, endOfPacket, mode_operation) are set for each
 * request, so connect must run before send, since it installs syncObject. The state moves from
 * NONE to CONNECTING to CONNECTED, and is WAITING while a request is outstanding.
 */
package com.weltetia.notificationicon.Devices.Connection;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.weltetia.notificationicon.AfterActions;
import com.weltetia.notificationicon.Devices.Print.Types.DeviceTypes;
import com.weltetia.notificationicon.GlobalData;
import com.weltetia.notificationicon.Utilities.Wrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.UUID;

public class BluetoothService extends Service implements DeviceConnection
{

	private static final String LOG_TAG = BluetoothService.class.getName();
	
	//Constants
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	/**
	 * Set by write while a request is outstanding. The reader loop keeps running in this state
	 * whatever its stop flag says.
	 */
	public static final int STATE_WAITING = 4;
	
	//Fields
	private static BluetoothDevice activeDevice = null;
	/**
	 * Monitor shared by the caller, sendInternal and the reader thread: the writer waits on it and
	 * the reader notifies it after copying a response. It is static, so the last connect call on
	 * any instance decides it.
	 */
	private static Object syncObject;
	/**
	 * Size of the latest chunk read by the reader thread; it is -1 at end of stream, just before
	 * checkReceived throws.
	 */
	public static int recievedBytes = 0;
	/**
	 * Last connection error message, recorded by connectionLost unless a disconnect is under way.
	 */
	private static String OperationError = "";
	
	/**
	 * Framing rule for the current response: 1 means a one-byte reply, 0 means the reply ends at
	 * endOfPacket or is a single read chunk.
	 */
	private int expectedBytes = 0;
	/**
	 * Terminating byte of the current response. 0x00 means there is no terminator, so with
	 * expectedBytes 0 the first chunk read is taken as the whole response.
	 */
	private byte endOfPacket = 0x00;
	/**
	 * Terminator that sendInternal passes as endOfPacket with each request.
	 */
	private byte etx1;
	/**
	 * True only while disconnect is cancelling threads, so connectionLost records no error in that
	 * window.
	 */
	private boolean intentionalBreak = false;
	private BluetoothSocketWrapper bluetoothSocket;
	
	/**
	 * Last complete response. The reader thread replaces it as a whole, and sendInternal empties
	 * it after each exchange.
	 */
	private byte[] receivedBuffer = new byte[0];
	
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	/**
	 * Modes 99 and 100 keep the reader collecting until more than 136 or 50 bytes are buffered,
	 * instead of looking for a terminator.
	 */
	private int mode_operation = 0;

	/**
	 * Time in milliseconds of the last chunk read, reported through get_lastReceiveData.
	 */
	long lastDeviceData = Calendar.getInstance().getTimeInMillis();
	
	public static synchronized String getOperationError()
	{
		return OperationError;
	}

	public static synchronized void setOperationError(String operationError)
	{
		OperationError = operationError;
	}

	public static synchronized BluetoothDevice getActiveDevice()
	{
		return activeDevice;
	}

	/**
	 * Used only to cancel discovery before each connection attempt.
	 */
	private final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private int mState = STATE_NONE;

	/**
	 * Set the current state of the service connection
	 * 
	 * @param state An integer defining the current connection state
	 */
	private synchronized void setState(int state)
	{
		this.mState = state;
	}

	public synchronized byte[] getReceivedBuffer()
	{
		return this.receivedBuffer;	
	}

	public synchronized void clearReceivedBuffer()
	{
		this.receivedBuffer = new byte[0];	
	}
	
	/**
	 * Starts a new attempt in a ConnectThread and returns at once. The result reaches actions from
	 * that thread, or comes at once when an existing link is reused or the thread fails to start.
	 */
	public synchronized void connect(BluetoothDevice device, AfterActions actions, Object syncObject)
	{
		// Reuse needs a live reader thread, the WAITING state and the keep-connection setting. A
		// link in plain CONNECTED state is torn down and reopened.
		if (mConnectedThread != null && mState == STATE_WAITING && (GlobalData.keepBluetoothConnection()))
		{
			//Connection is already established and kept
			if (actions != null)
			{
				actions.OnSuccess(null);
			}
			return;
		}

		//Start the thread to connect with the given device
		activeDevice = device;
		// Stored statically so that the reader thread and sendInternal wait and notify on the same
		// caller-supplied monitor.
		BluetoothService.syncObject = syncObject;

		// Cancel any thread attempting to make a connection
		if (mConnectThread != null)
		{
			mConnectThread.cancel();
			mConnectThread = null;
		}

		// Cancel any thread currently running a connection
		if (mConnectedThread != null)
		{
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		try
		{
			mConnectThread = new ConnectThread(device, actions);
			mConnectThread.start();
			// This method holds the service monitor, so connected() and setState() called from the
			// new thread block until it returns. CONNECTING therefore can't overwrite a state that
			// the thread sets later.
			setState(STATE_CONNECTING);
		}
		catch (Exception e)
		{
			GlobalData.writeToLog(e.getMessage());
			Log.e(LOG_TAG, "Bluetooth thread error" + e.getMessage());
			if(actions != null)
			{
				actions.OnError(e.getMessage());
			}
		}
	}
	
	/**
	 * Indicate that the connection attempt failed.
	 */
	private void connectionFailed(String err) {
		// A failed attempt is handled just like a lost link: the state goes to NONE and the
		// message is recorded.
		connectionLost(err);
	}

	/**
	 * Indicate that the connection was lost and record the error.
	 */
	private void connectionLost(String errMsg) {

		Log.e(LOG_TAG, "BluetoothService: connectionLost " + errMsg);

		setState(STATE_NONE);

		// During a disconnect the state still drops to NONE, but no error is stored.
		if (intentionalBreak)
			return;

		setOperationError(errMsg);
	}
	
	/**
	 * Cancels threads only. The state becomes NONE when the cancelled reader's read fails and it
	 * sees its stop flag. With keepConnectThread set, a running connection attempt is left alone.
	 */
	public synchronized void disconnect(boolean keepConnectThread)
	{

		Log.e(LOG_TAG, "BluetoothService: disconnect " + keepConnectThread);

		intentionalBreak = true;
		try {
			if (!keepConnectThread && mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if (mConnectedThread != null) {
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
		} finally {
			// Reset even if a cancel throws, so later genuine failures are recorded again.
			intentionalBreak = false;
		}
	}
	
	/**
	 * Write to the connected OutStream.
	 * 
	 * @param msg The bytes to write
	 */
	public byte[] write(byte[] msg, int expectedBytes, byte endOfPacket)
	{
		//Create temporary object
		ConnectedThread r;

		// Synchronize a copy of the ConnectedThread
		if (mConnectedThread != null)
		{
			// Checks and changes the state atomically, so a request goes out only on an
			// established link. The state stays WAITING until goToNormalState or a failure.
			synchronized(this)
			{
				if (mState != STATE_CONNECTED && mState != STATE_WAITING)
				{
					return msg;
				}
				else setState(STATE_WAITING);
			}

			// The write runs outside the service monitor because it blocks on syncObject for up to
			// a second. Holding the monitor would stall connected(), disconnect() and getState()
			// for that long.
			r = mConnectedThread;

			// Perform the write unsynchronized
			r.write(msg, expectedBytes, endOfPacket);

		}

		// Returns the request unchanged whether or not it was sent; the response is read through
		// getReceivedBuffer.
		return msg;

	}
	
	/**
	 * Start the ConnectedThread to begin managing a Bluetooth connection
	 * 
	 * @param socket The BluetoothSocket on which the connection was made
	 * @param actions The callbacks notified about the result
	 */
	public synchronized void connected(BluetoothSocket socket, AfterActions actions)
	{
		// Runs on the ConnectThread. When a reader already exists it is kept, and only success is
		// reported.
		try
		{
			//Start the thread to manage the connection and perform transmissions
			if (mConnectedThread == null)
			{
				// The state must be CONNECTED before the reader starts, because its loop exits at
				// once in any state other than CONNECTED or WAITING.
				setState(STATE_CONNECTED);
				mConnectedThread = new ConnectedThread(socket);
				mConnectedThread.start();
			}

			if(actions != null)
			{
				actions.OnSuccess(null);
			}
		}
		catch (Exception e)
		{
			GlobalData.writeToLog(this.getClass().getName() + " error in 'connected' method: " + e.getMessage());
			Log.e(LOG_TAG, "connected error" + e.getMessage());
			if(actions != null)
			{
				actions.OnError(e.getMessage());
			}
		}

	}


	/**
	 * Return the current connection state.
	 */
	public synchronized int getState() {
		return mState;
	}
	
	/**
	 * Return the current state of the service back to normal
	 */
	public synchronized void goToNormalState()
	{
		// Ends the WAITING period started by write. WAITING is also the state connect needs before
		// it will reuse a kept link.
		if (mState == STATE_WAITING)
		{
			setState(STATE_CONNECTED);
		}
	}
	
	@Override
	public boolean open() {
		return true;
	}

	@Override
	public void close() {
		
	}
	
	@Override
	public void setETX1(byte etx1) {
		this.etx1 = etx1;
	}

	@Override
	public void setETX2(byte etx2) {
		
	}
	
	@Override
	public void setMode_operation(int mode) {
		mode_operation = mode;
	}

	@Override
	public long get_lastReceiveData() {
		return lastDeviceData;
	}
	
	/**
	 * Returning null means clients can't bind to this service.
	 */
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	@Override
	public String getExtra() 
	{
		return "";
	}

	@Override
	public boolean send(byte[] msg, Wrapper<String> rcvStr, long ttwInSeconds, DeviceTypes.DeviceResponse param) 
	{
		// The value counts polling passes, and each pass calls Thread.sleep(0), so the wait isn't
		// measured in seconds. A value of 0 or less becomes 1000 passes.
		ttwInSeconds = (ttwInSeconds <= 0) ? 1000 : ttwInSeconds;
		while((mState != STATE_CONNECTED && mState != STATE_WAITING) && ttwInSeconds > 0)
		{
			try 
			{
				Thread.sleep(0);
				ttwInSeconds--;
			} 
			catch (InterruptedException e) 
			{
				GlobalData.writeToLog(e.getMessage());
				Log.e(LOG_TAG, e.getMessage());
			}
		}

		// Goes ahead even when the passes ran out; sendInternal then checks the state again and
		// returns false.
		return sendInternal(msg, rcvStr, param);
	}

	/**
	 * The caller's thread holds syncObject while writing, and ConnectedThread.write then waits on
	 * it. Object.wait releases the monitor fully, so the reader can enter, copy the response and
	 * notify. Bytes are decoded as windows-1251, a single-byte code page, so each byte gives one
	 * character and any non-empty buffer returns true.
	 */
	private boolean sendInternal(byte[] msg, Wrapper<String> rcvStr, DeviceTypes.DeviceResponse param) 
	{
		boolean received = false;

		//Bluetooth connection isn't established
		if (mState != STATE_CONNECTED && mState != STATE_WAITING)
		{
			return false;
		}

		//Empty message
		if (msg.length == 0)
		{
			return false;
		}

		//Sets number of expected echo bytes from printer
		switch (param) 
		{
		// Sets the field for the reader. The write below passes the same value again, and
		// ConnectedThread.write stores it before sending.
		case ONLY_ONE_BYTE:
			expectedBytes = 1;
			break;
		default:
			expectedBytes = 0;
			break;
		}

		//Waits on the synchronisation object
		synchronized (syncObject)
		{
			//Writes request to printer
			write(msg, param.equals(DeviceTypes.DeviceResponse.ONLY_ONE_BYTE) ? 1 : 0, etx1);

			// Reads response from printer
			rcvStr.value = new String(getReceivedBuffer(), Charset.forName("WINDOWS-1251"));

			//Checks length of response
			if (rcvStr.value.length() > 0) 
			{
				received = true;
			}
		}

		// Cleared after the monitor is released, so the next exchange starts from an empty buffer.
		clearReceivedBuffer();
		return received;
	}
	
	/**
	 * Opens the socket off the caller's thread and reports the outcome through actions, either via
	 * connected() or through OnError.
	 */
	private class ConnectThread extends Thread
	{
		private BluetoothSocket mmSocket;
		private BluetoothDevice mmDevice;
		/**
		 * Fixed service record UUID used to find the RFCOMM channel on the device.
		 */
		private final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
		private final AfterActions actions;

		public static final String TAG = "BT";

		public ConnectThread(BluetoothDevice device, AfterActions actions) 
		{
			mmDevice = device;
			this.actions = actions;
		}

		/**
		 * Each pass creates a new native socket and connects it. If that fails, it swaps in a
		 * FallbackBluetoothSocket and tries that after 500 ms. The socket that connected is kept
		 * in the service's bluetoothSocket field.
		 */
		private BluetoothSocketWrapper connect() throws IOException
		{
			boolean success = false;
			
			int tries = 0;

			// selectSocket always returns true, so only the tries counter ends the loop.
			while (selectSocket())
			{
				mBluetoothAdapter.cancelDiscovery();

				// The counter is checked after a socket is built, so five passes run and the sixth
				// only builds a socket before stopping.
				if (++tries > 5) {
					Log.e(TAG, "BluetoothSocketWrapper connect(): Giving up after 5 attempts");
					break;
				}

				try {
					bluetoothSocket.connect();
					success = true;
					break;
				} catch (IOException e) {
					try {
						// Built from the native socket's underlying socket, so it reaches the same
						// remote device.
						bluetoothSocket = new FallbackBluetoothSocket(bluetoothSocket.getUnderlyingSocket());
						Thread.sleep(500);
						bluetoothSocket.connect();
						success = true;
						break;
					} catch (FallbackException e1) {
						// Each of these failures falls through to the next pass of the loop.
						Log.w(TAG, "Could not initialize FallbackBluetoothSocket classes.", e);
					} catch (InterruptedException e1) {
						Log.w(TAG, e1.getMessage(), e1);
					} catch (IOException e1) {
						Log.w(TAG, "Fallback failed. Cancelling.", e1);
					}
				}
			}

			if (!success) {
				// Thrown after every pass fails. The device name comes from activeDevice, which is
				// the device of the latest connect call.
				throw new IOException("Не може да се установи връзка с принтер " + activeDevice.getName() + ". Проверете дали принтера не е свързан към друго устройство.");
			}

			return bluetoothSocket;
		}

		private boolean selectSocket() throws IOException {
			Log.i(TAG, "Attempting to connect to Protocol: " + uuid);
			// Replaces the previous wrapper each time, dropping any fallback socket from the pass
			// before.
			bluetoothSocket = new NativeBluetoothSocket(activeDevice.createRfcommSocketToServiceRecord(uuid));

			return true;
		}

		@Override
		public void run() {

			setName("ConnectThread");

			try 
			{
				// On success the raw BluetoothSocket, native or fallback, goes to connected(),
				// which starts the reader and calls OnSuccess.
				BluetoothSocketWrapper socket = connect();
				
				// When the connection is made successfully, start the ConnectedThread.
				connected(socket.getUnderlyingSocket(), actions);
			}
			catch (Exception e) 
			{
				GlobalData.writeToLog(this.getClass().getName() + String.format(" (FiscalDevice MAC: %s) socket.connect() failed: ", mmDevice.getAddress()) + e.getMessage());
				Log.e(LOG_TAG, "bluetoothSocket.connect() failed: " + e.getMessage() + "\nTrying with 'createRfcommSocket' reflection");

				e.printStackTrace();

				//Could'nt create bluetooth connection
				connectionFailed(e.getMessage());
				// OnError runs after connectionFailed has set the state to NONE and stored the
				// message.
				if (actions != null)
				{
					actions.OnError(e.getMessage());
				}
			}

		}

		public void cancel()
		{
		}
	}
	
	/**
	 * Owns the socket streams. Its run loop builds each response from one or more reads, and its
	 * write sends a request and waits for that response.
	 */
	private class ConnectedThread extends Thread
	{
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		/**
		 * Set by cancel and read by run, so it is volatile; it tells a deliberate close from a
		 * lost link.
		 */
		volatile boolean stop = false;

		public ConnectedThread(BluetoothSocket socket)
		{
			android.os.Process.setThreadPriority(-1);

			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			//Get the BluetoothSocket input and output streams
			try
			{
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			}
			catch (IOException e)
			{
				GlobalData.writeToLog(this.getClass().getName() + " error in 'constructor' method (error while creating temp input/output streams): " + e.getMessage());
				Log.e(LOG_TAG, "error while creating temp input/output streams: " + e.getMessage());
			}

			// Assigned once after the try, because the final fields can't be assigned both inside
			// it and in the catch.
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			int loc, tmpReceivedBytes;

			byte[] iobuffer;
			// Assembly buffer for one response, reused for every message. A response over 300
			// bytes ends the thread through checkReceived.
			byte[] buffer = new byte[300];

			//Keep listening to the InputStream
			while ((!stop && mState == STATE_CONNECTED) || mState == STATE_WAITING) 
			{
				try
				{
					// Positions are reset for each message, so every response starts at the front
					// of buffer.
					loc = 0;
					tmpReceivedBytes = 0;

					iobuffer = new byte[300];

					//Reads response from device
					recievedBytes = mmInStream.read(iobuffer);
					// Checked before the copy below, so a chunk that would overrun buffer raises
					// IOException instead of an array bounds error.
					checkReceived(recievedBytes, loc, buffer.length);
					lastDeviceData = Calendar.getInstance().getTimeInMillis();
					
					//Synchronises the recieved buffer to copy bytes
					synchronized (syncObject) 
					{
						//Copies bytes from temp buffer to the main buffer
						System.arraycopy(iobuffer, 0, buffer, loc, recievedBytes);

						//Sets new position of the buffer
						loc += recievedBytes;
						tmpReceivedBytes += recievedBytes;
					}

					//Goes on iterating until end of transaction or known length of response
					while (((mode_operation == 99) ? loc <= 136 : ((mode_operation == 100) ? loc <= 50 : !((expectedBytes == 1 && recievedBytes == 1) || (expectedBytes == 1 && iobuffer[0] == endOfPacket) || (expectedBytes == 0 && endOfPacket != 0x00 && iobuffer[recievedBytes-1] == endOfPacket)))) && ((!stop && expectedBytes != 0) || endOfPacket != 0x00))
					{
						//Reads response from device
						iobuffer = new byte[300];
						// More chunks are read while the response is incomplete. With no mode,
						// reading stops when expectedBytes is 1 and a chunk is one byte or starts
						// with endOfPacket, or when expectedBytes is 0 and a chunk ends with
						// endOfPacket. With expectedBytes 0 and endOfPacket 0x00 this loop never
						// runs. Example: with endOfPacket 0x03, a 10-byte chunk ending 0x05 and
						// then a 4-byte chunk ending 0x03 make one 14-byte response.
						recievedBytes = mmInStream.read(iobuffer);
						checkReceived(recievedBytes, loc, buffer.length);
						lastDeviceData = Calendar.getInstance().getTimeInMillis();

						//Synchronises the recieved buffer to copy bytes
						synchronized (syncObject) 
						{
							//Copies bytes from temp buffer to the main buffer
							System.arraycopy(iobuffer, 0, buffer, loc, recievedBytes);

							//Sets new position of the buffer
							loc += recievedBytes;
							tmpReceivedBytes += recievedBytes;
						}
					}

					//Copies the response buffer read to the receivedBuffer
					synchronized (syncObject)
					{
						// A new array is published under syncObject, so a writer never sees a
						// half-filled response.
						receivedBuffer = new byte[tmpReceivedBytes];
						System.arraycopy(buffer, 0, receivedBuffer, 0, tmpReceivedBytes);
						// Wakes the writer waiting in write; if no writer is waiting, the response
						// still replaces receivedBuffer.
						syncObject.notify();
					}
				}
				catch (Exception e){

					// A read broken by cancel() ends an intentional disconnect, not an operation.
					if (stop) setState(STATE_NONE); else connectionLost(e.getMessage());
					// Any read or size failure ends the thread. After a cancel the state only
					// drops to NONE; otherwise connectionLost records the error.
					break;
				}
			}
		}

		
		/**
		 * Example: with 290 bytes already buffered, a 20-byte chunk fails because 20 is more than
		 * 300 - 290.
		 */
		private void checkReceived(int count, int offset, int capacity) throws IOException {
			if (count < 0) {
				throw new IOException("End of stream reached");
			}
			if (count > capacity - offset) {
				throw new IOException("Response exceeds buffer size of " + capacity + " bytes");
			}
		}

		private String byteArrayToHex(byte[] b) {
			StringBuilder sb = new StringBuilder(b.length * 2);
			for (byte cb : b)
				sb.append(" " + String.format("%02x", cb));
	        return sb.toString();
	    }

		private void dumpPacket(byte[] data) {
			Log.d("READ", byteArrayToHex(data));
		}
		
		/**
		 * Write to the connected OutStream.
		 * 
		 * @param out The bytes to write
		 */
		public void write(byte[] out, int expectedBytes, byte endOfPacket)
		{
			// Stores the framing rules on the service before sending, so the reader judges the
			// reply to this request by them.
			try
			{
				//Sets dynamic length of the response
				BluetoothService.this.expectedBytes = expectedBytes;

				//Sets the last byte of the response
				BluetoothService.this.endOfPacket = endOfPacket;

				////Write the given message
				mmOutStream.write(out);

				//Flushes the stream
				mmOutStream.flush();

				//Synchronises the recieved buffer to wait while we recieve the whole response
				synchronized (syncObject)
				{
					// Waits 50 ms for a one-byte reply and 1000 ms otherwise. On a timeout the
					// caller reads whatever receivedBuffer holds.
					try
					{
						//Waits for the response to come
						syncObject.wait((expectedBytes == 1) ? 50 : 1000);

						//Prints the buffer length
						Log.d(LOG_TAG, "Received buffer length in 'write' method: " + receivedBuffer.length);
					}
					catch (InterruptedException e)
					{
						GlobalData.writeToLog(this.getClass().getName() + " error in 'write' method: " + e.getMessage());
						Log.e(LOG_TAG, "error while writing data to output stream: " + e.getMessage());
					}
				}
			}
			catch (IOException e)
			{
				// Write failures are only logged, so sendInternal goes on and reads the received
				// buffer.
				GlobalData.writeToLog(this.getClass().getName() + " error in 'write' method: " + e.getMessage());
				Log.e(LOG_TAG, "error while writing data to output stream: " + e.getMessage());
			}
		}

		/**
		 * Closing the input stream makes a blocked read in run throw. stop is set first so that
		 * run treats this as a deliberate close.
		 */
		public void cancel() 
		{
			try 
			{
				stop = true;
				mmInStream.close();
				mmOutStream.close();
				mmSocket.close();
			} 
			catch (IOException e) 
			{
				GlobalData.writeToLog(this.getClass().getName() + " error in 'cancel' method: " + e.getMessage());
				Log.e(LOG_TAG, "error while closing bluetooth socket: " + e.getMessage()); 
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Wraps any failure of the reflective socket creation so ConnectThread can tell it apart from
	 * I/O errors.
	 */
	public static class FallbackException extends Exception {

		  private static final long serialVersionUID = 1L;

		  public FallbackException(Exception e) {
		    super(e);
		  }
		}

		/**
		 * Lets ConnectThread.connect swap a native socket for a fallback one and connect either
		 * through the same calls.
		 */
		public interface BluetoothSocketWrapper {

		  InputStream getInputStream() throws IOException;

		  OutputStream getOutputStream() throws IOException;

		  String getRemoteDeviceName();

		  void connect() throws IOException;

		  String getRemoteDeviceAddress();

		  void close() throws IOException;

		  BluetoothSocket getUnderlyingSocket();

		}

		/**
		 * Passes each call straight to the wrapped socket.
		 */
		public static class NativeBluetoothSocket implements BluetoothSocketWrapper {

		  private BluetoothSocket socket;

		  public NativeBluetoothSocket(BluetoothSocket socket) {
		    this.socket = socket;
		  }

		  @Override
		  public InputStream getInputStream() throws IOException {
		    return socket.getInputStream();
		  }

		  @Override
		  public OutputStream getOutputStream() throws IOException {
		    return socket.getOutputStream();
		  }

		  @Override
		  public String getRemoteDeviceName() {
		    return socket.getRemoteDevice().getName();
		  }

		  @Override
		  public void connect() throws IOException {
		    socket.connect();
		  }

		  @Override
		  public String getRemoteDeviceAddress() {
		    return socket.getRemoteDevice().getAddress();
		  }

		  @Override
		  public void close() throws IOException {
		    socket.close();
		  }

		  @Override
		  public BluetoothSocket getUnderlyingSocket() {
		    return socket;
		  }
		}

		/**
		 * Connects through a second socket made by calling the device's createRfcommSocket(int)
		 * through reflection. Name and address still come from the original socket's device.
		 */
		public class FallbackBluetoothSocket extends NativeBluetoothSocket 
		{

		  private BluetoothSocket fallbackSocket;

		  public FallbackBluetoothSocket(BluetoothSocket socket) throws FallbackException
		  {
		    super(socket);
		    try
		    {
		      Method method = socket.getRemoteDevice().getClass().getMethod("createRfcommSocket", int.class);
		      // Asks for RFCOMM channel 1 directly instead of looking the channel up by UUID.
		      fallbackSocket = (BluetoothSocket) method.invoke(socket.getRemoteDevice(), 1);
		    }
		    catch (Exception e)
		    {
		      throw new FallbackException(e);
		    }
		  }

		  @Override
		  public InputStream getInputStream() throws IOException {
		    return fallbackSocket.getInputStream();
		  }

		  @Override
		  public OutputStream getOutputStream() throws IOException {
		    return fallbackSocket.getOutputStream();
		  }

		  @Override
		  public void connect() throws IOException {
		    fallbackSocket.connect();
		  }

		  @Override
		  public void close() throws IOException {
		    fallbackSocket.close();
		  }

		  /**
		   * Returns the fallback socket, which is what connected() receives when this path
		   * succeeds.
		   */
		  @Override
		  public BluetoothSocket getUnderlyingSocket() {
		    return fallbackSocket;
		  }
		}
}
