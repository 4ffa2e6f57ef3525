// Stand-in name: the obfuscated android.support.v4.media.g is MediaBrowserServiceCompat: a(String,
// int, Bundle) is onGetRoot, a(String, i) onLoadChildren, a(Token) setSessionToken; g.a_2 is its
// BrowserRoot and g.i its Result (b(T) sendResult).
package android.support.v4.media;

import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.List;

public abstract class g extends MediaBrowserServiceCompat {

    public abstract a_2 a(String clientPackageName, int clientUid, Bundle rootHints);

    public abstract void a(String parentId, i<List<MediaBrowserCompat.MediaItem>> result);

    public void a(MediaSessionCompat.Token token) {
        setSessionToken(token);
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        a_2 root = a(clientPackageName, clientUid, rootHints);
        return root == null ? null : new BrowserRoot(root.rootId, root.extras);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        a(parentId, new i<>(result));
    }

    public static class a_2 {
        final String rootId;
        final Bundle extras;

        public a_2(String rootId, Bundle extras) {
            this.rootId = rootId;
            this.extras = extras;
        }
    }

    public static class i<T> {
        private final Result<T> result;

        i(Result<T> result) {
            this.result = result;
        }

        public void b(T value) {
            result.sendResult(value);
        }
    }
}
