/*
 * A Retrofit service whose paths are relative to the client's base URL. It has two form-encoded
 * POST calls keyed by mac or id and one GET, and each returns the raw ResponseBody for the caller
 * to parse.
 */
package shine.shineplayer.http;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface MediaInterface {

    /***
     * 更新任务(下载)是发布/未发布状状态
     */
    @FormUrlEncoded
    @POST("shinemission/updatepublishmission")
    Call<ResponseBody> updatePublishMission(@Field("mac") String mac,
                                            @Field("flag") boolean flag);


    /***
     * 获取媒体云服务端时间接口
     */
    @GET("shinemission/getservernowtime")
    Call<ResponseBody> getServerTime();

    /***
     * 获取指定的媒体云的播放列表详情
     *
     * @param id      播放列表的id
     */
    @FormUrlEncoded
    @POST("shinemission/getmissioncontent")
    Call<ResponseBody> getMissionContent(@Field("id") String id);
}
