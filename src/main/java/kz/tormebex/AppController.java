/*
 * Application subclass that builds the Retrofit client and the API interface the fragments reach
 * through getApi, and applies the saved night mode setting. onCreate runs checkTls, then
 * getRetrofit, then creates the API, so the static getters return null until onCreate has run.
 * Saved preference flags read through StringSaver choose between the HTTPS and plain HTTP base
 * URLs and among the three night modes. isAppIsInBackground and getTls12OkHttpClient are static
 * helpers that touch none of the class's fields.
 */
package kz.tormebex;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.security.ProviderInstaller;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static kz.tormebex.utils.StaticValues.MainURL;
import static kz.tormebex.utils.StaticValues.goHttp;
import static kz.tormebex.utils.StaticValues.httpURL;
import static kz.tormebex.utils.StaticValues.logTag;
import static kz.tormebex.utils.StaticValues.nightMode;

public class AppController extends Application {
    private static AppController mInstance;

    private Retrofit retrofit;
    private static taxiAPI taxiAPI;
    private static Context appContext;

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /**
     * The framework constructs the Application before any activity, so mInstance is set before
     * onCreate and before other components call getInstance.
     */
    public AppController() {
        mInstance = this;
    }

    public static boolean isAppIsInBackground(Context context) {
        // Starts as background and flips to foreground only when some process at foreground
        // importance lists this app's package. No match, or an empty process list, returns true.
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : processInfo.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        isInBackground = false;
                    }
                }
            }
        }

        return isInBackground;
    }

    private Retrofit getRetrofit() {
        Retrofit retrofit;
        Log.e(logTag,"goHttp value: "+StringSaver.getVal(getApplicationContext(),goHttp));

        // Any stored value other than the exact string "true" takes the HTTPS branch with an
        // explicit OkHttp client. The else branch uses Retrofit's own default client with httpURL.
        if (!StringSaver.getVal(getApplicationContext(), goHttp).equals("true")) {
            Log.e(logTag, "hello https " + MainURL);
            // This spec list lets the client connect with either the modern or the compatible TLS
            // profile and, for http URLs, without TLS.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
                    .build();
            Log.e(logTag, "android 6 и выше: " + MainURL);
            retrofit = new Retrofit.Builder()
                    .baseUrl(MainURL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        } else {
            Log.e(logTag, "hello http: " + httpURL);
            retrofit = new Retrofit.Builder()
                    .baseUrl(httpURL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        return retrofit;
    }

    /**
     * Returns an unbuilt builder restricted to TLS 1.2 and four ECDHE GCM cipher suites, using the
     * platform default trust store, so callers can add settings before build. Any setup exception
     * is rethrown unchecked.
     */
    public static OkHttpClient.Builder getTls12OkHttpClient() {
        try {
            List<CipherSuite> specs = Arrays.asList(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384);
            ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .cipherSuites(specs.toArray(new CipherSuite[0]))
                    .build();

            // Use the platform's default trust manager to validate certificate chains
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system's default CA certificates.
            trustManagerFactory.init((KeyStore) null);
            // The first trust manager is cast to X509TrustManager because OkHttp's
            // sslSocketFactory overload needs that trust manager passed alongside the factory.
            final X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            final TrustManager[] trustManagers = new TrustManager[]{trustManager};

            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());

            // Create an ssl socket factory with the default trust manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectionSpecs(Collections.singletonList(cs)).sslSocketFactory(sslSocketFactory, trustManager);

            return builder;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before getRetrofit so that an updated security provider is in place before the HTTP
        // client is created.
        checkTls();
        retrofit = getRetrofit();
        taxiAPI = retrofit.create(taxiAPI.class);
        // A stored "true" forces the dark theme, "false" forces the light theme, and any other
        // value follows the system setting.
        if (StringSaver.getVal(getApplicationContext(), nightMode).equals("true")) {
            Log.e(logTag,"night: true");
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }else if(StringSaver.getVal(getApplicationContext(), nightMode).equals("false")){
            Log.e(logTag,"night: false");
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }else {
            Log.e(logTag,"night: system");
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
        appContext = getApplicationContext();
    }

    protected void checkTls() {
        // Only devices below API 21 ask Google Play services to update the security provider; a
        // failure is logged and startup continues.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                ProviderInstaller.installIfNeeded(getApplicationContext());
            } catch (Exception e) {
                Log.e(logTag, "check tls err: " + e.getLocalizedMessage());
            }
        }
    }

    public static taxiAPI getApi() {
        return taxiAPI;
    }
    public static Context getGlobalContext() {
        return appContext;
    }

}
