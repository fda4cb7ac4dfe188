/*
 * Declares the licence data a serial number exposes: version, build date, customer code and
 * product availability. The constructor throws for every input, so callers always get an Exception
 * and never an object whose getters could be called.
 */
package com.soldetix.ice.util.serial;

import java.util.Date;

/**
 * A licence serial number.
 * <p>
 * NOTE: the scheme that decodes and verifies serial numbers is not part of this source tree, so
 * this class refuses every serial number: the constructor always throws, and no object of it is
 * ever made. No key can be made for it. Callers treat the licence as invalid.
 */
public class ICESerialNumber {

	/**
	 * @param encodedSerialNumber   the serial number as written in the licence file
	 * @param verify                whether the serial number is checked
	 * @throws Exception always: the serial number cannot be verified
	 */
	public ICESerialNumber(String encodedSerialNumber, boolean verify) throws Exception {
		throw new Exception("The serial number cannot be verified.");
	}

	public String getVersion() {
		return null;
	}

	public Date getBuiltDate() {
		return null;
	}

	public String getCustomerCode() {
		return null;
	}

	public boolean isProductAvailable(int productID) {
		return false;
	}
}
