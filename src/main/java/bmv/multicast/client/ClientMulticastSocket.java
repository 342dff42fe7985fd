/*
 * Receives multicast packets through a ClienteSocket running on its own thread, which hands each
 * accepted packet to this thread over a shared blocking queue. The queue has to be set on the
 * receiver before its thread starts, since run puts into it. The main loop blocks on the queue,
 * decodes a big-endian timestamp from bytes 9 to 16 and a sequence number from bytes 5 to 8,
 * prints them beside the local time, and appends the raw packet to a file.
 */
package bmv.multicast.client;

import bmv.multicast.conexion.ClienteSocket;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

public class ClientMulticastSocket {

	public static void main(final String[] args) {
		int minimunParameters = 3;
		
		try {
			// The three arguments are the group address, the port number and the network interface
			// name, in that order.
			if (args.length < minimunParameters) {
				System.out.println("Uso:");
				System.out.println("\tjava -jar bmv_ClientMulticastSocket.jar <multicast_group> <port> <interface>");
				System.exit(1);
			}
			
			ClienteSocket cliente = new ClienteSocket(args[0], Integer.parseInt(args[1]), args[2]);
			LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
			cliente.setQueue(queue);
			Thread hilo = new Thread(cliente);
			hilo.start();

			// Opening without append mode empties any existing file, so each run starts a fresh
			// capture.
			FileOutputStream fos = new FileOutputStream("real-time.data");
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss:SS", Locale.ENGLISH);
			Date current = null;
			Date reportedDate = null;
		    byte[] paquete;
			
			while (true) {
				paquete = queue.take();
				// Packets with fewer than 17 bytes are skipped, which keeps the index 16 read
				// below in range.
				if (paquete.length < 17) {
					continue;
				}
				current = new Date();
				reportedDate = new Date();
				// ByteBuffer reads big-endian, so the bytes 00 00 00 00 00 00 03 E8 give 1000
				// milliseconds after the epoch.
				reportedDate.setTime(getLong(new byte[] {paquete[9],  paquete[10], paquete[11], paquete[12],
														 paquete[13], paquete[14], paquete[15], paquete[16]}));
				System.out.println("FechaHora actual : "+dateFormat.format(current));
				System.out.println("FechaHora paquete: "+dateFormat.format(reportedDate)
														+", totalMensajes: "+paquete[2]
														+", MarketData: "+paquete[3]
														+", secuencia: "+getInt(new byte[]{paquete[5],paquete[6],paquete[7],paquete[8]})
														+", msg-bytes: "+ Arrays.toString(paquete));
				
				// Packets are written back to back with no separators, so the file is the plain
				// concatenation of every packet received.
				fos.write(paquete);
				
				reportedDate = null;
				current = null;
                paquete = null;
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			// The receiver thread would keep the process running.
			System.exit(1);
		}
	}
	
	/**
	 * Obtiene un long
	 * @param arreglo
	 * @return long
	 */
	private static long getLong(byte[] arreglo) {
		return ByteBuffer.wrap(arreglo).getLong();
	}
	
	/**
	 * Obtiene un int
	 * @param arreglo
	 * @return int
	 */
	private static int getInt(byte[] arreglo) {
		return ByteBuffer.wrap(arreglo).getInt();
	}
	
}
