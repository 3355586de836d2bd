package internal.milink.core.net.impl;

import android.os.Handler;

import com.mi.drariro.core.net.CoreNetHelperImplV19;

/**
 * The network helper from API 24 on. Connectivity broadcasts still reach a receiver registered
 * at run time there, so it is the broadcast helper.
 */
public class CoreNetHelperImplV24 extends CoreNetHelperImplV19 {
    public CoreNetHelperImplV24(Handler handler) {
        // Adds nothing: it behaves as the V19 helper with the given handler.
        super(handler);
    }
}
