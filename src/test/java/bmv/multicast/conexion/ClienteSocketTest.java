/*
 * Tests the receiver by running a ClienteSocket on its own thread with a queue attached. It checks
 * that malformed datagrams never reach the queue, that a valid one is trimmed to its declared
 * length, and that clearing the active flag ends the thread. The static enviar helper is also used
 * by the client test.
 */
package bmv.multicast.conexion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ClienteSocketTest {

	private static final String GRUPO = "239.1.2.4";
	private static final int PORT = 45602;

	@Test(timeout = 10000)
	public void descartaLosInvalidosRecortaAlPrefijoYTermina() throws Exception {
		ClienteSocket cliente = new ClienteSocket(GRUPO, PORT, "lo");
		LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
		cliente.setQueue(queue);
		Thread hilo = new Thread(cliente);
		hilo.setDaemon(true);
		hilo.start();
		// The receiver joins the group on its own thread: send until a first packet is queued.
		byte[] inicial = {0, 2};
		while (queue.poll(50, TimeUnit.MILLISECONDS) == null) {
			enviar(GRUPO, PORT, inicial);
		}

		// The next three datagrams are expected to be dropped: one byte can't hold a length,
		// {0,5,1,2} declares 5 but carries 4, and {0x80,0,1} declares a length that doesn't match
		// its 3 bytes.
		enviar(GRUPO, PORT, new byte[] {0});
		enviar(GRUPO, PORT, new byte[] {0, 5, 1, 2});
		enviar(GRUPO, PORT, new byte[] {(byte) 0x80, 0, 1});
		// This datagram declares 3 of its 5 bytes, so {0,3,7} should be queued.
		enviar(GRUPO, PORT, new byte[] {0, 3, 7, 8, 9});
		byte[] recibido;
		do {
			// Packets still in flight from the wait above come first.
			recibido = queue.take();
		} while (Arrays.equals(recibido, inicial));
		assertArrayEquals(new byte[] {0, 3, 7}, recibido);

		cliente.setActiveSocket(false);
		// One more datagram gives a receiver that is waiting for a packet something to return, so
		// it can see the cleared flag.
		enviar(GRUPO, PORT, inicial);
		hilo.join(5000);
		assertFalse(hilo.isAlive());
	}

	/** Sends one datagram to the group on the loopback interface. */
	public static void enviar(String grupo, int port, byte[] datos) throws IOException {
		// Each call opens its own socket and closes it, and sends on loopback to match the
		// receiver's "lo".
		try (MulticastSocket emisor = new MulticastSocket()) {
			emisor.setNetworkInterface(NetworkInterface.getByName("lo"));
			emisor.send(new DatagramPacket(datos, datos.length, InetAddress.getByName(grupo), port));
		}
	}
}
