/*
 * Joins a multicast group on a named network interface and receives datagrams in a loop, reading
 * the first two bytes of each as a big-endian message length. That many bytes are copied out and
 * put onto the queue given by setQueue, where the main thread takes them. The activeSocket flag is
 * tested only after a datagram has been handled or skipped, so clearing it stops the loop once the
 * next datagram arrives, and the socket is then closed. Any failure prints the stack trace and
 * exits the process.
 */
package bmv.multicast.conexion;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

public class ClienteSocket implements Runnable {

	private String ip;
	private int port;
	private String networkInterface;
	private boolean activeSocket = true;
	private LinkedBlockingQueue<byte[]> queue;
	
	public ClienteSocket(String _ip, int _port, String _networkInterface) {
		this.ip = _ip;
		this.port = _port;
		this.networkInterface = _networkInterface;
	}
	
	@Override
	public void run() {
		try {
			MulticastSocket cliente = new MulticastSocket(port);
			SocketAddress mcastAddr = new InetSocketAddress(ip, port); 
			NetworkInterface netif = NetworkInterface.getByName(networkInterface); 
			cliente.joinGroup(mcastAddr, netif);

			System.out.println("\nServer: "+ip+", port: "+port+", networkInterface: "+networkInterface);

			int tamanioEsperado = 0;
			// The buffer matches the socket's receive buffer size, and receive truncates any
			// datagram longer than it.
			byte[] buffer = new byte[cliente.getReceiveBufferSize()];
			
			
			try {
				do {
					System.out.println("###########################");
					DatagramPacket datagrama = new DatagramPacket(buffer, buffer.length, mcastAddr);
					cliente.receive(datagrama);
					buffer = datagrama.getData();
					if (datagrama.getLength() < 2) {
						continue;
					}
					// The length is read as a signed short, so 0x00 0x40 gives 64, while values
					// above 32767 come out negative and are dropped by the next check. The copy
					// starts at offset 0, so this length counts the two header bytes as well.
					tamanioEsperado = getShort(buffer);
					System.out.println("tamanioEsperado:"+tamanioEsperado);
					// A length beyond the bytes actually received would copy leftover bytes from
					// earlier, longer datagrams, so such datagrams are skipped.
					if (tamanioEsperado < 0 || tamanioEsperado > datagrama.getLength()) {
						continue;
					}
					byte[] respuesta = new byte[tamanioEsperado];
					// A copy is needed because buffer is reused by the next receive.
					System.arraycopy(buffer, 0, respuesta, 0, tamanioEsperado);
					System.out.println("tamanioLeido:"+respuesta.length);
					queue.put(respuesta);
					System.out.println("=====================");
				} while(this.activeSocket);
			} catch (Exception e) {
				e.printStackTrace();
				// main waits on the queue, which nothing fills once this thread ends.
				System.exit(1);
			}
			
			
			System.out.println("Cerrando conexión...");
			cliente.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Obtiene un short
	 * @param arreglo
	 * @return short
	 */
	private short getShort(byte[] arreglo) {
		return ByteBuffer.wrap(arreglo).getShort();
	}
	
	
	/**
	 * @return the queue
	 */
	public final LinkedBlockingQueue<byte[]> getQueue() {
		return queue;
	}


	/**
	 * @param queue the queue to set
	 */
	public final void setQueue(LinkedBlockingQueue<byte[]> queue) {
		this.queue = queue;
	}


	/**
	 * @return the activeSocket
	 */
	public final boolean isActiveSocket() {
		return activeSocket;
	}


	/**
	 * @param activeSocket the activeSocket to set
	 */
	public final void setActiveSocket(boolean activeSocket) {
		this.activeSocket = activeSocket;
	}
	
}
