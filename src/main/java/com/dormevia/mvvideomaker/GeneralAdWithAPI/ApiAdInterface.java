/*
 * Declares a Retrofit call that form-posts the app's package name to api.php and returns the
 * response body untyped.
 */
package com.dormevia.mvvideomaker.GeneralAdWithAPI;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiAdInterface {
    @POST("api.php")
    @FormUrlEncoded
    Call<Object> getAll(
            @Field("package") String packageName
    );
}
