/*
 * Creates Retrofit service proxies that parse JSON with Gson and return RxJava2 types. A static
 * OkHttp builder is set up on first use and shared by every later call.
 */
package com.renmeren.roseradio.network;

import android.content.Context;

import com.renmeren.roseradio.common.RoseApp;
import com.renmeren.roseradio.common.RoseWareSharedProvider;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RoseRadioServiceGenerator {
    /**
     * The base URL is read once, when the class loads, so a later change in the shared provider is
     * not picked up here.
     */
    private static Retrofit.Builder jsonbuild = new Retrofit.Builder()
            .baseUrl(RoseWareSharedProvider.getRoseRadioApiUrl(RoseApp.getContext()))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create());

    public static okhttp3.OkHttpClient.Builder httpClient;
    public static Interceptor mLogInterceptor;

    public Context mContext;
    public RoseRadioServiceGenerator(Context context) {
        mContext = context;
    }

    public static <S> S createService(Class<S> serviceClass) {
        // Built lazily with 20-second read, connect and write timeouts; each createService call
        // then builds a fresh OkHttpClient from this shared builder.
        if (httpClient == null) {
            httpClient = new okhttp3.OkHttpClient.Builder();
            httpClient.readTimeout(20, TimeUnit.SECONDS);
            httpClient.connectTimeout(20, TimeUnit.SECONDS);
            httpClient.writeTimeout(20, TimeUnit.SECONDS);
        }
        OkHttpClient client = httpClient.build();
        // The shared Retrofit builder is reused, so each call swaps in the new client before
        // creating the proxy.
        return jsonbuild.client(client).build().create(serviceClass);
    }
}
