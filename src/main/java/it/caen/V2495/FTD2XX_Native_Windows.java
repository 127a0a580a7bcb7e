/*
 * Binds the D2XX functions used on Windows directly to static native methods through JNA. It
 * matches the Linux binding except that it declares no FT_SetVIDPID.
 */
package it.caen.V2495;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;

class FTD2XX_Native_Windows implements Library {
    public static final String JNA_LIBRARY_NAME = "ftd2xx";
    public static final NativeLibrary JNA_NATIVE_LIB = NativeLibrary.getInstance(FTD2XX_Native_Windows.JNA_LIBRARY_NAME);
	
    static {	
    	// Registration attaches every native method declared in this class to the loaded library,
    	// so it must run before any of them is called. JNA maps the plain name to the platform's
    	// library file.
    	Native.register(JNA_NATIVE_LIB);
    }
    
    public static native long FT_Open  (int DeviceNumber, LongBuffer handle);
    public static native long FT_Purge (long handle, long mask);
    public static native long FT_CreateDeviceInfoList (LongBuffer Data);
    public static native long FT_ResetDevice (long handle);
    public static native long FT_Close (long handle);
	
	public static native long FT_SetBitMode (long handle, byte mask, byte enable);
	public static native long FT_SetFlowControl (long handle, short control,byte xon, byte xoff);
	public static native long FT_SetTimeouts (long handle, long read, long write);
	public static native long FT_Write (long handle, byte[] buffer, int size, IntBuffer rsize);
	public static native long FT_Read (long handle, ByteBuffer buffer, int size, IntBuffer rsize);
	
}
