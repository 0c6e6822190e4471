/*
 * Builds the Retrofit client that every auth call uses; string replies come back as plain text.
 * Callbacks are posted to the main looper, so enqueue() handlers may touch views.
 */
package app.core.data.base.api;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiClient {

    // When set, this system property replaces the base URL that the callers give.
    public static final String BASE_URL_PROPERTY = "api.base.url";

    public static Retrofit getClient(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_PROPERTY, baseUrl))
                .addConverterFactory(ScalarsConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }
}
