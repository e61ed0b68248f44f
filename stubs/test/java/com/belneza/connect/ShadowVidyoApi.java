// Stand-in for the native video client behind VidyoApi: the client and the media-only client are
// created (a handle per call) and the camera starts; the other natives have nothing to render.
package com.belneza.connect;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(VidyoApi.class)
public class ShadowVidyoApi {

    @Implementation
    protected long Construct(Activity activity, int port, String certfile, int tunnel, int callId) {
        return 0x10000L + callId;
    }

    @Implementation
    protected long InitializeMediaOnlyVideo(Activity activity, int port, int callId) {
        return 0x20000L + callId;
    }

    @Implementation
    protected int StartCamera() {
        return 1;
    }
}
