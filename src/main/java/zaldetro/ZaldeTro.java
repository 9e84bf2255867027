/*
 * Wraps native USB routines to list devices, open one by product and serial, send numeric
 * commands, read replies and check the connection. getDevices must run before openDevice, because
 * openDevice searches the st_devices array that getDevices fills, and its argument is one of the
 * strings getDevices returns. device_index and open_device together track the single open device.
 * closeDevice resets both, and openDevice calls it first, so a new open always drops the previous
 * device.
 */
package zaldetro;

import java.io.File;

public class ZaldeTro {
	
	/**
	 * -1 means nothing is open; otherwise this is the index from stxOpenUSB, passed to every later
	 * native call.
	 */
	int device_index = -1;
	
	
	protected DeviceInfo[] st_devices;
	protected DeviceInfo open_device = null;
	
	protected native String stxFindUSBDevices();
	
	protected native int stxOpenUSB(int productId, int serialNumber);
	
	protected native void stxCloseUSB( int deviceIndex);
	
	protected native int stxWriteUSB(int deviceIndex, int command);
	
	protected native String stxReadUSB( int deviceIndex);
	
	protected native int stxIsConnected(int deviceIndex, int serialNumber, int productIdHex);
	
	public ZaldeTro(){
		
		// Picks the PowerPC or Intel library from os.arch, resolving the lib path against the
		// working directory; on other systems nothing is loaded.
		if(System.getProperty("os.name").startsWith("Mac")){
			try{
				if(System.getProperty("os.arch").startsWith("ppc")){
					System.out.println("PPC");
					File f = new File("lib/ZaldeTroNative.dylib");
					System.load(f.getAbsolutePath());
				}else{
					System.out.println("Intel");
					File f = new File("lib/ZaldeTroNativeIntel.dylib");
					System.load(f.getAbsolutePath());
				}
			} catch(Exception e){
				System.out.println("Fail!");
			}
		}
		
	}
	
	public String[] getDevices(){
		
		String ret_value = stxFindUSBDevices();
		// The native result lists entries separated by ':', each "product;serial", so
		// "82;1234:83;77" gives two devices.
		String[] cut = ret_value.split(":");
		st_devices = new DeviceInfo[cut.length];
		String[] human_read = new String[cut.length];
		
		for(int i = 0; i < cut.length; i+=1){
				
			String[] cut_s = cut[i].split(";");
			/* create device info */
			
			if(cut_s[0] == null || cut_s[0].length() == 0){
				// No Devices
				return null;
			}
			
			// Example: entry "82;1234" gives product 82 and serial 1234.
			st_devices[i] = new DeviceInfo(null, new Integer(cut_s[0]),  new Integer(cut_s[1]));
			
			human_read[i] = st_devices[i].getReadableString();
			
			System.out.println("Human read "+i+ ": " + human_read[i]);
		}
		
		
		
		return human_read;
	}
	
	public boolean openDevice(String s){
		
		String[] cut = s.split(" ");
		
		// Drops the two-character "st" prefix and reads the rest as hex: "st52 1234" gives product
		// 0x52 = 82 and serial 1234.
		int product = Integer.decode("0x" + cut[0].substring(2));
		int serial = new Integer(cut[1]);
		
		System.out.println("Product = " + product);
		System.out.println("Serial  = " + serial);
		
		closeDevice();
		// If several entries match, the last one is kept.
		for(int i = 0; i < st_devices.length; i+=1){
			
			if(st_devices[i].getProductId() == product &&
					st_devices[i].getSerialNumber() == serial){
				
				open_device = st_devices[i];
			}
		}
		
		if( open_device == null ){
			System.out.println("Fail!");
			return false;
		}else{
			System.out.println("Got it!");
		}
		
		device_index = stxOpenUSB(product, serial);
		
		// A negative index means the native open failed, so the handle and connected flag are not
		// updated.
		if( device_index < 0 )
			return false;
		
		open_device.setHandle(device_index);
		open_device.is_connected = true;
		return true;
	}
	
	
	public void closeDevice(){
		
		// Only a non-negative index reaches the native close, so calling this with nothing open
		// just resets the fields.
		if(device_index >= 0)
			stxCloseUSB(device_index);
		
		if(open_device != null)
			open_device.is_connected = false;
		open_device = null;
		device_index = -1;
	}
	
	
	/* Takes in command in hex form i.e. "0x52" */
	public int sendCommand(String cmd){
		
		if(open_device == null)
			return 0;
		
		
		// Integer.decode reads "0x52" as 82 and also accepts plain decimal; malformed text throws
		// NumberFormatException.
		int command = Integer.decode(cmd);
		
		int ret_value = stxWriteUSB(device_index, command);
		
		// A zero write result closes the open device, so later reads return "" until it is
		// reopened.
		if(ret_value == 0){
			closeDevice();
		}
		
		return ret_value;
	}
	
	
	public String readDevice(){
		
		if(open_device != null)
			return stxReadUSB( device_index);
		
		return "";
	}
	
	
	public boolean isDeviceConnected(){
		
		if( open_device == null )
			return false;
		
		// The native check reports 1 when the device is still present; any other value counts as
		// disconnected.
		if(stxIsConnected(device_index, open_device.getSerialNumber(), openProductId()) == 1){
			return true;
		} else{
			System.out.println("Returning False");
			return false;
		}
	}
	
	public DeviceInfo getDeviceInfo(){
		return open_device;
	}
	
	private int openProductId(){
		return open_device.getProductId();
	}
	
	
	
	
	
	/**
	 * Opens the first listed device, sends a fixed command sequence, prints the reply after each
	 * command, then closes.
	 */
	public static void main(String[] args){
		
		String read_string;
		
		ZaldeTro m = new ZaldeTro();
		String[] devices = m.getDevices();
		
		
		if( devices == null ){
			System.out.println("No Devices");
			return;
		}
		
		m.openDevice(devices[0]);
		
		m.sendCommand("0x52");
		
		read_string = m.readDevice();
		System.out.println(read_string);
		
		m.sendCommand("0xDF");
		
		read_string = m.readDevice();
		System.out.println(read_string);
		
		
		m.sendCommand("0xDF");
		
		read_string = m.readDevice();
		System.out.println(read_string);
		
		m.sendCommand("0x46");
		
		read_string = m.readDevice();
		System.out.println(read_string);
		
		m.sendCommand("0x50");
		
		read_string = m.readDevice();
		System.out.println(read_string);
		
		m.closeDevice();
		
		
	}
	
	
}
