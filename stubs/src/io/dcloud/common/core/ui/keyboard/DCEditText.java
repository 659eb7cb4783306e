package io.dcloud.common.core.ui.keyboard;

import android.content.Context;
import android.widget.EditText;

/**
 * Stand-in for the DCloud host's keyboard-aware text field (not served by any registry):
 * a plain EditText.
 */
public class DCEditText extends EditText {
    public DCEditText(Context context) {
        super(context);
    }
}
