package cn.edu.evmenex.thu100guide;

import cn.edu.evmenex.thu100guide.agenda.AgendaUpdater;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Starts the agenda server's replacement (stubs/agenda_server.py) and points the app at it. */
final class AgendaStub {
	private final Process process;
	final String url;
	/** one line for each request that the replacement answered */
	final List<String> requests = new CopyOnWriteArrayList<String>();

	AgendaStub() throws IOException {
		process = new ProcessBuilder("python3", "stubs/agenda_server.py", "0").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		url = out.readLine();
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;) {
					requests.add(line);
				}
			} catch (IOException e) {
				// the replacement has stopped
			}
		});
		reader.setDaemon(true);
		reader.start();
		System.setProperty(AgendaUpdater.SERVER_PROPERTY, url);
	}

	/** Points the app at a loopback port where nothing answers. */
	static void pointAtNothing() throws IOException {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty(AgendaUpdater.SERVER_PROPERTY, "http://127.0.0.1:" + port + "/public/get_diff.json");
	}

	void stop() {
		System.clearProperty(AgendaUpdater.SERVER_PROPERTY);
		process.destroy();
	}
}
