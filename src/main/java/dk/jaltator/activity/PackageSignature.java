package dk.jaltator.activity;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

/**
 * The signing certificates of a package, each as hex, joined by ",". "" when the package is
 * unknown or unsigned.
 */
public class PackageSignature
{
    public static String getSignatures(PackageManager packageManager, String packageName)
    {
        StringBuilder result = new StringBuilder();
        try
        {
            Signature[] signatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            for (int i = 0; signatures != null && i < signatures.length; i++)
            {
                result.append(i > 0 ? "," : "").append(signatures[i].toCharsString());
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
        return result.toString();
    }
}
