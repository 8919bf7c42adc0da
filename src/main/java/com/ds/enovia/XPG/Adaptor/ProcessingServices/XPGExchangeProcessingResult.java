package com.ds.enovia.XPG.Adaptor.ProcessingServices;

public class XPGExchangeProcessingResult {

	//
	// Constants and members.
	// ********************************************************************************************************************
	public static final int RESULT_OK = 0;
	public static final int RESULT_FAIL = -1;
	/**
	 * Indexed by result + 1, so the order must stay FAIL then OK to match RESULT_FAIL (-1) and
	 * RESULT_OK (0).
	 */
	private String[] mNames = new String[] { "FAIL", "OK" };
	private int mResult;
	// si message la fin de export ou d'import ou bien fin avec erreur
	private String mMessage = "";

	
	//
	// Constructors.
	// ********************************************************************************************************************
	/**
	 * Construct an {@link XPGExchangeProcessingResult}. By default, result is considered as Failed but messages should't be empty.
	 * 
	 */
	public XPGExchangeProcessingResult() {
		// By default, it's fail result
		this.mResult = RESULT_FAIL;
	}

	/**
	 * Construct an instance of {@link XPGExchangeProcessingResult}.
	 * 
	 * @param inResult
	 *            represents the result of export or import processing instruction
	 */
	public XPGExchangeProcessingResult(int inResult) {

		// The value is stored unchecked; only RESULT_OK and RESULT_FAIL have a friendly name.
		this.mResult = inResult;

	}

	//
	// Getters and setters.
	// ********************************************************************************************************************

	/**
	 * Returns the message associated to mResult member
	 * 
	 * @return message
	 */
	public String getMessage() {

		return this.mMessage;
	}

	/**
	 * Set the message associated to mResult member
	 * 
	 * @param inMessage
	 * 			message to be associated to mResult member
	 */
	public void setMessage(String inMessage) {

		this.mMessage = inMessage;
	}

	/**
	 * Get the value of mResult member
	 * 
	 * @return mResult member value
	 */
	public int getResult() {
		
		return this.mResult;
	}

	/**
	 * Set the value of mResult member
	 * 
	 * @param inResult
	 * 			The mResult member new value
	 */
	public void setResult(int inResult) {
		
		this.mResult = inResult;
	}
	
	/**
	 * Indicates if export / import process returns OK
	 * 
	 * @return true if processing are OK else false
	 */
	public boolean isOk() {
		
		// Any value other than RESULT_OK counts as not OK, not only RESULT_FAIL.
		return RESULT_OK == mResult;
	}
	
	/**
	 * Set export / import result to OK
	 * 
	 */
	public void setOk() {
		
		this.mResult = RESULT_OK;
	}
	
	/**
	 * Returns the friendly name corresponding to export / import result : "FAIL" or "OK"
	 * 
	 * @return friendly name corresponding to export / import result
	 */
	public String getFriendlyName() {
		
		// -1 + 1 = 0 gives "FAIL" and 0 + 1 = 1 gives "OK"; any other result is not OK, as in
		// isOk, and gives "FAIL".
		return mNames[isOk() ? RESULT_OK + 1 : RESULT_FAIL + 1];
	}

	//
	// Misc. methods
	// ********************************************************************************************************************
	@Override
	public String toString() {
		
		return "Result["+getFriendlyName()+"]";
	}
}
