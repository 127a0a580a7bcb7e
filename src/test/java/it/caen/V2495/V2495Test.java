/*
 * JUnit 4 tests of V2495 that open boards, enable flash access through the usb and comm helpers,
 * and then exercise register access, page and sector flash operations, and whole-region firmware
 * programming, verification and erasure. Pages and images are random bytes from a seeded
 * generator, written to files that the TemporaryFolder rule removes after each test. Several tests
 * check failure paths such as bad links, missing regions and unopened boards.
 */
package it.caen.V2495;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import it.caen.V2495.V2495.ControllerType;
import it.caen.V2495.V2495.FwRegion;

/**
 * Runs V2495 on the stand-ins of stubs/: one board on USB link 0 and one on CAENComm link 0,
 * node 0, each kept for the whole run, so every test first sets the flash it reads.
 */
public class V2495Test {
	/**
	 * Register base that readAndWriteRegisters adds its offsets to.
	 */
	private static final int MAIN = 0x8500;
	/**
	 * Flash address shared by the page tests; each erases its sector before writing so earlier
	 * tests leave no trace there.
	 */
	private static final int PAGE_ADDRESS = 0x01ff0000;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit builds a new instance for each test, so every test restarts this seeded sequence and
	 * draws the same bytes on every run.
	 */
	private final Random random = new Random(2495);

	private V2495 usb(ControllerType type) throws IOException {
		V2495 board = new V2495(0, type);
		board.Open();
		board.EnableFlashAccess();
		return board;
	}

	private V2495 comm(ControllerType type) throws IOException {
		V2495 board = new V2495(NativeComm.CAENComm_ConnectionType.CAENComm_USB, 0, 0, 0, type);
		board.Open();
		board.EnableFlashAccess();
		return board;
	}

	private String firmware(ControllerType type) throws IOException {
		byte[] data = new byte[type == ControllerType.MAINCONTROLLER ? 2709139 : 4321299];
		random.nextBytes(data);
		File file = folder.newFile();
		Files.write(file.toPath(), data);
		return file.getPath();
	}

	private byte[] page(int fill) {
		byte[] page = new byte[256];
		Arrays.fill(page, (byte) fill);
		return page;
	}

	private byte[] randomPage() {
		byte[] page = new byte[256];
		random.nextBytes(page);
		return page;
	}

	@Test
	public void openAndCloseOverUsb() throws IOException {
		V2495 board = new V2495(0, ControllerType.MAINCONTROLLER);
		board.Open();
		board.Close();
		try {
			// Link 1 must fail in Open, not in the constructor, and with exactly this message.
			new V2495(1, ControllerType.MAINCONTROLLER).Open();
			fail();
		} catch (IOException e) {
			assertEquals("Invalid link number (n=1)", e.getMessage());
		}
	}

	@Test
	public void openAndCloseOverCaenComm() throws IOException {
		V2495 board = new V2495(NativeComm.CAENComm_ConnectionType.CAENComm_USB, 0, 0, 0,
				ControllerType.USERCONTROLLER);
		board.Open();
		board.Close();
		try {
			// On the CAENComm path a bad link fails with a negative comm_err whose value is not
			// fixed, so only the prefix is checked.
			new V2495(NativeComm.CAENComm_ConnectionType.CAENComm_USB, 1, 0, 0,
					ControllerType.USERCONTROLLER).Open();
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot Open the Device (comm_err=-"));
		}
	}

	@Test
	public void readAndWriteRegisters() throws IOException {
		V2495 board = usb(ControllerType.MAINCONTROLLER);
		// The register at offset 0xf0 must read this fixed value before any write.
		assertEquals(0xCAEF2495, board.Read32(MAIN + 0xf0));
		board.Write32(MAIN + 0x4, 0x12345678);
		assertEquals(0x12345678, board.Read32(MAIN + 0x4));
		board.Close();
	}

	@Test
	public void flashAccessGatesTheFlash() throws Exception {
		V2495 board = usb(ControllerType.MAINCONTROLLER);
		byte[] page = randomPage();
		// The sector is erased before the write so the read-back compares against this page alone.
		board.EraseSector(PAGE_ADDRESS);
		board.PageWrite(PAGE_ADDRESS, page);
		assertArrayEquals(page, board.PageRead(PAGE_ADDRESS));
		// With access disabled, the erase and the all-zero write below must leave the page
		// untouched, as the read after re-enabling shows.
		board.DisableFlashAccess();
		board.EraseSector(PAGE_ADDRESS);
		board.PageWrite(PAGE_ADDRESS, page(0));
		board.EnableFlashAccess();
		assertArrayEquals(page, board.PageRead(PAGE_ADDRESS));
		board.Close();
	}

	@Test
	public void pageWriteReadAndEraseSector() throws Exception {
		V2495 board = comm(ControllerType.MAINCONTROLLER);
		byte[] page = randomPage();
		board.EraseSector(PAGE_ADDRESS);
		// Writes the second page of the sector, so the later erase is shown to clear more than the
		// first page.
		board.PageWrite(PAGE_ADDRESS + 256, page);
		assertArrayEquals(page, board.PageRead(PAGE_ADDRESS + 256));
		board.EraseSector(PAGE_ADDRESS);
		assertArrayEquals(page(0xff), board.PageRead(PAGE_ADDRESS + 256));
		board.Close();
	}

	@Test
	public void programMainFirmwareOverUsb() throws Exception {
		V2495 board = usb(ControllerType.MAINCONTROLLER);
		String file = firmware(ControllerType.MAINCONTROLLER);
		assertTrue(board.ProgramFirmware(FwRegion.APP1, file, true, false, false));
		assertTrue(board.VerifyFirmware(FwRegion.APP1, file, false));
		// BOOT was not written with this file, so the same image must not verify there.
		assertFalse(board.VerifyFirmware(FwRegion.BOOT, file, false));
		board.Close();
	}

	@Test
	public void programUserFirmwareOverCaenComm() throws Exception {
		V2495 board = comm(ControllerType.USERCONTROLLER);
		String file = firmware(ControllerType.USERCONTROLLER);
		assertTrue(board.ProgramFirmware(FwRegion.APP5, file, true, false, false));
		assertTrue(board.VerifyFirmware(FwRegion.APP5, file, false));
		board.Close();
	}

	@Test
	public void eraseFirmware() throws Exception {
		V2495 board = usb(ControllerType.USERCONTROLLER);
		String file = firmware(ControllerType.USERCONTROLLER);
		// The result is ignored because this test only needs the region to hold data before
		// erasing it.
		board.ProgramFirmware(FwRegion.APP2, file, false, false, false);
		assertTrue(board.EraseFirmware(FwRegion.APP2));
		assertFalse(board.VerifyFirmware(FwRegion.APP2, file, false));
		board.Close();
	}

	@Test
	public void mainControllerHasOnlyBootAndApp1() throws Exception {
		V2495 board = new V2495(0, ControllerType.MAINCONTROLLER);
		// The board is never opened and the file is empty, yet each call must throw IOException
		// for APP2 to APP5; an empty catch counts as a pass.
		String file = folder.newFile().getPath();
		for (FwRegion region : Arrays.asList(FwRegion.APP2, FwRegion.APP3, FwRegion.APP4, FwRegion.APP5)) {
			try {
				board.ProgramFirmware(region, file, true, false, false);
				fail(region + " programmed");
			} catch (IOException e) {
			}
			try {
				board.VerifyFirmware(region, file, false);
				fail(region + " verified");
			} catch (IOException e) {
			}
			try {
				board.EraseFirmware(region);
				fail(region + " erased");
			} catch (IOException e) {
			}
		}
	}

	@Test
	public void callsBeforeOpen() throws Exception {
		V2495 board = new V2495(0, ControllerType.USERCONTROLLER);
		// Before Open, PageWrite reports failure by returning -1 while PageRead throws; Close on
		// the unopened board must not throw either.
		assertEquals(-1, board.PageWrite(0, page(0)));
		try {
			board.PageRead(0);
			fail();
		} catch (Exception e) {
			assertEquals("CONTROLLER_NOT_PRESENT", e.getMessage());
		}
		board.Close();
	}

	@Test
	public void noBitReverseKeepsTheFileOrder() throws Exception {
		V2495 board = comm(ControllerType.MAINCONTROLLER);
		String file = firmware(ControllerType.MAINCONTROLLER);
		// The fourth argument here must agree with the third of VerifyFirmware: verifying with
		// true passes and with false fails.
		assertTrue(board.ProgramFirmware(FwRegion.BOOT, file, true, true, false));
		assertTrue(board.VerifyFirmware(FwRegion.BOOT, file, true));
		assertFalse(board.VerifyFirmware(FwRegion.BOOT, file, false));
		board.Close();
	}

	@Test
	public void skipEraseProgramsOverOldFirmware() throws Exception {
		V2495 board = comm(ControllerType.MAINCONTROLLER);
		assertTrue(board.ProgramFirmware(FwRegion.APP1, firmware(ControllerType.MAINCONTROLLER), false, false, false));
		// A second image goes over the first with the fifth argument true, and this call is
		// expected to report false.
		assertFalse(board.ProgramFirmware(FwRegion.APP1, firmware(ControllerType.MAINCONTROLLER), true, false, true));
		board.Close();
	}
}
