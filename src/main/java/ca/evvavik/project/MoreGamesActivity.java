/*
 * Shows a list of other games fetched as JSON from a feed. onCreate builds an OkHttp client with
 * header logging and minute-scale timeouts, creates a Retrofit service whose Gson converter maps
 * each feed entry to a Games object, and enqueues the one request. The response callback either
 * shows a no-network message or drops entries whose package is already installed, then attaches a
 * CustomAdapter over what remains. Each row shows a title, a description and a Picasso-loaded
 * image; tapping it logs an analytics event and opens the entry's download URL. onDestroy cancels
 * the pending call.
 */
package ca.evvavik.project;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

public class MoreGamesActivity extends Activity
{
    /**
     * A 1 minute connect timeout and a 3 minute read timeout, applied to the builder in onCreate.
     */
    private static final int TIMEOUT_CONNECT_MINUTES = 1;
    private static final int TIMEOUT_READ_MINUTES = 3;
    /**
     * One builder per screen, so each visit adds its logging interceptor once.
     */
    private OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

    private interface Client
    {
        /**
         * A relative path resolved against Retrofit's base URL; the body is a JSON array of
         * entries.
         */
        @GET("other_game_feed_android.json")
        Call<List<Games>> listGames();
    }

    /**
     * One feed entry; SerializedName ties each field to its JSON key, and keys absent from the
     * feed leave fields null.
     */
    private class Games
    {
        @Expose
        @SerializedName("brand")
        private String brand;
        @Expose
        @SerializedName("title")
        private String title;
        @Expose
        @SerializedName("image_url")
        private String imageUrl;
        @Expose
        @SerializedName("description")
        private String description;
        /**
         * isPackageExisted treats this value as an Android package name.
         */
        @Expose
        @SerializedName("url_scheme")
        private String urlScheme;
        @Expose
        @SerializedName("download_url")
        private String downloadUrl;

        public String getBrand()
        {
            return brand;
        }
        public void setBrand(String brand)
        {
            this.brand = brand;
        }
        public String getTitle()
        {
            return title;
        }
        public void setTitle(String title)
        {
            this.title = title;
        }
        public String getImageUrl()
        {
            return imageUrl;
        }
        public void setImageUrl(String imageUrl)
        {
            this.imageUrl = imageUrl;
        }
        public String getDescription()
        {
            return description;
        }
        public void setDescription(String description)
        {
            this.description = description;
        }
        public String getUrlScheme()
        {
            return urlScheme;
        }
        public void setUrlScheme(String urlScheme)
        {
            this.urlScheme = urlScheme;
        }
        public String getDownloadUrl()
        {
            return downloadUrl;
        }
        public void setDownloadUrl(String downloadUrl)
        {
            this.downloadUrl = downloadUrl;
        }
    }

    /**
     * Reads mListGames directly, so it is created only after the feed has arrived and been
     * filtered.
     */
    private class CustomAdapter extends BaseAdapter
    {
        private LayoutInflater layoutInflater;

        public CustomAdapter()
        {
            layoutInflater = LayoutInflater.from(getBaseContext());
        }

        @Override
        public int getCount()
        {
            return mListGames.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mListGames.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Rows are recycled: a row is inflated only when convertView is null, and its ViewHolder,
         * stored as the view tag, saves repeated findViewById calls.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                convertView = layoutInflater.inflate(R.layout.games, null);
                holder = new ViewHolder();
                holder.description = convertView.findViewById(R.id.listItemDescription);
                holder.title = convertView.findViewById(R.id.listItemTitle);
                holder.image = convertView.findViewById(R.id.listItemImage);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.title.setText(mListGames.get(position).getTitle());
            holder.title.setTypeface(listTitleFont);
            holder.description.setText(mListGames.get(position).getDescription());
            holder.description.setTypeface(listDescFont);
            // Picasso replaces any earlier request aimed at the same ImageView, so a recycled row
            // does not show a stale image.
            Picasso.with(getApplicationContext()).load(mListGames.get(position).getImageUrl()).into(holder.image);

            // A new listener is set on each bind and captures the current position, so a recycled
            // row opens the right entry.
            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A game with no download link has nothing to open.
                    if (mListGames.get(position).getDownloadUrl() == null)
                    {
                        return;
                    }
                    Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mListGames.get(position).getDownloadUrl()));
                    // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK, since
                    // that context has no task of its own.
                    appStoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    Map<String, String> trackingEventParams = new HashMap<>();
                    trackingEventParams.put(Tracking.PARAMS_APP_NAME, mListGames.get(position).getTitle());

                    // Logged before the launch, so the event is recorded even when no app can open
                    // the link.
                    FlurryAgent.logEvent(Tracking.TRACK_MORE_GAMES_CONVERSION, trackingEventParams);
                    // A download URL that no app can open leaves the screen as it is.
                    try
                    {
                        getApplicationContext().startActivity(appStoreIntent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        // Nothing here opens it.
                    }
                }
            });

            return convertView;
        }

    }

    private class ViewHolder
	{
		private TextView description;
		private TextView title;
		private ImageView image;
	}

    private ListView mListView;
    private TextView mLoading;
    /**
     * Body of the feed response, null until it arrives; populateListView removes installed entries
     * from it in place.
     */
    private List<Games> mListGames;
    private Typeface listTitleFont;
    private Typeface listDescFont;
    /**
     * Kept so onDestroy can cancel the request.
     */
    private Call<List<Games>> games;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.more_games);

        TextView mMoreGames = findViewById(R.id.MoreGamesTitle);
        TextView mBack = findViewById(R.id.MoreGamesBack);
        mListView = findViewById(R.id.MoreGamesListView);
        mLoading = findViewById(R.id.MoreGamesLoading);

        listTitleFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        listDescFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/slkscr.ttf");

        mMoreGames.setTypeface(custom_font);
        mBack.setTypeface(custom_font);
        mLoading.setTypeface(custom_font);

        mBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MoreGamesActivity.this.finish();
                overridePendingTransition(0,0);
            }
        });

		// define logging interceptor
		HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
		loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);

		httpClient.addInterceptor(loggingInterceptor);

		httpClient.connectTimeout(TIMEOUT_CONNECT_MINUTES, TimeUnit.MINUTES);
		httpClient.readTimeout(TIMEOUT_READ_MINUTES, TimeUnit.MINUTES);

        // The moregames.feed system property overrides the base URL; Retrofit rejects a base URL
        // that does not end with a slash.
        Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(System.getProperty("moregames.feed", "https://www.games-feed.example/feeds/"))
				.addConverterFactory(GsonConverterFactory.create())
				.client(httpClient.build())
				.build();

        Client service = retrofit.create(Client.class);
        games = service.listGames();

        // enqueue runs the request off the main thread, and on Android Retrofit delivers both
        // callbacks on the main thread, so they can touch views.
        games.enqueue(new Callback<List<Games>>()
        {
            @Override
            public void onResponse(Call<List<Games>> call, Response<List<Games>> response)
            {
                mListGames = response.body();
                // An unsuccessful HTTP response carries no list
                if (mListGames == null)
                {
                    mLoading.setText("No Network Detected\nTry Again Later");
                    return;
                }
                populateListView();
            }

            @Override
            public void onFailure(Call<List<Games>> call, Throwable t)
            {
                // Network errors, timeouts, body parse failures and cancellation end here.
                mLoading.setText("No Network Detected\nTry Again Later");
            }
        });
    }


    @Override
    protected void onDestroy()
    {
        // A feed call still running when the screen goes is cancelled.
        games.cancel();
        super.onDestroy();
    }

    private void populateListView()
    {
        mLoading.setText("");

        // An iterator allows entries to be removed during the walk without a
        // ConcurrentModificationException.
        Iterator<Games> iterator = mListGames.iterator();
        // Take out apps user already have downloaded
        while (iterator.hasNext())
        {
            Games game = iterator.next();
            if (isPackageExisted(game.getUrlScheme()))
            {
                iterator.remove();
            }
        }
        CustomAdapter adapter = new CustomAdapter();
        mListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so reaching
     * return true means it is installed.
     */
    private boolean isPackageExisted(String targetPackage)
    {
        PackageManager pm = getPackageManager();
        try
        {
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
        return true;
    }
}
