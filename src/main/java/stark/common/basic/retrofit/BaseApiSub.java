package stark.common.basic.retrofit;

import androidx.annotation.NonNull;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * An API on a retrofit service of type S, which is created on first use.
 */
public abstract class BaseApiSub<S> extends BaseApi {

    /**
     * When this system property is set, it replaces every base URL, so that the API can be pointed
     * at another server, such as one on this machine.
     */
    public static final String BASE_URL_PROPERTY = "stark.api.baseUrl";

    private S mApiService;

    @NonNull
    public abstract S createApiService();

    /**
     * The client the requests go through, or null for a plain one.
     */
    public abstract OkHttpClient setClient();

    public synchronized S getApiService() {
        if (mApiService == null) {
            mApiService = createApiService();
        }
        return mApiService;
    }

    public Retrofit initRetrofit(String baseUrl) {
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_PROPERTY, baseUrl))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        OkHttpClient client = setClient();
        if (client != null) {
            builder.client(client);
        }
        return builder.build();
    }
}
