/*
 * Plays a muted, looping video from a theme asset as the live background. loadScheme reads the
 * <video> element's position, size and source, picks one source at random from a "|"-separated
 * list, and opens that asset; resolvePercentSizes turns any percent values into pixels once a
 * reference size is known. resume builds a new MediaPlayer on the inherited holder and prepares it
 * asynchronously; onPrepared fixes the surface size, starts the player and seeks to the saved
 * position, and onSeekComplete notifies the VideoStartListener. pause saves the position and
 * releases the player, and dispose releases it and closes the asset.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.prinedex.theme.liveback2d.util.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 동영상을 재생하는 기능을 수행한다. 
 * 
 */
public final class VideoLivebackDrawer extends LivebackType implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * Created in startPlayback and released and nulled by pause and dispose, so a player exists
     * only from resume until the next pause or dispose.
     */
    private MediaPlayer player = null; // MediaPlayer 객체
    /**
     * Opened by loadScheme and kept open across pause and resume so that each new player can read
     * from it.
     */
    private AssetFileDescriptor videoFile; // 비디오 파일
    /**
     * Each flag tells whether the matching field is a pixel value or must be recomputed from its
     * percent field by resolvePercentSizes.
     */
    private boolean xIsPercent = false; // x부분에 퍼센트 사용시 체크 
    private boolean yIsPercent = false; // y부분에 퍼센트 사용시 체크 
    private boolean widthIsPercent = false; // width부분에 퍼센트 사용시 체크 
    private boolean heightIsPercent = false; // height부분에 퍼센트 사용시 체크 
    private int xPercent; // x부분의 퍼센트 값 
    private int yPercent; // y부분의 퍼센트 값 
    private int widthPercent; // w부분의 퍼센트 값
    private int heightPercent; // h부분의 퍼센트 값 
    private int width; // 가로크기
    private int height; // 세로크기
    private int x; // x위치
    private int y; // y위치
    /**
     * Set by pause from a playing player and applied by onPrepared through seekTo; it starts at 0,
     * so the first playback begins at the start.
     */
    private int resumePosition = 0; // 비디오 재생 위치 보관
    private VideoStartListener startListener;

    public VideoLivebackDrawer(Context context) {
        super(context);
        name = "video";
    }

    public final void setStartListener(VideoStartListener l) {
        startListener = l;
    }

    /**
     * 퍼센트로 지정된 위치와 크기를 주어진 가로, 세로 크기를 기준으로 계산한다.
     * 
     * @param width 기준 가로값
     * @param height 기준 세로값
     */
    public final void resolvePercentSizes(int width, int height) {
        // The parameters shadow the fields: width and height here are the reference size, and
        // this.width and this.height belong to the video. For example, x="25%" against a width of
        // 720 gives (int)(25 / 100.0 * 720) = 180, while plain pixel values are left as they are.
        if (widthIsPercent || heightIsPercent || xIsPercent || yIsPercent) {
            if (xIsPercent) x = (int) (xPercent / 100.0f * width);
            if (yIsPercent) y = (int) (yPercent / 100.0f * height);
            if (widthIsPercent) this.width = (int) (widthPercent / 100.0f * width);
            if (heightIsPercent) this.height = (int) (heightPercent / 100.0f * height);
        }
    }

    private int getWidth() {
        return width;
    }

    private int getHeight() {
        return height;
    }

    /**
     * A percent-specified x or y stays at its default of 0 until resolvePercentSizes runs.
     */
    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    @Override
    public final void prepare() {

    }

    private void startPlayback() {
        // Without a loaded videoFile nothing happens and no player is made.
        if (videoFile != null) {
            if (player == null) {
                player = new MediaPlayer();
            }

            // reset puts a reused or new player into the idle state that setDataSource requires.
            player.reset();
            try {
                player.setDataSource(videoFile.getFileDescriptor(), videoFile.getStartOffset(),
                        videoFile.getLength());
                // Sound is muted and looping is on, so the video repeats silently for as long as
                // the player lives.
                player.setVolume(0, 0);
                player.setLooping(true);
                player.setDisplay(holder);
                player.setOnPreparedListener(this);
                player.setOnSeekCompleteListener(this);
                // prepareAsync returns at once, and start-up continues in onPrepared.
                player.prepareAsync();

            } catch (Exception e) {
                // A failure during setup is only printed, and nothing plays because the prepare
                // step was not reached or did not succeed.
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void pause() {
        super.pause();

        if (player != null) {
            // The position is saved only while playing, so a player that is still preparing keeps
            // the earlier resumePosition for the next resume.
            if (player.isPlaying()) {
                resumePosition = player.getCurrentPosition();
                player.stop();
            }

            // The player is released instead of kept, so resume always builds a new one.
            player.setDisplay(null);
            player.release();
            player = null;
        }
    }

    @Override
    public final void resume() {
        super.resume();

        // A new player is prepared from the stored file descriptor, which stays open until
        // dispose.
        startPlayback();
    }
    
    @Override
    public final void dispose() {
        if (player != null) {
            // A player still preparing, or one whose source failed, cannot be stopped; release
            // ends it in any state.
            if (player.isPlaying()) {
                player.stop();
            }

            player.setDisplay(null);
            player.release();
            player = null;
        }

        // The descriptor is closed after the player is released, so that no player is still
        // reading from it.
        if (videoFile != null) {
            try {
                videoFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            videoFile = null;
        }
    }

    @Override
    public final boolean loadScheme(XmlPullParser xpp, ThemePackage tp) {
        // tagList is a stack of open element names, seeded with the element the parser currently
        // stands on. Only <video> is pushed, so the end tag of any other nested element fails the
        // match at END_TAG, and the method returns the error result.
        ArrayList tagList = new ArrayList();
        String prefix = xpp.getName();
        Log.i("LivebackScheme", "[VideoLivebackDrawer.loadScheme]<" + prefix + ">");
        tagList.add(prefix);

        try {
            do {
                // The current event is handled before next is called, so the opening tag named
                // prefix is seen first.
                final int eventType = xpp.getEventType();
                String tagName = xpp.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        final String outerTag = (String) tagList.get(tagList.size() - 1);
                        if (tagName.equals("video")) {
                            // A <video> element is accepted only directly inside <liveback>.
                            if (!outerTag.equals("liveback")) {
                                return LivebackLog.logErrorAtLine("invalid scheme", xpp.getLineNumber());
                            }
                            int count = xpp.getAttributeCount();
                            for (int i = 0; i < count; i++) {
                                String name = xpp.getAttributeName(i);
                                String value = xpp.getAttributeValue(i);

                                if (name.equals("x")) {
                                    // A value with "%" such as "50" followed by "%" stores 50 as a
                                    // percent and sets the flag, while a plain number such as
                                    // "120" is taken as pixels and clears the flag; width, height
                                    // and y follow the same rule.
                                    if (value.contains("%")) {
                                        this.xIsPercent = true;
                                        this.xPercent = Integer.parseInt(value.substring(0, value
                                                .indexOf("%")));
                                    } else {
                                        this.xIsPercent = false;
                                        this.x = Integer.parseInt(value);
                                    }
                                } else if (name.equals("y")) {
                                    if (value.contains("%")) {
                                        this.yIsPercent = true;
                                        this.yPercent = Integer.parseInt(value.substring(0, value
                                                .indexOf("%")));
                                    } else {
                                        this.yIsPercent = false;
                                        this.y = Integer.parseInt(value);
                                    }
                                } else if (name.equals("src")) {
                                    if (value == null) {
                                        return LivebackLog.logErrorAtLine("invalid attribute value : src must be declared",
                                                xpp.getLineNumber());
                                    }
                                    
                                    ArrayList list = new ArrayList();
                                    // src may list several asset names separated by "|"; if no
                                    // token is found, the whole value is kept as the only choice.
                                    StringTokenizer tokenizer = new StringTokenizer(value, "|");
                                    if (tokenizer.hasMoreTokens()) {
                                        while (tokenizer.hasMoreTokens()) {
                                            list.add(tokenizer.nextToken());
                                        }
                                    } else {
                                        list.add(value);
                                    }
                                    
                                    // Math.round(random * (n - 1)) gives an index from 0 to n - 1.
                                    // With three names, the middle one is chosen when the product
                                    // falls in [0.5, 1.5), which is about half the time, and each
                                    // end name about a quarter of the time.
                                    value = (String)list.get((int)Math.round(Math.random() * (list.size() - 1)));
                                    videoFile = tp.openAsset(value);
                                    // If openAsset finds no asset, parsing stops with a not-found
                                    // error.
                                    if (videoFile == null) {
                                        return LivebackLog.logErrorAtLine("resource not found : " + value, xpp
                                                .getLineNumber());
                                    }
                                } else if (name.equals("width")) {
                                    if (value.contains("%")) {
                                        this.widthIsPercent = true;
                                        this.widthPercent = Integer.parseInt(value.substring(0,
                                                value.indexOf("%")));
                                    } else {
                                        this.widthIsPercent = false;
                                        this.width = Integer.parseInt(value);
                                    }
                                } else if (name.equals("height")) {
                                    if (value.contains("%")) {
                                        this.heightIsPercent = true;
                                        this.heightPercent = Integer.parseInt(value.substring(0,
                                                value.indexOf("%")));
                                    } else {
                                        this.heightIsPercent = false;
                                        this.height = Integer.parseInt(value);
                                    }
                                } else {
                                    // An unknown attribute is logged but parsing goes on, and the
                                    // logger's result is ignored.
                                    LivebackLog.logErrorAtLine("unknown attribute " + name, xpp.getLineNumber());
                                }
                            }

                            Log.i("LivebackScheme", "[VideoLivebackDrawer.loadScheme]<" + tagName + ">");
                            // video is pushed so that its matching END_TAG pops it.
                            tagList.add(tagName);
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        final String outerTag = (String) tagList.get(tagList.size() - 1);
                        Log.i("LivebackScheme", "[VideoLivebackDrawer.loadScheme]</" + xpp.getName() + ">");
                        // Each end tag must match the top of the stack, which is then popped; the
                        // seeded prefix is popped by the end tag of the enclosing element.
                        if (!outerTag.equals(xpp.getName())) {
                            Log.i("LivebackScheme", "[VideoLivebackDrawer.loadScheme]loadScheme : not match tag!");
                            return LivebackLog.logErrorAtLine("invalid scheme", xpp.getLineNumber());
                        }
                        tagList.remove(tagList.size() - 1);
                        break;
                    }
                }
            } while (xpp.next() != XmlPullParser.END_DOCUMENT);
        } catch (XmlPullParserException e) {
            // Parser and I/O errors are printed and turned into the logError result instead of
            // being thrown further.
            e.printStackTrace();

            return LivebackLog.logError("unknown error");
        } catch (IOException e) {
            e.printStackTrace();

            return LivebackLog.logError("unknown error");
        }

        tagList.clear();
        // Reaching the end of the document with every end tag matched counts as success.
        return true;
    }

    @Override
    public final void setOffset(float offset) {
        super.setOffset(offset);
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        // The surface buffer takes the video's size before playback starts, so resolvePercentSizes
        // must already have run for percent sizes to apply.
        holder.setFixedSize(width, height);

        player.start();
        // The seek comes after start, so playback resumes at resumePosition (0 on the first
        // start); when the seek completes, onSeekComplete is called.
        player.seekTo(resumePosition);
    }

    private void startPreparedPlayer() {
        holder.setFixedSize(width, height);

        player.start();
        player.seekTo(resumePosition);
    }

    @Override
    public final void onSeekComplete(MediaPlayer mp) {
        // The listener is told once the seek issued in onPrepared has finished, meaning the video
        // is now playing from the resumed position.
        if (startListener != null) startListener.onVideoStarted();
    }

    
    /**
     * 재생 위치 탐색이 끝나 재생이 시작됨을 알려주는 Listener
     * 
     */
    public interface VideoStartListener {
        public void onVideoStarted();
    }
}
