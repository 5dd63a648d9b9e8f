package issf.issfnews.android.folioview;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import issf.issfnews.android.R;
import issf.issfnews.android.content.delegates.IContentLifecycle.LifecycleState;
import issf.issfnews.android.content.delegates.IPlayable;
import issf.issfnews.android.content.overlays.AudioOverlayView;
import issf.issfnews.android.content.overlays.BackgroundAudioService;
import issf.issfnews.android.content.overlays.ButtonOverlayView;
import issf.issfnews.android.content.overlays.CustomVideoView;
import issf.issfnews.android.content.overlays.FullscreenVideoActivity;
import issf.issfnews.android.content.overlays.ImageOverlayView;
import issf.issfnews.android.content.overlays.VideoOverlayView;
import issf.issfnews.android.content.overlays.web.WebOverlayView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OverlaysTest
{
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    /**
     * Each overlay of the sample folio does its job when tapped or swiped (the panorama has no
     * view: OverlayFactory makes none for it).
     */
    @Test
    public void overlaysOfTheSampleWork() throws Exception
    {
        final File folioDir = Reader.copyOfSample(_folder.getRoot());
        final FolioActivity activity = Reader.openFolder(folioDir);
        final View page = activity.findViewById(R.id.folio_view);
        Reader.waitFor(activity, "page 1", () -> Reader.colorAt(page) == Reader.sampleColor("overlays/page1.png"));

        // Slideshow: it plays on by itself, its buttons show the slide shown and choose a slide,
        // and a tap on it goes to the next slide.
        final View slideshow = Reader.labelled(page, "slideshow");
        final List<ButtonOverlayView> buttons = Reader.find(page, ButtonOverlayView.class);
        final int selected = color("dot-on");
        Reader.waitFor(activity, "slide 1, its button selected",
            () -> Reader.colorAt(slideshow) == color("slide1") && Reader.colorAt(buttons.get(1)) == selected);
        Reader.waitFor(activity, "slide 2 playing on",
            () -> Reader.colorAt(slideshow) == color("slide2") && Reader.colorAt(buttons.get(2)) == selected);
        Reader.tap(buttons.get(3));
        Reader.waitFor(activity, "slide 3 chosen",
            () -> Reader.colorAt(slideshow) == color("slide3") && Reader.colorAt(buttons.get(3)) == selected);
        Reader.tap(slideshow);
        Reader.waitFor(activity, "the next slide", () -> Reader.colorAt(slideshow) == color("slide1"));

        // Image pan: a tap shows the image, a drag pans it.
        final View pan = Reader.labelled(page, "imagepan");
        Reader.tap(pan);
        Reader.waitFor(activity, "the pan image", () -> Reader.colorAt(pan) == color("pan"));
        final int panX = pan.getScrollX();
        final int[] at = new int[2];
        pan.getLocationInWindow(at);
        Reader.swipe(activity, at[0] + 80, at[1] + 60, at[0] + 20, at[1] + 20);
        assertTrue("the image pans", pan.getScrollX() > panX);

        // Image sequence: a swipe turns the frames.
        final View sequence = Reader.labelled(page, "sequence");
        assertEquals(color("frame1"), Reader.colorAt(sequence));
        sequence.getLocationInWindow(at);
        Reader.swipe(activity, at[0] + 60, at[1] + 30, at[0] + 5, at[1] + 30);
        Reader.waitFor(activity, "another frame", () -> Reader.colorAt(sequence) != color("frame1"));

        // Web overlay: a tap loads its page; once loaded, the bridge scripts go in and it shows.
        // The host gives web views no frame (WebView.setFrame goes to its missing engine), so the
        // tap is handed to the view's listener as the gesture routing would hand it.
        final WebOverlayView web = Reader.find(page, WebOverlayView.class).get(0);
        final long now = SystemClock.uptimeMillis();
        web.getOnDoubleTapListener().onSingleTapConfirmed(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        final String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(Uri.fromFile(new File(folioDir, "overlays/web/index.html")).toString(), url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("openInNewWindow"));
        Reader.waitFor(activity, "the web overlay", () -> web.getVisibility() == View.VISIBLE);

        // Hyperlink: the external-link alert, then the browser.
        final Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com/"));
        final ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browse, browser);
        Reader.tap(Reader.labelled(page, "link"));
        final AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.external_link_alert_title), shadowOf(alert).getTitle().toString());
        assertEquals(activity.getString(R.string.external_link_alert_message), shadowOf(alert).getMessage().toString());
        assertEquals(activity.getString(R.string.alert_button_yes), alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Reader.waitFor(activity, "the browser", () -> true);
        assertEquals(browse.getData(), shadowOf(activity).getNextStartedActivity().getData());

        Reader.swipe(activity, 160, 400, 160, 100);
        Reader.waitFor(activity, "page 2", () -> Reader.colorAt(page) == Reader.sampleColor("overlays/page2.png"));
        Reader.screenshot(activity, "j9-page2");

        // Multi-state: a swipe changes the state.
        final View multiState = Reader.labelled(page, "multistate");
        Reader.waitFor(activity, "state 1", () -> Reader.colorAt(multiState) == color("state1"));
        multiState.getLocationInWindow(at);
        Reader.swipe(activity, at[0] + 100, at[1] + 40, at[0] + 5, at[1] + 40);
        Reader.waitFor(activity, "state 2", () -> Reader.colorAt(multiState) == color("state2"));

        // Scrollable frame: its three stacked images, each of the frame's size in Folio.xml, are
        // drawn at the page's scale (below 1 here), and each drag of the frame's height brings
        // the next one into view.
        final View frame = Reader.labelled(page, "frame");
        assertTrue("the page is drawn below its size", frame.getWidth() < 300);
        final List<ImageOverlayView> images = Reader.find(frame, ImageOverlayView.class);
        assertEquals(3, images.size());
        for (ImageOverlayView image : images)
        {
            // Each edge is rounded to a pixel on its own.
            assertEquals(frame.getWidth(), image.getWidth(), 1);
            assertEquals(frame.getHeight(), image.getHeight(), 1);
        }
        frame.getLocationInWindow(at);
        for (String next : new String[] { "scroll-2", "scroll-3" })
        {
            Reader.drag(activity, at[0] + 60, at[1] + frame.getHeight() - 1, at[0] + 60, at[1]);
            Reader.waitFor(activity, next + " in the frame", () -> Reader.colorAt(frame) == color(next));
        }
        // The images in view follow the scroll: the first has left the frame, the last is in it.
        assertEquals(LifecycleState.NEAR, images.get(0).getLifecycleDelegate().getLifecycleState());
        assertEquals(LifecycleState.IN_VIEW, images.get(2).getLifecycleDelegate().getLifecycleState());

        // Button: its bindings go to the next state and start the audio; a tap on the audio
        // pauses it.
        final View audio = Reader.labelled(page, "audio");
        Reader.tap(Reader.labelled(page, "button"));
        Reader.waitFor(activity, "the next state and the audio playing",
            () -> Reader.colorAt(multiState) == color("state1") && Reader.colorAt(audio) == color("audio-pause"));
        Reader.tap(audio);
        Reader.waitFor(activity, "the audio paused", () -> Reader.colorAt(audio) == color("audio-play"));

        // Video: a tap plays it in the page, the next one shows its controls, whose fullscreen
        // button plays it on full screen from where it was.
        final View video = Reader.labelled(page, "video");
        final CustomVideoView inline = video.findViewById(R.id.video_videoview);
        Reader.tap(video);
        Reader.waitFor(activity, "the video playing", () -> inline.getState() == CustomVideoView.State.PLAYING
            && inline.getProgress() > 0);
        assertEquals("the video fills its overlay", video.getWidth(), inline.getWidth());
        Reader.tap(video);
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_controls).getVisibility());
        video.findViewById(R.id.video_fullscreen_button).performClick();
        final Intent fullscreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), fullscreen.getComponent().getClassName());
        final int progress = inline.getProgress();
        final FullscreenVideoActivity player = Robolectric.buildActivity(FullscreenVideoActivity.class, fullscreen).setup().get();
        final CustomVideoView full = player.findViewById(R.id.video_view);
        Reader.waitFor(player, "the video on full screen", () -> full.getState() == CustomVideoView.State.PLAYING);
        // The page hands on the position its seek bar shows, which follows the video every 250 ms.
        assertTrue("it plays on from where it was", full.getProgress() > progress / 2);
    }

    /**
     * An audio overlay set to play in the background goes on playing when the reader is left,
     * shown by a notification (layout background_audio_notification) whose stop button ends it.
     */
    @Test
    public void backgroundAudioPlaysOnUnderItsNotification() throws Exception
    {
        final File folioDir = Reader.copyOfSample(_folder.getRoot());
        final File manifest = new File(folioDir, "overlays/Folio.xml");
        Files.writeString(manifest.toPath(), Files.readString(manifest.toPath())
            .replace("source=\"media/tone.wav\"", "source=\"media/tone.wav\" background=\"true\""));
        final ActivityController<FolioActivity> reader = Robolectric.buildActivity(FolioActivity.class,
            Reader.intentFor(folioDir)).setup();
        final FolioActivity activity = reader.get();
        final View page = activity.findViewById(R.id.folio_view);
        Reader.waitFor(activity, "page 1", () -> Reader.colorAt(page) == Reader.sampleColor("overlays/page1.png"));
        Reader.swipe(activity, 160, 400, 160, 100);
        final AudioOverlayView audio = (AudioOverlayView) Reader.labelled(page, "audio");
        Reader.waitFor(activity, "page 2", () -> Reader.colorAt(page) == Reader.sampleColor("overlays/page2.png"));
        Reader.tap(audio);
        Reader.waitFor(activity, "the audio playing", () -> Reader.colorAt(audio) == color("audio-pause"));

        final Application application = RuntimeEnvironment.getApplication();
        final ServiceController<BackgroundAudioService> service = Robolectric.buildService(BackgroundAudioService.class,
            shadowOf(application).getNextStartedService()).create().startCommand(0, 1);
        final Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(R.layout.background_audio_notification, notification.contentView.getLayoutId());
        final View shown = notification.contentView.apply(application, new FrameLayout(application));
        assertEquals("Overlays", ((TextView) shown.findViewById(R.id.background_audio_notification_line1)).getText().toString());

        activity.finish();
        reader.pause().stop().destroy();
        assertEquals(IPlayable.PlayState.PLAYING, audio.getPlayDelegate().getPlayState());

        shown.findViewById(R.id.background_audio_notification_button_stop).performClick();
        service.withIntent(shadowOf(application).getNextStartedService()).startCommand(0, 2);
        assertEquals(IPlayable.PlayState.RESET, audio.getPlayDelegate().getPlayState());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * A started video ends its action only when it has played to its end, so the sequence goes
     * on then.
     */
    @Test
    public void aSequenceGoesOnOnceTheVideoItStartedHasEnded() throws Exception
    {
        final FolioActivity activity = openPageTwoWithTheButtonDoing(
            "<group type=\"sequence\"><start target=\"video\"/><nextState target=\"multistate\"/></group>");
        final View page = activity.findViewById(R.id.folio_view);
        final View multiState = Reader.labelled(page, "multistate");
        final VideoOverlayView video = (VideoOverlayView) Reader.labelled(page, "video");
        final CustomVideoView inline = video.findViewById(R.id.video_videoview);
        Reader.waitFor(activity, "state 1 and the video in view", () -> Reader.colorAt(multiState) == color("state1")
            && video.getLifecycleDelegate().getLifecycleState() == LifecycleState.IN_VIEW);

        Reader.tap(Reader.labelled(page, "button"));
        Reader.waitFor(activity, "the video playing", () -> inline.getState() == CustomVideoView.State.PLAYING);
        assertEquals(color("state1"), Reader.colorAt(multiState));
        Reader.waitFor(activity, "the next state once the video has ended", () -> Reader.colorAt(multiState) == color("state2"));
    }

    /**
     * A sequence goes on only once its parallel group has ended.
     */
    @Test
    public void aSequenceGoesOnOnlyAfterItsParallelGroupHasEnded() throws Exception
    {
        final FolioActivity activity = openPageTwoWithTheButtonDoing(
            "<group type=\"sequence\"><group type=\"parallel\"><sleep duration=\"3000\"/><start target=\"audio\"/></group>"
                + "<nextState target=\"multistate\"/></group>");
        final View page = activity.findViewById(R.id.folio_view);
        final View multiState = Reader.labelled(page, "multistate");
        final View audio = Reader.labelled(page, "audio");
        Reader.waitFor(activity, "state 1", () -> Reader.colorAt(multiState) == color("state1"));

        Reader.tap(Reader.labelled(page, "button"));
        Reader.waitFor(activity, "the audio playing", () -> Reader.colorAt(audio) == color("audio-pause"));
        assertEquals("the sequence waits for its group", color("state1"), Reader.colorAt(multiState));
        Reader.waitFor(activity, "the next state after the group", () -> Reader.colorAt(multiState) == color("state2"));
    }

    /**
     * The sample's overlays page, its button's click doing the given bindings, opened at page 2.
     */
    private FolioActivity openPageTwoWithTheButtonDoing(String bindings) throws Exception
    {
        final File folioDir = Reader.copyOfSample(_folder.getRoot());
        final File manifest = new File(folioDir, "overlays/Folio.xml");
        Files.writeString(manifest.toPath(), Files.readString(manifest.toPath()).replace(
            "<group type=\"parallel\">\n            <nextState target=\"multistate\"/>\n            <start target=\"audio\"/>\n          </group>",
            bindings));
        final FolioActivity activity = Reader.openFolder(folioDir);
        final View page = activity.findViewById(R.id.folio_view);
        Reader.waitFor(activity, "page 1", () -> Reader.colorAt(page) == Reader.sampleColor("overlays/page1.png"));
        Reader.swipe(activity, 160, 400, 160, 100);
        Reader.waitFor(activity, "page 2", () -> Reader.colorAt(page) == Reader.sampleColor("overlays/page2.png"));
        return activity;
    }

    private static int color(String image)
    {
        return Reader.sampleColor("overlays/img/" + image + ".png");
    }
}
