/*
 * Tests three UI pieces: AspectRatioImageView measured under its adjust flags and an optional
 * ancestor reference, DetachingRecyclerView losing its adapter when removed from its parent, and
 * the Glide module declared in the manifest with the decode format it sets. The image view helper
 * builds attributes with Robolectric and gives each view a 200 by 100 bitmap, so every expected
 * size follows from a 2:1 ratio.
 */
package com.evtenia.ringtonesnun3456;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private AspectRatioImageView imageView(String adjust, String relativeTo, String widthRatio) {
        Context context = RuntimeEnvironment.getApplication();
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust);
        // relativeTo and widthRatio are added only together, when a reference view is named.
        if (relativeTo != null) {
            builder.addAttribute(R.attr.relativeTo, relativeTo).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        view.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
        return view;
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void aspectRatioImageViewSizesFromItsFlagsAndReference() {
        AspectRatioImageView both = imageView("width|height", null, null);
        // Both sides may change: the width fills 300 and the height follows the 2:1 ratio, giving
        // 150.
        both.measure(atMost(300), atMost(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView height = imageView("height", null, null);
        // The height is the side held at 60, so the width becomes 60 × 2 = 120.
        height.measure(atMost(300), atMost(60));
        assertEquals(120, height.getMeasuredWidth());

        // Half the width of a 400 px wide ancestor caps the width, so the height follows it.
        AspectRatioImageView capped = imageView("width", "@android:id/content", "0.5");
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(android.R.id.content);
        // 400 × 0.5 gives a 200 px cap, below the 300 px allowed, so the height is 200 / 2 = 100.
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        parent.addView(capped);
        capped.measure(atMost(300), atMost(300));
        assertEquals(100, capped.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        // setup() brings the activity to resumed, so its content view is attached to a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(recycler);

        // Removing the view detaches it from the window, which is what drops the adapter.
        content.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideConfigurationIsRegisteredAndPrefersArgb8888() throws Exception {
        // Reads the Glide modules declared in the manifest metadata; exactly one is expected.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
        modules.get(0).applyOptions(RuntimeEnvironment.getApplication(), builder);
        // decodeFormat is private in GlideBuilder, so it is read by reflection after applyOptions
        // has run.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
