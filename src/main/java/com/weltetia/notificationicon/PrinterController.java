/*
 * Drives a fiscal printer over a Bluetooth service, with protocol handling only for fiscal device
 * code 1. processQueueData is the entry point: it routes a queued document to a UID query, a
 * framed fiscal print or a raw Windows-1251 non-fiscal print, and calls disconnect in a finally
 * block. getZekaFpPacket frames a command as a 0x02 start byte, a length byte, a rolling sequence
 * byte from commandCounter, the command, a two-character XOR checksum and a 0x0A end byte. Every
 * write goes through sendMessageProxy, which keeps retrying while the service is waiting. It then
 * calls sendMessage, which writes only when connected and returns the received buffer or an empty
 * array.
 */
package com.weltetia.notificationicon;

import android.content.Context;
import android.util.Log;

import com.weltetia.notificationicon.Devices.Connection.BluetoothService;
import com.weltetia.notificationicon.Devices.Print.Device;
import com.weltetia.notificationicon.Utilities.Search;
import com.weltetia.notificationicon.Utilities.Wrapper;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class PrinterController implements Device {

	private static final String LOG_TAG = PrinterController.class.getName();
	
	/**
	 * Sequence number placed in every framed packet; NextNBL increments it before use, so the
	 * first packet carries 33. As a Java byte, 127 plus one wraps to -128, which is below 32 and
	 * resets it, so the values run 33 to 127, then 32, 33 and onward.
	 */
	private byte commandCounter = 32;	//Packet ID for Zeka protocol
	private BluetoothService mService;
	/**
	 * executeOperation appends fields split from UID replies here, and nothing in this class
	 * clears the list, so it gathers results from every call since construction.
	 */
	private ArrayList<String> mExecuteOperationData;
	/**
	 * processQueueData sets this from the queued document and reads it to choose fiscal or raw
	 * printing; sendCommand sets it to true.
	 */
	private boolean mPrintFiscal;
	private Object mSyncObject;
	private Context mContext;

	/**
	 * getZekaFpPacket writes these same two delimiters as literals, and replies are cut into
	 * payloads by searching for them.
	 */
	private byte BYTE_START_OF_PACKET_TREMOL = (byte)0x02;
	private byte BYTE_END_OF_PACKET_TREMOL = (byte)0x0A;

	/**
	 * Single-byte command codes written after the length and sequence bytes of a framed packet;
	 * isDeviceReady also sends the ping code alone, unframed.
	 */
	private static byte CMD_ONLINE_TREMOL = (byte)4;
	private static byte CMD_PING_TREMOL = (byte)5;
	private static byte CMD_GET_STATUS_TREMOL = (byte)' ';
	private static byte CMD_PRINT_DIAGNOSTIC_INFO_TREMOL = (byte)'"';
	private static byte CMD_CLOSE_NONFISCAL_CHECK_TREMOL = (byte)'/';
	private static byte CMD_PAY_FISCAL_CHECK_TREMOL = (byte)'5';
	private static byte CMD_CLOSE_FISCAL_CHECK_TREMOL = (byte)'8';
	private static byte CMD_PRINT_DUPLICATE_TREMOL = (byte)':';
	private static byte CMD_GET_PRINTER_ID_TREMOL = (byte)96;
	private static byte CMD_GET_LAST_CHECK_NUMBER_TREMOL = (byte)'q';
	private static byte CMD_GET_CHECK_INFO_TREMOL = (byte)'r';
	private static byte CMD_PRINT_DETAILED_DATE_REPORT_TREMOL = (byte)'z';
	private static byte CMD_PRINT_SUMMARY_DATE_REPORT_TREMOL = (byte)'{';
	private static byte CMD_PRINT_DAILY_REPORT_TREMOL = (byte)'|';
	private static byte CMD_PRINT_OPERATOR_REPORT_TREMOL = (byte)'}';
	/**
	 * Two-byte command that processCommand sends to read operator data, from which a
	 * four-character operator ID is taken.
	 */
	private byte[] CMD_GET_OPERATOR_DATA_TREMOL = new byte[] { 'j', '1' };
	
	/**
	 * Compared with the first byte of a reply; sendCommand compares ready and auth with its high
	 * nibble, so any byte from 0x40 to 0x4F or 0x50 to 0x5F matches.
	 */
	private static byte RES_ACK_TREMOL = (byte)0x06;
	private static byte RES_RETRY_TREMOL = (byte)0x0E;
	private static byte RES_NACK_TREMOL = (byte)0x15;
	private static byte RES_DEVICE_READY_TREMOL = (byte)64;
	private static byte RES_DEVICE_AUTH_TREMOL = (byte)80;

	/**
	 * Z or X follows the daily report command to pick the report type; the semicolon separates
	 * fields in replies.
	 */
	private static byte PARAM_REPORT_Z_TREMOL = (byte)'Z';
	private static byte PARAM_REPORT_X_TREMOL = (byte)'X';
	private static byte PARAM_DELIMITER_TREMOL = (byte)';';


	public  PrinterController(BluetoothService service, Object syncObject, Context context) {
		mService = service;
		mSyncObject = syncObject;
		mContext = context;
		mExecuteOperationData = new ArrayList<String>();
	}

	/**
	 * Only device code 1 has a packet builder; any other code throws here, which aborts every
	 * framed send.
	 */
	public byte[] getPrinterPacket(final String stringPacket) throws Exception {
		if(GlobalData.getFiscalDeviceCode() == 1) {
			return getZekaFpPacket(stringPacket);
		} else {
			throw new Exception("Unknown packet constructor");
		}
	}

	/**
	 * Returns the list itself, so later executeOperation calls keep adding to what the caller
	 * holds.
	 */
	public ArrayList<String> getOperationData() {
		return mExecuteOperationData;
	}

	/**
	 * Static, so callers can read it without a controller; device codes other than 1 throw.
	 */
	public static byte getPrinterDiagnosticCommand() throws Exception {
		if(GlobalData.getFiscalDeviceCode() == 1) {
			return CMD_PRINT_DIAGNOSTIC_INFO_TREMOL;
		} else {
			throw new Exception("Unknown printer code!");
		}
	}

	public byte getPrinterPingCommand() throws Exception {
		if(GlobalData.getFiscalDeviceCode() == 1) {
			return CMD_PING_TREMOL;
		} else {
			throw new Exception("Unknown ping command");
		}
	}
	
	/**
	 * Maps a fiscal operation to its command bytes, e.g. FISCAL_REPORT_Z gives {'|', 'Z'} and
	 * FISCAL_REPORT_X gives {'|', 'X'}. Operations not listed here, or any device code but 1, give
	 * an empty array.
	 */
	public static byte[] getPrinterCommand(Constants.FiscalOperation command) throws Exception {
		byte[] retCommands = new byte[]{};
		switch(command) {
		case FISCAL_REPORT_Z:
			if(GlobalData.getFiscalDeviceCode() == 1) {
				retCommands = new byte[]{CMD_PRINT_DAILY_REPORT_TREMOL, PARAM_REPORT_Z_TREMOL};
			}
		break;
		case FISCAL_REPORT_X:
			if(GlobalData.getFiscalDeviceCode() == 1) {
				retCommands = new byte[]{CMD_PRINT_DAILY_REPORT_TREMOL, PARAM_REPORT_X_TREMOL};
			}
		break;
		case FISCAL_REPORT_MONTH_DETAILED:
			if(GlobalData.getFiscalDeviceCode() == 1) {
				retCommands = new byte[]{CMD_PRINT_DETAILED_DATE_REPORT_TREMOL};
			}
		break;
		case FISCAL_REPORT_MONTH_SUMMARY:
			if(GlobalData.getFiscalDeviceCode() == 1) {
				retCommands = new byte[]{CMD_PRINT_SUMMARY_DATE_REPORT_TREMOL};
			}
		break;
		case FISCAL_REPORT_DUPLICATE_CHECK:
			if(GlobalData.getFiscalDeviceCode() == 1) {
				retCommands = new byte[]{CMD_PRINT_DUPLICATE_TREMOL};
			}
		break;
		case FISCAL_REPORT_CANCEL_CHECK:
			if(GlobalData.getFiscalDeviceCode() == 1) {
				retCommands = new byte[]{CMD_GET_CHECK_INFO_TREMOL};
			}
		break;
		case FISCAL_OPERATION_GET_UID:
			if(GlobalData.getFiscalDeviceCode() == 1) {
				retCommands = new byte[]{CMD_GET_PRINTER_ID_TREMOL};
			}
		break;
		}

		return retCommands;
	}

	/**
	 * A UID request sends only the first string through executeOperation; any other operation
	 * prints all strings, fiscal or raw depending on the document. The finally block calls
	 * disconnect even when printing throws.
	 */
	public Boolean processQueueData(SocketData data, boolean prependStatusCommand, int operation) throws Exception {

		Boolean ret;
		mPrintFiscal = data.isFiscal();
		try {
			switch (Constants.FiscalOperation.get(operation)) {
			case FISCAL_OPERATION_GET_UID:
				ret = executeOperation(data.getData()[0], operation);
				break;
			default:
				if(mPrintFiscal) {
					// Only operation NA compares the last check number before and after printing;
					// any other fiscal operation counts as complete once every command is sent
					// without an error status.
					boolean mustGetCheckNumber = (Constants.FiscalOperation.get(operation)			== Constants.FiscalOperation.FISCAL_OPERATION_NA);
					ret = printFiscalDocument(data.getData(), prependStatusCommand, mustGetCheckNumber);					
				} else {
					ret = printNoneFiscalDocument(data.getData());
				}
			}
		 } finally {
			mService.disconnect(false);
			Log.d(LOG_TAG, "Socket closed.");
		 }

		return ret;
	}
	
	/**
	 * Pings up to 30 times and throws if the device never echoes, then tries the command up to
	 * three times until sendCommand returns true.
	 */
	public boolean executeOperation(String command, int operation) throws Exception {

		if (!isDeviceReady(30)) {
			throw new Exception(mContext.getString(R.string.err_fiscal_device_not_responding));
		}

		Wrapper<String> response = new Wrapper<String>();
		int i = 0;
		boolean success;
		do {
			success = sendCommand(command, response);
			i++;
		} while (success == false && i < 3);

		if (success) {
			switch (Constants.FiscalOperation.get(operation)) {
			case FISCAL_OPERATION_GET_UID:
				String[] operatorArray = new String[]{};
				// Split on a literal ';', so a reply such as "A;B;C" appends A, B and C in order.
				if(response.value.length() > 0) {
					operatorArray = response.value.split(Pattern.quote(";"));
				}
				
				if(operatorArray.length > 0) {
					for(String s : operatorArray) {
						mExecuteOperationData.add(s);
					}
				}
				
			break;
			}
		}

		return success;
	}
	
	/**
	 * Returns false for an empty command, an empty reply, a reply lacking the command's first
	 * character, or a one-byte status reply. Otherwise the answer put in the wrapper is either the
	 * two status characters of an ACK or the frame payload. The result is true only when the
	 * wrapper then holds a non-empty string.
	 */
	public boolean sendCommand(String command, Wrapper<String> commandAcknowledge) throws Exception {
		
		if(command.isEmpty()) return false;		
		
		byte deviceEndOfpacket = getEndOfPacketByte();
		mPrintFiscal = true;
		
		try {
			byte[] response;
	
			// Waits up to 100 cycles for the service, with receive length 0 and the protocol's end
			// byte as terminator.
			response = sendMessageProxy(getPrinterPacket(command), 100, 0, deviceEndOfpacket);
	
			// The command's first character must appear somewhere in the reply, e.g. a reply to
			// "r" must contain the byte 'r'.
			if( response.length == 0 || Search.indexOf(response, (byte)command.charAt(0)) == -1) {
				return false;
			}
			
			// A one-byte reply is a status rather than an answer: online, ready, retry or NACK, or
			// any byte whose high nibble is 0x40 or 0x50, e.g. 0x45 & 0xF0 gives 0x40.
			if(response.length == 1 && 
				(response[0] == CMD_ONLINE_TREMOL || response[0] == RES_DEVICE_READY_TREMOL || response[0] == RES_RETRY_TREMOL || response[0] == RES_NACK_TREMOL 
				|| (response[0] & 240) == RES_DEVICE_READY_TREMOL
				|| (response[0] & 240) == RES_DEVICE_AUTH_TREMOL)) {
				
				return false;
			}
	
			// An ACK reply of at least 7 bytes carries only the two status characters, five and
			// four bytes from its end, where getCommandError reads them.
			if(response.length >= 7 && response[0] == RES_ACK_TREMOL) { //Operation successful
				
				byte[] statusBytes = new byte[2];
				System.arraycopy(response, response.length - 5, statusBytes, 0, 2);
				commandAcknowledge.value = new String(statusBytes);
			} else {
				
				// Otherwise the payload starts four bytes after the 0x02 and stops before the two
				// checksum characters and the 0x0A. If that leaves nothing, the wrapper keeps
				// whatever value it already had.
				int pos = Search.indexOf(response, BYTE_START_OF_PACKET_TREMOL);
				// With 0x02 at index 0 and a 12-byte reply, dataLen = 12 - 4 - 3 = 5, so bytes 4
				// to 8 become the answer.
				int dataLen = (response.length - (pos + 4)) - 3;
				if(dataLen > 0) {
					byte[] data = new byte[dataLen];
									
					System.arraycopy(response, pos + 4, data, 0, dataLen);
					commandAcknowledge.value = new String(data);
				}
			}
			
			// Reached only after a reply is parsed; the early false returns leave the received
			// buffer as it is.
			mService.clearReceivedBuffer();
		} finally {
			Log.d(LOG_TAG, "Socket closed.");
		}

		return commandAcknowledge.value != null && !commandAcknowledge.value.isEmpty();
	}

	/**
	 * Sends the ping byte alone with receive length 1 and the ping byte as terminator, repeating
	 * until a reply starts with it or attempt sends are used. The do-while sends once even when
	 * attempt is 0 or less, and the result reflects only the last reply.
	 */
	public boolean isDeviceReady(int attempt) throws Exception {

		byte cmd = getPrinterPingCommand();
		byte[] response;
		int i = 0;
		do {
			response = sendMessageProxy(new byte[]{ cmd }, 100, 1, cmd);
			i++;
		} while( (response.length == 0 || response[0] != cmd) && i < attempt ) ;

		return ((response.length > 0 && response[0] == cmd));
	}

	/**
	 * For device code 1, fiscal printing leaves out strings starting with "J"; empty strings and
	 * all strings for other codes are not skipped.
	 */
	private boolean canSkipCommand(final String command) {
		if(GlobalData.getFiscalDeviceCode() == 1) {
			if( command.isEmpty() || !command.startsWith("J")) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	private boolean mustPing(final String command) {
		if(GlobalData.getFiscalDeviceCode() == 1) {
			if( command.isEmpty() || command.startsWith("7")) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Only device code 1 has an abort sequence; for any other code nothing is sent and the result
	 * is true.
	 */
	public boolean abortCheck() throws Exception {
		
		boolean ok = true;
		
		if(GlobalData.getFiscalDeviceCode() == 1) {
			ok = abortCheckTremol();
		}
		
		return ok;
	}
	
	/**
	 * Returns true at once when the status shows no open check. Otherwise it reads the check info
	 * and returns true if that shows none open; if one is open it sends a payment, then the
	 * matching close command, and reads the status again. True then means no check is open or the
	 * final status could not be read.
	 */
	private boolean abortCheckTremol() throws Exception {

		isDeviceReady(30);
		int i = 1;
		byte[] response;
		
		// i starts at 1 and the loop stops below 10, so the status is requested at most nine times
		// until a reply of at least 12 bytes arrives.
		do {
			response = sendMessageProxy(getPrinterPacket( getDeviceStatus() ), 100, 0, BYTE_END_OF_PACKET_TREMOL);
			i++;
		} while( response.length < 12 && i < 10);
		
		if(response.length < 12) {
			return false;
		}
		
		int pos = Search.indexOf(response, BYTE_START_OF_PACKET_TREMOL);
		int count = Search.indexOf(response, BYTE_END_OF_PACKET_TREMOL);
		// The status payload starts four bytes after 0x02 and is count-7 bytes long, where count
		// is the index of the 0x0A terminator; without one it is empty.
		byte[] data = new byte[Math.max(count - 7, 0)];
		
		// The copy is skipped if 0x02 is missing or the terminator index is 7 or less; e.g. count
		// 11 copies 4 bytes starting at pos + 4.
		if(pos > -1 && count > 7) {
			System.arraycopy(response, pos + 4, data, 0, count - 7);
		}
		
		DeviceStatusTremolFP07 status = DeviceErrorTremolFP07.getDetailedStatus(data);
		if(!status.isNonFiscalCheckOpened() && !status.isFiscalCheckOpened()) {
			return true;
		} else {
			isDeviceReady(30);
		}
		
		// The check info is requested up to ten times until a reply of at least 70 bytes arrives.
		String cmdGetCheckNumber = new String( new byte[]{ CMD_GET_CHECK_INFO_TREMOL } );
		i = 0;
		do {
			response = sendMessageProxy(getPrinterPacket(cmdGetCheckNumber), 100, 0, BYTE_END_OF_PACKET_TREMOL);
			i++;
		} while( response.length < 70 && i < 10);
		
		pos = Search.indexOf(response, CMD_GET_CHECK_INFO_TREMOL);
		// Fields are read relative to the echoed 'r' byte, from the open flag at pos + 1 to the
		// flag at pos + 51, so 52 bytes from pos are required; fewer is reported as the device not
		// responding.
		if(pos < 0 || response.length < pos + 52) {
			throw new Exception(mContext.getString(R.string.err_fiscal_device_not_responding));
		}
		boolean isOpen = ((char)response[pos + 1]) == '1';
		if(isOpen) {
			data = new byte[3];
			// Fixed-width ASCII fields: three digits at pos + 3, then 11-character amounts at pos
			// + 7, pos + 19 and pos + 31; a field that is not a number makes the parse throw and
			// ends the abort with an exception.
			System.arraycopy(response, pos + 3, data, 0, data.length);
			int checkId = new BigInteger(new String(data)).intValue();
			
			data = new byte[11];
			System.arraycopy(response, pos + 7, data, 0, data.length);
			double checkValue = Float.parseFloat(new String(data));

			data = new byte[11];
			System.arraycopy(response, pos + 19, data, 0, data.length);
			double checkBaseValue = Float.parseFloat(new String(data));
			
			data = new byte[11];
			System.arraycopy(response, pos + 31, data, 0, data.length);
			double checkVATValue = Float.parseFloat(new String(data));

			boolean is2VatGroupsActive = ((char)(response[pos + 49])) == '1';
			boolean isFiscalCheck = ((char)(response[pos + 51])) == '1';
			
			String command;
			// The close command follows the status read earlier, not the check info: a fiscal
			// check gets '8', otherwise '/'.
			if(status.isFiscalCheckOpened()) {
				command = new String( new byte[]{ CMD_CLOSE_FISCAL_CHECK_TREMOL } );
			} else {
				command = new String( new byte[]{ CMD_CLOSE_NONFISCAL_CHECK_TREMOL } );
			}

			isDeviceReady(30);
			// The payment is the '5' command followed by the text 0;0;" and its reply, like the
			// close reply, is not checked; the ping results in between are ignored too.
			String payCommand = new String( new byte[]{ CMD_PAY_FISCAL_CHECK_TREMOL } ) + "0;0;\"";
			response = sendMessageProxy(getPrinterPacket(payCommand), 100, 0, BYTE_END_OF_PACKET_TREMOL);
			
			isDeviceReady(100);
			
			response = sendMessageProxy(getPrinterPacket(command), 100, 0, BYTE_END_OF_PACKET_TREMOL);
			
			isDeviceReady(100);
			
			i = 1;
			do {
				response = sendMessageProxy(getPrinterPacket(getDeviceStatus()), 100, 0, BYTE_END_OF_PACKET_TREMOL);
				i++;
			} while( response.length < 12 && i < 10);
			
			// If the final status cannot be read after nine tries, the abort is still reported as
			// successful.
			if(response.length < 12) {
				return true;
			}
			
			pos = Search.indexOf(response, BYTE_START_OF_PACKET_TREMOL);
			count = Search.indexOf(response, BYTE_END_OF_PACKET_TREMOL);
			data = new byte[Math.max(count - 7, 0)];
			
			if(pos > -1 && count > 7) {
				System.arraycopy(response, pos + 4, data, 0, count - 7);
			}
			
			status = DeviceErrorTremolFP07.getDetailedStatus(data);
			if(!status.isNonFiscalCheckOpened() && !status.isFiscalCheckOpened()) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}
	
	/**
	 * Takes the two status characters at length - 5 and length - 4, e.g. bytes 5 and 6 of a
	 * 10-byte reply. "00" yields null; any other pair becomes a message from
	 * DeviceErrorTremolFP07. Replies under 7 bytes and other device codes also yield null.
	 */
	private String getCommandError(final byte[] response) {
		if( response.length == 0) {
			return null;
		}
		
		if(GlobalData.getFiscalDeviceCode() == 1) {
			

			if (response.length >= 7) {
				byte[] statusBytes = new byte[2];
				System.arraycopy(response, response.length - 5, statusBytes, 0, 2);
				if (statusBytes[0] == (byte) '0' && statusBytes[1] == (byte) '0') {
					return null;
				} else {
					return DeviceErrorTremolFP07.getSimpleStatusErrorMessage(statusBytes[0], statusBytes[1]);
				}
			}
		} else {
			return null;
		}

		return null;
	}

	/**
	 * Each string not skipped is formatted, preceded by a ping, framed and sent. The first reply
	 * with a non-"00" status throws, leaving later strings unsent.
	 */
	protected Boolean printFiscalDocument(String[] data, boolean prependStatusCommand, boolean mustGetCheckNumber) throws Exception {

		Boolean completed = false;
		// Throws before anything is sent if three status reads in a row show an open check or no
		// paper.
		checkDeviceStatus();

		if (!isDeviceReady(30)) {
			throw new Exception(mContext.getString(R.string.err_fiscal_device_not_responding));
		}
		
		int checkID = 0;
		if(mustGetCheckNumber) {
			checkID = getLastCheckNumber();
		}

		String errorMsg = null;
		for(String s : data) {
			if(!canSkipCommand(s)) {
				String command = processCommand( s );
				isDeviceReady(30);
				byte[] response = sendMessageProxy(getPrinterPacket(command), 100, 0, getEndOfPacketByte());
				// An empty reply skips the error check, so a command the device never answered
				// still counts as sent.
				if( response.length > 0) {
					errorMsg = getCommandError(response);
				}
				if(errorMsg != null) {
					throw new Exception(errorMsg);
				}
				mService.clearReceivedBuffer();
			}
		}
		
		if(mustGetCheckNumber) { //Check last check number only
		
			if(!isDeviceReady(1000)) {
				throw new Exception(mContext.getString(R.string.err_fiscal_device_not_responding));
			}
						
			int newCheckID = getLastCheckNumber();
			// With 41 before printing, 42 or 43 afterwards counts as complete, while 41 fails
			// unless the document was a single one-character command.
			if(newCheckID == (checkID + 1)) {
				completed = true;
			} else if(newCheckID == (checkID + 2) ||
				(data.length == 1 && data[0].length() == 1)) {
				completed = true;				
			} else {
				completed = false;				
			}
		} else {
			completed = true;
		}

		// Without prependStatusCommand the result returns at once; with it, the device must first
		// answer a ping within 1000 tries or this throws.
		if( !prependStatusCommand ) {
			return completed;
		}

		if(!isDeviceReady(1000)) {
			throw new Exception(mContext.getString(R.string.err_fiscal_device_not_responding));
		}

		return completed;
	}
	
	/**
	 * Sends 'q' up to ten times until a reply of at least 10 bytes arrives; a 7-byte ACK with a
	 * non-"00" status stops the loop and throws its message. The six ASCII digits after the echoed
	 * 'q' are parsed, e.g. "q000042" gives 42. Returns -1 when 'q' is absent or the device code is
	 * not 1.
	 */
	protected int getLastCheckNumber() throws Exception {
		if(GlobalData.getFiscalDeviceCode() == 1) {
			String command = new String( new byte[]{ CMD_GET_LAST_CHECK_NUMBER_TREMOL } );
			byte[] response;
			int i = 0;
			String errorMsg = "";
			
			do {
				response = sendMessageProxy(getPrinterPacket(command), 100, 0, BYTE_END_OF_PACKET_TREMOL);
				i++;
				if( response.length == 7 && response[0] == RES_ACK_TREMOL) {
					errorMsg = getCommandError(response);
					if(errorMsg == null) {
						errorMsg = "";
					}
					if(!errorMsg.isEmpty()) {
						break;
					}
				}
				
				if( response.length >= 10) {
					break;
				}
			} while( i < 10);
			
			if(!errorMsg.isEmpty()) {
				throw new Exception(errorMsg);
			}

			// If fewer than six bytes follow the 'q' the copy throws, and non-digit bytes make the
			// BigInteger parse throw.
			byte[] data = new byte[6];
			int pos = Search.indexOf(response, CMD_GET_LAST_CHECK_NUMBER_TREMOL) + 1;
			
			if(response.length > 0 && pos > 0) {
				System.arraycopy(response, pos, data, 0, data.length);
				return new BigInteger(new String(data)).intValue();
			}
		}
		
		return -1;
	}

	/**
	 * Reads the status three times and throws only when the same condition appears in all three:
	 * fiscal check open, non-fiscal check open, then no paper, tested in that order. One read
	 * without the condition lets printing go on. Each read tries nine times for a 12-byte reply
	 * and throws as not responding if none comes.
	 */
	private void checkDeviceStatus() throws Exception {
		boolean[] isFiscalOpen = new boolean[]{ false, false, false };
		boolean[] isNonFiscalCheckOpen = new boolean[]{ false, false, false };
		boolean[] isNoPaper = new boolean[]{ false, false, false };
		
		if(GlobalData.getFiscalDeviceCode() == 1) {
			int i = 1;
			byte[] response;
			
			for(int j = 0; j < 3; j++) {
				
				i = 1;
				do {
					response = sendMessageProxy(getPrinterPacket(getDeviceStatus()), 100, 0, BYTE_END_OF_PACKET_TREMOL);
					i++;
				} while (response.length < 12 && i < 10);
				if (response.length < 12) {
					throw new Exception(mContext.getString(R.string.err_fiscal_device_not_responding));
				}

				int pos = Search.indexOf(response, BYTE_START_OF_PACKET_TREMOL);
				int count = Search.indexOf(response, BYTE_END_OF_PACKET_TREMOL);
				// Same slicing as in abortCheckTremol: count - 7 bytes from four past 0x02, or
				// none without a terminator.
				byte[] data = new byte[Math.max(count - 7, 0)];

				if (pos > -1 && count > 7) {
					System.arraycopy(response, pos + 4, data, 0, data.length);
				}

				DeviceStatusTremolFP07 status = DeviceErrorTremolFP07.getDetailedStatus(data);
				
				isFiscalOpen[j] = status.isFiscalCheckOpened();
				isNonFiscalCheckOpen[j] = status.isNonFiscalCheckOpened();
				isNoPaper[j] = status.isNoPaper();
			}
			
			boolean bFiscalOpen = true;
			for(boolean b : isFiscalOpen) {
				if(!b) {
					bFiscalOpen = false;
					break;
				}
			}
			if(bFiscalOpen) {
				throw new Exception(mContext.getString(R.string.msg_device_fiscal_check_opened));
			}
			
			boolean bNonFiscalCheckOpen = true;
			for(boolean b : isNonFiscalCheckOpen) {
				if(!b) {
					bNonFiscalCheckOpen = false;
					break;
				}
			}
			if(bNonFiscalCheckOpen) {
				throw new Exception(mContext.getString(R.string.msg_device_nonfiscal_check_opened));
			}
	
			// The non-fiscal flag variable is reused here to hold whether all three reads reported
			// no paper.
			bNonFiscalCheckOpen = true;
			for(boolean b : isNoPaper) {
				if(!b) {
					bNonFiscalCheckOpen = false;
					break;
				}
			}
			if(bNonFiscalCheckOpen) {
				throw new Exception(mContext.getString(R.string.msg_device_no_paper));
			}
		}
	}

	private byte getDeviceEndOfpacket() {
		if(GlobalData.getFiscalDeviceCode() == 1) {
			return BYTE_END_OF_PACKET_TREMOL;
		} else {
			return (byte)0x00;
		}
	}

	/**
	 * For device code 1 the status command is a single space byte; other codes get null.
	 */
	private String getDeviceStatus() {
		if(GlobalData.getFiscalDeviceCode() == 1) {
			return new String( new byte[]{ CMD_GET_STATUS_TREMOL } );
		} else {
			return null;
		}
	}

	/**
	 * Commands starting with "0" are format strings, filled with 1 and a four-character operator
	 * ID read from the device. "0001" is used when the device gives no reply. A reply of 1 to 30
	 * bytes leaves the command unformatted. An exception is logged and thrown on, so the
	 * unformatted command is not sent.
	 */
	private String processCommand(final String command) throws Exception {
		//Formatting string params
		String retVal = command;
		try {
			if(GlobalData.getFiscalDeviceCode() == 1) {
				if( command.isEmpty()) {
					return retVal;
				} else if(command.startsWith("0")) {
					String cmd = new String( CMD_GET_OPERATOR_DATA_TREMOL );
					byte ping_cmd = getPrinterPingCommand();
					byte[] response = null;
					byte[] bOperatorID = new byte[4];
					int i = 1;

					isDeviceReady(30);
					// i starts at 1 and the loop stops below 4, so up to three requests are sent
					// while the reply is under 30 bytes or starts with the ping byte.
					do {
						response = sendMessageProxy(getPrinterPacket(cmd), 100, 0, BYTE_END_OF_PACKET_TREMOL );
						i++;
					} while( (response.length < 30 || response[0] == ping_cmd) && i < 4) ;

					if( response.length == 0) {
						retVal = String.format(command, 1, "0001");
					} else if( response.length > 30 ) {
						// The operator ID is the four bytes after the ';' that Search.indexOf
						// finds with start 20.
						int pos = Search.indexOf(response, PARAM_DELIMITER_TREMOL, 20);

						System.arraycopy(response, pos + 1, bOperatorID, 0, 4);
						retVal = String.format(command, 1, new String(bOperatorID));
					}
				} else if(command.startsWith(":")) {
					// Commands starting with ':' are returned unchanged, only after an extra ping.
					isDeviceReady(30);
				}
			}
		} catch(Exception ex) {
			GlobalData.writeToLog(ex.getMessage());
			Log.e(LOG_TAG, ex.getMessage());
			throw ex;
		}

		return retVal;
	}

	/**
	 * Terminator handed to the service for framed sends: 0x0A for device code 1, 0 otherwise.
	 */
	private byte getEndOfPacketByte() {
		if(GlobalData.getFiscalDeviceCode() == 1) {
			return BYTE_END_OF_PACKET_TREMOL;
		} else {
			return (byte)0x00;
		}
	}

	/**
	 * The POS printer prints the lines as a non-fiscal document.
	 */
	@Override
	public boolean printReceipt(String[] commands) throws Exception {
		return printNoneFiscalDocument(commands);
	}

	/**
	 * Each string goes out raw in Windows-1251 with no framing, one cycle and end byte 0. The
	 * result is false when the link is not open, since nothing is written then.
	 */
	public Boolean printNoneFiscalDocument(String[] data) {

		for(String s : data) {
			// The link state is checked before each string, so if it drops midway the earlier
			// strings have already gone out and the result is false.
			if(mService.getState() != BluetoothService.STATE_CONNECTED && mService.getState() != BluetoothService.STATE_WAITING) return false;
			// Windows-1251 is a single-byte Cyrillic code page, so each character becomes one
			// byte.
			byte[] msg = s.getBytes(Charset.forName("WINDOWS-1251"));
			// With one cycle, a waiting service is sent goToNormalState after a single retry
			// rather than after 100.
			sendMessageProxy(msg, 1, 0, (byte)0x00);
		}
		return true;
	}

	/**
	 * While the service reports STATE_WAITING, this retries with one fewer cycle. When cycles reaches
	 * zero, the service is put back to normal state and the count restarts at 100, so recursion
	 * continues for as long as STATE_WAITING persists.
	 */
	private byte[] sendMessageProxy( byte[] packet, int cycles, int recieve_data_length, byte operation_type ) {
		if(cycles == 0) {
			mService.goToNormalState();
			return sendMessageProxy(packet, 100, recieve_data_length, operation_type);
		}
		  
		if( mService.getState() == BluetoothService.STATE_WAITING ) {	
			try {
				Thread.sleep(0);
				return sendMessageProxy(packet, --cycles, recieve_data_length, operation_type);
			} catch (InterruptedException ex) {
				// An interrupt is logged and the send goes ahead; sendMessage then returns an
				// empty array unless the state is connected.
				GlobalData.writeToLog(ex.getMessage());
				Log.e(LOG_TAG, ex.getMessage());
			}
		} 
		return sendMessage(packet, recieve_data_length, operation_type);
	}

	/**
	 * Nothing is written unless the service is in STATE_CONNECTED. In that case callers get an empty array
	 * and treat it as no answer.
	 */
	private byte[] sendMessage( byte[] packet, int recieve_data_length, byte operation_type ) {

		byte[] dataToReceive = new byte[]{};

		if( mService.getState() != BluetoothService.STATE_CONNECTED ) {
			return dataToReceive;
		}

		// An empty packet writes nothing and the empty array is returned.
		if(packet.length > 0) {
			// Check that there's actually something to send

			DumpPacket(packet, (short)0); //0 TX, 1 RX

			// The service gets the expected receive length and terminator byte; whatever its
			// received buffer holds afterwards is returned as the reply.
			mService.write(packet, recieve_data_length, operation_type);

			dataToReceive = mService.getReceivedBuffer();
			DumpPacket(dataToReceive,(short)1); //0 TX, 1 RX
		}

		return dataToReceive;
	}

	/**
	 * For the status command " " with sequence 0x21: len = 3, packet = 23 21 20, XOR = 0x22,
	 * checksum '2' '2', giving 02 23 21 20 32 32 0A, which is len + 4 = 7 bytes. Any failure is
	 * logged and rethrown wrapped.
	 */
	public byte[] getZekaFpPacket(String command) throws Exception {
		try {
			byte[] packet;
			int len = GetCommandLength(command);

			packet = new byte[len];

			// The length byte is 0x20 plus len, which counts the length and sequence bytes and the
			// command but not 0x02, the checksum or 0x0A.
			packet[0] = (byte)(0x20 + len);
			packet[1] = NextNBL();

			byte[] bCommand = Charset.forName("WINDOWS-1251").encode(command).array();
			System.arraycopy(bCommand, 0, packet, 2, bCommand.length);

			// The checksum covers the length, sequence and command bytes, not the 0x02.
			byte[] checkSum = CalcCheckSum(packet);
			
			byte[] retPacket = new byte[len+4];
			retPacket[0] = 0x02;
			
			System.arraycopy(packet, 0, retPacket, 1, packet.length);
			System.arraycopy(checkSum, 0, retPacket, retPacket.length-3, checkSum.length);

			retPacket[retPacket.length-1] = (byte)0x0A;

			return retPacket;
		} catch (Exception ex) {
			GlobalData.writeToLog(ex.getMessage());
			Log.e(LOG_TAG, ex.getMessage());
			throw new Exception(ex);
		}
	}

	/**
	 * Tags the log line SEND for 0 and READ for 1; any other value logs with an empty tag.
	 */
	private void DumpPacket(byte[] bData, short operation) {
		String action = "";

		switch(operation) {
		case 0:
			action = "SEND";
			break;
		case 1:
			action = "READ";
			break;
		}

		Log.d(action, byteArrayToHex(bData));
	}

	/**
	 * Writes each byte as a space and two lowercase hex digits, e.g. {0x02, 0x0A} gives " 02 0a".
	 */
	private static String byteArrayToHex(byte[] a) {
		StringBuilder sb = new StringBuilder(a.length * 2);
		for (byte b : a)
			sb.append(" " + String.format("%02x", b));
		return sb.toString();
	}

	/**
	 * The two extra bytes are the length and sequence bytes that precede the command.
	 */
	private int GetCommandLength(String command) {
		byte[] bytes = Charset.forName("ASCII").encode(command).array();
		return bytes.length + 2;
	}

	/**
	 * XORs all bytes and turns each nibble into 0x30 plus its value, high nibble first; e.g. 0x5B
	 * becomes '5' and 0x3B, so nibbles above 9 map to 0x3A to 0x3F rather than hex letters.
	 */
	private byte[] CalcCheckSum(byte[] data) {
		byte sum = 0x00;

		for(byte b : data) {
			sum ^= b;
		}

		byte low = (byte)((sum & 0x0f) + 0x30);
		byte hi = (byte)(((sum >> 4) & 0x0f) + 0x30);

		return new byte[] { hi, low };
	}

	private byte NextNBL() {
		commandCounter++;
		if(commandCounter< 32 || commandCounter > 159) commandCounter = 32;
		return commandCounter;
	}
}
