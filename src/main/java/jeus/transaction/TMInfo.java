package jeus.transaction;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import jeus.net.SocketID;
import jeus.transaction.util.NetworkAddressTranslation;
import jeus.util.ByteUtil;
import jeus.util.io.IOUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.Utility;
import jeus.util.message.JeusMessage_TM1;
import jeus.util.message.JeusMessage_TM3;

/**
* <code>TMInfo</code>는 사용자가 TM이 올라가 있는 기기의 위치정보(IP 주소)를 얻기 위해 사용한다.
* 
* @see jeus.net.SocketID
*/
public final class TMInfo implements SocketID, Serializable {
	static final long serialVersionUID = -3385248128742451331L;

	private static final transient JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.transaction");
	private byte[] ipaddr;
	private String ipstr;
	private int port; //Server Port Number
	private final int vport; //Virutal Server Port Number
	private final int time; //Process Start Time
	private byte[] id;
	/**
	 * -1 marks the hash as not yet computed.
	 */
	private int hashCode = -1;
	private String str;
	private String virtualID;

	private static final int TM_CONNECTION = 0;
	/**
	 * 8 = type 1 + port 2 + vport 1 + time 4. Adding 4 or 16 address bytes gives the sizes 12 and
	 * 24 below.
	 */
	private static final int SIZE_TMINFO_EXCEPT_IP_ADDR = 8;
	public static final int SIZE_TMINFO_IPv4 = 12;
	public static final int SIZE_TMINFO_IPv6 = 24;

	private byte type;
	public static final byte TYPE_IPv4 = 0;
	public static final byte TYPE_IPv6 = 1;

	public static final int MAX_TMINFO_SIZE = 24;
	public static final int SIZE_START_TIME = 4;
	/**
	 * A time of -1 acts as a wildcard in equals.
	 */
	public static final int IGNORE_TIME_VALUE = -1;

	/**
	* TM의 위치에 대한 정보를 입력 받는다.
	* @param ipaddr IP 주소(byte[] 타입)
	* @param port 원격 기기에 접속될 IP 소켓 번호
	* @param time TM 시작 시간
	* @param vport 가상번호
	*/
	public TMInfo(byte[] ipaddr, int port, int time, int vport) {
		this.ipaddr = ipaddr;
		this.port = port;
		this.vport = vport;

		// A negative vport leaves virtualID null and makes isServer false.
		if (vport >= 0)
			this.virtualID = "TM" + vport;

		this.time = time;

		// Any address that is not 4 bytes long is typed IPv6.
		if (ipaddr.length == 4)
			type = TMInfo.TYPE_IPv4;
		else
			type = TMInfo.TYPE_IPv6;

		ipstr = IOUtil.getIPAddrString(ipaddr);

		if (logger.isLoggable(JeusMessage_TM3._5301_LEVEL))
			logger.logp(JeusMessage_TM3._5301_LEVEL, "TMInfo", "<init>", JeusMessage_TM3._5301, this);
	}

	/**
	* TM의 Byte 배열로 부터 TM 위치에 대한 정보를 입력 받는다.
	* @param id TM 위치에 대한 정보를 Byte 배열로 표현한 값
	* @param offset1 배열에서 정보가 시작되는 위치
	*/
	public TMInfo(byte[] id, int offset1) {
		// Reads the layout written by toBytes(byte[], int), starting at offset1. The whole array
		// is kept as id and returned by toBytes().
		this.id = id;
		type = id[offset1++];

		if (type  == TMInfo.TYPE_IPv4)
			ipaddr = new byte[4];
		else
			ipaddr = new byte[16];

		System.arraycopy(id, offset1, this.ipaddr, 0, ipaddr.length);
		// the record's own address length, which a translation below does not change
		int readLength = ipaddr.length;
		ipstr = IOUtil.getIPAddrString(ipaddr);

		// address translation is applied if one is configured for this host
		String orgHost = ipstr;
		String mapHost = NetworkAddressTranslation.getTranslation(orgHost);

		// If the lookup throws, the failure is only logged and the untranslated address is kept.
		if (mapHost != null) {
			try {
				if (logger.isLoggable(JeusMessage_TM1._3795_LEVEL))
					logger.logp(JeusMessage_TM1._3795_LEVEL, "TMLinkManager", "getLink", JeusMessage_TM1._3795,
							new String [] { orgHost, mapHost });

				InetAddress in = InetAddress.getByName(mapHost);

				ipaddr = in.getAddress();
				ipstr = in.getHostAddress();

				if (ipaddr.length == 4)
					type = TYPE_IPv4;
				else
					type = TYPE_IPv6;

				if (logger.isLoggable(JeusMessage_TM1._3796_LEVEL))
					logger.logp(JeusMessage_TM1._3796_LEVEL, "TMLinkManager", "getLink", JeusMessage_TM1._3796,
							new String [] { orgHost, ipstr });
			} catch (Throwable e) {

				// ignore error with exception stack trace

				if (logger.isLoggable(JeusMessage_TM1._3797_LEVEL))
					logger.logp(JeusMessage_TM1._3797_LEVEL, "TMLinkManager", "getLink", JeusMessage_TM1._3797,
							new String [] { orgHost, mapHost }, e);
			}
		}

		offset1 += readLength;

		// Port is read as an unsigned 16-bit value, 0..65535.
		port = ByteUtil.convertToUnsignedShort(id, offset1);
		offset1 += 2;

		// Only 0..127 come back as a virtual port. Any negative byte, including the 0xFF written
		// for -1, becomes -1.
		if (id[offset1] >= 0) {
			vport = id[offset1];
			this.virtualID = "TM" + vport;
		} else {
			vport = -1;
		}

		offset1 += 1;

		time = ByteUtil.convertToInt(id, offset1);

		if (logger.isLoggable(JeusMessage_TM3._5302_LEVEL))
			logger.logp(JeusMessage_TM3._5302_LEVEL, "TMInfo", "<init>", JeusMessage_TM3._5302, this);
	}

	/**
	* TM의 위치 문자열로 부터 TM 위치에 대한 정보를 입력 받는다.
	* @param location getLocationString()이 만든 형식의 TM 위치 문자열
	*/
	public TMInfo(String location) throws UnknownHostException {
		// Parses getLocationString output, type_port_ip_vport. The address itself contains
		// underscores, so vport is taken after the last one and the ip is everything in between.
		// Example: type 0, port 9736, address a.b.c.d and vport 2 give "0_9736_a_b_c_d_2".
		int cur = location.indexOf('_');
		type = (byte) Integer.parseInt(location.substring(0, cur));
		int prev = cur+1;
		cur = location.indexOf('_', prev);
		port = Integer.parseInt(location.substring(prev, cur));
		prev = cur +1;
		cur = location.lastIndexOf('_');
		String ip = location.substring(prev, cur);
		// '#' stands for the ':' of IPv6 text.
		ipstr = ip.replace('_', '.').replace('#', ':');
		vport = Integer.parseInt(location.substring(cur+1));
		if (vport >= 0) {
			this.virtualID = "TM" + vport;
		}
		// The string carries no start time, so this is IGNORE_TIME_VALUE and equals matches any
		// time.
		time = IGNORE_TIME_VALUE;
		// May perform a name lookup; a failure surfaces as UnknownHostException.
		InetAddress addr = InetAddress.getByName(ipstr);
		ipaddr = addr.getAddress();
	}

	/**
	* Remote 기기의 IP 주소(byte[]) 값을 넘긴다.
	*/
	public byte[] getIPAddress() {
		if (logger.isLoggable(JeusMessage_TM3._5304_LEVEL))
			logger.logp(JeusMessage_TM3._5304_LEVEL, "TMInfo", "getIPAddress", JeusMessage_TM3._5304,
			    Utility.getDump(ipaddr));
		return ipaddr;
	}

	/**
	* Remote 기기의 IP 주소(String) 값을 넘긴다.
	*/
	public String getIPString() {
		if (logger.isLoggable(JeusMessage_TM3._5305_LEVEL))
			logger.logp(JeusMessage_TM3._5305_LEVEL, "TMInfo", "getIPString", JeusMessage_TM3._5305, ipstr);
		return ipstr;
	}

	/**
	* Remote 기기의 접속 Port값을 넘긴다.
	*/
	public int getPort() {
		if (logger.isLoggable(JeusMessage_TM3._5307_LEVEL))
			logger.logp(JeusMessage_TM3._5307_LEVEL, "TMInfo", "getPort", JeusMessage_TM3._5307,
			    new Integer(port));
		return port;
	}

	/**
	* Remote 기기의 TM 시작 시간을 넘긴다.
	*/
    public int getTime() {
		if (logger.isLoggable(JeusMessage_TM3._5308_LEVEL))
			logger.logp(JeusMessage_TM3._5308_LEVEL, "TMInfo", "getTime", JeusMessage_TM3._5308,
			    new Integer(time));
		return time;
    }


	public String toString() {
		if (str == null)
			str = "(" + type + ":" + ipstr + ":" + port + ":" + vport + ":0x" + Integer.toHexString(time).toUpperCase() + ")";

		return str;
    }

	/**
	* TM의 정보를 문자열로 변환 시켜서 넘긴다.
	*/
    public String getGTID(long ltid) {
        return "(" + type + ":" + ipstr + ":" + port + ":" + vport + ":0x" + Integer.toHexString(time).toUpperCase() + ":0x" + Long.toHexString(ltid).toUpperCase() + ")";
    }

	/**
	* 입력된 TMInfo와 같은 객체인지를 비교한다.
	* @param obj 비교할 객체
	*/
	public boolean equals(Object obj) {
		boolean result = false;

		if(this == obj)
			result = true;
		else if(obj instanceof TMInfo) {
			TMInfo target = (TMInfo) obj;

			// Time matches when either side is -1. Address, port and vport must match exactly.
			result = Arrays.equals(target.ipaddr, ipaddr) && target.port == port &&
			vport == target.vport && (target.time == time || target.time == IGNORE_TIME_VALUE || time == IGNORE_TIME_VALUE);
		}

		return result;
	}

	/**
	 * Ignores start time, unlike equals.
	 */
	public boolean isGeneratedAtThisTM(GTID pxid) {
		return isSameLocation(pxid.getPort(), pxid.getIPAddress(), pxid.getVPort());
	}

	public boolean isSameLocation(TMInfo target) {
		return isSameLocation(target.getPort(), target.getIPAddress(), target.getVirtualPort());
	}

	public boolean isSameLocation(int port, byte[] host, int virtualPort) {
		return this.port == port && Arrays.equals(this.ipaddr, host) && this.vport == virtualPort;
	}

	/**
	* 입력된 TMInfo객체와 비교하기 위해 생성된 해시코드를 넘긴다.
	*/
    public int hashCode() {
		if (hashCode == -1) {
			// Time is left out so objects equal through the -1 wildcard still hash alike.
			hashCode = ByteUtil.getHashCode(ipaddr) + port + vport;
		}
		return hashCode;
    }

	/**
	* 입력된 TMInfo객체를 Byte로 변환 시킨다.
	*/
    public byte[] toBytes() {
		// Serialized once and then cached in id.
		if (id == null) {
			byte[] bytes;

			if (type  == TMInfo.TYPE_IPv4)
				bytes = new byte[SIZE_TMINFO_IPv4];
			else
				bytes = new byte[SIZE_TMINFO_IPv6];

			toBytes(bytes, 0);
			id = bytes;
		}

		return id;
    }

	/**
	 * Writes type, address, port as an unsigned short, vport as one byte, then time. Returns the
	 * offset just past the record, offset1 + 12 for IPv4 or + 24 for IPv6. Only -1 and 0..127
	 * survive a round trip as vport.
	 */
	public int toBytes(byte[] bytes, int offset1) {
		bytes[offset1++] = type;
		System.arraycopy(ipaddr, 0, bytes, offset1, ipaddr.length);
		offset1 += ipaddr.length;

		ByteUtil.putUnsingedShort(bytes, offset1, port);
		offset1 += 2;

		bytes[offset1++] = (byte) vport;
        ByteUtil.putInt(bytes, offset1, time);
		offset1 += SIZE_START_TIME;

		return offset1;
    }

	public boolean isServer() {
		return (vport >= 0);
	}

	public int getVirtualPort() {
		return vport;
	}

	public String getHost() {
		return ipstr;
	}

	public int getBasePort() {
		return port;
	}

	/**
	 * sid2 must be a TMInfo. Compares textual IP first, then port, vport and start time, so when
	 * two differ in any of these exactly one side returns true.
	 */
	public boolean needConnect(SocketID sid2) {
		TMInfo tmInfo2 = (TMInfo) sid2;
		int ret = ipstr.compareTo(tmInfo2.ipstr);
		if (ret > 0) {
			return true;// send who's ip is bigger
		}
		else if (ret < 0) {
			return false;
		}
		else {
			if (port != tmInfo2.port)
				return port > tmInfo2.port;	// send who's port is bigger
			else if (vport != tmInfo2.vport)
				return vport > tmInfo2.vport;	// send who's vport is bigger 
			else
				return time > tmInfo2.time; // send who's time is bigger
		}
	}

	public String getVirtualID() {
		return this.virtualID;
	}

	public void setPort(int bport) {
		port = bport;
	}

	public int getConnectionType() {
		return TM_CONNECTION;
	}

	public void setConnectionType(int conType) {
	}

	public void setNotConnectable() {
	}

	public boolean isNotConnectable() {
		return false;
	}

	public String getLocationString() {
		// Dots become underscores and colons become '#', the reverse of what the String
		// constructor undoes.
		String tmp = ipstr.replace('.', '_');
		tmp = tmp.replace(':', '#');
		return type + "_" + port + "_" + tmp + "_" + vport;
	}

	public byte getType() {
		return type;
	}

	public int getByteLength() {
		if (type == TMInfo.TYPE_IPv4)
			return SIZE_TMINFO_IPv4;
		else
			return SIZE_TMINFO_IPv6;
	}

	public TMInfo cloneTMInfoExceptTime() {
		// The copy has time -1, so it equals any TMInfo at the same location whatever its start
		// time.
		return new TMInfo(ipaddr, port, IGNORE_TIME_VALUE, vport);
	}
}
