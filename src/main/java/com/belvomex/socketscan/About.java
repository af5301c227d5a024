package com.belvomex.socketscan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class About
{
    /**
     * static method to get the About message
     * 
     * @param context
     *            the current activity
     * @return return the about message
     */
    public static String getString(Context context)
    {
        String myVersionName = "";
        String returnMessage ;

        try
        {
            /*
             * get the current version name of the application
             */
            String packageName = context.getPackageName();
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            myVersionName = context.getString(R.string.version);
            myVersionName += info.versionName;

            returnMessage = myVersionName;
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();

            /*
             * if the current application information is not found, we return
             * an error message instead of the version
             */
            returnMessage = context.getString(R.string.unableGetApplicationInfo);
        }

        return returnMessage;
    }
}
