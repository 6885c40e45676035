package remote;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.RejectedExecutionException;

import kotlin.jvm.internal.Ref;

/**
 * Work of the remote server, chosen by kind: 0 accepts connections on the bound ServerSocket held
 * in holder while the server runs; 1 serves the one Socket held in holder.
 */
public final class AcceptTask implements Runnable {
    public final RemoteServer server;
    public final int kind;
    public final Ref.ObjectRef holder;

    public AcceptTask(RemoteServer server, int kind, Ref.ObjectRef holder) {
        this.server = server;
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final void run() {
        if (this.kind != 0) {
            this.server.handle((Socket) this.holder.element);
            return;
        }
        ServerSocket serverSocket = (ServerSocket) this.holder.element;
        try {
            serverSocket.setSoTimeout(10000);
        } catch (IOException e) {
            return;
        }
        while (this.server.running.get() && !serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Ref.ObjectRef ref = new Ref.ObjectRef();
                ref.element = socket;
                try {
                    this.server.executor.execute(new AcceptTask(this.server, 1, ref));
                } catch (RejectedExecutionException e) {
                    socket.close();
                }
            } catch (SocketTimeoutException e) {
                // wake up to check running
            } catch (IOException e) {
                // the socket was closed when the server stopped; the loop condition ends it
            }
        }
    }
}
