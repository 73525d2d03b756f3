// Stand-in for cn.finalteam.okhttpfinal.OkHttpFinalConfiguration (OkHttpFinal): settings for the shared client.
package cn.finalteam.okhttpfinal;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cache;
import okhttp3.Interceptor;

public class OkHttpFinalConfiguration {
    final List<String> certificates;
    final List<Interceptor> interceptors;
    final List<Interceptor> networkInterceptors;
    final Cache cache;

    private OkHttpFinalConfiguration(Builder builder) {
        certificates = builder.certificates;
        interceptors = builder.interceptors;
        networkInterceptors = builder.networkInterceptors;
        cache = builder.cache;
    }

    public static class Builder {
        private final List<String> certificates = new ArrayList<>();
        private List<Interceptor> interceptors = new ArrayList<>();
        private List<Interceptor> networkInterceptors = new ArrayList<>();
        private Cache cache;

        /** PEM text of certificates to trust; an empty string stands for none. */
        public Builder setCertificates(String... certificates) {
            for (String certificate : certificates) {
                if (certificate != null && certificate.length() > 0) {
                    this.certificates.add(certificate);
                }
            }
            return this;
        }

        public Builder setInterceptors(List<Interceptor> interceptors) {
            this.interceptors = interceptors;
            return this;
        }

        public Builder setNetworkInterceptors(List<Interceptor> networkInterceptors) {
            this.networkInterceptors = networkInterceptors;
            return this;
        }

        public Builder setCache(Cache cache) {
            this.cache = cache;
            return this;
        }

        public OkHttpFinalConfiguration build() {
            return new OkHttpFinalConfiguration(this);
        }
    }
}
