package stubs;

import org.apache.activemq.broker.BrokerService;

/**
 * Stands in for the ActiveMQ (OpenWire) JMS broker that MemoryDB's JmsUrl, MQPublisher and
 * MQSubscriber connect to: the served broker package (activemq-broker), non-persistent, on
 * 127.0.0.1. Arguments: [port, default 61616].
 */
public class ActiveMQBrokerStub {

	public static BrokerService start(int pPort) throws Exception {
		BrokerService lBrokerService = new BrokerService();
		lBrokerService.setBrokerName("stub" + pPort);
		lBrokerService.setPersistent(false);
		lBrokerService.setUseJmx(false);
		lBrokerService.addConnector("tcp://127.0.0.1:" + pPort);
		lBrokerService.start();
		return lBrokerService;
	}

	public static void main(String[] pArgs) throws Exception {
		BrokerService lBrokerService = start(pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 61616);
		System.out.println("ActiveMQ broker listening on tcp://127.0.0.1:" + lBrokerService.getTransportConnectors().get(0).getConnectUri().getPort());
		lBrokerService.waitUntilStopped();
	}
}
