package com.ds.te.adapter;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * Simple remote interface to the callTE() function.
 * 
 **/
public interface emxplgTE extends Remote {

	/**
	 * Map contents must be serializable to cross RMI; callers handle RemoteException.
	 */
	public List callTE(Map environmentMap) throws RemoteException;

}
