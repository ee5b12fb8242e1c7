package com.galrilor.everyday;

import com.parse.Parse;
import com.parse.http.ParseHttpRequest;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;

import standin.parse.ParseStandInServer;

/**
 * The host's set-up under Robolectric, before the app's own EverydayApplication.onCreate: Parse is
 * reset from the previous Application of this JVM, its requests go to the stand-in Parse server,
 * and the media player knows the length of the app's sound.
 */
public class HostApplication extends EverydayApplication {

    static ParseStandInServer parseServer;

    @Override
    public void onCreate() {
        try {
            Field eventuallyQueue = Parse.class.getDeclaredField("eventuallyQueue");
            eventuallyQueue.setAccessible(true);
            eventuallyQueue.set(null, null);
            Method destroy = Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
            if (parseServer == null) {
                parseServer = new ParseStandInServer();
                Parse.addParseNetworkInterceptor(chain -> chain.proceed(
                        new ParseHttpRequest.Builder(chain.getRequest())
                                .setUrl(parseServer.getUrl() + new URL(chain.getRequest().getUrl()).getFile())
                                .build()));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(150, 0));
        super.onCreate();
    }
}
