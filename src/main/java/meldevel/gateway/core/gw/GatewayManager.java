/*
 * Loads one properties file per gateway, then instantiates and starts each gateway. All gateways
 * share a request counter, an event sink, a transaction logger and a cached worker pool.
 */
package meldevel.gateway.core.gw;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import meldevel.gateway.core.log.TransactionLog;

public class GatewayManager {
	private final AtomicLong mlRequestSequence = new AtomicLong();

	private final ExecutorService mexecWorker = Executors.newCachedThreadPool();

	private final GatewayEvent mevent = new GatewayEvent();

	private final TransactionLog mlogger = new TransactionLog();

	public static void main(String[] args) throws Exception {
		GatewayManager manager = new GatewayManager();
		for (String strFile : args) {
			// Gateways start in argument order, and an exception from any file stops main before
			// later files load.
			manager.startGateway(strFile);
		}
		// Serve without returning: exec:java would join Jetty's pool threads, whose own monitors they wait on
		Thread.currentThread().join();
	}

	public Gateway startGateway(String strFile) throws Exception {
		Properties prt = new Properties();
		try (InputStream in = new FileInputStream(strFile)) {
			prt.load(in);
		}
		// Gateway-Class defaults to Gateway and must offer a public (GatewayManager, Properties)
		// constructor.
		Gateway gateway = (Gateway) Class.forName(prt.getProperty("Gateway-Class", Gateway.class.getName()))
				.getConstructor(GatewayManager.class, Properties.class).newInstance(this, prt);
		gateway.start();
		return gateway;
	}

	public long getRequestSequence() {
		// Atomic across threads; the first call returns 1.
		return mlRequestSequence.incrementAndGet();
	}

	public GatewayEvent getEvent() {
		return mevent;
	}

	public TransactionLog getLogger() {
		return mlogger;
	}

	public <T> Future<T> submit(Callable<T> task) {
		// The cached pool creates threads as needed, without a fixed limit.
		return mexecWorker.submit(task);
	}
}
