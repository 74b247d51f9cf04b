/*
 * Screen that displays log lines buffered by TKLogService and opens the system subtype settings
 * for this app's input method. onCreate binds the service; the connection callbacks store or clear
 * it in logSvc; onResume drains the buffered lines into the logs TextView if the service is
 * already bound; onDestroy unbinds. Lines are only fetched on resume, so nothing shows until a
 * resume happens after the connection is made.
 */
package tw.garsato.taigikbd;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.concurrent.atomic.AtomicReference;

public class TKLogActivity extends AppCompatActivity implements ServiceConnection {
    /**
     * Holds the bound service, null until onServiceConnected and again after
     * onServiceDisconnected.
     */
    private AtomicReference<TKLogService> logSvc = new AtomicReference<>(null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        Button poj = findViewById(R.id.poj);
        poj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks up this app's own entry among the installed input methods to obtain the id
                // the subtype settings screen needs.
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        INPUT_METHOD_SERVICE);
                InputMethodInfo imi = null;
                for (InputMethodInfo i : imm.getInputMethodList()) {
                    if (i.getPackageName().equals(getPackageName())) {
                        imi = i;
                        break;
                    }
                }
                Intent it = new Intent(Settings.ACTION_INPUT_METHOD_SUBTYPE_SETTINGS);
                it.putExtra(Settings.EXTRA_INPUT_METHOD_ID, imi.getId());
                it.putExtra(Intent.EXTRA_TITLE, "Select Enabled Subtypes");
                // Flags start the settings screen in a task of its own.
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);

            }
        });
        // BIND_AUTO_CREATE creates the service if it is not running, so the binding itself keeps
        // the log buffer's service alive while this screen exists.
        bindService(new Intent(this, TKLogService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The bind from onCreate stands whether or not a connection is held.
        unbindService(this);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        logSvc.set(((TKLogService.ServiceBinder) binder).getService());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        logSvc.set(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The binding is asynchronous, so the first resume can come before the connection; then
        // nothing is displayed.
        TKLogService svc = logSvc.get();
        if (svc == null) {
            return;
        }
        // getLogs empties the buffer, so each line is appended once and earlier text stays in the
        // view.
        String[] logs = svc.getLogs();
        // Start update UI
        TextView tv = findViewById(R.id.logs);
        for (String s : logs) {
            tv.append(s + "\n");
        }
        // Finish update UI
    }
}
