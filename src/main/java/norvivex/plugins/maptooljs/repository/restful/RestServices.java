/*
 * Builds a Retrofit client for a given service interface: an OkHttp client with the application's
 * TLS socket factory, trust manager and hostname verifier, plus an interceptor that adds a Bearer
 * token. The client points at the server URL and converts JSON with the map tool's Gson instance.
 */
package norvivex.plugins.maptooljs.repository.restful;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import norvivex.dc.common.ConnectionUtil;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.maptooljs.MapToolJSPlugin;
import norvivex.security.tls.NorvivexTls;

/**
 * The map REST services (zones, waypoints, detailed maps) on the dispatcher server: its address,
 * its pinned TLS trust and the connection's Bearer token, the beans in the map tool's Gson.
 */
public final class RestServices {

    private RestServices() {
    }

    public static <T> T create(Class<T> service) {
        // A new OkHttp client is built on every call; the interceptor reads the token from the
        // connection service for each request, so a token changed after creation is still used by
        // later requests.
        OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(NorvivexTls.socketFactory(), NorvivexTls.trustManager())
                .hostnameVerifier(NorvivexTls.hostnameVerifier())
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", "Bearer " + ConnectionPlugin.getConnectionService().getToken())
                        .build()))
                .build();
        // A slash is appended because Retrofit requires the base URL to end in one; relative paths
        // such as api/waypoints then resolve beneath it.
        return new Retrofit.Builder()
                .baseUrl(ConnectionUtil.getServerUrl().toString() + "/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(MapToolJSPlugin.GSON))
                .build()
                .create(service);
    }
}
