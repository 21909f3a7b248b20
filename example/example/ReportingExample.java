/*
 * Drives one reporter the way an app would. It builds the instance config from system properties,
 * creates and initializes the reporter, and reports launch, custom and login events. Between steps
 * it idles the main looper so that results the SDK posts there get delivered, and finally it
 * prints the device id and the stats.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ew.commonlogsdk.core.EventReporter;
import com.ew.commonlogsdk.open.EEventExtend;
import com.ew.commonlogsdk.open.EEventInitConfig;
import com.ew.commonlogsdk.open.EEventInstanceConfig;
import com.ew.commonlogsdk.open.EEventLoginConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the SDK, run under Robolectric as the app's host against the collection
 * server given by -Dexample.host, -Dexample.appkey and -Dexample.appsec (see the README). The
 * custom event "purchase" is the one the server's whitelist names.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportingExample {

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();

        EEventInstanceConfig instanceConfig = new EEventInstanceConfig();
        // A property that is not given arrives here as null; nothing in this test checks for that.
        instanceConfig.setAppkey(System.getProperty("example.appkey"));
        instanceConfig.setAppsec(System.getProperty("example.appsec"));
        instanceConfig.setHost(System.getProperty("example.host"));
        EventReporter reporter = EventReporter.getOrCreate(app, instanceConfig);

        EEventInitConfig initConfig = new EEventInitConfig();
        initConfig.setMainChannel("example");
        initConfig.setVersion("1.0.0");
        initConfig.setEnvinfoParam(new EEventExtend().put("screen", "1080x2400"));
        reporter.init(initConfig);
        reporter.onAppLaunch();

        // The host's part: the SDK hands its results over on the main looper.
        runMainLooper(3000);
        reporter.customEvent("open_page", new EEventExtend().put("page", "home"));
        reporter.customEvent("purchase", new EEventExtend().put("item", "coins").put("amount", 100));

        EEventLoginConfig login = new EEventLoginConfig();
        login.setUserId("user-1");
        // 1 marks a newly registered user; the register time is taken now, in epoch milliseconds.
        login.setRegister(1);
        login.setRegisterTime(System.currentTimeMillis());
        reporter.loginEvent(login);

        System.out.println("device id: " + reporter.getDid());
        // Pumps for 25 s before the stats are read, so results the SDK posts to the main thread
        // within that span are delivered first.
        runMainLooper(25000);
        System.out.println(reporter.describeStats());
    }

    /**
     * Each pass runs every message already posted to the main looper, then sleeps 50 ms so
     * background threads can post more. A 3000 ms call makes about 60 passes and always lasts the
     * full time, even when nothing is pending.
     */
    private static void runMainLooper(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
