// Stand-in for Minecraft's network connection, not its code or protocol: messages of a kind, a text and bytes over a socket.
package net.minecraft.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class Connection {
    public record Message(String kind, String text, byte[] data) {
    }

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    public Connection(Socket socket) throws IOException {
        this.socket = socket;
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    public synchronized void send(String kind, String text, byte[] data) {
        try {
            out.writeUTF(kind);
            out.writeUTF(text);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    /** The next message, or null once the connection is gone. */
    public Message read() {
        try {
            String kind = in.readUTF();
            String text = in.readUTF();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return new Message(kind, text, data);
        } catch (IOException e) {
            close();
            return null;
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
