/*
 * Checks two custom views and the app's Glide setup under Robolectric. image() builds an
 * AspectRatioImageView from an attribute set and a ShapeDrawable of chosen intrinsic size, and
 * measure() runs a measure pass and returns the result as "WxH", so each size assertion reads as
 * one string. The other tests attach a DetachingRecyclerView to an activity and then replace it,
 * and decode a JPEG through Glide on a separate thread.
 */
package com.dormevan.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;


@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * match goes to aspectMatch, e.g. "width|height"; a widthRatio also ties the view to the
     * ancestor with id audio_root as the reference for its width cap.
     */
    private AspectRatioImageView image(String match, String widthRatio, int drawableWidth, int drawableHeight) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (match != null) {
            attrs.addAttribute(R.attr.aspectMatch, match);
        }
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio);
            attrs.addAttribute(R.attr.referenceView, "@id/audio_root");
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        // The ShapeDrawable reports the intrinsic size set here, which gives the view a known
        // ratio to keep.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(View view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void styleableIndicesMatchWhatTheViewReads() {
        // Pins the indices at which the view reads its attributes; a change to the attribute set
        // that shifts them fails here.
        assertEquals(0, R.styleable.AspectRatioImageView_aspectMatch);
        assertEquals(1, R.styleable.AspectRatioImageView_heightRatio);
        assertEquals(2, R.styleable.AspectRatioImageView_referenceView);
        assertEquals(3, R.styleable.AspectRatioImageView_widthRatio);
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawablesRatio() {
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int atMost1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        // Both sides: the smaller scale, 0.5, makes 600x400 fit in 300x300.
        assertEquals("300x200", measure(image("width|height", null, 600, 400), exactly300, exactly300));
        // Only the width is fixed: scale 300/600 = 0.5 gives 300x200, within the 1000 height
        // limit.
        assertEquals("300x200", measure(image("width", null, 600, 400), exactly300, atMost1000));
        // Only the height is fixed: 300/400 = 0.75 gives 450x300.
        assertEquals("450x300", measure(image("height", null, 600, 400), atMost1000, exactly300));
        // Without aspectMatch the drawable's own 600x400 fits within both AT_MOST limits.
        assertEquals("600x400", measure(image(null, null, 600, 400), atMost1000, atMost1000));
        AspectRatioImageView sizeless = image("width|height", null, 600, 400);
        // A ColorDrawable has no intrinsic size, so there is no ratio to keep and the view takes
        // the exact 300x300.
        sizeless.setImageDrawable(new ColorDrawable(0xff3f51b5));
        assertEquals("300x300", measure(sizeless, exactly300, exactly300));
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsReferenceAncestor() {
        FrameLayout reference = new FrameLayout(context);
        reference.setId(R.id.audio_root);
        // The reference is never measured here; its width of 400 is given only through these
        // layout params.
        reference.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        AspectRatioImageView view = image("width|height", "0.5", 600, 400);
        reference.addView(view);
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        // 400 x 0.5 caps the width at 200, so the scale is 1/3.
        assertEquals("200x133", measure(view, exactly300, exactly300));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new Audio573050.TrackAdapter(null, java.util.Collections.<AudioItem>emptyList()));
        // Setting a new content view next detaches the list, and the detach clears its adapter.
        activity.setContentView(list);
        assertNotNull(list.getAdapter());
        activity.setContentView(new View(activity));
        assertNull(list.getAdapter());
    }

    @Test
    public void glideDecodesImagesAsArgb8888() throws Exception {
        // An opaque JPEG, which Glide's default format decodes as RGB_565.
        File jpeg = new File(context.getCacheDir(), "cover.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // into(8, 8) returns a future whose get() blocks until the decode ends, so get() is called
        // on its own thread.
        FutureTarget<Bitmap> target = Glide.with(context).load(jpeg).asBitmap().into(8, 8);
        Bitmap[] bitmap = new Bitmap[1];
        Thread thread = new Thread(() -> {
            try {
                bitmap[0] = target.get();
            } catch (Exception e) {
                // A failed load ends the worker thread with an unchecked exception, leaving
                // bitmap[0] unset.
                throw new IllegalStateException(e);
            }
        });
        thread.start();
        // Keeps the test thread driving AndroidHost until the worker thread has finished.
        new AndroidHost().runUntil(() -> !thread.isAlive());
        assertEquals(Bitmap.Config.ARGB_8888, bitmap[0].getConfig());
    }
}
