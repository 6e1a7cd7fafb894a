/*
 * Starts screens through LifecycleHelper, which is prepared and then given a LaunchTask for the
 * activity and intent. launchByClassName resolves a simple class name against the app's package
 * name. An Activity subclass is launched with FLAG_ACTIVITY_CLEAR_TOP, and any other class is
 * instantiated and its runIntent methods are called. If the class can't be found, created or
 * accessed, the call ends without doing anything.
 */
package com.ZalvoTro.NancyAjram;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {
    public static void launchIntent(Activity activity, Intent intent) {
        LifecycleHelper.prepare();
        LifecycleHelper.execute(activity, new LaunchTask(activity, intent));
    }

    public static void launchByClassName(Activity activity, String className, String message) {
        // Example: package name a.b with className Player looks up the class a.b.Player.
        String classPath = activity.getPackageName() + "." + className;
        try {
            Class targetClass = Class.forName(classPath);
            if (Activity.class.isAssignableFrom(targetClass)) {
                Intent launchIntent = new Intent(activity, targetClass);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                LifecycleHelper.prepare();
                LifecycleHelper.execute(activity, new LaunchTask(activity, launchIntent));
                return;
            }
            // Non-activity classes are instantiated and every runIntent method is invoked with the activity.
            Object instance = targetClass.newInstance();
            // getDeclaredMethods sees only methods declared on the class itself, not inherited
            // ones; an exception thrown inside runIntent is swallowed and the loop goes on.
            for (Method method : targetClass.getDeclaredMethods()) {
                if (method.getName().equals("runIntent")) {
                    try {
                        method.invoke(instance, activity);
                    } catch (InvocationTargetException e) {
                    }
                }
            }
        } catch (ClassNotFoundException e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }
    }
}
