/*
 * A compound LinearLayout that inflates a ViewPager with a circle indicator, shows one page per
 * image URL and moves through the pages on its own. setImages builds the SliderImage list and a
 * new SliderAdapter, links the indicator, and then starts a Timer. The timer's task posts each
 * page change to a Handler, so the change runs on the thread that called setImages. The timer is
 * replaced on each setImages call and cancelled when the view leaves the window.
 */
package app.eltalin.pro.gamezone;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.eltalin.pro.R;
import app.eltalin.pro.inc.RequestManager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import me.relex.circleindicator.CircleIndicator;

/**
 * Sliding image animation
 */
public class TournamentImageSlider extends LinearLayout {

    /**
     * This is the context from construction, passed on to each SliderAdapter for inflation and
     * image loading.
     */
    private Context context;
    private ViewPager pager;
    private CircleIndicator indicator;
    /**
     * Index of the next page to show, shared by all timer runs. setImages does not reset it.
     */
    private int currentPage = 0;
    private int pageCount = 0;
    private Timer swipeTimer;

    public TournamentImageSlider(Context context) {
        super(context);
        // All four constructors go through setup, so pager and indicator exist whichever one the
        // inflater calls.
        setup(context);
    }

    public TournamentImageSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public TournamentImageSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    public TournamentImageSlider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup(context);
    }

    /**
     * Builds one SliderImage per URL in array order; a null array throws. Each call replaces the
     * timer of the one before.
     */
    public void setImages(String description, String[] imageUrls, OnImageClickListener listener) {
        ArrayList<SliderImage> images = new ArrayList<SliderImage>();

        for (int i = 0; i < imageUrls.length; i++) {
            String url = imageUrls[i];
            SliderImage image = new SliderImage();
            image.setUrl(url);
            images.add(image);
        }

        final SliderAdapter adapter = new SliderAdapter(context, description, images, listener);
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);
        // The indicator observes the adapter so that its dots follow changes in the data.
        adapter.registerDataSetObserver(indicator.getDataSetObserver());

        // pageCount is the wrap point for the auto-advance below.
        pageCount = images.size();

        /*
        After setting the adapter use the timer
        */
        final Handler handler = new Handler();
        final Runnable Update = new Runnable() {
            @Override
            public void run() {
                // With 3 pages the runs show 0, 1, 2. Then currentPage is 3, equals pageCount and
                // resets, so the next run shows 0 again.
                if (currentPage == pageCount) {
                    currentPage = 0;
                }
                // The post-increment shows the current index and then moves it on for the next
                // run.
                pager.setCurrentItem(currentPage++, true);
            }
        };

        if (swipeTimer != null) {
            swipeTimer.cancel();
        }
        swipeTimer = new Timer();
        // The first advance comes 3000 ms after setup and then every 5000 ms. The task runs on the
        // Timer's own thread, which is why it only posts to the handler.
        swipeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(Update);
            }
        }, 3000, 5000);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops further timer runs, but an Update already posted to the handler may
        // still run.
        if (swipeTimer != null) {
            swipeTimer.cancel();
        }
        super.onDetachedFromWindow();
    }

    public interface OnImageClickListener {
        void onImageClick(SliderImage image);
    }

    public static class SliderImage {

        /**
         * The field is package-private, so code in the same package can read or set it without the
         * accessors.
         */
        String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    private void setup(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to this view, so the pager and indicator become its children and
        // findViewById on this view can find them.
        inflater.inflate(R.layout.featured_image_slider, this, true);

        //Initializing view pager
        pager = findViewById(R.id.pager);

        //Initializing Circle Page Indicator (page dots)
        indicator = findViewById(R.id.indicator);

    }

    public class SliderAdapter extends PagerAdapter {

        Context context;
        ArrayList<SliderImage> items = null;
        OnImageClickListener listener;
        String description;

        public SliderAdapter(Context context, String description, ArrayList<SliderImage> items, OnImageClickListener listener) {
            this.items = items;
            this.listener = listener;
            this.context = context;
            this.description = description;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            // instantiateItem returns the inflated item root, so the item layout's root must be a
            // FrameLayout for this cast to succeed.
            return v == ((FrameLayout) obj);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final SliderImage image = items.get(position);

            ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.featured_image_slider_item, container, false);
            final ImageView imageView = viewGroup.findViewById(R.id.image);
            imageView.setContentDescription(description);
            // A click passes this page's SliderImage to the listener given to setImages.
            viewGroup.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onImageClick(image);
                }
            });

            // The image loads into the page's own ImageView, and a failed load leaves that view
            // empty.
            RequestManager.getInstance(context).getImageLoader().get(image.getUrl(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    imageView.setImageBitmap(response.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            // Under the PagerAdapter contract the page must be added to the container here, and
            // destroyItem removes it again.
            container.addView(viewGroup);

            return viewGroup;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every page reports the same title, the description given to setImages.
            return (CharSequence) description;
        }
    }
}
