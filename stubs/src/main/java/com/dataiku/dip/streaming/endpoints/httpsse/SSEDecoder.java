// Stand-in for the host's decoder of server-sent events.
package com.dataiku.dip.streaming.endpoints.httpsse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class SSEDecoder {
	public static class HTTPSSEEvent {
		public String data;
	}

	private final BufferedReader in;

	public SSEDecoder(InputStream stream) {
		in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
	}

	public HTTPSSEEvent next() throws IOException {
		HTTPSSEEvent event = null;
		for (String line; (line = in.readLine()) != null;) {
			if (line.isEmpty() && event != null) {
				return event;
			}
			if (line.isEmpty() || line.startsWith(":")) {
				continue;
			}
			if (event == null) {
				event = new HTTPSSEEvent();
			}
			if (line.startsWith("data:")) {
				String d = line.substring(line.startsWith("data: ") ? 6 : 5);
				event.data = event.data == null ? d : event.data + "\n" + d;
			}
		}
		// Returns an unfinished event at end of stream, which the SSE standard discards.
		return event;
	}
}
