/*
 * Stand-in for the native BASS audio library: playback is handed to android.media.MediaPlayer.
 * Only the members the app calls are provided. Positions and lengths use milliseconds as the
 * "byte" unit. ICY titles are read by a second HTTP connection per stream.
 */
package com.un4seen.bass;

import android.media.MediaPlayer;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks streams in a handle map guarded by LOCK; MediaPlayer callbacks and a per-stream ICY
 * reader thread collect the matching syncs under LOCK and call them after releasing it. The last
 * error is a single value shared by all threads, whereas BASS keeps an error code for each thread.
 */
public class BASS {
    public static final int BASS_OK = 0;
    public static final int BASS_ERROR_FILEOPEN = 2;
    public static final int BASS_ERROR_HANDLE = 5;
    public static final int BASS_ERROR_POSITION = 7;
    public static final int BASS_ERROR_ALREADY = 14;
    public static final int BASS_ERROR_NONET = 32;

    public static final int BASS_ACTIVE_STOPPED = 0;
    public static final int BASS_ACTIVE_PLAYING = 1;
    public static final int BASS_ACTIVE_STALLED = 2;
    public static final int BASS_ACTIVE_PAUSED = 3;

    public static final int BASS_CONFIG_NET_BUFFER = 12;
    public static final int BASS_CONFIG_NET_PLAYLIST = 21;
    public static final int BASS_CONFIG_NET_PREBUF_WAIT = 60;

    public static final int BASS_STREAM_AUTOFREE = 0x40000;
    public static final int BASS_STREAM_BLOCK = 0x100000;
    public static final int BASS_STREAM_STATUS = 0x800000;

    public static final int BASS_POS_BYTE = 0;
    public static final int BASS_FILEPOS_BUFFERING = 9;
    public static final int BASS_LEVEL_STEREO = 2;

    public static final int BASS_SYNC_END = 2;
    public static final int BASS_SYNC_META = 4;
    public static final int BASS_SYNC_STALL = 6;
    public static final int BASS_SYNC_DOWNLOAD = 7;
    public static final int BASS_SYNC_OGG_CHANGE = 12;

    public static final int BASS_TAG_OGG = 2;
    public static final int BASS_TAG_META = 5;
    public static final int BASS_TAG_HLS_EXTINF = 0x14000;

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    public static class BASS_CHANNELINFO {
        public int freq;
        public int chans;
        public int flags;
        public int ctype;
    }

    private static final class Sync {
        final int handle;
        final int type;
        final SYNCPROC proc;
        final Object user;

        Sync(int handle, int type, SYNCPROC proc, Object user) {
            this.handle = handle;
            this.type = type;
            this.proc = proc;
            this.user = user;
        }
    }

    /** One stream; every field is guarded by LOCK. */
    private static final class Stream {
        final MediaPlayer player = new MediaPlayer();
        final int flags;
        int handle;
        int state = BASS_ACTIVE_STOPPED; // STOPPED, PLAYING or PAUSED; STALLED is derived
        boolean stalled;
        boolean freed;
        int bufferedPercent = -1;
        String meta;
        HttpURLConnection icy;
        final List<Sync> syncs = new ArrayList<>();

        Stream(int flags) {
            this.flags = flags;
        }

        boolean live() {
            return (flags & BASS_STREAM_BLOCK) != 0;
        }
    }

    private static final Object LOCK = new Object();
    private static final Map<Integer, Stream> STREAMS = new HashMap<>();
    private static boolean initialized;
    private static int nextHandle = 1;
    private static int nextSync = 1;
    private static volatile int error = BASS_OK;

    /**
     * The device, freq and flags arguments are ignored and only a flag is set, whereas BASS opens
     * the given output device with them.
     */
    public static boolean BASS_Init(int device, int freq, int flags) {
        synchronized (LOCK) {
            if (initialized) {
                error = BASS_ERROR_ALREADY;
                return false;
            }
            initialized = true;
            error = BASS_OK;
            return true;
        }
    }

    public static boolean BASS_Free() {
        List<Stream> all;
        synchronized (LOCK) {
            all = new ArrayList<>(STREAMS.values());
            for (Stream s : all) {
                markFreed(s);
            }
            STREAMS.clear();
            initialized = false;
            error = BASS_OK;
        }
        for (Stream s : all) {
            close(s);
        }
        return true;
    }

    /** Last error of BASS_Init, BASS_StreamCreateURL or BASS_ChannelSetPosition (0 = OK). */
    public static int BASS_ErrorGetCode() {
        return error;
    }

    /**
     * Every option and value is ignored and true is returned, so settings such as the net buffer
     * or playlist handling have no effect here, unlike in BASS.
     */
    public static boolean BASS_SetConfig(int option, int value) {
        return true;
    }

    /**
     * Always returns 0 without setting an error code; in BASS a 0 return means failure and
     * BASS_ErrorGetCode tells why.
     */
    public static int BASS_PluginLoad(String file, int flags) {
        return 0; // no native plugins here
    }

    /** Blocks while the MediaPlayer prepares; returns 0 on failure. */
    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc,
                                           Object user) {
        // The offset, proc and user arguments are ignored, so the DOWNLOADPROC never receives
        // downloaded data, unlike in BASS, which hands the stream's data to it as it arrives.
        final Stream s = new Stream(flags);
        s.player.setOnCompletionListener(mp -> ended(s));
        s.player.setOnErrorListener((mp, what, extra) -> {
            ended(s);
            return true;
        });
        s.player.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START
                    || what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                int data = what == MediaPlayer.MEDIA_INFO_BUFFERING_START ? 0 : 1;
                List<Sync> fire;
                synchronized (LOCK) {
                    s.stalled = data == 0;
                    fire = syncs(s, BASS_SYNC_STALL);
                }
                fire(s, fire, data);
            }
            return true;
        });
        s.player.setOnBufferingUpdateListener((mp, percent) -> {
            synchronized (LOCK) {
                s.bufferedPercent = percent;
            }
        });
        try {
            s.player.setDataSource(url);
            s.player.prepare();
        } catch (IOException | RuntimeException e) {
            synchronized (LOCK) {
                s.freed = true;
            }
            s.player.release();
            error = e instanceof UnknownHostException || e instanceof ConnectException
                    ? BASS_ERROR_NONET : BASS_ERROR_FILEOPEN;
            return 0;
        }
        synchronized (LOCK) {
            s.handle = nextHandle++;
            STREAMS.put(s.handle, s);
            error = BASS_OK;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            Thread reader = new Thread(() -> readIcy(s, url), "BASS-ICY-" + s.handle);
            reader.setDaemon(true);
            reader.start();
        }
        return s.handle;
    }

    public static int BASS_ChannelIsActive(int handle) {
        synchronized (LOCK) {
            Stream s = STREAMS.get(handle);
            if (s == null) return BASS_ACTIVE_STOPPED;
            return s.state == BASS_ACTIVE_PLAYING && s.stalled ? BASS_ACTIVE_STALLED : s.state;
        }
    }

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        synchronized (LOCK) {
            Stream s = STREAMS.get(handle);
            if (s == null) return false;
            try {
                if (restart && !s.live()) s.player.seekTo(0);
                if (s.state != BASS_ACTIVE_PLAYING) s.player.start();
            } catch (IllegalStateException e) {
                return false;
            }
            s.state = BASS_ACTIVE_PLAYING;
            return true;
        }
    }

    public static boolean BASS_ChannelPause(int handle) {
        synchronized (LOCK) {
            Stream s = STREAMS.get(handle);
            if (s == null || s.state != BASS_ACTIVE_PLAYING) return false;
            try {
                s.player.pause();
            } catch (IllegalStateException e) {
                return false;
            }
            s.state = BASS_ACTIVE_PAUSED;
            return true;
        }
    }

    /** The app's streams are all AUTOFREE, so stopping also frees the handle. */
    public static boolean BASS_ChannelStop(int handle) {
        // Any stream is freed here, AUTOFREE or not, whereas BASS frees a stopped stream only when
        // it was created with BASS_STREAM_AUTOFREE.
        return free(handle);
    }

    public static boolean BASS_StreamFree(int handle) {
        return free(handle);
    }

    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc,
                                          Object user) {
        synchronized (LOCK) {
            Stream s = STREAMS.get(handle);
            if (s == null) return 0;
            // The param argument is ignored and the type must match exactly, so a type combined
            // with sync flags such as mixtime or onetime never fires here; BASS reads those flags
            // from the type.
            Sync sync = new Sync(nextSync++, type, proc, user);
            s.syncs.add(sync);
            return sync.handle;
        }
    }

    /** BASS_TAG_META: the last ICY metadata text as sent, or null. Other tags: null. */
    public static Object BASS_ChannelGetTags(int handle, int tags) {
        synchronized (LOCK) {
            Stream s = STREAMS.get(handle);
            return s != null && tags == BASS_TAG_META ? s.meta : null;
        }
    }

    public static long BASS_ChannelGetLength(int handle, int mode) {
        synchronized (LOCK) {
            Stream s = STREAMS.get(handle);
            if (s == null || s.live()) return -1;
            try {
                int duration = s.player.getDuration();
                return duration > 0 ? duration : -1;
            } catch (IllegalStateException e) {
                return -1;
            }
        }
    }

    public static long BASS_ChannelGetPosition(int handle, int mode) {
        synchronized (LOCK) {
            Stream s = STREAMS.get(handle);
            if (s == null) return -1;
            try {
                return s.player.getCurrentPosition();
            } catch (IllegalStateException e) {
                return -1;
            }
        }
    }

    public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
        return pos / 1000.0;
    }

    public static long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        return (long) (pos * 1000);
    }

    public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        synchronized (LOCK) {
            Stream s = STREAMS.get(handle);
            if (s == null) {
                error = BASS_ERROR_HANDLE;
                return false;
            }
            try {
                int duration = s.player.getDuration();
                if (s.live() || pos < 0 || duration <= 0 || pos > duration) {
                    error = BASS_ERROR_POSITION;
                    return false;
                }
                s.player.seekTo((int) pos);
            } catch (IllegalStateException e) {
                error = BASS_ERROR_POSITION;
                return false;
            }
            error = BASS_OK;
            return true;
        }
    }

    /** Mode 9 (BASS_FILEPOS_BUFFERING): percent still to buffer, 0 when unknown. */
    public static long BASS_StreamGetFilePosition(int handle, int mode) {
        synchronized (LOCK) {
            Stream s = STREAMS.get(handle);
            // Every mode other than BASS_FILEPOS_BUFFERING gives -1 here, whereas BASS also
            // reports positions such as current, download and end.
            if (s == null || mode != BASS_FILEPOS_BUFFERING) return -1;
            return s.bufferedPercent < 0 ? 0 : 100 - s.bufferedPercent;
        }
    }

    public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        synchronized (LOCK) {
            Stream s = STREAMS.get(handle);
            if (s == null || info == null) return false;
            // Only flags is filled in; freq, chans and ctype keep whatever the caller put there,
            // whereas BASS fills them with the stream's format.
            info.flags = s.flags;
            return true;
        }
    }

    /** No audio data is visible here, so the levels are always zero. */
    public static boolean BASS_ChannelGetLevelEx(int handle, float[] levels, float length,
                                                 int flags) {
        synchronized (LOCK) {
            if (!STREAMS.containsKey(handle)) return false;
        }
        if (levels != null) Arrays.fill(levels, 0f);
        return true;
    }

    /** Completion or error: a live stream's download ends first, then the channel ends. */
    private static void ended(Stream s) {
        List<Sync> download;
        List<Sync> end;
        synchronized (LOCK) {
            if (s.freed) return;
            s.state = BASS_ACTIVE_STOPPED;
            s.stalled = false;
            download = s.live() ? syncs(s, BASS_SYNC_DOWNLOAD) : new ArrayList<Sync>();
            end = syncs(s, BASS_SYNC_END);
        }
        fire(s, download, 0);
        fire(s, end, 0);
        if ((s.flags & BASS_STREAM_AUTOFREE) != 0) free(s.handle);
    }

    private static boolean free(int handle) {
        Stream s;
        synchronized (LOCK) {
            s = STREAMS.remove(handle);
            if (s == null) return false;
            markFreed(s);
        }
        close(s);
        return true;
    }

    private static void markFreed(Stream s) {
        s.freed = true;
        s.state = BASS_ACTIVE_STOPPED;
        s.syncs.clear();
    }

    private static void close(Stream s) {
        try {
            s.player.stop();
        } catch (IllegalStateException ignored) {
            // not started or in error: release is enough
        }
        s.player.release();
        HttpURLConnection icy;
        synchronized (LOCK) {
            icy = s.icy;
        }
        if (icy != null) icy.disconnect(); // unblocks the ICY reader
    }

    private static List<Sync> syncs(Stream s, int type) {
        List<Sync> list = new ArrayList<>();
        for (Sync sync : s.syncs) {
            if (sync.type == type) list.add(sync);
        }
        return list;
    }

    private static void fire(Stream s, List<Sync> list, int data) {
        for (Sync sync : list) {
            sync.proc.SYNCPROC(sync.handle, s.handle, data, sync.user);
        }
    }

    /**
     * Reads ICY metadata on its own connection: icy-metaint audio bytes, one length byte L, then
     * L*16 bytes of metadata, repeated. Fires the META syncs when the text changes.
     */
    private static void readIcy(Stream s, String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestProperty("Icy-MetaData", "1");
            c.setConnectTimeout(15000);
            synchronized (LOCK) {
                if (s.freed) return;
                s.icy = c;
            }
            int metaint = c.getHeaderFieldInt("icy-metaint", 0);
            if (metaint <= 0) return;
            DataInputStream in = new DataInputStream(c.getInputStream());
            byte[] audio = new byte[metaint];
            while (true) {
                in.readFully(audio);
                int length = in.read() * 16;
                if (length < 0) return;
                byte[] meta = new byte[length];
                in.readFully(meta);
                int n = length;
                while (n > 0 && meta[n - 1] == 0) n--;
                String text = new String(meta, 0, n, StandardCharsets.UTF_8);
                List<Sync> fire;
                synchronized (LOCK) {
                    if (s.freed) return;
                    if (length == 0 || text.equals(s.meta)) continue;
                    s.meta = text;
                    fire = syncs(s, BASS_SYNC_META);
                }
                fire(s, fire, 0);
            }
        } catch (IOException e) {
            // connection closed, refused, or the stream was freed
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
