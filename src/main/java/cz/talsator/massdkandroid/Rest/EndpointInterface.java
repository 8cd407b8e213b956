package cz.talsator.massdkandroid.Rest;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Retrofit interface of the app catalogue: other apps grouped by family, without the calling app.
 */
public interface EndpointInterface {

    @GET("v2/apps/menu/{language}/{app}")
    Call<List<AppFamily>> getAppsForMenu(@Path("language") String language, @Path("app") String appHash);

    @GET("v2/apps/about/{language}/{app}")
    Call<List<AboutAppFamily>> getAppsForAbout(@Path("language") String language, @Path("app") String appHash);
}
