package com.ds.enovia.XPG.Adaptor.ProcessingServices;

import java.rmi.Remote;
import java.util.Map;

/**
 * 
 * Interface to be implemented by real handler of export or import processing instructions retreived from BackbonePPR table.
 *
 */

public interface IXPGExchangeProcessingHandler extends Remote {

	/**
	 * Method used to process retreive export or import processing instructions from BackbonePPR table.
	 * 
	 * @param inArgumentMap
	 * 			can contain any TransferAgent as well as Enovia generic arguments (LogLevel, JobId, ...) to be used
	 * 			to prepare / build object to be exported or to create / lock / release / delete / replace / attach objects
	 * 			during import.
	 * 
	 * @return {@link XPGExchangeProcessingResult} object to notify result to Enovia.
	 */
	XPGExchangeProcessingResult processExchange(Map inArgumentMap);
}
