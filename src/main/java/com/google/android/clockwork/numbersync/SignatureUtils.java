/*
 * Decides whether another installed package was signed with the same certificate as this app. It
 * reads both packages' signatures from PackageManager. It returns true only when this app has
 * exactly one signature and every signature of the other package equals it. A package that cannot
 * be found, or any failed check, gives false.
 */
package com.google.android.clockwork.numbersync;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

/**
 * Utility class for performing various signature checks.
 */
public class SignatureUtils {

    /**
     * Checks all signatures of an installed package with the signature of NumberSync to determine
     * whether the package can be trusted.
     */
    public static boolean checkForValidSignature(Context context, String androidPackage) {
      LogUtil.d("Signature", "Checking signature of %s", androidPackage);
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(androidPackage,
                    PackageManager.GET_SIGNATURES);
            PackageInfo selfPackageInfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);

            // Self must be signed with exactly one signature, and every signature of the
            // checked package must match it.
            if (selfPackageInfo.signatures.length != 1) {
                LogUtil.e("Self signed with " + selfPackageInfo.signatures.length
                        + " signatures.");
                return false;
            }
            // An empty signature list would pass the loop below without any comparison, so it is
            // rejected here.
            if (packageInfo.signatures.length < 1) {
                LogUtil.e("Package " + androidPackage + " signed with < 1 signature.");
                return false;
            }
            Signature selfSig = selfPackageInfo.signatures[0];
            // The loop stops at the first mismatch; a package with three signatures passes only if
            // all three equal selfSig.
            for (Signature sig : packageInfo.signatures) {
                if (!sig.equals(selfSig)) {
                    LogUtil.e("Unrecognized signature found for "
                            + androidPackage);
                    return false;
                } else {
                  LogUtil.d("Signature", "Signature for %s matches self signature.", androidPackage);
                }
            }
          LogUtil.d("Signature", "Signature is valid for %s", androidPackage);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("checkForValidSignature could not find " + androidPackage);
            return false;
        }
    }
}
