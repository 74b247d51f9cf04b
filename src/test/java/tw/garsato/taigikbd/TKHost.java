package tw.garsato.taigikbd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Does Android's part under Robolectric, which only records what the app starts: runs each
 * started intent through its real service, keeps the one TKLogService that the log screen binds
 * (an unbound one stops after each intent), and lists the input methods of the manifest as the
 * system does.
 */
class TKHost {
    final Application app = RuntimeEnvironment.getApplication();
    final TKLogService logService = Robolectric.buildService(TKLogService.class).create().get();

    TKHost() throws Exception {
        logService.getLogs();  // the process's log buffer starts empty
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TKLogService.class), logService.onBind(null));
        List<InputMethodInfo> methods = new ArrayList<>();
        for (ResolveInfo ri : app.getPackageManager().queryIntentServices(
                new Intent(InputMethod.SERVICE_INTERFACE), PackageManager.GET_META_DATA)) {
            methods.add(new InputMethodInfo(app, ri));
        }
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setInputMethodInfoList(methods);
    }

    /**
     * Hands each started intent, in order, to its service, as the service's worker thread would,
     * until none is left; then delivers what was posted to the main thread.
     */
    void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(TKLogService.class.getName())) {
                // Robolectric records the log screen's bind as a start too: no line to hand on
                if (intent instanceof TKLogIntent) {
                    // one that nothing binds stops after each intent: a fresh one takes each line
                    if (shadowOf(app).getBoundServiceConnections().isEmpty()) {
                        ServiceController<TKLogService> fresh =
                                Robolectric.buildService(TKLogService.class, intent).create();
                        fresh.get().onHandleIntent(intent);
                        fresh.destroy();
                    } else {
                        logService.onHandleIntent(intent);
                    }
                }
            } else {
                TKBackgroundService service =
                        Robolectric.buildService(TKBackgroundService.class, intent).create().get();
                service.onHandleIntent(intent);
                service.onDestroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lays the view out as a window 320 pixels wide would and draws it, twice: a themed keyboard
     * takes its theme's background while drawing, so it shows from the second draw on.
     */
    static Bitmap draw(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
