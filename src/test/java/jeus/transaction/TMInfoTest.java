/*
 * Checks TMInfo, the identity of a transaction manager: its binary form at an offset for both
 * address types, the NetworkAddressTranslation applied while parsing, and the location string,
 * which drops the start time. It also checks the equality, hashing and connection-direction rules
 * built on address, port, virtual port and start time.
 */
package jeus.transaction;

import static org.junit.Assert.*;

import org.junit.Test;

import jeus.transaction.util.NetworkAddressTranslation;

public class TMInfoTest {
	private static final byte[] LOOPBACK = { 127, 0, 0, 1 };
	private static final byte[] LOOPBACK6 = new byte[16];
	static {
		// Setting index 15 to 1 makes the IPv6 loopback ::1.
		LOOPBACK6[15] = 1;
	}

	private static TMInfo parse(TMInfo info) {
		// Writing at offset 3 into a buffer three bytes longer checks that toBytes honours the
		// offset and returns the offset just past what it wrote.
		byte[] bytes = new byte[info.getByteLength() + 3];
		assertEquals(bytes.length, info.toBytes(bytes, 3));
		return new TMInfo(bytes, 3);
	}

	@Test
	public void bytesRoundTripForBothAddressTypesAndVirtualPortEdges() {
		// This uses a start time that fills all four bytes and a virtual port of -1, which reads
		// back with no virtual ID.
		TMInfo v4 = new TMInfo(LOOPBACK, 9736, 0x12345678, -1);
		assertEquals(TMInfo.SIZE_TMINFO_IPv4, v4.toBytes().length);
		TMInfo back = new TMInfo(v4.toBytes(), 0);
		assertEquals(v4, back);
		assertEquals(0x12345678, back.getTime());
		assertNull(back.getVirtualID());

		// The highest port value and virtual port 127 both survive, and 127 gives the virtual ID
		// TM127.
		TMInfo v6 = new TMInfo(LOOPBACK6, 65535, -2, 127);
		assertEquals(TMInfo.SIZE_TMINFO_IPv6, v6.toBytes().length);
		TMInfo back6 = parse(v6);
		assertEquals(v6, back6);
		assertEquals(65535, back6.getPort());
		assertEquals("TM127", back6.getVirtualID());

		assertEquals(0, parse(new TMInfo(LOOPBACK, 1, 1, 0)).getVirtualPort());
		// A virtual port of 0 survives, but 128 reads back as -1.
		assertEquals(-1, parse(new TMInfo(LOOPBACK, 1, 1, 128)).getVirtualPort());
	}

	@Test
	public void parsingAppliesTheAddressTranslationAndReadsPastTheOriginalAddress() {
		System.setProperty(NetworkAddressTranslation.PROPERTY, "127.0.0.5=::1");
		try {
			TMInfo mapped = parse(new TMInfo(new byte[] { 127, 0, 0, 5 }, 7001, 42, 3));
			assertEquals(TMInfo.TYPE_IPv6, mapped.getType());
			assertArrayEquals(LOOPBACK6, mapped.getIPAddress());
			assertEquals(7001, mapped.getPort());
			assertEquals(3, mapped.getVirtualPort());
			assertEquals(42, mapped.getTime());
		} finally {
			System.clearProperty(NetworkAddressTranslation.PROPERTY);
		}
	}

	@Test
	public void locationStringRoundTripsWithoutTheStartTime() throws Exception {
		TMInfo v4 = new TMInfo(LOOPBACK, 9736, 99, 2);
		// Type, port, each address byte and virtual port are joined by underscores, with no time,
		// so parsing gives IGNORE_TIME_VALUE, which still compares equal.
		assertEquals("0_9736_127_0_0_1_2", v4.getLocationString());
		TMInfo back = new TMInfo(v4.getLocationString());
		assertEquals(v4, back);
		assertEquals(TMInfo.IGNORE_TIME_VALUE, back.getTime());

		TMInfo v6 = new TMInfo(LOOPBACK6, 80, 99, -1);
		// IPv6 addresses appear as eight #-separated groups.
		assertEquals("1_80_0#0#0#0#0#0#0#1_-1", v6.getLocationString());
		assertEquals(v6, new TMInfo(v6.getLocationString()));
	}

	@Test
	public void equalityIgnoresOnlyAWildcardTimeAndHashingIgnoresTime() {
		TMInfo a = new TMInfo(LOOPBACK, 9736, 1, 2);
		TMInfo laterRun = new TMInfo(LOOPBACK, 9736, 2, 2);
		// Start times tell two runs apart in equals but not in hashCode, and a clone without time
		// matches either run.
		assertNotEquals(a, laterRun);
		assertEquals(a.hashCode(), laterRun.hashCode());
		TMInfo anyTime = a.cloneTMInfoExceptTime();
		assertEquals(anyTime, a);
		assertEquals(laterRun, anyTime);
		assertNotEquals(a, new TMInfo(LOOPBACK, 9737, 1, 2));
		assertNotEquals(a, new TMInfo(LOOPBACK, 9736, 1, 3));
		// getGTID prints type, address, port, virtual port, then time and the given number in hex.
		assertEquals("(0:127.0.0.1:9736:2:0x1:0x1F)", a.getGTID(0x1F));
	}

	@Test
	public void exactlyOneSideConnectsWhenTheyDiffer() {
		TMInfo base = new TMInfo(LOOPBACK, 9736, 5, 2);
		// Each other TM differs from base in at least one field, and in every pair just one side
		// answers true, so only one of the two opens the connection.
		for (TMInfo other : new TMInfo[] { new TMInfo(new byte[] { 127, 0, 0, 2 }, 1, 1, 1),
				new TMInfo(LOOPBACK, 9737, 5, 2), new TMInfo(LOOPBACK, 9736, 5, 3), new TMInfo(LOOPBACK, 9736, 6, 2) }) {
			assertFalse(base.needConnect(other));
			assertTrue(other.needConnect(base));
		}
	}

	@Test
	public void sameLocationAndGeneratedHereIgnoreTheStartTime() {
		TMInfo self = new TMInfo(LOOPBACK, 9736, 5, 2);
		// Location ignores the start time but not the virtual port, and isGeneratedAtThisTM
		// likewise accepts a GTID from another start of this TM but not one from another port.
		assertTrue(self.isSameLocation(new TMInfo(LOOPBACK, 9736, 6, 2)));
		assertFalse(self.isSameLocation(new TMInfo(LOOPBACK, 9736, 5, -1)));
		assertTrue(self.isGeneratedAtThisTM(new GTID(new TMInfo(LOOPBACK, 9736, 9, 2), 1)));
		assertFalse(self.isGeneratedAtThisTM(new GTID(new TMInfo(LOOPBACK, 9735, 5, 2), 1)));
	}
}
