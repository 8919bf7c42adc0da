package com.ds.enovia.XPG.Infra.Jms;

import javax.jms.Queue;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * JMS provider of the ODT test mode: one object that is both the connection factory and the
 * queue, so that every name XPGJmsInfraManager binds it under reaches one queue of ActiveMQ's
 * in-VM, non-persistent broker.
 */
public class TestJmsProvider extends ActiveMQConnectionFactory implements Queue {

	private static final String TEST_BROKER_URL = "vm://XPGTest?broker.persistent=false&broker.useJmx=false"; //$NON-NLS-1$
	private static final String TEST_QUEUE_NAME = "XPG.Test"; //$NON-NLS-1$

	public TestJmsProvider() {
		super(TEST_BROKER_URL);
	}

	public String getQueueName() {
		return TEST_QUEUE_NAME;
	}
}
