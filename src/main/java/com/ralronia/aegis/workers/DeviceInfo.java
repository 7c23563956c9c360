/*
 * Collects device and build facts for upload: Build identity strings, a form factor taken from UI
 * mode and screen width, the first two supported ABIs, the debuggable flag and the installer
 * package. isSigned parses every signing certificate of the app's own package and accepts only
 * when at least one exists and none carries the Android debug subject. isSigned and getVendor turn
 * lookup or parse failures into false or "unknown" instead of throwing.
 */
package com.ralronia.aegis.workers;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;

import app.util.AppLog;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** The device fields of the usage and crash uploads. */
public final class DeviceInfo {
    /**
     * Read once when the class initializes, from values that do not change while the process runs.
     */
    public static final String DEVICE = Build.DEVICE;
    public static final String MANUFACTURER = Build.MANUFACTURER;
    public static final String MODEL = Build.MODEL;
    public static final String BRAND = Build.BRAND;
    public static final String PRODUCT = Build.PRODUCT;

    private DeviceInfo() {
    }

    /** "tv", "tablet" (smallest width of 600 dp or more) or "phone". */
    public static String getDeviceType(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // TV mode wins even on a large screen, so a TV never reports as a tablet.
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return "tv";
        }
        // The threshold is inclusive: 600 dp gives "tablet", 599 dp gives "phone".
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
    }

    public static String getPrimaryAbi() {
        // SUPPORTED_ABIS lists the most preferred ABI first; an empty array yields null, and with
        // a single entry the secondary ABI is null.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : null;
    }

    public static String getSecondaryAbi() {
        return Build.SUPPORTED_ABIS.length > 1 ? Build.SUPPORTED_ABIS[1] : null;
    }

    public static boolean isDebuggable(Context context) {
        return AppLog.isDebuggable(context);
    }

    /** Signed, and with no Android debug certificate. */
    @SuppressWarnings("deprecation")
    public static boolean isSigned(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // No signature data at all counts as unsigned.
            if (info.signatures == null || info.signatures.length == 0) {
                return false;
            }
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (Signature signature : info.signatures) {
                X509Certificate cert = (X509Certificate) factory.generateCertificate(
                        new ByteArrayInputStream(signature.toByteArray()));
                // One debug certificate is enough to reject, whatever the other certificates are.
                if (cert.getSubjectX500Principal().getName().contains("CN=Android Debug")) {
                    return false;
                }
            }
            return true;
        } catch (PackageManager.NameNotFoundException | CertificateException e) {
            return false;
        }
    }

    /** The package that installed the app, or "unknown". */
    @SuppressWarnings("deprecation")
    public static String getVendor(Context context) {
        try {
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // A null installer, as for an app installed by other means than an installing package,
            // maps to "unknown", as does the exception for an unknown package name.
            return installer != null ? installer : "unknown";
        } catch (IllegalArgumentException e) {
            return "unknown";
        }
    }
}
