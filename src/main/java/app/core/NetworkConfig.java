/*
 * Builds process-wide networking and display objects once and exposes them through public static
 * fields. init reads the domain from a string resource to form baseUrl. It then creates the image
 * loader, a lenient Gson, an OkHttp client, and a Retrofit instance that uses both, and loads font
 * assets. Other code reads these fields directly, so they hold null or their defaults until init
 * has run. getMaxTextureSize probes EGL for the largest pbuffer width.
 */
package app.core;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import app.util.DeviceInfo;

public class NetworkConfig {
    public static Retrofit retrofit;
    public static String sessionToken = "";
    public static String baseUrl = "https://service.example";
    public static Picasso imageLoader;
    public static Gson gson;
    public static String deviceId = "";
    public static Typeface regularFont;

    private static final Rect EMPTY_BOUNDS = new Rect(0, 0, 0, 0);

    /**
     * Counts EGL configs with a first eglGetConfigs call that passes a null array, then fetches
     * them all and keeps the largest EGL_MAX_PBUFFER_WIDTH. The result is never below 2048:
     * configs reporting 4096 and 8192 give 8192, while no configs, or only 1024, give 2048.
     */
    public static int getMaxTextureSize() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        egl.eglInitialize(display, version);

        int[] totalConfigurations = new int[1];
        egl.eglGetConfigs(display, null, 0, totalConfigurations);

        EGLConfig[] configurationsList = new EGLConfig[totalConfigurations[0]];
        egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations);

        int[] textureSize = new int[1];
        int maximumTextureSize = 0;

        for (int i = 0; i < totalConfigurations[0]; i++) {
            egl.eglGetConfigAttrib(display, configurationsList[i], EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize);
            if (maximumTextureSize < textureSize[0]) {
                maximumTextureSize = textureSize[0];
            }
        }
        // Releases the display initialised above before returning.
        egl.eglTerminate(display);
        return Math.max(maximumTextureSize, 2048);
    }

    public static void init(Context context) {
        baseUrl = String.format("https://%s", context.getString(StringIds.app_domain));
        deviceId = DeviceInfo.getDeviceId(context);
        DeviceInfo.initialize(context);

        getMaxTextureSize();

        imageLoader = new Picasso.Builder(context).build();

        // Lenient parsing accepts JSON that strict Gson rejects; dates use the
        // yyyy-MM-dd'T'HH:mm:ss pattern, which has no time zone part.
        gson = new GsonBuilder()
                .setLenient()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        List<ConnectionSpec> specs = Arrays.asList(ConnectionSpec.MODERN_TLS);

        // Devices below API 21 (Lollipop) get the compatible TLS spec instead of the modern one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            specs = Arrays.asList(ConnectionSpec.COMPATIBLE_TLS);
        }

        // Sets two-minute connect and read timeouts and offers only HTTP/1.1. The pool keeps zero
        // idle connections with a one-nanosecond keep-alive, so a connection is not held for reuse
        // after a call ends.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true)
                .connectionSpecs(specs)
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .connectionPool(new ConnectionPool(0, 1, TimeUnit.NANOSECONDS));

        // Built only after gson and baseUrl are set, since both are read here.
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(httpClient.build())
                .build();

        Typeface bold    = Typeface.createFromAsset(context.getAssets(), "fonts/poppins_bold.ttf");
        Typeface light   = Typeface.createFromAsset(context.getAssets(), "fonts/poppins_light.ttf");
        Typeface medium  = Typeface.createFromAsset(context.getAssets(), "fonts/poppins_medium.ttf");
               // regularFont is the one face kept in a field; createFromAsset throws if the asset
               // path is missing from the package.
               regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/poppins_regular.ttf");
        Typeface semiBold= Typeface.createFromAsset(context.getAssets(), "fonts/poppins_semibold.ttf");
        Typeface thin    = Typeface.createFromAsset(context.getAssets(), "fonts/poppins_thin.ttf");
    }
}
