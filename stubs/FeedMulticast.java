import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the exchange's market-data multicast feed, for runs on this machine. Sends one
 * packet for each line read from standard input to the group, on the named interface only.
 * Uso: java stubs/FeedMulticast.java <multicast_group> <port> <interface>
 */
public class FeedMulticast {

	/** Value sent in byte 3 of every packet. */
	private static final byte MARKET_DATA = 1;

	public static void main(final String[] args) throws Exception {
		InetAddress grupo = InetAddress.getByName(args[0]);
		int port = Integer.parseInt(args[1]);
		MulticastSocket feed = new MulticastSocket();
		feed.setNetworkInterface(NetworkInterface.getByName(args[2]));

		BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		int secuencia = 0;
		String linea;
		while ((linea = entrada.readLine()) != null) {
			byte[] mensaje = linea.getBytes(StandardCharsets.UTF_8);
			// Bytes 0..1 length with the prefix, 2 message count, 3 market data, 5..8 sequence,
			// 9..16 send time in epoch milliseconds, then the message.
			ByteBuffer paquete = ByteBuffer.allocate(17 + mensaje.length);
			paquete.putShort((short) paquete.capacity()).put((byte) 1).put(MARKET_DATA).put((byte) 0)
					.putInt(++secuencia).putLong(System.currentTimeMillis()).put(mensaje);
			feed.send(new DatagramPacket(paquete.array(), paquete.capacity(), grupo, port));
			System.out.println("Enviado paquete " + secuencia + " (" + paquete.capacity() + " bytes)");
		}
		feed.close();
	}
}
