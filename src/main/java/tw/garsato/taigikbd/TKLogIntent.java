/*
 * Intent that targets TKLogService and carries one log line under EXTRA_LOGTXT, which the
 * service's handler reads.
 */
package tw.garsato.taigikbd;

import android.content.Context;
import android.content.Intent;

public class TKLogIntent extends Intent {
    public static final String EXTRA_LOGTXT = "tw.garsato.testkbd.LOGTXT";

    public TKLogIntent(Context context, String text) {
        super(context, TKLogService.class);
        putExtra(EXTRA_LOGTXT, text);
    }
}
