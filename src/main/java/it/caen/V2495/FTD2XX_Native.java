/*
 * Routes each FTDI D2XX call to one of two JNA bindings, chosen once from the os.name system
 * property, so callers use one set of static methods on both platforms. Every method takes the
 * same arguments as the native function and returns its status code unchanged. A device handle
 * that FT_Open writes into a LongBuffer is passed back as a plain long to the later calls. Java
 * initializes each platform class only when it is first called, so on each system only one of them
 * loads the native library.
 */
package it.caen.V2495;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;

/**
 * Wrapper to hide the differences on native library linking on Linux and Windows
 *
 */
public class FTD2XX_Native {
	/**
	 * The name is lowercased before matching, so any os.name containing win in any case selects
	 * the Windows binding, and every other value selects the Linux binding.
	 */
	private static final boolean WindowsOS = System.getProperty("os.name").toLowerCase().contains("win"); 

	
	public static long FT_Open(int DeviceNumber, LongBuffer handle) {
		if(WindowsOS)return FTD2XX_Native_Windows.FT_Open(DeviceNumber, handle);
		else return FTD2XX_Native_Linux.FT_Open(DeviceNumber, handle);
	} 
	
	public static long FT_Purge(long handle, long mask) {
		if(WindowsOS)return FTD2XX_Native_Windows.FT_Purge(handle, mask);
		else return FTD2XX_Native_Linux.FT_Purge(handle, mask);
	} 
	
	public static long FT_CreateDeviceInfoList(LongBuffer Data) {
		if(WindowsOS)return FTD2XX_Native_Windows.FT_CreateDeviceInfoList(Data); 
		else return FTD2XX_Native_Linux.FT_CreateDeviceInfoList(Data); 
	} 

	public static long FT_ResetDevice(long handle) {
		if(WindowsOS)return FTD2XX_Native_Windows.FT_ResetDevice(handle);
		else return FTD2XX_Native_Linux.FT_ResetDevice(handle);
	}
	
	public static long FT_Close(long handle) {
		if(WindowsOS)return FTD2XX_Native_Windows.FT_Close(handle);
		else return FTD2XX_Native_Linux.FT_Close(handle);
	} 
	
	/**
	 * On Windows this returns 0 without calling into the library, because the Windows binding
	 * declares no FT_SetVIDPID; only the Linux path changes the IDs.
	 */
	public static long FT_SetVIDPID(int vid, int pid) {
		if(WindowsOS)return 0; 
		else return FTD2XX_Native_Linux.FT_SetVIDPID(vid, pid);
	} 
	

	public static long FT_SetBitMode(long handle, byte mask, byte enable) {
		if(WindowsOS)return FTD2XX_Native_Windows.FT_SetBitMode(handle, mask, enable);
		else return FTD2XX_Native_Linux.FT_SetBitMode(handle, mask, enable);
	}
	
	public static long FT_SetFlowControl(long handle, short control, byte xon, byte xoff) {
		if(WindowsOS)return FTD2XX_Native_Windows.FT_SetFlowControl(handle, control, xon, xoff);
		else return FTD2XX_Native_Linux.FT_SetFlowControl(handle, control, xon, xoff);
	}
	
	public static long FT_SetTimeouts(long handle, long read, long write) {
		if(WindowsOS)return FTD2XX_Native_Windows.FT_SetTimeouts(handle, read, write);
		else return FTD2XX_Native_Linux.FT_SetTimeouts(handle, read, write);
	}
	
	public static long FT_Write(long handle, byte[] buffer, int size, IntBuffer rsize) {
		if(WindowsOS)return FTD2XX_Native_Windows.FT_Write(handle, buffer, size, rsize);
		else return FTD2XX_Native_Linux.FT_Write(handle, buffer, size, rsize);
	} 
	
	public static long FT_Read(long handle, ByteBuffer buffer, int size, IntBuffer rsize) {
		if(WindowsOS)return FTD2XX_Native_Windows.FT_Read(handle, buffer, size, rsize);
		else return FTD2XX_Native_Linux.FT_Read(handle, buffer, size, rsize);
	}
	
	public interface CAENComm_ConnectionType {
		int CAENComm_USB         = 0;
		int CAENComm_OpticalLink = 1;
	}
}
