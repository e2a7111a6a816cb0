package obbebex.client;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.AddressServer;

/**
 * Starts the stand-in address server on free ports for the tests of a class.
 */
public abstract class StandInServerTest {

	static AddressServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new AddressServer("stubs/addresses.txt");
		server.start(0, 0);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}
}
