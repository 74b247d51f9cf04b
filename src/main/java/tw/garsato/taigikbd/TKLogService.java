package tw.garsato.taigikbd;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.Vector;

public class TKLogService extends IntentService {
    /**
     * Vector's synchronized methods matter here: onHandleIntent adds on the worker thread while
     * getLogs runs on the caller's thread. Static, as the service stops after each intent while
     * nothing binds it, and the buffer is kept for the next one.
     */
    private static Vector<String> logs = new Vector<>();
    private ServiceBinder binder = new ServiceBinder();

    public TKLogService() {
        super("LogServiceHandler");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String s = intent.getStringExtra(TKLogIntent.EXTRA_LOGTXT);
        logs.add(s);
    }

    /**
     * Drains the buffer: returns the collected entries and leaves it empty.
     */
    public String[] getLogs() {
        synchronized (logs) {
            String[] out = logs.toArray(new String[0]);
            logs.clear();
            return out;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Gives in-process clients direct access to the service instance.
     */
    public class ServiceBinder extends Binder {
        TKLogService getService() {
            return TKLogService.this;
        }
    }
}
