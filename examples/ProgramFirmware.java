/*
 * Writes a firmware file into one flash region of a V2495 board and checks it. The arguments pick
 * the link, the controller and the region. The board is then opened, flash access is enabled, the
 * region is programmed and verified again, and flash access is disabled before the board is
 * closed, in that order.
 */
import it.caen.V2495.NativeComm;
import it.caen.V2495.V2495;
import it.caen.V2495.V2495.ControllerType;
import it.caen.V2495.V2495.FwRegion;

/**
 * Programs one firmware region of a V2495 board from a file, then verifies it.
 * Arguments: usb|comm main|user REGION FILE
 */
public class ProgramFirmware {
	private static void usage() {
		System.err.println("usage: ProgramFirmware usb|comm main|user BOOT|APP1|APP2|APP3|APP4|APP5 FILE");
		System.exit(1);
	}

	public static void main(String[] args) {
		// String.matches needs the whole argument to fit, so APP6 or a lowercase boot is refused
		// here and FwRegion.valueOf never sees an unknown name.
		if (args.length != 4 || !args[0].matches("usb|comm") || !args[1].matches("main|user")
				|| !args[2].matches("BOOT|APP[1-5]"))
			usage();
		ControllerType type = args[1].equals("main") ? ControllerType.MAINCONTROLLER
				: ControllerType.USERCONTROLLER;
		FwRegion region = FwRegion.valueOf(args[2]);
		try {
			V2495 board = args[0].equals("usb") ? new V2495(0, type)
					: new V2495(NativeComm.CAENComm_ConnectionType.CAENComm_USB, 0, 0, 0, type);
			board.Open();
			board.EnableFlashAccess();
			boolean programmed = board.ProgramFirmware(region, args[3], true, false, false);
			System.out.println(region + " programmed and verified: " + programmed);
			System.out.println(region + " matches " + args[3] + ": " + board.VerifyFirmware(region, args[3], false));
			board.DisableFlashAccess();
			board.Close();
		} catch (Exception e) {
			System.err.println(e);
			System.exit(1);
		}
	}
}
