/*
 * Declares the HTTP calls to the server for Retrofit, which builds each request from the method's
 * annotations: path, query parameters, form fields, multipart parts, a converted body and an
 * Authorization header. Each method returns an unsent Call that the caller must execute or
 * enqueue, and a Call can run only once unless cloned. Most calls need an Authorization value
 * obtained after login. The host comes from whichever Retrofit instance creates this interface.
 */
package kz.tormebex.utils;

import java.util.ArrayList;

import kz.tormebex.models.AcceptedResponse;
import kz.tormebex.models.ActionModel;
import kz.tormebex.models.AddressModel;
import kz.tormebex.models.AuthData;
import kz.tormebex.models.BalanceHistory;
import kz.tormebex.models.Car;
import kz.tormebex.models.CarsList;
import kz.tormebex.models.Category;
import kz.tormebex.models.City;
import kz.tormebex.models.CityModel;
import kz.tormebex.models.Comission;
import kz.tormebex.models.CreditModel;
import kz.tormebex.models.Custom;
import kz.tormebex.models.CustomPostData;
import kz.tormebex.models.CustomPostModel;
import kz.tormebex.models.CustomsResult;
import kz.tormebex.models.DriverModel;
import kz.tormebex.models.FindCitiesModel;
import kz.tormebex.models.HistoryModel;
import kz.tormebex.models.InitialData;
import kz.tormebex.models.IntercityCustom;
import kz.tormebex.models.IntercityModel;
import kz.tormebex.models.LocationModel;
import kz.tormebex.models.NCustom;
import kz.tormebex.models.NewCustoms;
import kz.tormebex.models.Offer;
import kz.tormebex.models.OfferResponse;
import kz.tormebex.models.PaymentResponse;
import kz.tormebex.models.PbLink;
import kz.tormebex.models.Place;
import kz.tormebex.models.RatingModel;
import kz.tormebex.models.RegisterModel;
import kz.tormebex.models.Tariff;
import kz.tormebex.models.TariffPost;
import kz.tormebex.models.TruckCustom;
import kz.tormebex.models.UserModel;
import kz.tormebex.models.UserReturnData;
import kz.tormebex.models.UserToken;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Every path here begins with a slash, so Retrofit resolves it from the host root and drops any
 * path in the base address. For example, a base ending in /app/ plus /token reaches the host's
 * /token, not /app/token.
 */
public interface taxiAPI {

    /**
     * Sends a form-encoded body with the three OAuth 2 style fields, and no Authorization header,
     * because the credentials are what this call trades for a token. The caller supplies the grant
     * type value.
     */
    @FormUrlEncoded
    @POST("/token")
    Call<AuthData> login(@Field("grant_type") String grantType,
                         @Field("username") String uName,
                         @Field("password") String pass);

    /**
     * The header value is sent exactly as passed, so any scheme prefix must already be part of the
     * token string. A null String query such as CityId is left out of the URL, while int queries
     * are always sent.
     */
    @GET("/api/client/GetInitialData")
    public Call<InitialData> getInitialData(@Header("Authorization") String token, @Query("CityId") String cityId);

    @POST("/api/account/RegUser")
    @Multipart
    public Call<String> RegUser(@Part MultipartBody.Part photo,
                                @Part("FullName") RequestBody name,
                                @Part("PhoneNumber") RequestBody phoneNumber,
                                @Part("CityId") RequestBody cityId,
                                @Part("imDriver") RequestBody imDriver,
                                @Part("GosNumber") RequestBody gosNum,
                                @Part("Mark") RequestBody mark,
                                @Part("Color") RequestBody color);

    /**
     * Boolean results arrive boxed. On an unsuccessful response Retrofit yields a null body, so
     * unboxing it without a check throws NullPointerException.
     */
    @POST("/api/services/Estimate")
    public Call<Boolean> estimate(@Header("Authorization") String token, @Body RatingModel ratingModel);

    /**
     * Selecting, adding and deleting a car all send the same Car body to different paths and get a
     * Car back.
     */
    @POST("/api/client/SelectCar")
    public Call<Car> selectCar(@Header("Authorization") String token, @Body Car car);

    @POST("/api/client/AddCar")
    public Call<Car> addCar(@Header("Authorization") String token, @Body Car car);

    @POST("/api/client/DeleteCar")
    public Call<Car> deleteCar(@Header("Authorization") String token, @Body Car car);

    @GET("/api/client/GetCars")
    public Call<CarsList> getCars(@Header("Authorization") String token);

    @POST("/api/services/Arrived")
    public Call<Boolean> arrived(@Header("Authorization") String token, @Body CustomPostModel model);

    /**
     * Both registration calls send no Authorization header, so they can run without a stored
     * token.
     */
    @POST("/api/account/RegisterV2")
    public Call<UserReturnData> RegisterV2(@Body RegisterModel registerModel);

    @POST("/api/account/RegisterWithToken")
    public Call<UserReturnData> RegisterWithToken(@Body RegisterModel registerModel);

    @POST("/api/services/createNewCustom")
    public Call<String> createNewCustom(@Header("Authorization") String token, @Body NCustom modelPost);

    @POST("/api/services/ChangePrice")
    public Call<Boolean> changePrice(@Header("Authorization") String token, @Body CustomPostModel postModel);

    /**
     * acceptOrder and newOffer post the same CustomPostData body; only the path and result type
     * differ.
     */
    @POST("/api/services/AcceptOrder")
    public Call<AcceptedResponse> acceptOrder(@Header("Authorization") String token, @Body CustomPostData postData);

    /**
     * rejectOffer and acceptOffer send an identical Offer body, so only the path decides the
     * outcome.
     */
    @POST("/api/services/RejectOffer")
    public Call<Boolean> rejectOffer(@Header("Authorization") String token, @Body Offer offer);

    /**
     * Call<Void> discards any response body, so success can be judged only from the response
     * status.
     */
    @POST("/api/services/cancelOffer")
    public Call<Void> cancelOffer(@Header("Authorization") String token, @Body CustomPostModel postData);

    @POST("/api/services/AcceptOffer")
    public Call<Boolean> acceptOffer(@Header("Authorization") String token, @Body Offer offer);

    @POST("/api/services/NewOffer")
    public Call<OfferResponse> newOffer(@Header("Authorization") String token, @Body CustomPostData postData);

    /**
     * customId is a String query, so it is omitted from the URL when null.
     */
    @GET("/api/services/getAcceptedCustom")
    public Call<NCustom> getAcceptedCustom(@Header("Authorization") String token, @Query("customId") String customId);

    @POST("/api/services/acceptNewCustom")
    public Call<Boolean> acceptNewCustom(@Header("Authorization") String token, @Body NCustom nCustom);

    @POST("/api/services/cancelNewCustom")
    public Call<Boolean> cancelNewCustom(@Header("Authorization") String token, @Body CustomPostModel cModel);

    @POST("/api/services/arrivedDriver")
    public Call<Boolean> arrivedDriver(@Header("Authorization") String token, @Body CustomPostModel cModel);

    @POST("/api/services/acceptCustom")
    public Call<Boolean> acceptCustom(@Header("Authorization") String token, @Body CustomPostModel cModel);

    @POST("/api/services/cancelCustomByDriver")
    public Call<Boolean> cancelCustomByDriver(@Header("Authorization") String token, @Body CustomPostModel cModel);

    @POST("/api/services/add50")
    public Call<Boolean> add50(@Header("Authorization") String token, @Body CustomPostModel cModel);


    @POST("/api/services/sendOffer")
    public Call<String> sendOffer(@Header("Authorization") String token, @Body CustomPostModel postData);

    /**
     * No Authorization header here or in getCity below, so these location lookups work without a
     * login.
     */
    @POST("/api/services/checkPoint")
    public Call<City> checkPoint(@Body LocationModel locationModel);

    /**
     * Sends the same LocationModel body as updatePosition below, but on the client path and
     * answered with a CityModel instead of a Boolean.
     */
    @POST("/api/client/UpdateLocation")
    Call<CityModel> updateLocation(@Header("Authorization") String token,
                                   @Body LocationModel locationModel);

    @POST("/api/services/updatePosition")
    Call<Boolean> updatePosition(@Header("Authorization") String token,
                                   @Body LocationModel locationModel);

    @POST("/api/client/GetCity")
    Call<CityModel> getCity(@Body LocationModel locationModel);

    /**
     * summ is an int, so it always appears in the query; lang is dropped when null.
     */
    @GET("/api/client/GetPbLink")
    public Call<PbLink> GetPbLink(@Header("Authorization") String token, @Query("summ") int summ, @Query("lang") String lang);

    @GET
    Call<AddressModel> getAddress(@Url String url);

    @POST("/api/services/getDriver")
    Call<DriverModel> getDriver(@Header("Authorization") String token, @Body Custom custom);

    @GET("/api/services/getCustom")
    Call<Custom> getCustom(@Header("Authorization") String token, @Query("customId") String id);

    @GET("/api/services/getNewCustom")
    Call<NCustom> getNewCustom(@Header("Authorization") String token, @Query("customId") String id);

    /**
     * Coordinates go out as the caller's Strings, so their format, decimal separator included, is
     * the caller's choice. Query names keep the exact casing written here: this call sends cityId
     * where getInitialData sends CityId.
     */
    @GET("/api/services/getNewCustoms")
    Call<NewCustoms> getNewCustoms(@Header("Authorization") String token,
                                   @Query("Lat") String Lat,
                                   @Query("Lng") String Lng,
                                   @Query("cityId") int cityId);

    @GET("/api/services/getTariffs")
    Call<ArrayList<Tariff>> getTariffs(@Header("Authorization") String token, @Query("cityId") String cityId);

    /**
     * The Integer result has the same null-body rule as Boolean results; checkTicket below behaves
     * the same way.
     */
    @GET("/api/services/GetBalance")
    Call<Integer> getBalance(@Header("Authorization") String token, @Query("CityId") String cityId);

    @GET("/api/services/getMyPayments")
    Call<BalanceHistory> getMyPayments(@Header("Authorization") String token);

    /**
     * Posts a TariffPost and answers with a PaymentResponse rather than a plain flag.
     */
    @POST("/api/services/EnableTariff")
    public Call<PaymentResponse> enableTariff(@Header("Authorization") String token, @Body TariffPost tariffPost);

    @POST("/api/services/saveDriverInfo")
    public Call<String> saveDriverInfo(@Header("Authorization") String token, @Body DriverModel driverModel);

    @GET("/api/services/getDriverInfo")
    public Call<DriverModel> getDriverInfo(@Header("Authorization") String token);

    /**
     * getComission reads a Comission for an int city id, and enableService posts a Comission back
     * in the same shape.
     */
    @GET("/api/services/getComission")
    public Call<Comission> getComission(@Header("Authorization") String token,
                                        @Query("cityId") int cityId);

    @POST("/api/services/enableService")
    public Call<Comission> enableService(@Header("Authorization") String token, @Body Comission comission);

    //HISTORY
    @GET("/api/services/getHistoryByClient")
    public Call<ArrayList<HistoryModel>> getHistoryByClient(@Header("Authorization") String token, @Query("page") int page);

    /**
     * Both history calls take an int page, which is always sent, and differ only in path.
     */
    @GET("/api/services/getHistoryByDriver")
    public Call<ArrayList<HistoryModel>> getHistoryByDriver(@Header("Authorization") String token, @Query("page") int page);

    //Categories
    @GET("/api/services/getCategories")
    Call<ArrayList<Category>> getCategories(@Header("Authorization") String auth);

    /**
     * City searches send no Authorization header, and byText is left out of the URL when null.
     */
    @GET("/api/services/getCities")
    Call<ArrayList<City>> getCities(@Query("byText") String text);

    @GET("/api/services/FindCities")
    Call<FindCitiesModel> FindCities(@Query("byText") String text, @Query("Page") int page, @Query("Lang") String lang, @Query("CurrentLetter") String currentLetter);

    /**
     * The client and driver lists share their parameters and the IntercityModel result, differing
     * only in path. getIntercityModel below has no Lang query.
     */
    @GET("/api/client/GetIntercityClients")
    Call<IntercityModel> getIntercityClients(@Header("Authorization") String token,
                                             @Query("FromCityId") int fromCityId, @Query("Page") int page, @Query("Lang") String lang);

    @GET("/api/client/GetIntercityDrivers")
    Call<IntercityModel> getIntercityDrivers(@Header("Authorization") String token,
                                             @Query("FromCityId") int fromCityId, @Query("Page") int page, @Query("Lang") String lang);

    @GET("/api/services/GetIntercityModel")
    Call<IntercityModel> getIntercityModel(@Header("Authorization") String auth,
                                           @Query("FromCityId") int cityFrom, @Query("Page") int page);

    /**
     * Create calls return the server's answer as a String; the truck variant takes a TruckCustom
     * instead of an IntercityCustom.
     */
    @POST("/api/services/createIntercity")
    Call<String> createIntercity(@Header("Authorization") String auth, @Body IntercityCustom modelPost);

    @POST("/api/services/createTruck")
    Call<String> createTruck(@Header("Authorization") String auth, @Body TruckCustom modelPost);

    @GET("/api/services/getIntercity")
    Call<ArrayList<IntercityCustom>> getIntercity(@Header("Authorization") String auth, @Query("FromCityId") int cityFrom);

    @GET("/api/services/getTruck")
    Call<ArrayList<TruckCustom>> getTruck(@Header("Authorization") String auth, @Query("FromCityId") int cityFrom);

    @GET("/api/services/getICustoms")
    Call<ArrayList<IntercityCustom>> getIntercityCustoms(@Header("Authorization") String token);

    @GET("/api/services/getOffer")
    Call<Offer> getOffer(@Header("Authorization") String auth, @Query("customId") String customId);

    @GET("/api/services/getUserId")
    Call<String> getUserId(@Header("Authorization") String auth);

    /**
     * Every parameter except PaymentId is an int and always sent; PaymentId is dropped when null.
     */
    @GET("/api/services/GetCustoms")
    Call<CustomsResult> getCustoms(@Header("Authorization") String auth,
                                   @Query("Version") int Version,
                                   @Query("PaymentId") String PaymentId,
                                   @Query("CityId") int CityId);

    /**
     * Posts a UserToken body under the caller's Authorization value.
     */
    @POST("/api/services/UpdateDeviceId")
    Call<Boolean> UpdateDeviceId(@Header("Authorization") String auth,
                                 @Body UserToken deviceId);

    @GET("/api/services/checkToken")
    Call<Boolean> checkToken(@Header("Authorization") String auth);

    @GET("/api/services/checkTicket")
    Call<Integer> checkTicket(@Header("Authorization") String auth);

    @GET("/api/services/getIntercityPushStatus")
    Call<Boolean> getIntercityPushStatus(@Header("Authorization") String auth);

    /**
     * Both ids are String queries, so a null id is silently left out rather than sent empty.
     */
    @GET("/api/services/getOfferStatus")
    Call<String> getOfferStatus(@Header("Authorization") String auth,
                                @Query("customId") String customId,
                                @Query("offerId") String offerId);

    @POST("/api/services/changeMyName")
    Call<Boolean> changeMyName(@Header("Authorization") String auth,
                                @Body UserModel userModel);

    @POST("/api/services/changeMyCity")
    Call<Boolean> changeMyCity(@Header("Authorization") String auth,
                               @Body UserModel userModel);

    @GET("/api/services/payment")
    Call<Boolean> payment(@Header("Authorization") String auth);

    @GET("/api/services/getTruckPushStatus")
    Call<Boolean> getTruckPushStatus(@Header("Authorization") String auth);

    /**
     * These push toggles are POSTs whose only parameter is the header, so Retrofit sends an empty
     * request body.
     */
    @POST("/api/services/enableIntercityPush")
    Call<Boolean> enableIntercityPush(@Header("Authorization") String auth);
    @POST("/api/services/enableTruckPush")
    Call<Boolean> enableTruckPush(@Header("Authorization") String auth);

    /**
     * Deletion sends the same CustomPostModel type as many order calls above; only the path picks
     * intercity or truck.
     */
    @POST("/api/services/deleteIntercity")
    Call<Boolean> deleteIntercity(@Header("Authorization") String auth,
                                  @Body CustomPostModel modelPost);

    @POST("/api/services/deleteTruck")
    Call<Boolean> deleteTruck(@Header("Authorization") String auth,
                                  @Body CustomPostModel modelPost);

    @POST("/api/services/enableIntercityPushByDriver")
    Call<Boolean> enableIntercityPushByDriver(@Header("Authorization") String auth);

    @POST("/api/services/enableTruckPushByDriver")
    Call<Boolean> enableTruckPushByDriver(@Header("Authorization") String auth);

    @POST("/api/services/disableIntercityPush")
    Call<Boolean> disableIntercityPush(@Header("Authorization") String auth);

    @POST("/api/services/disableTruckPush")
    Call<Boolean> disableTruckPush(@Header("Authorization") String auth);

    /**
     * catId is an int query, so it is always part of the URL.
     */
    @GET("/api/services/getOrgs")
    Call<ArrayList<Place>> getOrgs(@Header("Authorization") String auth,
                                   @Query("CatId") int catId);

    @GET("/api/services/getCredits")
    Call<ArrayList<CreditModel>> getCredits(@Header("Authorization") String auth);

    /**
     * No Authorization header is attached; the request carries only the ActionModel body.
     */
    @POST("/api/services/SetAction")
    Call<String> SetAction(@Body ActionModel actionModel);
}
