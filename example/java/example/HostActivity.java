/*
 * Host screen that sets up the task SDK and chains its calls. onCreate configures the manager and
 * starts loadCollectionList. The success callback asks for the task list after the first body and
 * opens the task page after every later one. Permission results are passed on to the shared
 * PermissionManager, and the manager is released in onDestroy.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.alnenix.core.PermissionManager;
import com.telsaria.jtrw.manager.MzqTaskManager;
import com.telsaria.jtrw.mzqjtrw.impl.IApiDataCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * The host app's screen: sets up the task SDK, loads the task collections, then the task list, then
 * opens the task page.
 */
public class HostActivity extends Activity {
    /** The list bodies that arrived, in order: collections, then tasks. */
    public final List<String> lists = new ArrayList<>();
    private MzqTaskManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = new MzqTaskManager(this);
        manager.setAppId("demo-app")
                .setAppSecret("demo-secret")
                .setUserId("host-user-1")
                .agreePrivacyStrategy(true)
                .setApiDataCallBackListener(new IApiDataCallBack() {
                    @Override
                    public void onSuccess(int what, String body) {
                        lists.add(body);
                        // The running count picks the step: the first body is treated as
                        // collections and any later one as tasks. A third success would therefore
                        // call openTask again.
                        if (lists.size() == 1) {
                            System.out.println("Collections (" + what + "): " + body);
                            manager.loadTaskList();
                        } else {
                            System.out.println("Tasks (" + what + "): " + body);
                            manager.openTask();
                        }
                    }

                    @Override
                    public void onFailure(Exception e, String msg) {
                        // Failures are only printed and the chain stops there. In that case lists
                        // never reaches two entries.
                        System.out.println("Request failed: " + e + " " + msg);
                    }
                });
        // Starts the chain. Nothing else is requested until the first onSuccess arrives.
        manager.loadCollectionList();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The prompt's answer is delivered to this activity, so it must be forwarded for
        // PermissionManager to see it.
        PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        manager.release();
        super.onDestroy();
    }
}
