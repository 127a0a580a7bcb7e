/*
 * Declares JNA bindings to the CAENComm library for opening a board over USB or an optical link
 * and reading or writing its registers. Each call returns an int status code.
 */
package it.caen.V2495;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class NativeComm implements Library {
		public static final String JNA_LIBRARY_NAME = "CAENComm";
		public static final NativeLibrary JNA_NATIVE_LIB = NativeLibrary.getInstance(NativeComm.JNA_LIBRARY_NAME);
			
		static {
			Native.register(JNA_NATIVE_LIB);
		}

		public interface CAENComm_ConnectionType {
			int CAENComm_USB         = 0;
			int CAENComm_OpticalLink = 1;
		}

		/**
		 * The handle of the opened device is written into Handle. It must be passed to every later
		 * call and released with CAENComm_CloseDevice.
		 */
		public static native int CAENComm_OpenDevice(
				int  ConnectionType, 
				int  LinkNum,
				int  ConetNode, 
				int  VMEBaseAddress, 
				IntBuffer  Handle);

		public static native int CAENComm_CloseDevice(int Handle);

		public static native int CAENComm_Read16(int Handle, int Address, ShortBuffer Data);
		public static native int CAENComm_Read32(int Handle, int Address, IntBuffer Data);
		public static native int CAENComm_Write32(int Handle, int Address, int Data);
		
		/**
		 * Count sets how many register accesses one call performs. The pointers are handed to the
		 * library as raw native memory, so the caller must size them for Count entries.
		 */
		public static native int CAENComm_MultiWrite32(int Handle, Pointer AddressPointer, int Count, Pointer DataPointer,  Pointer ResultPointer);
		public static native int CAENComm_MultiRead32 (int Handle, Pointer AddressPointer, int Count, Pointer DataPointer,  Pointer ResultPointer);
		
}
