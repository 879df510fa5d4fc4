/*
 * Discards every byte written and only counts them, so a writer's output size can be measured
 * without storing anything.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class ByteCountingOutputStream extends OutputStream {

	private long count;

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		this.count += count;
	}

	@Override
	public void write(int oneByte) throws IOException {
		++count;
	}

	public long getCount() {
		return count;
	}
}
