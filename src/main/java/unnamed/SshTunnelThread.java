/*
 * run carries the whole tunnel on its own thread: it builds the session from DataHolder.bundle,
 * optionally starts the DNS-tunnel client, connects, binds the SOCKS listener and loops on accept
 * until the session drops. Each accepted client is relayed on its own threads, and every relay
 * adds to shared byte counters that the accept loop reports. shutdown, called from another thread,
 * sets stopped and closes everything, so the calls blocked in run fail and its error paths stay
 * silent. Otherwise failures go to callback, which must be set before run starts.
 */
package unnamed;

import android.os.Bundle;

import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;
import com.welrovio.common.DataHolder;
import com.welrovio.common.vpnstatus.VpnStatus;
import com.welrovio.openssh.OpenSSHService;
import com.welrovio.openssh.tunnel.TLSSocketFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicLong;

// The SSH tunnel: a JSch session to the bundle's server (over the connection FrontFactory prepares; for DNSTT
// through the DNS-tunnel client's local listener) and a local SOCKS5 server on 127.0.0.1:socksPort
// whose CONNECT requests become "direct-tcpip" channels of that session.
public final class SshTunnelThread implements Runnable {
   /**
    * Static, so every instance binds the same port; run reads it only when it opens the listener.
    */
   public static int socksPort = 1080;
   public final OpenSSHService service;
   /**
    * Used without a null check on the failure and lost-connection paths.
    */
   public ResultCallback callback;
   /**
    * Totals shared by all relay threads: bytesIn counts remote-to-client bytes, bytesOut
    * client-to-remote bytes.
    */
   private final AtomicLong bytesIn = new AtomicLong();
   private final AtomicLong bytesOut = new AtomicLong();
   /**
    * Set by shutdown from another thread; run checks it after each blocking step to tell a
    * requested stop from a failure.
    */
   private volatile boolean stopped;
   /**
    * Each resource is published as soon as it is created, so close, called from shutdown, can tear
    * down whatever exists at that moment.
    */
   private volatile Session session;
   private volatile ServerSocket socks;
   private volatile Socket front;
   private volatile DnsttClient dnstt;

   public SshTunnelThread(OpenSSHService service) {
      this.service = service;
   }

   @Override
   public final void run() {
      Bundle bundle = DataHolder.bundle;
      try {
         // All settings come from the shared DataHolder bundle, which must be filled before the
         // thread starts; a missing serverPort reads as 0.
         Session session = new JSch().getSession(bundle.getString("username"), bundle.getString("server"), bundle.getInt("serverPort"));
         session.setPassword(bundle.getString("password"));
         // Unknown host keys are accepted instead of rejected, so no known-hosts file is needed.
         session.setConfig("StrictHostKeyChecking", "no");
         // JSch opens its transport through this factory, so the proxy, TLS and payload steps all
         // run inside session.connect.
         session.setSocketFactory(new FrontFactory(bundle));
         this.session = session;
         String dnsttCmd = bundle.getString("dnsttCmd");
         // Started before session.connect so it is already running when the SSH connection opens;
         // close stops it on every exit.
         if (dnsttCmd != null) (this.dnstt = new DnsttClient(dnsttCmd)).start();
         VpnStatus.updateState("CONNECTING", "Connecting to " + bundle.getString("server"));
         // Waits up to 30 seconds; if shutdown happens meanwhile, the check that follows keeps the
         // SOCKS port from being opened.
         session.connect(30000);
         if (this.stopped) return;
         this.socks = new ServerSocket(socksPort, 50, InetAddress.getByName("127.0.0.1"));
         VpnStatus.updateState("CONNECTED", "SSH connection established");
         // Example: connected at t=0, the first report is due at 2000 ms; an accept at 1500 ms
         // leaves a 500 ms timeout for the next wait, so incoming clients do not push the report
         // back.
         long lastIn = 0L, lastOut = 0L, nextReport = System.currentTimeMillis() + 2000;
         while (!this.stopped && session.isConnected()) {
            // The timeout below is floored at 1 ms because a timeout of 0 would make accept wait
            // forever.
            try {
               // The counts are reported every 2 seconds, the interval that OpenSSHService's rate divides by.
               this.socks.setSoTimeout((int) Math.max(1L, nextReport - System.currentTimeMillis()));
               Socket client = this.socks.accept();
               // Each client gets its own relay thread, so a slow connection does not hold up
               // accept.
               new Thread(() -> this.relay(client)).start();
            } catch (SocketTimeoutException e) {
               // Reached each time the accept wait runs out; the deadline moves on 2 seconds
               // before the counts are read.
               nextReport = System.currentTimeMillis() + 2000;
               long in = this.bytesIn.get(), out = this.bytesOut.get();
               // The counters are running totals, so comparing them with the last report skips
               // updates for an idle tunnel.
               if (in != lastIn || out != lastOut) VpnStatus.updateByteCount(in, out);
               lastIn = in;
               lastOut = out;
            }
         }
         // The loop also ends when the session drops on its own; with stopped unset, that goes to
         // the callback as a lost connection.
         if (!this.stopped) this.callback.onResult("SSH connection lost");
      } catch (JSchException e) {
         if (this.stopped) return;
         // String.valueOf turns a null message into the text null, so startsWith cannot throw; an
         // authentication failure only sets the state and does not call the callback.
         if (String.valueOf(e.getMessage()).startsWith("Auth fail")) {
            VpnStatus.updateState("AUTH_FAILED", "AUTH_FAILED");
         } else {
            VpnStatus.logException(e);
            this.callback.onResult("SSH connection failed: " + e.getMessage());
         }
      } catch (IOException e) {
         if (this.stopped) return;
         VpnStatus.logException(e);
         this.callback.onResult("SSH tunnel failed: " + e.getMessage());
      } finally {
         // close runs on every exit, so whatever was opened before a failure is released; after
         // shutdown it runs a second time.
         this.close();
      }
   }

   public final void shutdown() {
      // stopped is set before closing so that the exceptions the closes cause in run are taken as
      // a requested stop and not reported.
      this.stopped = true;
      this.close();
   }

   private void close() {
      // Each field is read into a local once, so a concurrent change cannot make the null check
      // and the call see different objects.
      Session session = this.session;
      if (session != null) session.disconnect();
      DnsttClient dnstt = this.dnstt;
      if (dnstt != null) dnstt.stop();
      ServerSocket socks = this.socks;
      Socket front = this.front;
      try {
         if (socks != null) socks.close();
         if (front != null) front.close();
      } catch (IOException ignored) {
      }
   }

   // SOCKS5 without authentication, CONNECT only.
   private void relay(Socket client) {
      ChannelDirectTCPIP channel = null;
      try (Socket c = client) {
         DataInputStream in = new DataInputStream(c.getInputStream());
         OutputStream out = c.getOutputStream();
         // The version byte must be 5; anything else closes the client with no reply.
         if (in.read() != 5) return;
         // The offered authentication methods are skipped unread, and the answer always selects
         // method 0, no authentication.
         in.skipBytes(in.read());
         out.write(new byte[]{5, 0});
         byte[] head = new byte[4];
         in.readFully(head);
         // Address type 3 is a domain with a one-byte length, 4 a 16-byte IPv6 address, and any
         // other type is read as 4 bytes of IPv4. Example: a 9-byte host name arrives as 3, 9,
         // then the 9 bytes.
         byte[] addr = new byte[head[3] == 3 ? in.read() : head[3] == 4 ? 16 : 4];
         in.readFully(addr);
         String host = head[3] == 3 ? new String(addr, StandardCharsets.US_ASCII) : InetAddress.getByAddress(addr).getHostAddress();
         int port = in.readUnsignedShort();
         // Reply template: version 5, status 0 success, reserved 0, type 1 IPv4, then a zero
         // address and port; only the status byte changes on failure.
         byte[] reply = {5, 0, 0, 1, 0, 0, 0, 0, 0, 0};
         // Only command 1, CONNECT, is served; any other gets status 7, command not supported.
         if (head[1] != 1) {
            reply[1] = 7;
            out.write(reply);
            return;
         }
         // Each CONNECT opens its own channel on the shared session, so one SSH connection carries
         // every client.
         ChannelDirectTCPIP tcp = channel = (ChannelDirectTCPIP) this.session.openChannel("direct-tcpip");
         tcp.setHost(host);
         tcp.setPort(port);
         InputStream remoteIn = tcp.getInputStream();
         OutputStream remoteOut = tcp.getOutputStream();
         try {
            // If the channel cannot open within 15 seconds, the client gets status 5, connection
            // refused.
            tcp.connect(15000);
         } catch (JSchException e) {
            reply[1] = 5;
            out.write(reply);
            return;
         }
         out.write(reply);
         // Client-to-remote copying runs on a second thread while this thread copies
         // remote-to-client. When this copy ends, try-with-resources closes the client socket,
         // which also ends the other thread's reads, and finally disconnects the channel.
         Thread up = new Thread(() -> copy(in, remoteOut, this.bytesOut));
         up.start();
         copy(remoteIn, out, this.bytesIn);
      } catch (IOException | JSchException e) {
         VpnStatus.logDebug("SOCKS: " + e.getMessage());
      } finally {
         if (channel != null) channel.disconnect();
      }
   }

   private static void copy(InputStream from, OutputStream to, AtomicLong counter) {
      byte[] buf = new byte[16384];
      try {
         // Each chunk is counted after it is written; a read result of 0 or -1 ends the loop.
         for (int n; (n = from.read(buf)) > 0; counter.addAndGet(n)) {
            to.write(buf, 0, n);
            // Flushing after every chunk keeps interactive traffic from waiting in a buffer.
            to.flush();
         }
      } catch (IOException ignored) {
      } finally {
         try {
            // Closing the target passes the end of stream on; for a client socket's output stream
            // this closes the whole socket.
            to.close();
         } catch (IOException ignored) {
         }
      }
   }

   // Opens the connection SSH runs over: to the proxy where the method has one, else to the server; wrapped in TLS
   // (TLS 1.2 or later, SNI from the bundle) for the SSL methods; then the bundle's payload is sent, its placeholders
   // expanded, and the answer's head is read up to its blank line.
   private final class FrontFactory implements SocketFactory {
      private final Bundle bundle;

      FrontFactory(Bundle bundle) {
         this.bundle = bundle;
      }

      @Override
      public Socket createSocket(String host, int port) throws IOException {
         // Matching is by substring, so a method containing both Proxy and SSL goes through the
         // proxy and also gets TLS.
         String method = this.bundle.getString("connectMethod", "");
         boolean proxy = method.contains("Proxy");
         // Stored in front as soon as it is created, so close can abort a connect or payload
         // exchange in progress.
         Socket socket = front = new Socket();
         // With a proxy method the target is proxy and proxyPort from the bundle; the host and
         // port JSch passes are still used for the SNI and the payload placeholders.
         socket.connect(new InetSocketAddress(proxy ? this.bundle.getString("proxy") : host, proxy ? this.bundle.getInt("proxyPort") : port), 30000);
         // This 30-second read timeout also bounds the wait for the payload answer below.
         socket.setSoTimeout(30000);
         if (method.contains("SSL")) {
            String sni = this.bundle.getString("sni", "");
            try {
               // An empty sni falls back to the SSH host name; the TLS socket wraps the already
               // connected plain socket.
               socket = front = new TLSSocketFactory().createSocket(socket, sni.isEmpty() ? host : sni, port, true);
            } catch (GeneralSecurityException e) {
               throw new IOException(e);
            }
         }
         String payload = this.bundle.getString("payload");
         if (payload != null) {
            // Example: with host h and port 22, the payload CONNECT [host_port]
            // HTTP/1.1[crlf][crlf] becomes CONNECT h:22 HTTP/1.1 followed by two CRLFs.
            payload = payload.replace("[crlf]", "\r\n").replace("[cr]", "\r").replace("[lf]", "\n")
                  .replace("[host_port]", host + ":" + port).replace("[host]", host).replace("[port]", String.valueOf(port));
            // ISO-8859-1 maps each char up to 255 to one byte, so the payload's characters go out
            // as single bytes.
            socket.getOutputStream().write(payload.getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = socket.getInputStream();
            StringBuilder head = new StringBuilder();
            // Reads one byte at a time so nothing past the blank line is consumed; those bytes
            // belong to the SSH stream that JSch reads next.
            while (!head.toString().endsWith("\r\n\r\n") && !head.toString().endsWith("\n\n")) {
               int c = in.read();
               if (c < 0) throw new IOException("Connection closed after the payload");
               head.append((char) c);
            }
            // Only the first line of the answer is logged.
            VpnStatus.logInfo("Payload answer: " + head.toString().split("\r?\n")[0]);
         }
         return socket;
      }

      @Override
      public InputStream getInputStream(Socket socket) throws IOException {
         return socket.getInputStream();
      }

      @Override
      public OutputStream getOutputStream(Socket socket) throws IOException {
         return socket.getOutputStream();
      }
   }
}
