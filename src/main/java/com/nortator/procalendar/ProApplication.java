/*
 * Initializes the app's libraries separately for each process the application starts in. onCreate
 * looks up the current process name by pid and runs the full setup only in the main process, whose
 * name matches the application id. The ":channel" process gets only the push and analytics setup,
 * and any other process, or a failed lookup, initializes nothing. The main setup runs preferences,
 * networking, push, image loading, crash reporting, the LitePal database and a
 * foreground/background monitor in a fixed order, and it is the only place instance is set.
 */
package com.nortator.procalendar;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import cn.finalteam.okhttpfinal.OkHttpFinal;
import cn.finalteam.okhttpfinal.OkHttpFinalConfiguration;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nortator.baselib.utils.LoggerUtils;
import com.nortator.baselib.utils.PackageUtils;
import com.nortator.baselib.utils.PreferenceUtils;
import com.nortator.procalendar.callback.ProMessageHandler;
import com.nortator.procalendar.member.MemberManager;
import com.nortator.procalendar.net.CacheInterceptor;
import com.nortator.umeng.UMengUtils;
import com.nortator.umeng.UmengDeviceUtil;
import com.tencent.bugly.Bugly;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Cache;
import okhttp3.Interceptor;

import org.litepal.LitePal;

public class ProApplication extends Application {

    /**
     * Set only in the main process, so getAppContext returns null in the ":channel" process and
     * before onCreate runs.
     */
    public static ProApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        String processName = getCurrentProcessName(this);
        if (null != processName) {
            if (processName.equals(BuildConfig.APPLICATION_ID)) {
                instance = this;
                initMainProcess();
            } else if (processName.equals(BuildConfig.APPLICATION_ID  + ":channel")) {
                initPushProcess();
            }

        }
    }

    public static Context getAppContext() {
        return instance;
    }

    private void initMainProcess() {

        // The context-taking getInstance calls come first, and later code, including the
        // background callback and the push token callback, uses the no-argument forms.
        PreferenceUtils.getInstance(this);
        UmengDeviceUtil.getInstance(this);
        LoggerUtils.setDebug(BuildConfig.ENABLE_LOGGING);

        initOkHttp();
        MemberManager.init(this);
        // The main process also runs the push setup, so push registration happens here as well as
        // in the ":channel" process.
        initPushProcess();

        initImageLoader(this);
        if (PackageUtils.shouldInitX5(this)) {
            QbSdk.initX5Environment(this, null);
        }

        // Crash reporting starts only when LoggerUtils reports debug logging off, the same check
        // initOkHttp uses before setting certificates.
        if (!LoggerUtils.isDebugEnabled()) {
            Bugly.init(this, "YOUR_BUGLY_APP_ID", false);
        }

        LitePal.initialize(this);
        AppStateMonitor.init(this);
        // The listener records in preferences each time the app goes to the background; moving to
        // the foreground does nothing.
        AppStateMonitor.getInstance().setListener(new AppStateMonitor.StateListener() {
                    @Override
                    public void onForeground() {

                    }

                    @Override
                    public void onBackground() {
                        PreferenceUtils.getInstance().setAppBackStage();
                    }
                }
        );
    }

    private String getCurrentProcessName(Context context) {
        // getRunningAppProcesses can return null, which is handled below. The current process is
        // found by matching each entry's pid to this one's.
        List<ActivityManager.RunningAppProcessInfo> runningApps = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == android.os.Process.myPid()) {
                if (procInfo.processName != null) {
                    return procInfo.processName;
                }
            }
        }
        return null;
    }

    /**
     * Shared by both processes: it configures analytics, then the push agent, and then registers
     * for a device token.
     */
    private void initPushProcess() {
        UMConfigure.init(this,UMConfigure.DEVICE_TYPE_PHONE , "YOUR_UMENG_APP_KEY");
        UMengUtils.init(this, BuildConfig.DEBUG);

        // Tells the analytics agent not to capture uncaught exceptions and to collect page
        // statistics in legacy manual mode.
        MobclickAgent.setCatchUncaughtExceptions(false);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_MANUAL);
        PushAgent pushAgent = PushAgent.getInstance(this);
        pushAgent.setNotificationPlaySound(0);
        pushAgent.setDisplayNotificationNumber(9);
        pushAgent.setNotificationPlaySound(0);
        pushAgent.setMessageHandler(new ProMessageHandler());
        pushAgent.setNotificaitonOnForeground(true);

        // On success, the device token is stored through UmengDeviceUtil. A failure is ignored,
        // and nothing here retries it.
        pushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                UmengDeviceUtil.getInstance().setDeviceToken(deviceToken);
            }

            @Override
            public void onFailure(String errCode, String errDesc) {

            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs here, before onCreate, so that classes in secondary dex files can be loaded by the
        // setup code that follows.
        MultiDex.install(base);
    }

    private void initOkHttp() {
        OkHttpFinalConfiguration.Builder builder = new OkHttpFinalConfiguration.Builder();
        if (!LoggerUtils.isDebugEnabled()) {
            String[] certificates = new String[]{""};
            builder.setCertificates(certificates);
        }

        // Separate CacheInterceptor instances go into the application interceptor list and the
        // network interceptor list, so each chain runs its own.
        List<Interceptor> interceptorList = new ArrayList<>();
        List<Interceptor> netListInterceptor = new ArrayList<>();
        netListInterceptor.add(new CacheInterceptor(this));
        interceptorList.add(new CacheInterceptor(this));
        builder.setNetworkInterceptors(netListInterceptor);
        builder.setInterceptors(interceptorList);

        // The HTTP cache lives in a "procalendar" folder under the app cache directory, created if
        // missing, with a limit of 20 * 1024 * 1024 = 20,971,520 bytes.
        File cacheFile = new File(this.getCacheDir().getAbsolutePath(), "procalendar");
        if (!cacheFile.exists()) {
            cacheFile.mkdirs();
        }
        builder.setCache(new Cache(cacheFile, 20 * 1024 * 1024));

        OkHttpFinal.getInstance().init(builder.build());
    }

    private void initImageLoader(Context context) {

        // The same placeholder drawable is shown while loading, for an empty URI and on failure,
        // and images are cached both in memory and on disk.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_default_uploader_avatar)
                .showImageForEmptyUri(R.drawable.ic_default_uploader_avatar)
                .showImageOnFail(R.drawable.ic_default_uploader_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();


        // Uses three loader threads at priority 4, a 30 MiB memory cache, a 120 MiB disk cache
        // with MD5-hashed file names, and first-in, first-out task order.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(3)
                .threadPriority(4)
                .memoryCacheSize(30 * 1024 * 1024)
                .diskCacheSize(120 * 1024 * 1024)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        // ImageLoader must be initialized like this before any image is displayed through it.
        ImageLoader.getInstance().init(configuration);

    }
}
