/*
 * Frames MessagePack-encoded protocol messages over a socket. Each frame is a 4-byte big-endian
 * length followed by that many bytes; send writes frames and receive reads them back. The shared
 * mapper is configured once with Optional support. A read timeout while waiting for a frame's
 * length makes receive return an empty Optional.
 */
package unnamed;

import com.obrolin.fasterxml.jackson.databind.ObjectMapper;
import com.obrolin.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.obrolin.textual.protocol.incoming.ServerToClient;
import com.obrolin.textual.protocol.outgoing.ClientToServer;

import java.io.DataInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Optional;

import org.msgpack.jackson.dataformat.MessagePackFactory;

public final class MessageChannel {
    private static final ObjectMapper mapper;

    static {
        mapper = new ObjectMapper(new MessagePackFactory());
        mapper.registerModule(new Jdk8Module());
    }

    public final Socket socket;
    private final OutputStream output;

    public MessageChannel(final Socket s) throws IOException {
        this.socket = s;
        this.output = s.getOutputStream();
    }

    /**
     * Synchronized so that the length and body from concurrent senders, such as the ping thread
     * and the receive loop, are never interleaved.
     */
    public final synchronized void send(final ClientToServer msg) throws IOException {
        final byte[] bytes = mapper.writeValueAsBytes(msg);
        // DataOutputStream writes the int big-endian and adds no buffering, so the four bytes go
        // out ahead of the body.
        new DataOutputStream(output).writeInt(bytes.length);
        output.write(bytes);
    }

    public final Optional<ServerToClient> receive() throws IOException {
        try {
            final DataInputStream input = new DataInputStream(socket.getInputStream());
            byte[] messageBytes = readMessageBytes(input, input.readInt());
            return Optional.of(mapper.readValue(messageBytes, ServerToClient.class));
        } catch (SocketTimeoutException e) {
            return Optional.empty();
        }
    }

    private static byte[] readMessageBytes(final DataInputStream input, final int length) throws IOException {
        // A negative length means a corrupt or misaligned frame, so it is rejected before any
        // buffer is allocated.
        if (length < 0) {
            throw new IOException("Invalid message length: " + length);
        }
        final byte[] buffer = new byte[8192];
        // The initial capacity is capped at 8192, so a huge announced length is not allocated up
        // front; e.g. a length of 100 reserves 100 bytes.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buffer.length));
        int remaining = length;
        while (remaining > 0) {
            final int read;
            try {
                read = input.read(buffer, 0, Math.min(buffer.length, remaining));
            } catch (SocketTimeoutException e) {
                // The frame has started arriving, so wait for the rest to keep the stream in step.
                continue;
            }
            // End of stream in the middle of a frame is an error rather than a short message.
            if (read < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }
}
