// Stand-in for cn.finalteam.okhttpfinal.OkHttpFinal (OkHttpFinal): holds the okhttp3 client built from the configuration.
package cn.finalteam.okhttpfinal;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class OkHttpFinal {
    private static final OkHttpFinal INSTANCE = new OkHttpFinal();
    private OkHttpClient okHttpClient;

    public static OkHttpFinal getInstance() {
        return INSTANCE;
    }

    public synchronized void init(OkHttpFinalConfiguration configuration) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().cache(configuration.cache);
        for (Interceptor interceptor : configuration.interceptors) {
            builder.addInterceptor(interceptor);
        }
        for (Interceptor interceptor : configuration.networkInterceptors) {
            builder.addNetworkInterceptor(interceptor);
        }
        if (!configuration.certificates.isEmpty()) {
            try {
                // Only the given certificates are trusted.
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null);
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                int index = 0;
                for (String pem : configuration.certificates) {
                    keyStore.setCertificateEntry(Integer.toString(index++), factory.generateCertificate(
                            new ByteArrayInputStream(pem.getBytes(Charset.forName("UTF-8")))));
                }
                TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustFactory.init(keyStore);
                X509TrustManager trustManager = (X509TrustManager) trustFactory.getTrustManagers()[0];
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new X509TrustManager[]{trustManager}, null);
                builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        okHttpClient = builder.build();
    }

    public synchronized OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
}
