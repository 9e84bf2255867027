/*
 * Holds one USB device's product id, serial number and path, plus a native handle and a connected
 * flag; ZaldeTro sets the handle after a successful open and sets or clears the flag directly
 * through protected access.
 */
package zaldetro;

public class DeviceInfo {
	
	protected String path;
	protected int handle;
	protected int product_id;
	protected int serial_number;
	
	protected boolean is_connected;
	
	public DeviceInfo(String devicePath, int productId, int serialNumber){
		path = devicePath;
		product_id = productId;
		serial_number = serialNumber;
		
		// -1 marks a device with no native handle yet.
		handle = -1;
	}
	
	public void setHandle(int newHandle){
		handle = newHandle;
	}
	
	public int getHandle(){
		return handle;
	}
	
	public String getPath(){
		return path;
	}
	
	public int getSerialNumber(){
		return serial_number;
	}
	
	public int getProductId(){
		return product_id;
	}
	
	/**
	 * openDevice parses this format back, e.g. product 82 and serial 1234 give "st52 1234".
	 */
	public String getReadableString(){
		return "st" + Integer.toHexString(product_id) + " " + serial_number;
	}
	
	public boolean isConnected(){
		return is_connected; 
	}
}
