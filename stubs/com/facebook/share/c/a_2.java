// Stand-in for the Facebook share SDK under its obfuscated name: com.facebook.share.c.a_2 stands for
// com.facebook.share.widget.ShareDialog (a(content, mode) = show(content, mode)); nested c is
// ShareDialog.Mode. Every mode shares the same way (see ShareDialog).
package com.facebook.share.c;

import android.app.Activity;

import com.facebook.share.model.ShareContent;
import com.facebook.share.widget.ShareDialog;

public class a_2 extends ShareDialog {
    public enum c { AUTOMATIC }

    public a_2(Activity activity) {
        super(activity);
    }

    public void a(ShareContent content, c mode) {
        show(content);
    }
}
