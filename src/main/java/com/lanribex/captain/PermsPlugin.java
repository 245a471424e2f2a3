package com.lanribex.captain;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.equimaps.capacitor_background_geolocation.NativeUploader;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Custom Capacitor plugin for the permission onboarding flow.
 *
 * Exposes to JavaScript:
 *   Perms.status()                  → { fine, coarse, background, notif, battery, gps, sdk }
 *   Perms.requestLocation()         → runtime fine/coarse location dialog
 *   Perms.requestBackground()       → runtime background location request (Android 10+)
 *   Perms.requestNotifications()    → Android 13+ runtime notif dialog
 *   Perms.requestBattery()          → opens ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
 *   Perms.setUpload() / clearUpload() / getUpload() → native uploader config
 *   Perms.openSettings()            → opens our App Info page
 *
 * Each request resolves with the current status snapshot.
 */
@CapacitorPlugin(
    name = "Perms",
    permissions = {
        @Permission(alias = "fine",        strings = { Manifest.permission.ACCESS_FINE_LOCATION }),
        @Permission(alias = "coarse",      strings = { Manifest.permission.ACCESS_COARSE_LOCATION }),
        @Permission(alias = "background",  strings = { Manifest.permission.ACCESS_BACKGROUND_LOCATION }),
        @Permission(alias = "notif",       strings = { Manifest.permission.POST_NOTIFICATIONS }),
    }
)
public class PermsPlugin extends Plugin {

    // True only for PERMISSION_GRANTED, so both denied and never-asked read as false.
    private boolean has(String perm) {
        return ContextCompat.checkSelfPermission(getContext(), perm)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Build a single status object for the JS side. */
    @SuppressWarnings("deprecation")
    private JSObject snapshot() {
        Context ctx = getContext();
        JSObject out = new JSObject();

        out.put("fine",        has(Manifest.permission.ACCESS_FINE_LOCATION));
        out.put("coarse",      has(Manifest.permission.ACCESS_COARSE_LOCATION));
        // Background location is only a separate permission on Android 10+,
        // so it counts as granted below Q.
        out.put("background",  Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                                  || has(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        // This is the app-wide notification switch, not the POST_NOTIFICATIONS grant, so it can be
        // false even below Android 13.
        out.put("notif",       NotificationManagerCompat.from(ctx).areNotificationsEnabled());

        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager reports false instead of failing the snapshot.
        boolean battIgnore = pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        out.put("battery",     battIgnore);

        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = false;
        // Any exception from LocationManager leaves gps false so the snapshot still resolves.
        try {
            if (lm != null) {
                // isLocationEnabled exists from API 28; older devices check only the GPS provider,
                // so network-only location reads as off there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    gps = lm.isLocationEnabled();
                } else {
                    gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                }
            }
        } catch (Exception ignored) {}
        out.put("gps",  gps);
        // Lets JS decide which onboarding steps apply, e.g. skip background below 29.
        out.put("sdk",  Build.VERSION.SDK_INT);
        return out;
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(snapshot());
    }

    @PluginMethod
    public void requestLocation(PluginCall call) {
        // Already granted at least fine? Skip the dialog and return current snapshot.
        if (has(Manifest.permission.ACCESS_FINE_LOCATION)) {
            call.resolve(snapshot());
            return;
        }
        // Fine and coarse are asked together; if the user allows only approximate location, fine
        // stays false in the result.
        requestPermissionForAliases(new String[] { "fine", "coarse" }, call, "doneCb");
    }

    @PluginMethod
    public void requestBackground(PluginCall call) {
        // Below Android 10 there is no separate background permission to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || has(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            call.resolve(snapshot());
            return;
        }
        requestPermissionForAlias("background", call, "doneCb");
    }

    @PluginMethod
    public void requestNotifications(PluginCall call) {
        // Below Android 13 posting notifications needs no runtime grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || has(Manifest.permission.POST_NOTIFICATIONS)) {
            call.resolve(snapshot());
            return;
        }
        requestPermissionForAlias("notif", call, "doneCb");
    }

    // Shared callback for all three requests; its name must match the string passed to
    // requestPermissionForAlias(es). It resolves whether the user granted or denied, so JS reads
    // the outcome from the flags.
    @PermissionCallback
    private void doneCb(PluginCall call) {
        call.resolve(snapshot());
    }

    @PluginMethod
    public void requestBattery(PluginCall call) {
        // Stays false if startActivity throws, which triggers the fallback below.
        boolean fired = false;
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + getContext().getPackageName()));
            // Needed when the context starting the activity is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            fired = true;
        } catch (Exception ignored) {}
        if (!fired) {
            // Fall back to the global battery-optimization list.
            try {
                Intent i2 = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i2);
            } catch (Exception ignored) {}
        }
        // Resolves right after launching Settings, before the user chooses, so battery shows the
        // earlier state; JS must call status() again later.
        call.resolve(snapshot());
    }

    // ─── Native HTTP uploader config ─────────────────────────────────────────
    // Stores the backend URL, API key, tokens and truck id that
    // NativeUploader.onFix(...) uses to upload location rows natively.
    @PluginMethod
    public void setUpload(PluginCall call) {
        // Missing fields are stored as empty strings; onFix skips uploads while truck or access is
        // empty.
        NativeUploader.set(
            getContext(),
            call.getString("url", ""),
            call.getString("key", ""),
            call.getString("access", ""),
            call.getString("refresh", ""),
            call.getString("truck", "")
        );
        call.resolve();
    }

    @PluginMethod
    public void clearUpload(PluginCall call) {
        NativeUploader.clear(getContext());
        call.resolve();
    }

    @PluginMethod
    public void getUpload(PluginCall call) {
        try {
            // Round-trips through a string to turn the org.json object into a JSObject; any
            // failure resolves with an empty object instead of rejecting.
            call.resolve(new JSObject(NativeUploader.get(getContext()).toString()));
        } catch (Exception e) {
            call.resolve(new JSObject());
        }
    }

    /** Opens our App Info page; the system Settings UI takes over. */
    @PluginMethod
    public void openSettings(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.parse("package:" + getContext().getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        // Resolves once Settings is launched, not when the user comes back.
        call.resolve();
    }
}
