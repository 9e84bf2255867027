/*
 * Tests a device-access class through its program entry point and its instance methods. main's
 * printed output is captured and compared exactly, and single instances go through list, open,
 * send, read, check and close. Separate instances reach the same attached devices, so closing a
 * device through one instance disconnects another that opened it. openDevice takes a name as
 * getDevices returns it.
 */
package zaldetro;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import org.junit.Test;

// Runs with the stand-in in stubs/ and the devices "82;1234:171;5678" attached (see pom.xml).
public class ZaldeTroTest {
	
	@Test
	public void programOpensFirstDeviceAndPrintsEachReply(){
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush ensures every printed line reaches the buffer before the comparison.
		System.setOut(new PrintStream(printed, true));
		try{
			ZaldeTro.main(new String[0]);
		} finally{
			// Restoring in finally keeps a throwing main from leaving System.out captured for
			// later tests.
			System.setOut(out);
		}
		// The trailing empty element makes the expected text end with a newline after the last
		// reply.
		assertEquals(String.join("\n", "Human read 0: st52 1234", "Human read 1: stab 5678", "Product = 82",
				"Serial  = 1234", "Got it!", "0x52", "0xDF", "0xDF", "0x46", "0x50", ""), printed.toString());
	}
	
	@Test
	public void callerListsOpensWritesReadsChecksAndClosesSecondDevice(){
		ZaldeTro m = new ZaldeTro();
		assertArrayEquals(new String[]{"st52 1234", "stab 5678"}, m.getDevices());
		assertTrue(m.openDevice("stab 5678"));
		DeviceInfo info = m.getDeviceInfo();
		assertEquals(171, info.getProductId());
		assertEquals(5678, info.getSerialNumber());
		assertEquals(1, info.getHandle());
		assertTrue(info.isConnected());
		// A sent command returns 1 here and 0 with nothing open, and the reply read back equals
		// the sent text.
		assertEquals(1, m.sendCommand("0x46"));
		assertEquals("0x46", m.readDevice());
		assertTrue(m.isDeviceConnected());
		m.closeDevice();
		assertFalse(info.isConnected());
		assertNull(m.getDeviceInfo());
		assertFalse(m.isDeviceConnected());
	}
	
	@Test
	public void unattachedOrUnopenedDeviceIsNotUsed(){
		ZaldeTro m = new ZaldeTro();
		m.getDevices();
		assertFalse(m.openDevice("st52 9999"));
		assertEquals(0, new ZaldeTro().sendCommand("0x52"));
		assertEquals("", new ZaldeTro().readDevice());
	}
	
	@Test
	public void deviceClosedUnderItIsDropped(){
		ZaldeTro m = new ZaldeTro(), other = new ZaldeTro(), first = new ZaldeTro();
		m.getDevices();
		other.getDevices();
		first.getDevices();
		assertTrue(m.openDevice("stab 5678"));
		assertTrue(other.openDevice("stab 5678"));
		assertTrue(first.openDevice("st52 1234"));
		// Only m shares this device, so first keeps its connection.
		other.closeDevice();
		assertFalse(m.isDeviceConnected());
		assertEquals(0, m.sendCommand("0x52"));
		assertEquals("", m.readDevice());
		m.closeDevice();
		assertTrue(first.isDeviceConnected());
		first.closeDevice();
	}
	
	@Test
	public void programWithoutDevicesSaysSo() throws Exception{
		ProcessBuilder java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-agentpath:" + new File("target/libzaldetro_stub.so").getAbsolutePath(),
				"-cp", "target/classes", "zaldetro.ZaldeTro");
		// The child otherwise inherits this environment, so removing the variable leaves it with
		// no devices.
		java.environment().remove("ZALDETRO_DEVICES");
		// Merging stderr makes any error text fail the exact output check.
		Process run = java.redirectErrorStream(true).start();
		assertEquals("No Devices\n", new String(run.getInputStream().readAllBytes()));
		assertEquals(0, run.waitFor());
	}
}
