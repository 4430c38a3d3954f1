package com.mitavik.bakapp.simhelper.oma.tran;

/**
 * Transport for APDUs to the Supersim applet: init with an AID, then transmit, then close.
 */
public interface SuperOMATranInterface {
	/**
	 * initialize The Supersim OpenSecureElement function
	 * 
	 * @param buffer
	 *            AID
	 * @return true if success
	 */
	boolean init(byte[] buffer);

	/**
	 * transmit apdu data to module.
	 * 
	 * @param buffer
	 *            apdu data
	 * @return read data.
	 */
	byte[] transmit(byte[] buffer);

	/**
	 * close Supersim channel
	 */
	void close();
}
