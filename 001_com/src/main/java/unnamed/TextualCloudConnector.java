/*
 * Opens a TLS socket to the textual completion server, either directly or through the IDE's
 * configured HTTP proxy. connect2 picks the route, layers TLS from a shared socket factory over
 * it, then handshakes and checks the hostname before returning the socket; any exception along the
 * way is logged and turns into an empty Optional. The socket factory combines trust managers built
 * from an embedded PEM block with the IDE certificate manager's trust manager. Host and port can
 * be overridden by system properties.
 */
package unnamed;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.lean.Config;
import com.intellij.security.CompositeX509TrustManager;
import com.intellij.util.net.HttpConfigurable;
import com.intellij.util.net.ssl.CertificateManager;
import com.intellij.util.net.ssl.UntrustedCertificateStrategy;
import com.intellij.util.proxy.CommonProxy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.Collection;
import java.util.Optional;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.conn.ManagedHttpClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.ProxyClient;
import org.apache.http.impl.conn.ManagedHttpClientConnectionFactory;

public final class TextualCloudConnector {
    /**
     * Built lazily on the first call to trustedSocketFactory and reused for every later
     * connection.
     */
    private static SSLSocketFactory socketFactory;
    /**
     * Used for the connect, proxy request and socket read timeouts alike, as 10000 ms.
     */
    private static final Duration timeout = Duration.ofSeconds(10L);

    /**
     * Both trust sources are handed to the SSL context through one composite trust manager, and
     * the context is fixed to TLSv1.2. Any failure, checked or not, leaves through sneakyThrow
     * before socketFactory is assigned, so the field stays null and the next call tries again.
     */
    private static SSLSocketFactory trustedSocketFactory() {
        try {
            if (socketFactory == null) {
                TrustManager[] pinnedTrustManagers = createTrustManagers();
                CompositeX509TrustManager agentTrustManagers = new CompositeX509TrustManager(new TrustManager[][]{pinnedTrustManagers, {CertificateManager.getInstance().getTrustManager()}});
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, new TrustManager[]{agentTrustManagers}, new SecureRandom());
                socketFactory = sc.getSocketFactory();
            }

            return socketFactory;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Config's server, unless the obrolin.textual.server / obrolin.textual.port settings point
     * elsewhere (e.g. at a server on this machine for runs and tests).
     */
    private static String host() {
        return System.getProperty("obrolin.textual.server", Config.TEXTUAL_SERVER);
    }

    private static int port() {
        // Integer.getInteger falls back to the configured port when the property is missing or not
        // a valid integer.
        return Integer.getInteger("obrolin.textual.port", Config.TEXTUAL_SERVER_PORT);
    }

    public static Optional<Socket> connect2() {
        try {
            SSLSocket socket;
            Proxy proxy;
            // The proxy chosen for an https URL of the host decides the route; only the first
            // entry of the selector's list is looked at, and a DIRECT proxy or one without an
            // address leads to a direct connection.
            if ((proxy = CommonProxy.getInstance().select(new URL("https://" + host())).get(0)) != null && proxy.type() != Proxy.Type.DIRECT && proxy.address() != null) {
                InetSocketAddress proxyAddress = (InetSocketAddress) proxy.address();
                // Only the connection request timeout is set here; the socket timeouts come from
                // the connection factory below.
                RequestConfig config = RequestConfig.custom().setConnectionRequestTimeout((int) timeout.toMillis()).build();
                String proxyUser = "";
                String proxyPassword = "";
                HttpConfigurable proxyConfig;
                // Credentials come from the IDE proxy settings only when proxy authentication is
                // enabled; otherwise the tunnel is requested with an empty user name and password.
                if ((proxyConfig = HttpConfigurable.getInstance()).PROXY_AUTHENTICATION) {
                    proxyUser = proxyConfig.getProxyLogin();
                    proxyPassword = proxyConfig.getPlainProxyPassword();
                }

                // Connects through the proxy address with the same timeout before handing the socket to the client
                ManagedHttpClientConnectionFactory connectionFactory = new ManagedHttpClientConnectionFactory() {
                    @Override
                    public final ManagedHttpClientConnection create(HttpRoute route, ConnectionConfig config) {
                        ManagedHttpClientConnection managedHttpClientConnection = super.create(route, config);
                        Socket proxySocket = new Socket();

                        try {
                            proxySocket.setSoTimeout((int) timeout.toMillis());
                            proxySocket.connect(proxyAddress, (int) timeout.toMillis());
                            managedHttpClientConnection.bind(proxySocket);
                            return managedHttpClientConnection;
                        } catch (IOException e) {
                            // The overridden create declares no checked exception, so the
                            // IOException is wrapped; it ends in the outer catch and yields an
                            // empty result.
                            throw new RuntimeException("Failed to connect to proxy", e);
                        }
                    }
                };
                // ProxyClient.tunnel sends an HTTP CONNECT for host and port to the proxy and
                // returns the plain socket carrying the tunnel; TLS is layered over it with
                // autoClose true, so closing the TLS socket also closes the tunnel.
                Socket tunnel = new ProxyClient(connectionFactory, (ConnectionConfig) null, config).tunnel(new HttpHost(proxyAddress.getHostName(), proxyAddress.getPort()), new HttpHost(host(), port()), new UsernamePasswordCredentials(proxyUser, proxyPassword));
                socket = (SSLSocket) trustedSocketFactory().createSocket(tunnel, host(), port(), true);
            } else {
                // Direct route: an unconnected TLS socket from the shared factory, connected
                // within the ten-second limit.
                socket = (SSLSocket) trustedSocketFactory().createSocket();
                socket.connect(new InetSocketAddress(host(), port()), (int) timeout.toMillis());
            }

            // The handshake runs under the REJECT strategy for untrusted certificates, so a
            // certificate the trust managers refuse ends the connection attempt here.
            return Optional.of(CertificateManager.getInstance().runWithUntrustedCertificateStrategy(() -> {
                try {
                    // The read timeout is set on the TLS socket itself, which covers both routes;
                    // the direct route had none set before this.
                    socket.setSoTimeout((int) timeout.toMillis());
                    socket.startHandshake();
                    // The TLS socket does no name check during the handshake, so the host is
                    // checked against the session with Apache HttpClient's default verifier; on a
                    // mismatch the socket is closed before the exception is thrown.
                    if (!SSLConnectionSocketFactory.getDefaultHostnameVerifier().verify(host(), socket.getSession())) {
                        socket.close();
                        throw new CertificateException("Hostname verification of certificate failed. Certificate does not authenticate " + host());
                    } else {
                        return socket;
                    }
                } catch (Throwable t) {
                    // sneakyThrow lets the lambda pass checked exceptions such as the
                    // CertificateException above without wrapping, so the outer catch logs the
                    // exception as it was raised.
                    throw sneakyThrow(t);
                }
            }, UntrustedCertificateStrategy.REJECT));
        } catch (Exception e) {
            ObrolinUtils.LOG.warn("Failed to create socket", e, false);
            return Optional.empty();
        }
    }

    /**
     * Builds trust managers from the embedded PEM block alone: each certificate in it is added to
     * a fresh in-memory store under the aliases "0", "1" and so on, and a factory of the
     * platform's default algorithm turns that store into trust managers.
     */
    private static TrustManager[] createTrustManagers() throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The password only feeds KeyStore.load; the store is never written out.
        KeyStore trustStore = createKeyStore("123456".toCharArray());
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        // generateCertificates reads every certificate in the stream, so appending another PEM
        // block to this string adds another entry without other changes.
        Collection<? extends Certificate> certificates = certificateFactory.generateCertificates(new ByteArrayInputStream("-----BEGIN CERTIFICATE-----\nMIIFwzCCA6ugAwIBAgIUX0V1Z76frKI5LDgn82qIi0GS9qQwDQYJKoZIhvcNAQEL\nBQAwcTELMAkGA1UEBhMCQVUxEzARBgNVBAgMClNvbWUtU3RhdGUxFjAUBgNVBAoM\nDVRhYk5pbmUsIEluYy4xFDASBgNVBAMMC3RhYm5pbmUuY29tMR8wHQYJKoZIhvcN\nAQkBFhBjZXJ0QHRhYm5pbmUuY29tMB4XDTE5MDcwODIzMTE0OFoXDTI0MDcwNjIz\nMTE0OFowcTELMAkGA1UEBhMCQVUxEzARBgNVBAgMClNvbWUtU3RhdGUxFjAUBgNV\nBAoMDVRhYk5pbmUsIEluYy4xFDASBgNVBAMMC3RhYm5pbmUuY29tMR8wHQYJKoZI\nhvcNAQkBFhBjZXJ0QHRhYm5pbmUuY29tMIICIjANBgkqhkiG9w0BAQEFAAOCAg8A\nMIICCgKCAgEAp+TYKk/7+WN7nI5uMQae+tiK4WVPcHe7tdER2cUwHfOXRX3gcqnn\nNkx5r6q9f7QRP8r4xOL7VC4ucw+lJtUmV5wQigY1x9z+OnKtQYsyVq1ghql6LrIv\nTdXlHG8A18He4UlzqRIPGNnkokEqzRSg1L4GN8HYi8nFOcnf4iV4JhCzweIYJAOn\nfnzp+zRp19NWKTOkAMUCZpvpr7D+E/RvwTces924IxRA9M0LD2/yDuIc57MgZS9X\n3owxhy7NuuK5dIEqtMRt07Smx0IZ03pUr1BFUVFWA2TxQen9VZcrRB2Oq23DcMMO\nH+yl+5I7hlp0bLuZ3/q/x0gCPXVaHDkC/CgzG5NCxIiEYe71mYzPaKhNvEqAEsxE\ngio2IV1hmyXCRGw8K0AiY7goKI5sUiiHKfN5GxCG6XF0cdv/JCKVc9YTyREMBOFq\nCYraKAjqxRBhCeL6yVZE4PIERaVnHv17z3qw84zpTID6eOljbKRAPmtze1j5UPNP\n8xJhHtuoN6y0jW9y/tJACfeDYYpnrpSikN8DJhuyLpEFb2u5kIAh2wxOTIr4kNDi\nHuDseME3MO2gEzzK1cDKFuvlqdfPLGS9qRsLoqPLYkcz5IifhZ5gfXLKswyU6S7l\nvvx2TP+GpaiSd+OFtZwRdIlPi9cVl+do8h17t7vzdIXjLXRZMoxkjs8CAwEAAaNT\nMFEwHQYDVR0OBBYEFAA4Q/YsOWCwtLg6T33y+VAsNyKXMB8GA1UdIwQYMBaAFAA4\nQ/YsOWCwtLg6T33y+VAsNyKXMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQEL\nBQADggIBAHv3LxqdHkGgiHQb8CBOF6d5FX1cYGPL6maPABSb0+cNEisqmfyQ1kLY\nHpqNHRGrJbsy0MPgWhrMDUDFbFlOoNMMm1lyqk9dbnYAU5G/SZxni67SGuGqOsMw\nrJrczce+enoK945Uphxx4n361PNVY9NoK27Px3DyW7hNtOUoXtWff5XB9fA0i943\na3YMC6CZUasrETHD05LOa/5fafbTV5Bp3GhC7k1+6kl7KKAl6iOArL1kwDwEfkTW\nuJGYw6pdzx9OyIYDfhVk7qOohhh6QCZOb+Ikw0p+evrTv6bMWUdMTF8+tFbTCotF\n90GqUqElpyNvtA8HcpokGewg/hVI6/YsTaNBw2wuF2OJ7nhdkVcEccqJXf1WNHuO\n1DDPRj3iYKS7UyEPUhA5wzjuOpx45fFIyZiHtlP00w8xlnvEXI3DlTT6WRy4e8ON\nBEKa82F9rzLmM3zOrj/mCAXF4nvCgfJ57FudpGBikX0L2c2cRaodFTgdDTeoDMx4\nMqPbwCx/ImjSKS8s1xH9slEZrl8qRympHXADVKJVu7nZQWavLAFnJaOE8cGua9fo\nMcM7jp4fOHejAeTGavLbQvyGGGSP9mgS1QSpMHSJ+Wu6aVdfyEzYpOeKPVj+PMVY\nn5/Ep24MUis/SFtYLXwtqRahRY9O0mQvw6UPMrpv8SCn2RgEFCv1\n-----END CERTIFICATE-----\n".getBytes()));
        int index = 0;

        for (Certificate certificate : certificates) {
            trustStore.setCertificateEntry(Integer.toString(index++), certificate);
        }

        trustManagerFactory.init(trustStore);
        return trustManagerFactory.getTrustManagers();
    }

    /**
     * Loading from a null stream initializes an empty store of the default type without reading
     * anything, so an IOException is treated as impossible and raised as an AssertionError.
     */
    private static KeyStore createKeyStore(char[] password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
        try {
            KeyStore keyStore;
            (keyStore = KeyStore.getInstance(KeyStore.getDefaultType())).load(null, password);
            return keyStore;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t) so their
        // method still ends in a throw.
        throw (T) thrown;
    }

}
