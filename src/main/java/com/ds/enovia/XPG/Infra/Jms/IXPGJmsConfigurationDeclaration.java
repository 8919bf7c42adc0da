/*
 * Supplies the queue names and consumer definitions registered at JMS startup.
 */
package com.ds.enovia.XPG.Infra.Jms;

import java.util.List;
import java.util.Map;

public interface IXPGJmsConfigurationDeclaration {
	public List<String> getQueueList() ;
	/**
	 * Each map needs the JmsConsumerName, JmsQueueName, Selector and ListenerClass keys.
	 */
	public List<Map<String,String>> getConsumerList() ;
}
