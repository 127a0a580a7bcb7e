/*
 * Drives the flash-memory controller inside a V2495 board, reached either over a direct USB FIFO
 * link through the FTDI D2XX driver or through a CAENComm handle, and uses it to erase, program,
 * read back and verify firmware images. Register accesses branch on whether the integer handle is
 * still -1: if it is, they go over USB through the block helpers Read and Write; otherwise they go
 * straight to NativeComm. Open must run first, because it sets up the link, checks the
 * controller's ID register and sets the flag that the page and sector methods test before touching
 * the flash. Each flash command follows one pattern: it puts an address into a controller register
 * (for page writes, 64 words into the buffer RAM as well), writes opcodes into the opcode
 * register, then polls that register until the controller or the flash reports done.
 */
package it.caen.V2495;

import com.sun.jna.Memory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * V2495 gives access to the flash controller of CAEN V2495 boards, either
 * over USB (FTDI) or through CAENComm.
 */
public class V2495 {
	/**
	 * Register base of the selected controller (0x8500 main, 0x8700 user); every register address
	 * is this plus one of the *_OFFSET constants, e.g. the user controller's ID register is 0x8700
	 * + 0xf0 = 0x87f0.
	 */
	private int controller_base_address;

	/**
	 * Number of image bytes actually programmed or compared, fixed by the controller type; file
	 * bytes beyond it are ignored, and a shorter file makes System.arraycopy throw.
	 */
	private int bitstream_length;

	private Byte bitstream[];
	/**
	 * Set only by Open after the ID check; while it is false, PageWrite and EraseSector return
	 * CONTROLLER_NOT_PRESENT and PageRead throws.
	 */
	private boolean _flash_controller_present;

	/**
	 * Thin wrapper over the FTD2XX_Native calls that keeps the device handle and turns any nonzero
	 * status into an IOException carrying the status name.
	 */
	private class jd2xx {
		/**
		 * Set by open; while it is still -1, close skips the driver call.
		 */
		private long lHandle = -1; // handle to the device
		public static final int PURGE_RX = 0x1;
		public static final int PURGE_TX = 0x2;
		public static final int BITMODE_RESET = 0x00;
		public static final int BITMODE_ASYNC_BITBANG = 0x1;
		public static final int BITMODE_MPSSE = 0x2;
		public static final int BITMODE_SYNC_BITBANG = 0x4;
		public static final int BITMODE_MCU_HOST = 0x8;
		public static final int BITMODE_FAST_SERIAL = 0x10;
		public static final int BITMODE_CBUS_BITBANG = 0x20;
		public static final int BITMODE_SYNC_FIFO = 0x40;
		public static final int FLOW_NONE = 0x00;
		public static final int FLOW_RTS_CTS = 0x100;
		public static final int FLOW_DTR_DSR = 0x200;
		public static final int FLOW_XON_XOFF = 0x400;

		/**
		 * Maps a D2XX status to its name; 18 and any value outside 0..19 both give OTHER_ERROR,
		 * and the int cast keeps only the low 32 bits.
		 */
		private String getErrorCode(long error) {
			String code;
			int status = (int) error;

			switch (status) {
			case 0:
				code = "OK";
				break;
			case 1:
				code = "INVALID_HANDLE";
				break;
			case 2:
				code = "DEVICE_NOT_FOUND";
				break;
			case 3:
				code = "DEVICE_NOT_OPENED";
				break;
			case 4:
				code = "IO_ERROR";
				break;
			case 5:
				code = "INSUFFICIENT_RESOURCES";
				break;
			case 6:
				code = "INVALID_PARAMETER";
				break;
			case 7:
				code = "INVALID_BAUD_RATE";
				break;
			case 8:
				code = "DEVICE_NOT_OPENED_FOR_ERASE";
				break;
			case 9:
				code = "DEVICE_NOT_OPENED_FOR_WRITE";
				break;
			case 10:
				code = "FAILED_TO_WRITE_DEVICE";
				break;
			case 11:
				code = "EEPROM_READ_FAILED";
				break;
			case 12:
				code = "EEPROM_WRITE_FAILED";
				break;
			case 13:
				code = "EEPROM_ERASE_FAILED";
				break;
			case 14:
				code = "EEPROM_NOT_PRESENT";
				break;
			case 15:
				code = "EEPROM_NOT_PROGRAMMED";
				break;
			case 16:
				code = "INVALID_ARGS";
				break;
			case 17:
				code = "NOT_SUPPORTED";
				break;
			case 18:
				code = "OTHER_ERROR";
				break;
			case 19:
				code = "DEVICE_LIST_NOT_READY";
				break;
			default:
				code = "OTHER_ERROR";
			}
			return code;
		}

		public jd2xx() {
		}

		/**
		 * Registers the board's VID/PID with the driver, then enumerates
		 * the attached devices.
		 */
		public int createDeviceInfoList() throws IOException {
			LongBuffer pLong = LongBuffer.allocate(1);
			long status;
			status = FTD2XX_Native.FT_SetVIDPID(0x21e1, 0x000a);
			// Only the low 32 bits of the returned long are tested, so nonzero upper bits alone do
			// not count as an error.
			if ((status & 0xFFFFFFFFL) != 0) {
				throw new IOException(getErrorCode(status));
			}
			status = FTD2XX_Native.FT_CreateDeviceInfoList(pLong);
			if ((status & 0xFFFFFFFFL) != 0) {
				throw new IOException(getErrorCode(status));
			}
			// Number of devices found; Open compares it with the link number to reject an index
			// past the end of the list.
			return (int) (pLong.get(0));
		}

		/**
		 * deviceNumber is a zero-based index into the list built by createDeviceInfoList, so that
		 * call must come first.
		 */
		public void open(int deviceNumber) throws IOException {
			LongBuffer pHandle = LongBuffer.allocate(1);
			long status = FTD2XX_Native.FT_Open(deviceNumber, pHandle);
			if ((status & 0xFFFFFFFFL) != 0) {
				throw new IOException(getErrorCode(status));
			}
			lHandle = pHandle.get(0);
		}

		public void close() throws IOException {
			if (lHandle != -1) {
				long status = FTD2XX_Native.FT_Close(lHandle);
				if ((status & 0xFFFFFFFFL) != 0) {
					throw new IOException(getErrorCode(status));
				}
			}
		}

		/**
		 * Reads exactly length bytes in one driver call; a short read, such as one ended by the
		 * read timeout set in Open, is reported as IO_ERROR rather than returned in part.
		 */
		public byte[] read(int length) throws IOException {
			IntBuffer rsize = IntBuffer.allocate(1); // # of bytes actually
			// read
			ByteBuffer bb = ByteBuffer.allocate(length);
			IntBuffer ib = IntBuffer.allocate(length / 4);
			long status = FTD2XX_Native.FT_Read(lHandle, bb, length, rsize);
			if ((status & 0xFFFFFFFFL) != 0) {
				throw new IOException(getErrorCode(status));
			}
			int dataRead = rsize.get(0);
			if (dataRead != length) {
				throw new IOException(getErrorCode(4)); // byte count mismatch
			}
			return bb.array();
		}

		/**
		 * Sends buf[offset, offset+len) as a copied slice and returns the byte count the driver
		 * reports, which may be less than len; the caller loops on the remainder.
		 */
		public int write(byte[] buf, int offset, int len) throws IOException {
			IntBuffer wsize = IntBuffer.allocate(1); // # of bytes written
			long status = FTD2XX_Native.FT_Write(lHandle,
					Arrays.copyOfRange(buf, offset, offset + len), len, wsize);
			if ((status & 0xFFFFFFFFL) != 0) {
				throw new IOException(getErrorCode(status));
			}
			return wsize.get(0);
		}

		public void setFlowControl(int flow, byte XOn, byte XOff)
				throws IOException {
			long status = FTD2XX_Native.FT_SetFlowControl(lHandle, (short) flow,
					XOn, XOff);
			if ((status & 0xFFFFFFFFL) != 0) {
				throw new IOException(getErrorCode(status));
			}
		}

		public void resetDevice() throws IOException {
			long status = FTD2XX_Native.FT_ResetDevice(lHandle);
			if ((status & 0xFFFFFFFFL) != 0) {
				throw new IOException(getErrorCode(status));
			}
		}

		public void setBitMode(int mask, int mode) throws IOException {
			long status = FTD2XX_Native.FT_SetBitMode(lHandle, (byte) mask,
					(byte) mode);
			if ((status & 0xFFFFFFFFL) != 0) {
				throw new IOException(getErrorCode(status));
			}
		}

		public void setTimeouts(int readTimeout, int writeTimeout)
				throws IOException {
			long status = FTD2XX_Native.FT_SetTimeouts(lHandle, readTimeout, writeTimeout);
			if ((status & 0xFFFFFFFFL) != 0) {
				throw new IOException(getErrorCode(status));
			}
		}

		public void purge(int mask) throws IOException {
			long status = FTD2XX_Native.FT_Purge(lHandle, (byte) mask);
			if ((status & 0xFFFFFFFFL) != 0) {
				throw new IOException(getErrorCode(status));
			}
		}
	}

	/**
	 * Stays -1 for the USB link, and also until CAENComm_OpenDevice succeeds in Open; Read32,
	 * Write32 and the flash methods take the USB path while it is -1 and pass it to NativeComm
	 * otherwise.
	 */
	private int lHandle = -1;
	private int lLink;
	private int lType;
	private int lConet;
	private int lBA;
	/**
	 * Non-null only after the USB constructor; Open and Close use it to choose between the FTDI
	 * and CAENComm paths.
	 */
	private jd2xx lDevice;

	/**
	 * Register base of each controller on the board; the chosen one becomes
	 * controller_base_address.
	 */
	public enum ControllerType {
		MAINCONTROLLER(0x8500), USERCONTROLLER(0x8700);

		private final int offset;

		ControllerType(int offset) {
			this.offset = offset;
		}

		public int getOffset() {
			return offset;
		}
	};

	/**
	 * Firmware slot names; in ProgramFirmware, VerifyFirmware and EraseFirmware the main
	 * controller accepts only BOOT and APP1, and the user controller accepts all six.
	 */
	public enum FwRegion {
		BOOT(0), 
		APP1(1),
		APP2(2),
		APP3(3),
		APP4(4),
		APP5(5);

		private final int index;

		FwRegion(int idx) {
			this.index = idx;
		}

		public int getOffset() {
			return index;
		}
	};

	private ControllerType lCType;

	/**
	 * 42 sectors x 65536 = 2752512 bytes, enough for the 2709139-byte main image, whose last page
	 * starts at offset 2708992 (sector 41, page 86) and holds 147 bytes.
	 */
	private final int MAIN_FIRMWARE_SECTORS = 42;
	private final int MAIN_FIRMWARE_BITSTREAM_LENGTH = 2709139;

	/**
	 * 66 sectors x 65536 = 4325376 bytes for the 4321299-byte user image; its last page starts at
	 * offset 4321280 (sector 65, page 240) and holds 19 bytes.
	 */
	private final int USER_FIRMWARE_SECTORS = 66;
	private final int USER_FIRMWARE_BITSTREAM_LENGTH = 4321299;

	private final int MAIN_FACTORY_START_ADDRESS = 0x00000000;
	/**
	 * The main application slot begins 64 sectors (0x400000 / 0x10000) after the factory one,
	 * leaving room for its 42 sectors.
	 */
	private final int MAIN_APPLICATION_START_ADDRESS = 0x00400000;
	private final int MAIN_CONFIG_ROM_START_ADDRESS = 0x01ff0000;

	private final int USER_FACTORY_START_ADDRESS = 0x00000000;
	/**
	 * User application slots are 0x420000 apart, exactly 66 sectors of 0x10000, so consecutive
	 * slots do not overlap.
	 */
	private final int USER_APPLICATION1_START_ADDRESS = 0x00800000;
	private final int USER_APPLICATION2_START_ADDRESS = 0x00c20000;
	private final int USER_APPLICATION3_START_ADDRESS = 0x01040000;
	private final int USER_APPLICATION4_START_ADDRESS = 0x01460000;
	private final int USER_APPLICATION5_START_ADDRESS = 0x01880000;

	/**
	 * 256 pages of 256 bytes make one 65536-byte sector, which is why the page loops run from 0 to
	 * 255; a page moves as 64 32-bit words.
	 */
	private final int PAGE_SIZE = 256;
	private final int SECTOR_SIZE = 65536;

	/**
	 * Offsets added to controller_base_address; the opcode register both takes commands and is
	 * polled for busy and status bits.
	 */
	private final int OPCODE_OFFSET = 0x0;
	private final int ADDRESS_OFFSET = 0x4;
	private final int PAYLOAD_OFFSET = 0x8;
	private final int REBOOT_OFFSET = 0xc;
	private final int REBOOT_ADDRESS_OFFSET = 0x10;
	private final int UNLOCK_OFFSET = 0x14;

	private final int FPGA_ACCESS_OFFSET = 0x18;
	private final int FLASH_ACCESS_OFFSET = 0x1c;

	private final int IDCODE_OFFSET = 0xf0;

	/**
	 * The page buffer occupies 64 words from base + 0x100 to base + 0x1fc, e.g. 0x8600..0x86fc for
	 * the main controller.
	 */
	private final int BRAM_START_OFFSET = 0x100;

	/**
	 * Values written to the opcode register; program and erase always write WRITE_ENABLE_OPCODE
	 * first and the actual command right after it.
	 */
	private final int RESET_CONTROLLER_OPCODE = 0x0;
	private final int WRITE_ENABLE_OPCODE = 0x1;
	private final int READ_STATUS_OPCODE = 0x2;
	private final int SECTOR_ERASE_OPCODE = 0x3;
	private final int WRITE_PAGE_OPCODE = 0x4;
	private final int READ_PAGE_OPCODE = 0x5;
	private final int WRITE_STATUS_OPCODE = 0x6;
	private final int NOP_OPCODE = 0xf;

	/**
	 * Negative results returned by flash methods in place of 0.
	 */
	private final int CONTROLLER_NOT_PRESENT = -1;
	private final int COMMUNICATION_ERROR = -2;

	private final int PROTECT_SECTORS_0_63 = 0xf;
	private final int PROTECT_SECTORS_0_127 = 0x18;
	private final int UNPROTECT_ALL = 0x8;

	static {
		// On Windows, point JNA at the native libraries matching the
		// JVM's data model.
		String os = System.getProperty("os.name");
		// Applies only when os.name contains "win" in any case; the library path is relative to
		// the working directory and chosen by whether sun.arch.data.model contains "64".
		if (os.toLowerCase().contains("win")) {
			String osArch = System.getProperty("sun.arch.data.model");
			boolean w32 = true;
			if (osArch.contains("64")) {
				w32 = false;
			}
			if (w32) {
				System.setProperty("jna.library.path", "./x86/");
			} else {
				System.setProperty("jna.library.path", "./x64/");
			}
		}
	}

	/**
	 * Sends a block write over USB: an 11-byte header, then the words as little-endian bytes,
	 * looping until the driver has taken them all; returns the word count on success.
	 */
	private int Write(int data[], int addr, boolean autoinc)
			throws IOException {

		byte h[] = new byte[200];

		int currentpointer = 0;
		// Discards any bytes still queued for transmit so the header starts a fresh command.
		lDevice.purge(jd2xx.PURGE_TX);
		int nwords_minus_one = data.length - 1;
		
		// autoinc true gives opcode 0xF0 (the address steps per word), false gives 0xF2 (all words
		// go to the same address).
		int autoinc_flag = 0;
		if (autoinc)
			autoinc_flag = 0;
		else
			autoinc_flag = 2;

		// pack the words as little-endian bytes
		ByteBuffer byteBuffer = ByteBuffer.allocate(data.length * 4);
		IntBuffer intBuffer = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
		intBuffer.put(data);
		byte[] bytes = byteBuffer.array();

		// Header layout: 0xff, 0x00, 0xab, opcode, 4-byte big-endian address, 3-byte big-endian
		// word count minus one. Example: Write32(0x8220, x) sends ff 00 ab f2 00 00 82 20 00 00
		// 00, then x's four bytes low byte first.
		h[0] = (byte) 0xff;
		h[1] = (byte) 0;
		h[2] = (byte) 0xab; // command header
		h[3] = (byte) (0xF0 + autoinc_flag); // block write with inc
		// address (4
		// bytes address + 3
		// bytes nwords)
		h[4] = (byte) ((addr >> 24) & 0xff); // address
		h[5] = (byte) ((addr >> 16) & 0xff);
		h[6] = (byte) ((addr >> 8) & 0xff);
		h[7] = (byte) ((addr >> 0) & 0xff);
		// The 24-bit count-minus-one field limits a block to 2^24 words; a single word encodes as
		// 0.
		h[8] = (byte) ((nwords_minus_one >> 16) & 0xff); // nwords
		h[9] = (byte) ((nwords_minus_one >> 8) & 0xff);
		h[10] = (byte) ((nwords_minus_one >> 0) & 0xff);

		int translen = data.length * 4;

		int bytewritten = lDevice.write(h, 0, 11);
		// Returns -1 when the header or the data is not accepted. Write32 treats any value other
		// than 1 as failure.
		if (bytewritten == 0)
			return -1; // no data sent via usb...

		// now send data.
		do {
			// Partial writes advance the cursor: for 256 bytes, a first call taking 200 leaves
			// translen 56, starting at byte 200.
			bytewritten = lDevice.write(bytes, currentpointer, translen);
			if (bytewritten == 0)
				return -1; // write timed out

			translen -= bytewritten;
			currentpointer += bytewritten;
		} while (translen > 0);

		return data.length;
	}

	/**
	 * Block read over USB: the same header with opcode 0xF1 (0xF3 without autoincrement), then one
	 * driver read of length*4 bytes decoded as little-endian words, e.g. bytes 11 22 33 44 become
	 * 0x44332211. Throws if the header cannot be sent.
	 */
	private int[] Read(int addr, int length, boolean autoinc)
			throws IOException {

		byte h[] = new byte[200];
		lDevice.purge(jd2xx.PURGE_TX);
		int nwords_minus_one = length - 1;
		int autoinc_flag = 0;
		if (autoinc)
			autoinc_flag = 0;
		else
			autoinc_flag = 2;

		h[0] = (byte) 0xff;
		h[1] = (byte) 0;
		h[2] = (byte) 0xab; // command header
		h[3] = (byte) (0xF1 + autoinc_flag); // block read with inc address
		// (4 bytes address + 3 bytes
		// nwords)
		h[4] = (byte) ((addr >> 24) & 0xff); // address
		h[5] = (byte) ((addr >> 16) & 0xff);
		h[6] = (byte) ((addr >> 8) & 0xff);
		h[7] = (byte) ((addr >> 0) & 0xff);
		h[8] = (byte) ((nwords_minus_one >> 16) & 0xff); // nwords
		h[9] = (byte) ((nwords_minus_one >> 8) & 0xff);
		h[10] = (byte) ((nwords_minus_one >> 0) & 0xff);

		int translen = length * 4;

		int bytewritten = lDevice.write(h, 0, 11);
		if (bytewritten == 0)
			throw new IOException();

		// jd2xx.read throws unless all length*4 bytes come back in this one call.
		byte[] data = lDevice.read(translen);

		IntBuffer intBuf = ByteBuffer.wrap(data)
				.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();

		int arr[] = new int[intBuf.remaining()];
		intBuf.get(arr);

		return arr;

	}

	/**
	 * USB constructor: LinkNum indexes the FTDI device list. Nothing is opened here; Open must be
	 * called before any register access.
	 */
	public V2495(int LinkNum, ControllerType type) {
		lDevice = new jd2xx();
		lCType = type;
		lLink = LinkNum;
		lHandle = -1;
		if (type == ControllerType.MAINCONTROLLER) {
			bitstream_length = MAIN_FIRMWARE_BITSTREAM_LENGTH;
		} else if (type == ControllerType.USERCONTROLLER) {
			bitstream_length = USER_FIRMWARE_BITSTREAM_LENGTH;
		}
		// Both constructors derive the register base and the image length from the controller type
		// alone.
		controller_base_address = type.getOffset();
		bitstream = new Byte[bitstream_length];
	}

	/**
	 * CAENComm constructor: the link parameters are kept for CAENComm_OpenDevice in Open, and the
	 * null lDevice selects that path.
	 */
	public V2495(int LinkType, int LinkNum, int ConetNode, int VMEBaseAddress,
			ControllerType Ctype) throws IOException {
		lLink = LinkNum;
		lType = LinkType;
		lConet = ConetNode;
		lBA = VMEBaseAddress;
		lDevice = null;
		lCType = Ctype;
		if (lCType == ControllerType.MAINCONTROLLER) {
			bitstream_length = MAIN_FIRMWARE_BITSTREAM_LENGTH;
		} else if (lCType == ControllerType.USERCONTROLLER) {
			bitstream_length = USER_FIRMWARE_BITSTREAM_LENGTH;
		}
		controller_base_address = lCType.getOffset();
		bitstream = new Byte[bitstream_length];
	}

	/**
	 * Brings the link up, checks the ID register, then unlocks the flash controller; on an ID
	 * mismatch it closes the link and throws, leaving the controller flag false.
	 */
	public void Open() throws IOException {
		if (lDevice != null) {
			int n = lDevice.createDeviceInfoList();
			// With n devices, valid link numbers are 0..n-1; e.g. one attached board allows only
			// link 0.
			if (n < (lLink + 1))
				throw new IOException("Invalid link number (n="
						+ Integer.toString(n) + ")");
			lDevice.open(lLink);
			lDevice.resetDevice();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			// Switches the FTDI chip to synchronous FIFO with mask 0xff, RTS/CTS flow control and
			// 1000 ms timeouts, then purges both directions so no stale bytes precede the first
			// command.
			lDevice.setBitMode(0xff, jd2xx.BITMODE_SYNC_FIFO); // synchronous FIFO mode
			lDevice.setFlowControl(jd2xx.FLOW_RTS_CTS, (byte) 0x0, (byte) 0x0);
			lDevice.setTimeouts(1000, 1000);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			lDevice.purge(jd2xx.PURGE_RX);
			lDevice.purge(jd2xx.PURGE_TX);

			// board initialization sequence
			Write32(0xffffff, 0x00000001);
			Write32(0xffffff, 0x00000001);
			Write32(0xffffff, 0x00000001);

			Write32(0x8220, 0x0000f1ca);
			// read it back
			Read32(0x8220);

			Write32(0x8220, 0x00000000);

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}

		} else {
			// CAENComm_OpenDevice fills pInt with the handle; any nonzero return throws, and
			// lHandle then stays -1.
			IntBuffer pInt = IntBuffer.allocate(1);
			int err = NativeComm.CAENComm_OpenDevice(lType, lLink
					, lConet, lBA, pInt);
			
			if (err != 0) {
				throw new IOException("Cannot Open the Device (comm_err="
						+ Integer.toString(err) + ")");
			}
			lHandle = pInt.get(0);
		}
		/* Read the integer code of the controller. */
		int idcode = Read32(controller_base_address + IDCODE_OFFSET);

		if (idcode != 0xCAEF2495) {
			_flash_controller_present = false;
			Close();
			throw new IOException("Device not found");
		} else
			_flash_controller_present = true;

		/* The following allows the access to the Flash controller. */
		Write32(controller_base_address + UNLOCK_OFFSET, 0xABBA5511);
	}

	/**
	 * Closes whichever link Open chose, deciding by lDevice alone.
	 */
	public void Close() throws IOException {
		if (lDevice != null) {
			lDevice.close();
		} else {
			NativeComm.CAENComm_CloseDevice(lHandle);
		}
	}

	/**
	 * Clears the FPGA-access register before setting the flash-access one; DisableFlashAccess
	 * writes the same two registers in the opposite order.
	 */
	public void EnableFlashAccess() throws IOException {
		if (lHandle != -1) {
			NativeComm.CAENComm_Write32(lHandle, controller_base_address
					+ FPGA_ACCESS_OFFSET, 0x0);
			NativeComm.CAENComm_Write32(lHandle, controller_base_address
					+ FLASH_ACCESS_OFFSET, 0x1);
		} else {
			Write32(controller_base_address + FPGA_ACCESS_OFFSET, 0x0);
			Write32(controller_base_address + FLASH_ACCESS_OFFSET, 0x1);
		}
	}

	public void DisableFlashAccess() throws IOException {
		if (lHandle != -1) {
			NativeComm.CAENComm_Write32(lHandle, controller_base_address
					+ FLASH_ACCESS_OFFSET, 0x0);
			NativeComm.CAENComm_Write32(lHandle, controller_base_address
					+ FPGA_ACCESS_OFFSET, 0x1);
		} else {
			Write32(controller_base_address + FLASH_ACCESS_OFFSET, 0x0);
			Write32(controller_base_address + FPGA_ACCESS_OFFSET, 0x1);
		}
	}

	/**
	 * Reverses the bit order, so bit 0 ends up in bit 7 and bit 7 in bit 0; e.g. 0x01 becomes 0x80
	 * and 0x03 becomes 0xC0. Each pass shifts t left and appends v's next bit; sign extension in v
	 * >> 1 only fills high bits, so the appended low bit stays correct.
	 */
	private byte rev_byte(byte v) {
		byte t = v;
		int i;

		for (i = 7; i > 0; i--) {
			t = (byte) (t << 1);
			v = (byte) (v >> 1);

			t = (byte) (t | ((byte) (v & 1)));
		}
		return t;
	}

	/**
	 * Polls the opcode register until bits 1..7 (mask 0xfe) are clear; always returns 0, and a
	 * CAENComm read error ends the wait early.
	 */
	private int wait_controller() throws IOException {
		int data;
		IntBuffer pInt = IntBuffer.allocate(1);
		do {
			if (lHandle != -1) {
				int err = NativeComm.CAENComm_Read32(lHandle,
						controller_base_address + OPCODE_OFFSET, pInt);
				if (err == 0)
					data = pInt.get(0);
				else
					return 0;
			} else
				data = Read32(controller_base_address + OPCODE_OFFSET);
		} while ((data & 0xfe) != 0);
		return 0;
	}

	/**
	 * Repeats wait_controller, a READ_STATUS command and a read-back until bit 8 of the returned
	 * word is clear; PageWrite and EraseSector call it last, so each returns only after that bit
	 * clears.
	 */
	private int wait_flash() throws IOException {
		int data;
		IntBuffer pInt = IntBuffer.allocate(1);
		do {
			wait_controller();
			// issue READ_STATUS command
			if (lHandle != -1) {
				NativeComm.CAENComm_Write32(lHandle,
						controller_base_address + OPCODE_OFFSET, READ_STATUS_OPCODE);
				int err = NativeComm.CAENComm_Read32(lHandle,
						controller_base_address + OPCODE_OFFSET, pInt);
				if (err != 0)
					throw new IOException();
				data = pInt.get(0);

			} else {
				Write32(controller_base_address + OPCODE_OFFSET, READ_STATUS_OPCODE);
				data = Read32(controller_base_address + OPCODE_OFFSET);
			}
		} while ((((data) >> 8) & 0x01) != 0);
		return 0;
	}

	/**
	 * Programs one 256-byte page at start_address: sets the address and payload registers, fills
	 * the 64-word buffer RAM from buf, then issues write-enable and page-program and waits for the
	 * flash. buf must hold at least 256 bytes.
	 */
	public int PageWrite(int start_address, byte[] buf) throws IOException {

		Memory addresses = new Memory(PAGE_SIZE);
		Memory results = new Memory(PAGE_SIZE);
		Memory values = new Memory(PAGE_SIZE);
		int err = 0;

		if (_flash_controller_present == false)
			return CONTROLLER_NOT_PRESENT;

		if (lHandle != -1) {
			err |= NativeComm.CAENComm_Write32(lHandle, controller_base_address
					+ ADDRESS_OFFSET, start_address);
			err |= NativeComm.CAENComm_Write32(lHandle, controller_base_address
					+ PAYLOAD_OFFSET, 0xff);
		} else {
			Write32(controller_base_address + ADDRESS_OFFSET, start_address);
			Write32(controller_base_address + PAYLOAD_OFFSET, 0xff);
		}

		// Packs four bytes per word, little-endian; e.g. buf bytes 11 22 33 44 give 0x44332211,
		// matching the USB path's ByteBuffer decoding.
		for (int i = 0; i < 64; i++) {
			final int memoryOffset = i * 4;

			long lvalue = 0;
			for (int j = 0; j < 4; j++) {
				// Masking with 0xff stops a negative byte from sign-extending over the higher
				// bytes of the word.
				long tmp = buf[(i * 4) + j] & 0x00ff;
				lvalue = lvalue | (tmp << (8 * j));
			}
			final int value = (int) (lvalue & 0x00000000ffffffffL);
			// Each native entry pairs one buffer-RAM address with its value, so MultiWrite32 sends
			// all 64 words in one call.
			addresses.setInt(memoryOffset, controller_base_address + BRAM_START_OFFSET + (4
					* i));
			values.setInt(memoryOffset, value);

		}
		// Errors from the CAENComm writes are OR'd together, so the check only tells whether any
		// of them failed.
		if (lHandle != -1) {
			err |= NativeComm.CAENComm_MultiWrite32(lHandle, addresses, 64, values,
					results);
			if (err != 0)
				throw new IOException("Write failed");

			err |= NativeComm.CAENComm_Write32(lHandle, controller_base_address
					+ OPCODE_OFFSET, WRITE_ENABLE_OPCODE);
			err |= NativeComm.CAENComm_Write32(lHandle, controller_base_address
					+ OPCODE_OFFSET, WRITE_PAGE_OPCODE);
			if (err != 0)
				throw new IOException("Write failed");
		} else {
			// unpack the page into little-endian words
			IntBuffer intBuffer = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)
					.asIntBuffer();
			int[] v = new int[intBuffer.remaining()];
			intBuffer.get(v);

			// Write returns the word count, so anything other than 64 (for a 256-byte buf) means
			// the block did not go out.
			if (Write(v, controller_base_address + BRAM_START_OFFSET, true) != v.length)
				throw (new IOException("Write failed"));

			Write32(controller_base_address + OPCODE_OFFSET, WRITE_ENABLE_OPCODE);
			Write32(controller_base_address + OPCODE_OFFSET, WRITE_PAGE_OPCODE);
		}
		// Blocks until the flash status bit clears, so callers can issue the next command right
		// after.
		wait_flash();
		return 0;
	}

	/**
	 * Reads one 256-byte page: sets the address and the READ_PAGE opcode, waits for the
	 * controller, then reads the 64 words back from the buffer RAM. Throws if Open has not found
	 * the controller.
	 */
	public byte[] PageRead(int start_address) throws Exception {

		Memory addresses = new Memory(PAGE_SIZE);
		Memory results = new Memory(PAGE_SIZE);
		Memory values = new Memory(PAGE_SIZE);
		byte[] buf = new byte[PAGE_SIZE];
		IntBuffer pInt = IntBuffer.allocate(1);
		
		if (_flash_controller_present == false)
			throw new Exception("CONTROLLER_NOT_PRESENT");
		if (lHandle != -1) {

			NativeComm.CAENComm_Write32(lHandle, controller_base_address
					+ ADDRESS_OFFSET, start_address);
			NativeComm.CAENComm_Write32(lHandle, controller_base_address
					+ PAYLOAD_OFFSET, 0xff);
			NativeComm.CAENComm_Write32(lHandle, controller_base_address
					+ OPCODE_OFFSET, READ_PAGE_OPCODE);
		} else {
			Write32(controller_base_address + ADDRESS_OFFSET, start_address);
			Write32(controller_base_address + PAYLOAD_OFFSET, 0xff);
			Write32(controller_base_address + OPCODE_OFFSET, READ_PAGE_OPCODE);
		}
		// Only the controller busy bits are polled here, not the flash status, before the buffer
		// RAM is read.
		wait_controller();
		for (int i = 0; i < 64; i++) {
			final int memoryOffset = i * 4;
			addresses.setInt(memoryOffset, controller_base_address
					+ BRAM_START_OFFSET + (4 * i));
		}

		if (lHandle != -1) {
			NativeComm.CAENComm_Read32(lHandle, controller_base_address
					+ BRAM_START_OFFSET, pInt);

			NativeComm.CAENComm_MultiRead32(lHandle, addresses, 64, values,
					results);
			final byte[] data = values.getByteArray(0, PAGE_SIZE);
			System.arraycopy(data, 0, buf, 0, PAGE_SIZE);

		} else {

			// Autoincrement read of the 64 buffer-RAM words, serialized again as little-endian so
			// the byte order matches what PageWrite packed.
			int v[] = Read(controller_base_address + BRAM_START_OFFSET, 64,
					true);

			ByteBuffer byteBuffer = ByteBuffer.allocate(v.length * 4);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			IntBuffer intBuffer = byteBuffer.asIntBuffer();
			intBuffer.put(v);
			buf = byteBuffer.array();
		}

		return buf;
	}
	/**
	 * Erases the sector at start_address (callers pass multiples of SECTOR_SIZE from the region
	 * start): sets the address, writes write-enable then sector-erase, and waits for the flash.
	 */
	public int EraseSector(int start_address) throws IOException {

		if (_flash_controller_present == false)
			return CONTROLLER_NOT_PRESENT;
		if (lHandle != -1) {

			int err = NativeComm.CAENComm_Write32(lHandle, controller_base_address
					+ ADDRESS_OFFSET, start_address);
			if (err != 0)
				throw new IOException("Erase failed");

			err |= NativeComm.CAENComm_Write32(lHandle, controller_base_address
					+ OPCODE_OFFSET, WRITE_ENABLE_OPCODE);
			err |= NativeComm.CAENComm_Write32(lHandle, controller_base_address
					+ OPCODE_OFFSET, SECTOR_ERASE_OPCODE);
			if (err != 0)
				throw new IOException("Erase failed");
		} else {
			Write32(controller_base_address + ADDRESS_OFFSET, start_address);
			Write32(controller_base_address + OPCODE_OFFSET, WRITE_ENABLE_OPCODE);

			Write32(controller_base_address + OPCODE_OFFSET, SECTOR_ERASE_OPCODE);
		}
		wait_flash();
		return 0;
	}

	/**
	 * Writes the image file into region: erases all the region's sectors unless skip_erase is set,
	 * then programs every page below bitstream_length, optionally reading each one back. Returns
	 * false at the first mismatch, leaving the lower pages unwritten; throws for a region the
	 * controller lacks or a file shorter than bitstream_length.
	 */
	public boolean ProgramFirmware(FwRegion region, String filename,
			boolean verify, boolean no_bit_reverse, boolean skip_erase)
			throws IOException, Exception {

		int j;
		int sectors_to_write = 0;
		byte buf[] = new byte[PAGE_SIZE];

		int start_address = 0;

		Path path = Paths.get(filename);
		// The whole file is loaded, but only its first bitstream_length bytes are used.
		byte[] data = Files.readAllBytes(path);

		switch (lCType) {
		case MAINCONTROLLER:
			sectors_to_write = MAIN_FIRMWARE_SECTORS;
			switch (region) {
			case BOOT:
				start_address = MAIN_FACTORY_START_ADDRESS;
					break;
			case APP1:
				start_address = MAIN_APPLICATION_START_ADDRESS;
				break;
			default:
				throw (new IOException());
			}
			break;
		case USERCONTROLLER:
			sectors_to_write = USER_FIRMWARE_SECTORS;
			switch (region) {
			case BOOT:
				start_address = USER_FACTORY_START_ADDRESS;
				break;
			case APP1:
				start_address = USER_APPLICATION1_START_ADDRESS;
				break;
			case APP2:
				start_address = USER_APPLICATION2_START_ADDRESS;
				break;
			case APP3:
				start_address = USER_APPLICATION3_START_ADDRESS;
				break;
			case APP4:
				start_address = USER_APPLICATION4_START_ADDRESS;
				break;
			case APP5:
				start_address = USER_APPLICATION5_START_ADDRESS;
				break;
			}
			break;
		}

		if (!skip_erase) {
			for (j = 0; j < sectors_to_write; j++) {
				EraseSector(start_address + (j * SECTOR_SIZE));
			}
		}

		// pages are written from the end of the region backwards
		for (j = sectors_to_write - 1; j >= 0; j--) {
			// Walks sectors from last to first and pages from 255 down to 0; for the main image
			// the first page sent is sector 41, page 86, the 147-byte tail.
			for (int i = 256 - 1; i >= 0; i--) {
				int offset = (j * SECTOR_SIZE) + (i * PAGE_SIZE);
				// Pages starting at or past bitstream_length get remain 0 and are skipped, e.g.
				// pages 87..255 of sector 41 for the main image.
				int remain = (bitstream_length - offset) > 0 ? (bitstream_length - offset)
						: 0;
				if (remain == 0)
					continue;

				int bytes_to_write = (remain < PAGE_SIZE) ? remain : PAGE_SIZE;

				// For the short last page only bytes_to_write bytes are replaced; since that page
				// is the first one written, the rest of buf still holds its initial zeros, and
				// PageWrite sends all 256 bytes.
				System.arraycopy(data, offset, buf, 0, bytes_to_write);

				// Bit reversal is applied per byte unless no_bit_reverse is set; VerifyFirmware
				// must get the same flag for its comparison to match.
				if (!no_bit_reverse) {
					for (int k = 0; k < bytes_to_write; k++) {
						buf[k] = rev_byte(buf[k]);
					}
				}
				PageWrite(start_address + (offset), buf);
				if (verify) {

					// Only bytes_to_write bytes are compared, so the zero padding of the last page
					// is not checked.
					byte[] buf_ver = PageRead(start_address + offset);

					for (int ii = 0; ii < bytes_to_write; ii++) {
						if (buf_ver[ii] != buf[ii]) {
							// verification failed
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Reads back every page of the region that starts below bitstream_length and compares it with
	 * the file after the same optional bit reversal, in ascending order; returns false at the
	 * first differing byte. Same region rules and file-length precondition as ProgramFirmware.
	 */
	public boolean VerifyFirmware(FwRegion region, String filename,
			boolean no_bit_reverse) throws IOException, Exception {

		byte buf[] = new byte[PAGE_SIZE];

		int start_address = 0;
		int sectors_to_read = 0;

		Path path = Paths.get(filename);
		byte[] data = Files.readAllBytes(path);

		switch (lCType) {
		case MAINCONTROLLER:
			sectors_to_read = MAIN_FIRMWARE_SECTORS;
			switch (region) {
			case BOOT:
				start_address = MAIN_FACTORY_START_ADDRESS;
				break;
			case APP1:
				start_address = MAIN_APPLICATION_START_ADDRESS;
				break;
			default:
				throw (new IOException());
			}
			break;
		case USERCONTROLLER:
			sectors_to_read = USER_FIRMWARE_SECTORS;
			switch (region) {
			case BOOT:
				start_address = USER_FACTORY_START_ADDRESS;
				break;
			case APP1:
				start_address = USER_APPLICATION1_START_ADDRESS;
				break;
			case APP2:
				start_address = USER_APPLICATION2_START_ADDRESS;
				break;
			case APP3:
				start_address = USER_APPLICATION3_START_ADDRESS;
				break;
			case APP4:
				start_address = USER_APPLICATION4_START_ADDRESS;
				break;
			case APP5:
				start_address = USER_APPLICATION5_START_ADDRESS;
				break;
			}
			break;
		}

		for (int j = 0; j < sectors_to_read; j++) {
			// PAGE_SIZE serves here as the page count per sector; 65536 / 256 is also 256.
			for (int i = 0; i < PAGE_SIZE; i++) {
				int offset = (j * SECTOR_SIZE) + (i * PAGE_SIZE);

				int remain = (bitstream_length - offset) > 0 ? (bitstream_length - offset)
						: 0;

				if (remain == 0)
					continue;

				int bytes_to_read = (remain < PAGE_SIZE) ? remain : PAGE_SIZE;

				System.arraycopy(data, offset, buf, 0, bytes_to_read);

				if (!no_bit_reverse) {
					for (int k = 0; k < bytes_to_read; k++) {
						buf[k] = rev_byte(buf[k]);
					}
				}
				byte[] buf_ver = PageRead(start_address + offset);

				for (int ii = 0; ii < bytes_to_read; ii++) {
					if (buf_ver[ii] != buf[ii]) {
						// verification failed
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Erases every sector of the region (42 for main, 66 for user) whether or not it holds data;
	 * returns true unless a sector erase throws.
	 */
	public boolean EraseFirmware(FwRegion region) throws IOException {

		int sectors_to_erase = 0;
		int start_address = 0;

		switch (lCType) {
		case MAINCONTROLLER:
			sectors_to_erase = MAIN_FIRMWARE_SECTORS;
			switch (region) {
			case BOOT:
				start_address = MAIN_FACTORY_START_ADDRESS;
				break;
			case APP1:
				start_address = MAIN_APPLICATION_START_ADDRESS;
				break;
			default:
				throw (new IOException());
			}
			break;
		case USERCONTROLLER:
			sectors_to_erase = USER_FIRMWARE_SECTORS;
			switch (region) {
			case BOOT:
				start_address = USER_FACTORY_START_ADDRESS;
				break;
			case APP1:
				start_address = USER_APPLICATION1_START_ADDRESS;
				break;
			case APP2:
				start_address = USER_APPLICATION2_START_ADDRESS;
				break;
			case APP3:
				start_address = USER_APPLICATION3_START_ADDRESS;
				break;
			case APP4:
				start_address = USER_APPLICATION4_START_ADDRESS;
				break;
			case APP5:
				start_address = USER_APPLICATION5_START_ADDRESS;
				break;
			}
			break;
		}

		// Sector j starts at start_address + j*0x10000; e.g. the last sector of the main APP1
		// region starts at 0x400000 + 41*0x10000 = 0x690000.
		for (int j = 0; j < sectors_to_erase; j++) {
			EraseSector(start_address + (j * SECTOR_SIZE));
		}
		return true;
	}

	/**
	 * Reads one word at address: over USB as a non-incrementing one-word block read, otherwise
	 * through CAENComm_Read32 into a one-element buffer.
	 */
	public int Read32(int address) throws IOException {

		if (lHandle == -1) {
			// USB link: single-word read
			int v[] = Read(address, 1, false);
			return v[0];
		} else {
			IntBuffer pInt =
		            IntBuffer.allocate(1);
			NativeComm.CAENComm_Read32(lHandle, address, pInt);
			
			return pInt.get(0);
		}
	}

	/**
	 * Writes one word at address; over USB it throws unless Write reports exactly one word sent,
	 * otherwise it calls CAENComm_Write32 directly.
	 */
	public void Write32(int address, int data) throws IOException {
		if (lHandle == -1) {
			// USB link: single-word write
			int d[] = new int[1];
			d[0] = data;
			int v = Write(d, address, false);
			if (v != 1)
				throw (new IOException("Write failed"));
			else
				return;
		} else {
			NativeComm.CAENComm_Write32(lHandle, address, data);
		}
	}
}
