/*
 * Declares the two form-encoded POSTs, resolved against ApiClient's base URL. Each returns the
 * server's reply as a raw string; "success" marks acceptance.
 */
package app.core.data.base.api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface AuthApi {

    @FormUrlEncoded
    @POST("login")
    Call<String> login(@Field("username") String userName,
                       @Field("password") String passwordHash);

    @FormUrlEncoded
    @POST("register")
    Call<String> register(@Field("username") String userName,
                          @Field("password") String password,
                          @Field("day") String day,
                          @Field("month") String month,
                          @Field("year") String year,
                          @Field("gender") String gender,
                          @Field("country") String country);
}
