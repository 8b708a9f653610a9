// Engine stand-in: plays the game engine that loads these plug-ins, under Robolectric. It creates
// the activity and the Lua state, hands both to TPNEnvironment, makes require "plugin.NAME" create
// and invoke plugin.NAME.LuaLoader, and runs Lua on the main looper, which is the Lua thread.
// It binds PlayBillingService for Google Play's billing intent.
// Run on a script:  mvn -q test -Dtest=Engine -Dscript=FILE.lua
package org.fenvedor.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.TPNRuntime;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Engine {
    public static ActivityController<EngineActivity> activity;
    public static LuaState L;
    public static PlayBillingService billing;

    public static class EngineActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            TPNEnvironment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static LuaState start() {
        activity = Robolectric.buildActivity(EngineActivity.class).setup();
        billing = new PlayBillingService();
        shadowOf(activity.get().getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "PlayBillingService"), billing);
        L = new LuaState();
        L.openLibs();
        TPNEnvironment.init(activity.get(), new TPNRuntime(L));
        L.load("table.insert(package.searchers, 1, ...)", "=engine");
        L.pushJavaFunction(searcher -> {
            String name = searcher.checkString(1);
            try {
                searcher.pushJavaFunction((JavaFunction) Class.forName(name + ".LuaLoader").getConstructor().newInstance());
            } catch (ClassNotFoundException e) {
                searcher.pushString("\n\tno class '" + name + ".LuaLoader'");
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            return 1;
        });
        L.call(1, 0);
        return L;
    }

    public static void run(String source, String chunkName) {
        L.load(source, chunkName);
        L.call(0, 0);
    }

    /** The value of a Lua expression, through tostring. */
    public static String eval(String expression) {
        L.load("return tostring(" + expression + ")", "=eval");
        L.call(0, 1);
        String result = L.toString(-1);
        L.pop(1);
        return result;
    }

    /** Runs the main looper until done holds, or for at most millis. */
    public static void loopUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static void loopUntil(String luaCondition) {
        loopUntil(() -> "true".equals(eval(luaCondition)), 10000);
    }

    /** Runs the script, then the main looper until nothing has arrived for two seconds. */
    @Test
    public void main() throws Exception {
        String script = System.getProperty("script");
        start();
        run(new String(Files.readAllBytes(Paths.get(script))), "@" + script);
        long[] quietSince = {System.currentTimeMillis()};
        loopUntil(() -> {
            if (!shadowOf(Looper.getMainLooper()).isIdle())
                quietSince[0] = System.currentTimeMillis();
            return System.currentTimeMillis() - quietSince[0] > 2000;
        }, 120000);
    }
}
