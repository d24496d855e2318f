/*
 * Sets up the X-Ray debugging tools when PluginManager hands the plug-in its declaration.
 * setPluginModel installs the permanent log sinks and the request manipulator interceptor, starts
 * audience reporting, and then loads the stored settings or defaults. Everything goes through
 * saveSettings, which stores the settings as JSON in shared preferences. It then makes them take
 * effect through apply, which sets sink levels, adds or removes optional sinks, the crash handler,
 * the notification and the shortcut. Finally it publishes a copy on LiveData. Callers change
 * settings by taking a copy from getSettings, editing it and passing it back to saveSettings.
 */
package com.calletro.plugin.xray;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.calletro.debugging.network.DynamicInterceptors;
import com.calletro.identityservice.UUIDUtil;
import com.calletro.plugin.xray.audience.AudienceHelper;
import com.calletro.plugin.xray.network.RequestManipulator;
import com.calletro.plugin.xray.sinks.FileSink;
import com.calletro.plugin.xray.sinks.IPLoggerSink;
import com.calletro.plugin.xray.sinks.MemorySink;
import com.calletro.plugin.xray.sinks.TimingSink;
import com.calletro.plugin.xray.sinks.ValidationSink;
import com.calletro.plugin.xray.ui.LogActivity;
import com.calletro.plugin_manager.GenericPluginI;
import com.calletro.plugin_manager.Plugin;
import com.calletro.util.APLogger;
import com.calletro.util.AppContext;
import com.calletro.xray.core.LogLevel;
import com.calletro.xray.ui.notification.NotificationReceiver;
import com.calletro.xray.ui.utility.GsonHolder;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import config.EffectiveSettings;
import config.LogLevelValue;
import logging.LogcatSink;
import logging.Logger;

/**
 * The X-Ray debug plug-in. Started by PluginManager through {@link #setPluginModel}: it adds the
 * X-Ray sinks and the request manipulator, starts audience reporting, and holds the effective
 * settings, which it persists, applies to the sinks and the app, and publishes.
 */
public class XRayPlugin implements GenericPluginI {
    private static final String TAG = "XRayPlugin";
    /**
     * Name of the shared-preferences file that holds the settings JSON.
     */
    private static final String PREFERENCES = "xray";
    private static final String KEY_SETTINGS = "settings";
    private static final String CHANNEL_ID = "xray";
    /**
     * One id both posts and cancels the notification, so reposting replaces it instead of adding a
     * second one.
     */
    private static final int NOTIFICATION_ID = 7001;
    /**
     * One id both pushes and removes the dynamic shortcut.
     */
    private static final String SHORTCUT_ID = "xray_log";

    /**
     * Set in setPluginModel and null before it, so static callers must handle null.
     */
    private static XRayPlugin instance;

    /**
     * Used both to persist the settings and to make deep copies of them.
     */
    private final Gson gson = GsonHolder.gson();
    /**
     * Always holds copies from getSettings, so observers never share the object held in settings.
     */
    private final MutableLiveData<EffectiveSettings> settingsLiveData = new MutableLiveData<>();
    /**
     * The current settings. Until setPluginModel runs, it is a fresh EffectiveSettings that is
     * never applied.
     */
    private EffectiveSettings settings = new EffectiveSettings();
    private Plugin plugin;
    /**
     * Non-null exactly while timing logging is on and its sink is registered with Logger.
     */
    private TimingSink timingSink;
    private IPLoggerSink ipLoggerSink;
    /**
     * The target the running sink was built for. apply compares against it, so a sink is rebuilt
     * only when its target changes.
     */
    private String ipLoggerTarget;
    private IPLoggerSink remoteSink;
    private String remoteTarget;
    /**
     * The handler that was the default when this plug-in installed its own; it is restored when
     * crash reporting is turned off.
     */
    private Thread.UncaughtExceptionHandler previousCrashHandler;
    /**
     * A field rather than a new lambda on each apply, because apply checks whether it is installed
     * by comparing identity.
     */
    private final Thread.UncaughtExceptionHandler crashHandler = (thread, e) -> {
        APLogger.error(TAG, "Uncaught exception in thread " + thread.getName(), e);
        // With no earlier handler, the exception is only logged here.
        if (previousCrashHandler != null) previousCrashHandler.uncaughtException(thread, e);
    };

    public static XRayPlugin instance() {
        return instance;
    }

    public static XRayPlugin getInstance() {
        return instance;
    }

    @Override
    public void setPluginModel(Plugin plugin) {
        // plugin must be set before getConfigurationValue below, which reads it.
        this.plugin = plugin;
        instance = this;
        // ValidationSink is registered first, and a sink is added only if isEnabled reports true
        // afterwards.
        ValidationSink.Companion.register();
        if (ValidationSink.Companion.isEnabled()) Logger.addSink(new ValidationSink());
        Logger.addSink(MemorySink.INSTANCE);
        Logger.addSink(FileSink.INSTANCE);
        // Only clients built from newClientBuilder after this point include the manipulator; the
        // shared Calletro2Client gets it only if it was not built yet.
        DynamicInterceptors.add("RequestManipulator", new RequestManipulator());
        AudienceHelper.INSTANCE.initialize(getConfigurationValue("audience_base_url"));
        String stored = preferences().getString(KEY_SETTINGS, null);
        // Defaults go through saveSettings as well, so they are persisted and read back from
        // storage on the next start.
        saveSettings(stored != null ? gson.fromJson(stored, EffectiveSettings.class) : defaultSettings());
    }

    /** A value of this plug-in's configuration in plugin_configurations.json, or null. */
    public String getConfigurationValue(String key) {
        // Returns null when the plug-in has no model yet, when it has no configuration, or when
        // the key is absent.
        Map<String, String> configuration = plugin == null ? null : plugin.getConfiguration();
        return configuration == null ? null : configuration.get(key);
    }

    /** A copy of the current settings: changes take effect once passed to {@link #saveSettings}. */
    public EffectiveSettings getSettings() {
        // A deep copy made by a JSON round trip, so editing the result changes nothing until it is
        // saved.
        return gson.fromJson(gson.toJson(settings), EffectiveSettings.class);
    }

    public LiveData<EffectiveSettings> getSettingsLiveData() {
        return settingsLiveData;
    }

    /** Makes [settings] current: persists, applies and publishes them. */
    public void saveSettings(EffectiveSettings settings) {
        // The argument itself becomes the current settings, not a copy of it.
        this.settings = settings;
        // apply() writes asynchronously, so the settings take effect before they reach disk.
        preferences().edit().putString(KEY_SETTINGS, gson.toJson(settings)).apply();
        apply(settings);
        // setValue is allowed only on the main thread; other threads use postValue, which delivers
        // later on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            settingsLiveData.setValue(getSettings());
        } else {
            settingsLiveData.postValue(getSettings());
        }
    }

    /**
     * Same as saveSettings.
     */
    public void applySettings(EffectiveSettings settings) {
        saveSettings(settings);
    }

    // First start: the notification (the way to the log screen) shows, the event log keeps debug
    // and above, logcat keeps what it had.
    private EffectiveSettings defaultSettings() {
        EffectiveSettings settings = new EffectiveSettings();
        settings.setNotificationEnabled(true);
        settings.setMemoryLogLevel(new LogLevelValue(LogLevel.debug));
        // The logcat level is read from the sink's current level, so saving defaults leaves it
        // unchanged.
        settings.setAdbLogLevel(new LogLevelValue(LogcatSink.INSTANCE.getLevel()));
        return settings;
    }

    private void apply(EffectiveSettings settings) {
        Context context = AppContext.get();
        // levelOf turns an unset level into null. The memory and file sinks stop on null, so with
        // the defaults the file sink writes nothing until a file level is chosen.
        LogcatSink.INSTANCE.setLevel(levelOf(settings.getAdbLogLevel()));
        MemorySink.INSTANCE.setLevel(levelOf(settings.getMemoryLogLevel()));
        FileSink.INSTANCE.setLevel(levelOf(settings.getFileLogLevel()));

        // The timing sink is created and registered only once while the setting stays on. Turning
        // it off removes it from Logger, closes it and clears the field.
        if (isOn(settings.getTimingLogging())) {
            if (timingSink == null) {
                timingSink = new TimingSink();
                Logger.addSink(timingSink);
            }
        } else if (timingSink != null) {
            Logger.removeSink(timingSink);
            timingSink.close();
            timingSink = null;
        }

        // Objects.equals treats two nulls as equal. Going from no target to "x" builds a sink;
        // going from "x" to an empty string removes the old one and leaves none.
        if (!Objects.equals(ipLoggerTarget, settings.getTargetIp())) {
            ipLoggerTarget = settings.getTargetIp();
            ipLoggerSink = replaceSink(ipLoggerSink, ipLoggerTarget, null);
        }
        // The key is read only when the URL changes, so a new key with the same URL keeps the sink
        // that is already running.
        if (!Objects.equals(remoteTarget, settings.getRemoteLogUrl())) {
            remoteTarget = settings.getRemoteLogUrl();
            remoteSink = replaceSink(remoteSink, remoteTarget, settings.getRemoteLogKey());
        }

        // Identity comparison with the stored lambda tells whether this plug-in's handler is the
        // current default.
        boolean crashHandlerSet = Thread.getDefaultUncaughtExceptionHandler() == crashHandler;
        // The earlier handler is captured only at install time, so applying the same settings
        // twice does not make the handler chain to itself.
        if (isOn(settings.getCrashReportingEnabled()) && !crashHandlerSet) {
            previousCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        } else if (!isOn(settings.getCrashReportingEnabled()) && crashHandlerSet) {
            Thread.setDefaultUncaughtExceptionHandler(previousCrashHandler);
        }

        // Posted on every apply that has it enabled; the fixed id replaces any notification
        // already shown.
        if (isOn(settings.getNotificationEnabled())) {
            showNotification(context);
        } else {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
        }

        // Pushing under the same id updates the shortcut in place; removal is also done when it
        // was never added.
        if (isOn(settings.getShortcutEnabled())) {
            ShortcutManagerCompat.pushDynamicShortcut(context, new ShortcutInfoCompat.Builder(context, SHORTCUT_ID)
                    .setShortLabel("X-Ray")
                    .setIntent(new Intent(Intent.ACTION_VIEW, null, context, LogActivity.class))
                    .build());
        } else {
            ShortcutManagerCompat.removeDynamicShortcuts(context, Collections.singletonList(SHORTCUT_ID));
        }
    }

    /**
     * The old sink is always removed, even when no new one can be started. Returns null for an
     * empty or null URL or a refused one, so the caller's field then holds null.
     */
    private IPLoggerSink replaceSink(IPLoggerSink sink, String url, String key) {
        if (sink != null) Logger.removeSink(sink);
        if (url == null || url.isEmpty()) return null;
        try {
            // Each log sink is tagged with the installation UUID from UUIDUtil.
            IPLoggerSink started = new IPLoggerSink(url, UUIDUtil.getUUID(), key);
            Logger.addSink(started);
            return started;
        } catch (IllegalArgumentException e) {
            // Retrofit takes http(s) only: a ws:// target is refused rather than crashing each start.
            APLogger.error(TAG, "Cannot send logs to " + url, e);
            return null;
        }
    }

    private void showNotification(Context context) {
        // Notification channels exist only from Android O; older versions use the builder's
        // channel id without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "X-Ray", NotificationManager.IMPORTANCE_LOW));
        }
        // NEW_TASK because the activity is launched from the notification, outside any existing
        // task.
        Intent open = new Intent(context, LogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Ongoing, so the user cannot swipe it away; the Hide action sends a broadcast to
        // NotificationReceiver instead.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle("X-Ray")
                .setContentText("Tap to open the log")
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, NotificationReceiver.pendingIntentFlags))
                .addAction(0, "Clear log", NotificationReceiver.Companion.createBroadcast(context, NotificationReceiver.ACTION_CLEAR))
                .addAction(0, "Hide", NotificationReceiver.Companion.createBroadcast(context, NotificationReceiver.ACTION_HIDE))
                .build());
    }

    private android.content.SharedPreferences preferences() {
        return AppContext.get().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * A null value yields a null level, which stops the sink it is applied to.
     */
    private static LogLevel levelOf(LogLevelValue value) {
        return value == null ? null : value.getLevel();
    }

    /**
     * Only an explicit TRUE counts as on; a null setting is off.
     */
    private static boolean isOn(Boolean value) {
        return Boolean.TRUE.equals(value);
    }
}
