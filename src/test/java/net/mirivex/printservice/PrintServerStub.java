package net.mirivex.printservice;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs stubs/print_server.py on a free port with a copy of its data file and a spool folder of
 * its own.
 */
class PrintServerStub implements AutoCloseable {
	final File data;
	final File spool;
	final Process process;
	final String url;

	PrintServerStub() throws Exception {
		File dir = Files.createTempDirectory("print_server").toFile();
		data = new File(dir, "print_server.json");
		spool = new File(dir, "spool");
		Files.copy(Paths.get("stubs/print_server.json"), data.toPath());
		process = new ProcessBuilder("python3", "stubs/print_server.py", "--port", "0",
				"--data", data.getPath(), "--spool", spool.getPath())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String first = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		url = "http://127.0.0.1:" + first.split(" ")[1] + "/upm";
	}

	/** Takes the printer out of the data file, as if the server no longer had it. */
	void removePrinter(String id) throws Exception {
		JSONObject json = read();
		JSONArray printers = json.getJSONArray("printers");
		for (int i = 0; i < printers.length(); i++) {
			if (printers.getJSONObject(i).getString("id").equals(id)) printers.remove(i);
		}
		write(json);
	}

	/** Sets one field of the printer's caps in the data file. */
	void putCaps(String id, String key, Object value) throws Exception {
		JSONObject json = read();
		JSONArray printers = json.getJSONArray("printers");
		for (int i = 0; i < printers.length(); i++) {
			if (printers.getJSONObject(i).getString("id").equals(id)) printers.getJSONObject(i).getJSONObject("caps").put(key, value);
		}
		write(json);
	}

	private JSONObject read() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
	}

	private void write(JSONObject json) throws Exception {
		Files.write(data.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The tickets the server recorded, one a job. */
	File[] tickets() {
		File[] files = spool.listFiles((d, name) -> name.endsWith(".json"));
		return files == null ? new File[0] : files;
	}

	@Override
	public void close() {
		process.destroy();
	}
}
