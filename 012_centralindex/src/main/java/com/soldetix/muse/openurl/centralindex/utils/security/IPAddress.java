/*
 * Wraps an IPv4 or IPv6 address with its raw bytes and decides whether a client address fits an
 * access pattern. The constructors set both fields from raw bytes, a prefix length, an InetAddress
 * or a name. applyNetMask and equals(IPAddress) then work on the bytes alone. matchAddress is the
 * main entry: it sends a pattern to an inclusive start-end range check, to a CIDR check through
 * checkAddressInNetwork, or to a wildcard match of the host name and address text through
 * RegExpUtil. The remaining static helpers list the addresses of the local network interfaces.
 */
package com.soldetix.muse.openurl.centralindex.utils.security;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * This is an IPv4/IPv6 wrapper class.
 */
public class IPAddress
{
	/**
	 * The InetAddress that wraps the class
	 */
	private InetAddress address = null;

	/**
	 * The String denoting the separator between two IPs that compose an IP range
	 */
	private static final String IP_RANGE_SEPARATOR = "-";

	/**
	 * The bytes represented by the Inet4 or Inet6 address
	 */
	private byte[] bytes = null;

	/**
	 * The constructor accepts the raw IP as a byte array. The array is copied.
	 * @param rawIpAddressBytes - the desired raw ip, as received byte array
	 * @throws Exception if the byte array does not represent neither an IPv4 nor an IPv6
	 */
	public IPAddress(byte[] rawIpAddressBytes) throws Exception
	{
		// getByAddress accepts only 4 or 16 bytes, so any other length ends in the rethrown
		// Exception before bytes is set.
		try
		{
			// create the inetAddress
			this.address = InetAddress.getByAddress(rawIpAddressBytes);

			// Copying means later changes to the caller's array do not alter the bytes held here.
			this.bytes = new byte[rawIpAddressBytes.length];
			System.arraycopy(rawIpAddressBytes, 0, this.bytes, 0, rawIpAddressBytes.length);
		}
		catch (UnknownHostException e)
		{
			// Only the message is carried over; the UnknownHostException is not chained as a
			// cause.
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * The constructor accepts the network ip bit mask. If it is bigger than 32, it is assumed the ip network mask will generate an IPv6
	 * @param ipNetworkBitsMask - the desired ip network bit mask
	 * @throws Exception - if the received network mask is not valid
	 */
	public IPAddress(int ipNetworkBitsMask) throws Exception
	{
		// A prefix of 32 or less gives a 4-byte IPv4 mask; anything larger gives a 16-byte IPv6
		// mask.
		int size = (ipNetworkBitsMask > 32) ? 16 : 4;

		// create the IP byte array bytes
		this.bytes = new byte[size];
		// Sets bits from the top bit of byte 0 downward while counting ipNetworkBitsMask to zero,
		// leaving later bytes 0. For 20 the bytes are 255, 255, 240, 0. For 40, the first five of
		// sixteen bytes are 255. A count above 128 still just sets all sixteen bytes.
		for (int i = 0; i < size; i++) {
			for (int j = 7; j >= 0 && ipNetworkBitsMask != 0; j--) {
				this.bytes[i] |= (1 << j);
				ipNetworkBitsMask--;
			}
		}

		try
		{
			// create the inetAddress
			this.address = InetAddress.getByAddress(this.bytes);
		}
		catch (UnknownHostException e)
		{
			throw new Exception(e.getMessage());
		}
	}
	/**
	 * The constructor accepts the InetAddress as parameter
	 * @param address
	 */
	public IPAddress(InetAddress address) {
		// Both fields come from the same InetAddress, so they describe one address.
		this.address = address;
		this.bytes = address.getAddress();
	}

	/**
	 * The constructor accepts a String octet representation which accepts either hostname, either IPv4 or IPv6 value
	 * @param sOctets
	 * @throws Exception - if the ip received is not valid
	 */
	public IPAddress(String sOctets) throws Exception
	{
		try
		{
			// getByName parses an IPv4 or IPv6 literal directly and resolves anything else as a
			// host name through the name service.
			this.address = InetAddress.getByName(sOctets);
			this.bytes = this.address.getAddress();
		}
		catch (UnknownHostException e)
		{
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * It is used to apply the net mask upon this class' byte array
	 * @param mask - the desired net mask
	 * @return the resulted masked IP
	 * @throws Exception
	 */
	public IPAddress applyNetMask(IPAddress mask) throws Exception
	{
		// Builds a new IPAddress; this object is left unchanged.
		byte[] maskBytes = mask.getOctetArray();

		if (maskBytes.length != this.bytes.length)
		{
			// A 4-byte mask on a 16-byte address is widened by putting its bytes first and zeroing
			// the other twelve, so a /24 mask keeps the first 24 bits of the IPv6 address. A
			// 16-byte mask on a 4-byte address is refused.
			if (maskBytes.length == 4 && this.bytes.length == 16)
			{
				byte[] castedMaskBytes = new byte[16];

				castedMaskBytes[0] = maskBytes[0];
				castedMaskBytes[1] = maskBytes[1];
				castedMaskBytes[2] = maskBytes[2];
				castedMaskBytes[3] = maskBytes[3];

				maskBytes = castedMaskBytes;
			}
			else
			{
				throw new Exception("Cannot apply netmask. Mask length different from address length.");
			}
		}

		byte[] resultedBytes = new byte[maskBytes.length];

		for (int i = 0; i < maskBytes.length; i++)
		{
			resultedBytes[i] = (byte)(maskBytes[i] & this.bytes[i]);
		}

		return new IPAddress(resultedBytes);
	}

	/**
	 * It verifies whether the String address received is same as this IP
	 * @param address - the address to be verified
	 * @return true if the received address is same as this IP / false if no
	 */
	public boolean equals(String address)
	{
		// This overloads rather than overrides Object.equals. The string is resolved and compared
		// with the wrapped InetAddress, and a name that cannot be resolved counts as not equal.
		InetAddress temp = null;
		try
		{
			temp = InetAddress.getByName(address);
		}
		catch (UnknownHostException e)
		{
			return false;
		}
		return this.address.equals(temp);
	}

	/**
	 * It returns the IP byte array representation
	 * @return the wrapped byte array
	 */
	public byte[] getOctetArray()
	{
		return this.bytes;
	}

	@Override
	public String toString(){
		String ipAddress = this.address.toString();
		if(ipAddress.indexOf("/")!=-1){
			ipAddress = ipAddress.substring(ipAddress.indexOf("/")+1);
		}
		return ipAddress;
	}

	/**
	 * It verifies if an address is in a network, provided some netmask bits
	 * @param address - the address to be checked
	 * @param network - the address network represented by the desired address
	 * @param bitsMask - the number of bits in the netmask (for example, 24 means 255.255.255.0)
	 * @return true if the address is in a network / false if no or if the parameters are not valid
	 */
	public static boolean checkAddressInNetwork(String address, String network, int bitsMask)
	{
		boolean bResult = false;

		if (address == null || network == null)
		{
			return bResult;
		}

		try
		{
			// An address or network that cannot be resolved makes a constructor throw, which ends
			// in false.
			IPAddress ip = new IPAddress(address);
			IPAddress networkIp = new IPAddress(network);
			IPAddress netmask = new IPAddress(bitsMask);

			// The argument is an IPAddress, so this calls equals(IPAddress) and compares bytes. An
			// IPv4 result never equals an IPv6 one because the lengths differ.
			bResult = networkIp.applyNetMask(netmask).equals(ip.applyNetMask(netmask));
		}
		catch (Exception e)
		{
			//invalid parameters => not in network
		}

		return bResult;
	}

	/**
	 * It verifies if an address is in a network, provided some netmask
	 * @param address - the address to be checked
	 * @param network - the address network represented by the desired address
	 * @param mask - the netmask as an address (for example, 255.255.255.0)
	 * @return true if the address is in a network / false if no or if the parameters are not valid
	 */
	 public static boolean checkAddressInNetwork(String address, String network, String mask)
	 {
		 boolean bResult = false;

		 if (address == null || network == null || mask == null)
		 {
			 return bResult;
		 }

		 try
		 {
			 IPAddress ip = new IPAddress(address);
			 IPAddress networkIp = new IPAddress(network);
			 IPAddress netmask = new IPAddress(mask);

			 bResult = networkIp.applyNetMask(netmask).equals(ip.applyNetMask(netmask));
		 }
		 catch (Exception e)
		 {
			 //invalid parameters => not in network
		 }

		 return bResult;
	 }

	 /**
	  * It verifies whether the ip address represents a private address or not
	  * @return true if the ip is private/false if no
	  */
	 public boolean isPrivate(){
		 // isSiteLocalAddress is true for 10/8, 172.16/12, 192.168/16 and IPv6 fec0::/10. Loopback
		 // and link-local addresses report false.
		 return this.address.isSiteLocalAddress();
	 }

	 /**
	  * Compares only the raw bytes, ignoring any host name; arrays of different length are never
	  * equal.
	  */
	 public boolean equals(IPAddress ipAddress){
		 byte[] ipAddressBytes = ipAddress.getOctetArray();
		 if (ipAddressBytes.length != this.bytes.length){
			 return false;
		 }

		 for(int i=0; i<this.bytes.length; i++){
			 if(this.bytes[i] != ipAddressBytes[i]){
				 return false;
			 }
		 }

		 return true;
	 }

	/**
	 * It returns a map with all IP addresses and corresponding hostnames for all available network interfaces
	 * @param returnLocalhost - false if the 'localhost' hostname and loopback addresses should not be included
	 * @return a map with the hostnames and their IP addresses for the current server
	 */
	public static HashMap<String,ArrayList<String>> getLocalIPAddressesAndHostnames(boolean returnLocalhost) throws SocketException
	{
		// Keys are lower-cased canonical host names, and each value lists the address strings
		// found under that name in interface order.
		HashMap<String, ArrayList<String>> localIPAddresses = new HashMap<String, ArrayList<String>>();

		NetworkInterface iface = null;

		//add the IP addresses for the server
		Enumeration ifaces = NetworkInterface.getNetworkInterfaces();
		while (ifaces.hasMoreElements())
		{
			iface = (NetworkInterface) ifaces.nextElement();



			InetAddress ia = null;
			Enumeration ips = iface.getInetAddresses();
			while (ips.hasMoreElements())
			{
				ia = (InetAddress) ips.nextElement();

				// getCanonicalHostName may do a reverse lookup per address, so this can be slow.
				// When no name is found it returns the address text, which then becomes its own
				// key.
				String compName = ia.getCanonicalHostName().toLowerCase();
				if (compName == null) {
					compName = "";
				}

				// With returnLocalhost false, an address is skipped when it is loopback or its
				// name is "localhost".
				if ((!returnLocalhost) && (compName.equals("localhost") || ia.isLoopbackAddress()))
				{
					continue;
				}
				String ip = ia.getHostAddress();

				ArrayList<String> domainIPs = localIPAddresses.get(compName);
				// The first address for a name starts a new list; later addresses with the same
				// name are appended to it.
				if (domainIPs == null) {
					ArrayList<String> emptyAddrIPs = new ArrayList<String>();
					emptyAddrIPs.add(ip);
					localIPAddresses.put(compName, emptyAddrIPs);

				} else {
					domainIPs.add(ip);
				}

			}

		}

		return localIPAddresses;
	}

	/**
	 * It returns all non-loopback IP addresses for all available network interfaces
	 * @param returnLocalhost - not used; loopback addresses are always excluded
	 * @return the IP addresses for the current server
	 */
	public static java.util.Vector<String> getLocalIPAddresses(boolean returnLocalhost) throws SocketException
	{
		// Collects the literal text of every non-loopback address on every interface, IPv6
		// included, with no name lookups.
		java.util.Vector<String> localIPAddresses = new java.util.Vector<String>();

		NetworkInterface iface = null;

		//add the IP addresses for the server
		Enumeration ifaces = NetworkInterface.getNetworkInterfaces();
		while (ifaces.hasMoreElements())
		{
			iface = (NetworkInterface) ifaces.nextElement();

			InetAddress ia = null;
			Enumeration ips = iface.getInetAddresses();
			while (ips.hasMoreElements())
			{
				ia = (InetAddress) ips.nextElement();

				if (ia.isLoopbackAddress())
				{
					continue;
				}
				String ip = ia.getHostAddress();
				localIPAddresses.add(ip);

			}

		}

		return localIPAddresses;
	}

	/**
	 * It verifies whether an ip address lies between two addresses (inclusive)
	 * @param ipAddress - the address to be checked
	 * @param inetStart - the start of the range
	 * @param inetEnd - the end of the range
	 * @return true if the address is in the range / false if no or if the address is not valid
	 */
	public static boolean matchByNetworkRange(String ipAddress, InetAddress inetStart, InetAddress inetEnd){
		boolean result = false;
		try
		{
				BigInteger start = new BigInteger(1,inetStart.getAddress());
				BigInteger end = new BigInteger(1,inetEnd.getAddress());

				BigInteger toCheck = new BigInteger(1,InetAddress.getByName(ipAddress).getAddress());

				int bigger = toCheck.compareTo(start);
				int smaller = toCheck.compareTo(end);
				// Both ends are inclusive, and a start after the end matches nothing. Any failure,
				// such as an unresolvable ipAddress, leaves the result false.
				result = (bigger >= 0) && (smaller <= 0);
		} catch (Exception e)
		{
		}

		return result;
	}

	/**
	 * It verifies whether a host name matches a given pattern
	 * @param hostName - the provided host name
	 * @param pattern - the pattern used for the provided host name
	 * @return true if the host name matches the pattern/false if no
	 */
	public static boolean matchByName(String hostName, String pattern){
		// Both sides are lower-cased before the wildcard match; a null hostName or pattern throws
		// NullPointerException here.
		return RegExpUtil.match(hostName.toLowerCase(), pattern.toLowerCase());
	}

	/**
	 * It verifies whether an ip address is framed into a network according to a given pattern (single IP
	 * addresses are also considered, thought they represent a special case of netwroks)
	 * @param address - the received address
	 * @param addressPattern - the pattern to check against the received address
	 * @param computeHost - true if the host name of the address should also be matched
	 * @return true if the ip is in the provided network/false if no
	 * @exception UnknownHostException if the received address is not valid
	 */
	public static boolean matchAddress(String address, String addressPattern, boolean computeHost) throws UnknownHostException, Exception
	{
		if (address == null || addressPattern == null)
		{
			return false;
		}

		boolean result = false;

		InetAddress inetAddress = null;

		// An address that cannot be resolved throws UnknownHostException to the caller.
		// ipAddressString holds the literal that every check below uses.
		inetAddress = InetAddress.getByName(address);
		String ipAddressString = inetAddress.getHostAddress();

		int index = 0;
		//check whether a simple ip or a complex ip (cidr form)
		index = addressPattern.indexOf('/');
		// Without a slash, the pattern is a range, a single address, a host name or a wildcard.
		// With a slash, it is network/mask.
		if (index == -1)
		{
			String hostName = null;

			//get the host name only if required
			if (computeHost)
			{
				// The reverse lookup behind getHostName is done only when computeHost is true.
				hostName = inetAddress.getHostName();
			}

			//it is possible to be an IP range with the syntax IP - IP

			int rangeSeparatorPosition = addressPattern.indexOf(IP_RANGE_SEPARATOR);
			if (rangeSeparatorPosition != -1)
			{
				String ipStart = addressPattern.substring(0, rangeSeparatorPosition).trim();
				String ipEnd = addressPattern.substring(rangeSeparatorPosition + 1, addressPattern.length()).trim();

				try
				{
					if (couldBeIP(ipEnd) && couldBeIP(ipStart))
					{
						InetAddress inetStart = InetAddress.getByName(ipStart);
						InetAddress inetEnd = InetAddress.getByName(ipEnd);

						// Both ends must be literals: an address resolved from a name prints as
						// "name/literal", while one parsed from a literal starts with '/'. Any
						// failure here falls through to the single-pattern match below.
						if (inetStart.toString().startsWith("/") && inetEnd.toString().startsWith("/"))
						{
							return matchByNetworkRange(ipAddressString, inetStart, inetEnd);
						}
					}
				}
				catch (Exception e)
				{
					//use the default treatment -- this is not an important problem
				}
			}

			//if addressPattern is not an ip => takes the ip about this host
			if ((addressPattern.indexOf('*') == -1))
			{
				// A pattern without '*' is resolved, so a host name becomes its address and is
				// then matched against the client's address text. A name that cannot be resolved
				// stays a name pattern.
				try
				{
					InetAddress inetAddressTemplate = InetAddress.getByName(addressPattern);
					addressPattern = inetAddressTemplate.getHostAddress();
				}
				catch (UnknownHostException e)
				{
					//if addressPattern cannot be resolved => it is matched as a name
				}
			}

			//check the names or ips depending on the parameter computeHost
			if (hostName != null)
			{
				// The host name is tried first, then the address text, so "*.sample.example" can
				// match through the reverse lookup while "10.0.0.*" matches the literal.
				result = matchByName(hostName, addressPattern);
			}

			if (result == false)
			{
				result = matchByName(ipAddressString, addressPattern);
			}
		}
		else
		{
			//parse the cidr form
			String networkAddr = addressPattern.substring(0, index);
			String bitsMaskString = addressPattern.substring(index + 1);

			//if networkAddr is not an ip => takes the ip about this host
			if ((networkAddr.indexOf('*') == -1))
			{
				// A host name before the slash is resolved to its address. A '*' or an
				// unresolvable name is kept as written and later makes new IPAddress(networkAddr)
				// throw.
				try
				{
					InetAddress inetNetworkAddr = InetAddress.getByName(networkAddr);
					networkAddr = inetNetworkAddr.getHostAddress();
				}
				catch (UnknownHostException e)
				{
					//if networkAddr cannot be resolved => it is kept as it is
				}
			}

			IPAddress maskIP = null;
			if (bitsMaskString.indexOf(".") == -1)
			{
				int bitsMask = 0;
				try
				{
					bitsMask = Integer.parseInt(bitsMaskString);
					maskIP = new IPAddress(bitsMask);
				}
				catch (NumberFormatException e)
				{
					throw new NumberFormatException("Invalid pattern:" + addressPattern);
				}
				catch (Exception e)
				{
					throw new Exception(e.getMessage(), e);
				}
			}
			else
			{
				//the value is probably IPv4 or IPv6
				try
				{
					maskIP = new IPAddress(bitsMaskString);
				}
				catch (Exception e)
				{
					throw new Exception("Invalid pattern:" + addressPattern);
				}
			}

			try
			{
				// The network is normalised through IPAddress, and both values are passed as text
				// to the string-mask overload. That overload reparses them and reports bad input
				// as false instead of throwing.
				result = IPAddress.checkAddressInNetwork(ipAddressString, new IPAddress(networkAddr).toString(), maskIP.toString());
			}
			catch (Exception e)
			{
				throw new Exception(e.getMessage(), e);
			}
		}

		return result;
	}

	/**
	 * It checks roughly whether the string looks like an IPv4 or IPv6 literal (optionally in brackets)
	 * @param ipString - the string to be checked
	 * @return true if the string could be an IP / false if no
	 */
	public static boolean couldBeIP(String ipString){
		boolean hasColon = false;
		boolean hasDot = false;
		boolean hasSB = false;
		boolean hasEB = false;
		if ((ipString == null) || (ipString.length() == 0))
		{
			return false;
		}


		for (int i = 0; i < ipString.length(); i++)
		{
			char c = ipString.charAt(i);

			if (c == '.')
			{
				hasDot = true;
			}
			else if (c == ':')
			{
				if (hasDot)
				{
					return false;
				}

				hasColon = true;
			}
			else if (c == '[')
			{
				if (i > 0)
				{
					return false;
				}
				hasSB = true;
			}
			else if (c == ']')
			{
				if (i != ipString.length() - 1 || hasSB == false)
				{
					return false;
				}

				hasEB = true;
			}
			else if (c == '%')
			{
				return true;
			}
			else if (Character.digit(c, 16) == -1)
			{
				return false;
			}

		}

		if (hasSB && !hasEB)
		{
			return false;
		}

		return true;
	}

	/**
	 * Testing purpose
	 */
	public static void main(String[] args)
	{
		// Runs one wildcard check of an address against a name pattern, which needs a reverse
		// lookup, and prints the result.
		try{
			boolean equals = IPAddress.matchAddress("203.0.113.149","*.sample.example",true);
			System.out.println(equals);

		} catch (UnknownHostException e)
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}
}
