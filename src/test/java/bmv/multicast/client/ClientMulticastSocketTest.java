/*
 * Tests the multicast client's entry point. One test runs main on a thread in this JVM with
 * System.out captured, sends it datagrams through enviar from the conexion test, and checks both
 * the printed header and the bytes saved to real-time.data. The other two tests launch main in a
 * child JVM and expect exit status 1 for bad arguments.
 */
package bmv.multicast.client;

import static bmv.multicast.conexion.ClienteSocketTest.enviar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientMulticastSocketTest {

	private static final String GRUPO = "239.1.2.3";
	private static final int PORT = 45601;

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	@Test(timeout = 10000)
	public void imprimeYGuardaElPaqueteRecortado() throws Exception {
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		PrintStream original = System.out;
		System.setOut(new PrintStream(salida, true));
		// The path is relative to the working directory, and the file is deleted first so the wait
		// below can't pass on bytes left by an earlier run.
		File datos = new File("real-time.data");
		datos.delete();
		long hora = 1700000000123L;
		// Bytes 0..1 declare a length of 20, byte 2 is the message count 3, byte 3 is market data
		// -123, bytes 5..8 are the sequence and 9..16 are the time. The buffer holds 30 bytes, so
		// bytes 17..29 stay zero.
		ByteBuffer paquete = ByteBuffer.allocate(30).putShort((short) 20).put((byte) 3).put((byte) -123)
				.put((byte) 0).putInt(16909060).putLong(hora);
		// Only the declared 20 bytes are expected to be kept, so the last 10 bytes are left out.
		byte[] recortado = Arrays.copyOf(paquete.array(), 20);
		try {
			Thread hilo = new Thread(() -> ClientMulticastSocket.main(new String[] {GRUPO, "" + PORT, "lo"}));
			hilo.setDaemon(true);
			hilo.start();
			// The receiver joins the group on its own thread: send a packet under 17 bytes until
			// it is queued, then the one to print.
			while (!salida.toString().contains("tamanioLeido:10")) {
				enviar(GRUPO, PORT, new byte[] {0, 10, 1, 1, 0, 0, 0, 0, 1, 0});
				Thread.sleep(50);
			}
			enviar(GRUPO, PORT, paquete.array());
			// The loop polls until the file exists and holds exactly the trimmed bytes, because
			// the file may appear or fill after the line is printed.
			while (!datos.exists() || !Arrays.equals(recortado, Files.readAllBytes(datos.toPath()))) {
				Thread.sleep(20);
			}
		} finally {
			System.setOut(original);
		}
		// Splitting on the label gives exactly two parts only when a single header line was
		// printed.
		String[] lineas = salida.toString().split("FechaHora paquete: ");
		assertEquals(2, lineas.length);
		// The date uses the JVM's default time zone, and SS prints all three millisecond digits
		// (123 here).
		String fecha = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss:SS", Locale.ENGLISH).format(new Date(hora));
		assertTrue(lineas[1].startsWith(fecha + ", totalMensajes: 3, MarketData: -123, secuencia: 16909060, msg-bytes: "
				+ Arrays.toString(recortado)));
	}

	@Test(timeout = 10000)
	public void sinArgumentosTerminaConUso() throws Exception {
		Process proceso = iniciar();
		// All output is read before waitFor, with stderr merged into it, so the child can't stall
		// on a full pipe.
		assertTrue(new String(proceso.getInputStream().readAllBytes()).contains("Uso:"));
		assertEquals(1, proceso.waitFor());
	}

	@Test(timeout = 10000)
	public void grupoNoMulticastTerminaConEstadoUno() throws Exception {
		Process proceso = iniciar("127.0.0.1", "" + PORT, "lo");
		proceso.getInputStream().readAllBytes();
		assertEquals(1, proceso.waitFor());
	}

	/** Starts main in a child JVM, because it ends with System.exit. */
	private Process iniciar(String... args) throws IOException {
		List<String> comando = new ArrayList<String>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				ClientMulticastSocket.class.getProtectionDomain().getCodeSource().getLocation().getPath(),
				ClientMulticastSocket.class.getName()));
		comando.addAll(Arrays.asList(args));
		// Running in the temporary folder keeps any file the child writes out of the project
		// directory.
		return new ProcessBuilder(comando).directory(carpeta.getRoot()).redirectErrorStream(true).start();
	}
}
