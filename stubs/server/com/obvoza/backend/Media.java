/*
 * The backend stand-in's media, made at start from the data file's "media" section: HLS
 * playlists with placeholder MPEG-TS segments (timed ID3 metadata only) under /media/hls,
 * solid-colour PNG images under /media/img, and offline-package audio under /media/offline (a
 * short WAV tone, encrypted as the app's offline player decodes it). Playlists, segments and offline audio open
 * only with a token that video_get_token or a package download handed out for them; images are
 * open.
 */
package com.obvoza.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

class Media {
    /** The app's res/values/strings.xml audio_aes_key and audio_aes_iv (the offline audio format). */
    private static final String AUDIO_AES_KEY = "zenAudioKey16Byt";
    private static final String AUDIO_AES_IV = "zenAudioIv16Byte";
    private static final int SEGMENT_SECONDS = 10;

    private final String base;
    private final Data data;
    /** token -> the media path (without extension) it opens. */
    private final Map<String, String> tokens = new HashMap<>();

    Media(String base, Data data) {
        this.base = base;
        this.data = data;
    }

    /** URL of the named HLS item, "" for an empty name. */
    String hls(String name) {
        return name.isEmpty() ? "" : base + "/media/hls/" + name + ".m3u8";
    }

    String image(String name) {
        return name.isEmpty() ? "" : base + "/media/img/" + name + ".png";
    }

    /** URL of the offline audio of a lesson (by lsid) or of a media item (by name), with a token of its own. */
    String offline(String name) {
        String path = "/media/offline/" + name;
        String token = BackendServer.randomText(24);
        tokens.put(token, path);
        return base + path + ".mp3?token=" + token;
    }

    /** A token for an HLS URL this server holds, else null. */
    String token(String src) throws JSONException {
        String path = path(src);
        if (!path.startsWith("/media/hls/") || !path.endsWith(".m3u8"))
            return null;
        String name = path.substring("/media/hls/".length(), path.length() - ".m3u8".length());
        if (section("hls").optJSONObject(name) == null)
            return null;
        String token = BackendServer.randomText(24);
        tokens.put(token, "/media/hls/" + name);
        return token;
    }

    /** Base64 of the PNG an image URL names, else null. */
    String imageBase64(String url) throws JSONException {
        byte[] png = path(url).startsWith("/media/img/") ? serve(path(url), "") : null;
        return png == null ? null : Base64.getEncoder().encodeToString(png);
    }

    /** The file at path, or null when it is unknown or its token does not open it. */
    byte[] serve(String path, String token) throws JSONException {
        String opens = tokens.getOrDefault(token, "");
        if (path.startsWith("/media/img/") && path.endsWith(".png")) {
            JSONObject image = section("images").optJSONObject(path.substring(11, path.length() - 4));
            return image == null ? null : png(image.optInt("width", 64), image.optInt("height", 64),
                    Integer.parseInt(image.optString("color", "#808080").substring(1), 16));
        }
        if (path.startsWith("/media/hls/") && !opens.isEmpty() && path.startsWith(opens)) {
            JSONObject item = section("hls").optJSONObject(opens.substring(11));
            int segments = Math.max(1, (item.optInt("seconds", SEGMENT_SECONDS) + SEGMENT_SECONDS - 1) / SEGMENT_SECONDS);
            String name = opens.substring(11);
            if (path.equals(opens + ".m3u8"))
                return playlist(name, segments, item.optInt("seconds", SEGMENT_SECONDS), token);
            for (int i = 0; i < segments; i++)
                if (path.equals(opens + "-" + i + ".ts"))
                    return segment(i);
            return null;
        }
        if (path.startsWith("/media/offline/") && path.equals(opens + ".mp3")) {
            JSONObject lesson = data.find("lessons", "lsid", opens.substring(15));
            JSONObject item = section("hls").optJSONObject(lesson == null ? opens.substring(15) : lesson.optString("media"));
            return item == null ? null : offlineAudio(item.optInt("seconds", 2));
        }
        return null;
    }

    static String contentType(String path) {
        if (path.endsWith(".m3u8"))
            return "application/vnd.apple.mpegurl";
        if (path.endsWith(".ts"))
            return "video/mp2t";
        if (path.endsWith(".png"))
            return "image/png";
        return "application/octet-stream";
    }

    private JSONObject section(String name) throws JSONException {
        return Data.object(Data.object(data.root, "media"), name);
    }

    private String path(String url) {
        String path = url.startsWith(base) ? url.substring(base.length()) : url;
        return path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
    }

    private static byte[] playlist(String name, int segments, int seconds, String token) {
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i < segments; i++) {
            int length = Math.min(SEGMENT_SECONDS, seconds - i * SEGMENT_SECONDS);
            text.append("#EXTINF:").append(Math.max(1, length)).append(".0,\n")
                    .append(name).append('-').append(i).append(".ts?token=").append(token).append('\n');
        }
        text.append("#EXT-X-ENDLIST\n");
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Placeholder segment i: an MPEG-TS program (PAT, PMT) whose one stream is timed ID3
     * metadata, one empty ID3 tag at the segment's start time. It carries no audio or video, so
     * a player prepares and plays it through without decoders.
     */
    private static byte[] segment(int i) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(tsPacket(0, section(new byte[]{0x00, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00, 0x00, 0x01, (byte) 0xF0, 0x00})));
        out.writeBytes(tsPacket(0x1000, section(new byte[]{0x02, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00, (byte) 0xE1, 0x00,
                (byte) 0xF0, 0x00, 0x15, (byte) 0xE1, 0x00, (byte) 0xF0, 0x00})));
        long pts = 90000L * SEGMENT_SECONDS * i;
        byte[] pes = {0x00, 0x00, 0x01, (byte) 0xBD, 0x00, 18, (byte) 0x80, (byte) 0x80, 0x05,
                (byte) (0x21 | (pts >> 29 & 0x0E)), (byte) (pts >> 22), (byte) (0x01 | (pts >> 14 & 0xFE)), (byte) (pts >> 7), (byte) (0x01 | (pts << 1 & 0xFE)),
                'I', 'D', '3', 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        out.writeBytes(tsPacket(0x100, pes));
        return out.toByteArray();
    }

    /** A PSI section, pointer field first, from its table id and the fields after section_length; CRC-32/MPEG-2 last. */
    private static byte[] section(byte[] table) {
        int length = table.length - 1 + 4;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(table[0]);
        body.write(0xB0 | length >> 8);
        body.write(length);
        body.write(table, 1, table.length - 1);
        int crc = 0xFFFFFFFF;
        for (byte b : body.toByteArray()) {
            crc ^= (b & 0xFF) << 24;
            for (int bit = 0; bit < 8; bit++)
                crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        writeBig(body, crc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    /** One 188-byte packet of the given PID starting a payload unit, padded with 0xFF. */
    private static byte[] tsPacket(int pid, byte[] payload) {
        byte[] packet = new byte[188];
        java.util.Arrays.fill(packet, (byte) 0xFF);
        packet[0] = 0x47;
        packet[1] = (byte) (0x40 | pid >> 8);
        packet[2] = (byte) pid;
        packet[3] = 0x10;
        System.arraycopy(payload, 0, packet, 4, payload.length);
        return packet;
    }

    /** Base64 text of the tone encrypted with AES/CBC/PKCS5Padding under the app's audio key and IV. */
    private static byte[] offlineAudio(int seconds) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AUDIO_AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(AUDIO_AES_IV.getBytes(StandardCharsets.UTF_8)));
            return Base64.getEncoder().encode(cipher.doFinal(wav(seconds)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 440 Hz tone: 8 kHz, 8-bit mono WAV. */
    static byte[] wav(int seconds) {
        int rate = 8000;
        int samples = rate * Math.max(1, seconds);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeLittle(out, 36 + samples, 4);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeLittle(out, 16, 4);
        writeLittle(out, 1, 2);
        writeLittle(out, 1, 2);
        writeLittle(out, rate, 4);
        writeLittle(out, rate, 4);
        writeLittle(out, 1, 2);
        writeLittle(out, 8, 2);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeLittle(out, samples, 4);
        for (int i = 0; i < samples; i++)
            out.write(128 + (int) (60 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return out.toByteArray();
    }

    private static void writeLittle(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++)
            out.write(value >> (8 * i) & 0xFF);
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < height; y++) {
                    deflate.write(0);
                    for (int x = 0; x < width; x++) {
                        deflate.write(rgb >> 16 & 0xFF);
                        deflate.write(rgb >> 8 & 0xFF);
                        deflate.write(rgb & 0xFF);
                    }
                }
            }
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            writeBig(header, width);
            writeBig(header, height);
            header.writeBytes(new byte[]{8, 2, 0, 0, 0});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        writeBig(out, body.length);
        out.writeBytes(name);
        out.writeBytes(body);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        writeBig(out, (int) crc.getValue());
    }

    private static void writeBig(ByteArrayOutputStream out, int value) {
        for (int i = 3; i >= 0; i--)
            out.write(value >> (8 * i) & 0xFF);
    }
}
