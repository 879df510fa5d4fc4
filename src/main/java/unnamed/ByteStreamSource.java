/*
 * Something that can open an InputStream on demand, and that may fail with an IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ByteArrayOutputStreamWrapper", logLevel = Level.D)
public interface ByteStreamSource {

	InputStream openStream() throws IOException;
}
