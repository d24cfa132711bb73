package xyz.alsanex.sharesdk.sockets;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Serves one accepted command connection. It reads everything until the peer closes its output. If
 * the text ends with "_end_", it passes the rest to CommandDispatcher.commandRegistry and answers
 * "_ok_". The socket is closed when run() ends, even when no marker was found and no reply was
 * sent.
 */
public class CommandReceiverTask extends SocketWorker {
    private Socket socket;
    private BufferedInputStream input;
    private byte[] buffer=new byte[1024];

    public CommandReceiverTask(Socket socket) {
        this.socket = socket;
        // If the stream cannot be opened, input stays null, readCommand fails at once and run()
        // only closes the socket.
        try {
            this.socket.setTcpNoDelay(true);
            this.socket.setKeepAlive(true);
            input = new BufferedInputStream(socket.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() throws IOException {
        if (socket != null) socket.close();
    }

    @Override
    public void run() {
        try {
            readCommand();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void readCommand() throws IOException {
        if (input == null) throw new IOException("Socket input stream is not available");
        StringBuffer sb = new StringBuffer();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int count = 0;
        // There is no marker check inside this loop. The peer must shut down its output or close,
        // otherwise this blocks until the connection ends.
        do {
            count = input.read(buffer);
            if (count != -1) {
                bytes.write(buffer, 0, count);
            }
        } while (count != -1);
        sb.append(bytes.toString());
        if (sb.toString().endsWith("_end_")) {
            String command = sb.toString();
            CommandDispatcher.commandRegistry.dispatchCommand(command.substring(0, command.length() - "_end_".length()));
            OutputStream os = socket.getOutputStream();
            os.write("_ok_".getBytes());
            os.flush();
            socket.shutdownOutput();
        }

    }


}
