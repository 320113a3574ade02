/*
 * Keeps another app running: when created, the activity shows its layout, sends its own task to
 * the back and starts a thread that, once a second, checks whether a process named after a fixed
 * package is running and, if not, launches that package's fixed entry activity. isExist and
 * isProcessExists make the check, and awakenApp does the launch. The loop runs while the static
 * flag is true. isActivityForeground only logs the top task and returns false.
 */
package com.example.guardianangel;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "sun";
    /**
     * The polling thread reads this flag before each pass and stops once it is false.
     */
    private static boolean isDeamon = true;    //守护轮询开关
    private Application application = getApplication();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // The task moves behind others right after setup, so the watcher works without staying on
        // screen.
        moveTaskToBack(true);
        // The loop sleeps, so it runs off the main thread; each onCreate call starts one more such
        // thread.
        new Thread(() -> {
            while (isDeamon){
                try {
                    //不断循环，轮询查询被守护app进程是否存在。
                    Thread.sleep(1000);
                    // While the target process is absent, this relaunches it once per second until
                    // it shows up.
                    if (!isExist()) {
                        awakenApp();
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    // Other failures, such as startActivity finding no matching activity, are only
                    // logged, and the loop keeps going.
                    Log.d(TAG, "onCreate: 未安装守护app");
                }

            }
        }).start();
    }

    /**
     *  每隔1S轮询被守护app的进程，如果返回true，证明被守护app进程活着
     *  返回false，则开启 被守护 app
     */
    public void awakenApp(){
        String packageName = "com.chenlong.productions.gardenworld.attendance";
        String activityName = "com.chenlong.productions.gardenworld.attendance.ui.SplashActivity";
        // Naming both package and class sends the intent only to that one activity.
        ComponentName comp = new ComponentName(packageName, activityName);
        Intent intent = new Intent(Intent. ACTION_MAIN);
        intent.setComponent(comp);

        startActivity(intent);

    }
    public Boolean isExist(){
        String packageName = "com.chenlong.productions.gardenworld.attendance";
        boolean  processExists = isProcessExists(packageName);
        Log.d(TAG, "isExist:processExists " + processExists);
        return processExists;
    }

    /**
     * 方法描述：判断某一应用程序是否运行
     * @param  packagename
     * @return boolean
     */
    private boolean isProcessExists(String packagename) {
        boolean isExist = false;
        ActivityManager am = (ActivityManager) getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am
                .getRunningAppProcesses();
        // An empty list leaves the result false.
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // Only an exact process-name match counts, so a process named like "package:remote"
            // does not count.
            if (info.processName.equals(packagename)) {
                isExist = true;
            }
        }
        return isExist;
    }

    /**
     * 方法描述：输出前台任务信息，目前始终返回false
     * @param  className
     */
    private boolean isActivityForeground(String className) {
        ActivityManager am = (ActivityManager) getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // Only the topmost task is requested, and the loop below only logs it.
        List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(1);
        for (ActivityManager.RunningTaskInfo info : taskInfos) {
            Log.d(TAG, "isActivityForeground:info " + info);
        }
        return false;
    }



}
