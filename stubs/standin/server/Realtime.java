// Stand-in for the signage service's realtime channel (socket.io v2 over TLS), for runs and tests on this machine.
package standin.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.EventLoopGroup;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.*;
import org.json.JSONObject;

/**
 * socket.io on 127.0.0.1: a client emits "message" with the string {"event":"device.auth","token","account"} and is
 * answered {"event":"device.auth","status":bool}; once authenticated it joins its account's room and gets the
 * Backend's pushes for that account on "message", as JSON objects.
 */
final class Realtime {
  private final SocketIOServer io;
  private final Backend backend;
  private final List<EventLoopGroup> groups = new ArrayList<>();
  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "standin-realtime");
    t.setDaemon(true);
    return t;
  });

  Realtime(Backend backend, int port, String keystore) throws Exception {
    this.backend = backend;
    Configuration c = new Configuration();
    c.setHostname("127.0.0.1");
    c.setPort(port);
    c.setKeyStore(new ByteArrayInputStream(Files.readAllBytes(Path.of(keystore))));
    c.setKeyStoreFormat("JKS");
    c.setKeyStorePassword("standin");
    c.setSSLProtocol("TLS");
    c.getSocketConfig().setReuseAddress(true);
    io = new SocketIOServer(c) {
      @Override
      protected void applyConnectionOptions(ServerBootstrap b) {
        super.applyConnectionOptions(b);
        groups.add(b.config().group());
        groups.add(b.config().childGroup());
      }
    };
    io.addEventListener("message", String.class, (client, data, ack) -> auth(client, data));
    try {
      io.start();
    } catch (Exception e) { // a BindException comes through unchecked
      stop();
      throw e;
    }
  }

  private void auth(SocketIOClient client, String data) throws Exception {
    JSONObject m = new JSONObject(data);
    if (!m.optString("event").equals("device.auth")) return;
    String account = m.optString("account");
    boolean ok;
    synchronized (backend) {
      Obj user = backend.users.get(backend.sessions.getOrDefault(m.optString("token"), ""));
      ok = user != null && backend.memberOf(account, user) != null;
    }
    String was = client.get("account");
    if (was != null) client.leaveRoom(was);
    client.del("account");
    if (ok) {
      client.set("account", account);
      client.joinRoom(account);
    }
    client.sendEvent("message", Obj.of("event", "device.auth", "status", ok));
  }

  /** The Backend's push hook: sends the event to the clients authenticated for the account, after delayMs. */
  void send(String account, Obj event, long delayMs) {
    if (account.isEmpty()) return; // "" is the room of every client
    LinkedHashMap<String, Object> copy = new LinkedHashMap<>(event);
    timer.schedule(() -> io.getRoomOperations(account).sendEvent("message", copy), delayMs, TimeUnit.MILLISECONDS);
  }

  /** SocketIOServer.stop() alone waits out netty's 2 s quiet period twice: the groups are shut down without one first. */
  void stop() {
    timer.shutdownNow();
    for (EventLoopGroup g : groups) g.shutdownGracefully(0, 1, TimeUnit.SECONDS);
    io.stop();
  }
}
