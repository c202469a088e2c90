/*
 * Retrofit endpoint that POSTs a list of band records to a path built from the medicine id and
 * returns the raw response body.
 */
package shine.shineplayer.http.xyr;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface XyrInterface {

    @POST("band/savePosition/{medicineId}")
    Call<ResponseBody> updateCardNearBy(@Path("medicineId") String medicineId,
            @Body ArrayList<XyrDataBean> data);

}
