/*
 * Renders two game cards through GCSliderAdapter in a horizontal RecyclerView and checks what each
 * card shows once its images have loaded. game() builds one model entry whose avatar, background
 * and bonus icon point at image paths on the test server. It sets registration and last-login
 * times only for a positive day count, and bonus fields only for a non-null bonus. The model's
 * item-loaded listener rebinds a card when its images arrive. A polling loop lays the list out
 * until both cards are visible, and clicks report adapter positions.
 */
package ru.pelraro.mrgservice.gc;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.TestHost;
import ru.pelraro.mrgservice.gamecenter.R;
import ru.pelraro.mrgservice.gc.data.GCDataModel;
import standin.ServerStandIn;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GCSliderAdapterTest {
    /**
     * Seconds in a day, 86400, because the model times are Unix seconds.
     */
    private static final int DAY = 24 * 60 * 60;
    private ServerStandIn server;

    @Before
    public void setUp() {
        server = ServerStandIn.start(new MRGSMap());
        TestHost.startExample(server);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop(server);
    }

    private MRGSMap game(String title, float rating, int registeredDaysAgo, String bonus) {
        MRGSMap game = new MRGSMap(GCDataModel.TITLE, title);
        game.put(GCDataModel.DESCRIPTION, title + " description");
        game.put(GCDataModel.RATING, rating);
        game.put(GCDataModel.AVATAR, server.url() + "gc/image/32x32/191970.png");
        game.put(GCDataModel.IMAGE, server.url() + "gc/image/280x200/FFFFFF.png");
        if (registeredDaysAgo > 0) {
            // The extra 60 seconds puts each time just past a whole number of days. For 400 days
            // the registration is 400 * 86400 + 60 seconds back, which the second card shows as
            // one year one month. The last login is always two days back.
            game.put(GCDataModel.REGISTERED_TIME, MRGS.timeUnix() - registeredDaysAgo * DAY - 60);
            game.put(GCDataModel.LAST_LOGIN_TIME, MRGS.timeUnix() - 2 * DAY - 60);
        }
        if (bonus != null) {
            game.put(GCDataModel.BONUS_TITLE, bonus);
            game.put(GCDataModel.BONUS_ICON, server.url() + "gc/image/16x16/FFD700.png");
            // The icon span covers the last character of the bonus text: "Бонус 100 *" has 11
            // characters, so start is 10 and end is 11.
            game.put(GCDataModel.BONUS_ICON_START, bonus.length() - 1);
            game.put(GCDataModel.BONUS_ICON_END, bonus.length());
        }
        return game;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void cardsShowTheirGamesOnceTheirImagesAreLoadedAndAClickReportsThePosition() throws Exception {
        Activity activity = TestHost.gameActivity();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // A fixed 1200 by 400 size leaves room to lay out both cards.
        activity.setContentView(list, new ViewGroup.LayoutParams(1200, 400));

        GCDataModel model = new GCDataModel(Arrays.asList(
                game("Первая", 4.5f, 0, null),
                game("Вторая", 3f, 400, "Бонус 100 *")));
        final List<Integer> clicks = new ArrayList<>();
        GCSliderAdapter adapter = new GCSliderAdapter(model, clicks::add, 10);
        // Rebinds the position whose item the model reports as loaded.
        model.setOnItemLoadedListener(adapter::notifyItemChanged);
        list.setAdapter(adapter);

        // Each poll measures and lays out the list again so that rebinds show up. It ends when
        // both children exist, both items are fully loaded and both cards are visible.
        TestHost.waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1200, 400);
            return list.getChildCount() == 2 && model.isCompleteLoaded(0) && model.isCompleteLoaded(1)
                    && list.getChildAt(0).getVisibility() == View.VISIBLE && list.getChildAt(1).getVisibility() == View.VISIBLE;
        });

        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Первая", text(first, R.id.game_title));
        assertEquals(4.5f, ((RatingBar) first.findViewById(R.id.rating)).getRating(), 0.01f);
        // A game without a registration time reads as new, with its stats and bonus button hidden.
        assertEquals("Новая игра", text(first, R.id.game_status));
        assertEquals(View.GONE, first.findViewById(R.id.game_stat).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.bonus_button).getVisibility());
        // Loaded images are set as bitmap drawables.
        assertTrue(((ImageView) first.findViewById(R.id.avatar)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) first.findViewById(R.id.background)).getDrawable() instanceof BitmapDrawable);

        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Вторая", text(second, R.id.game_title));
        // With registration and login times set, the card reads as installed and shows both ages.
        assertEquals("Установлена", text(second, R.id.game_status));
        assertEquals("1 год 1 месяц\nуже в игре", text(second, R.id.game_registered));
        assertEquals("2 дня назад\nпоследний вход", text(second, R.id.game_last_login));
        assertEquals("Бонус 100 *", text(second, R.id.bonus_button));
        assertEquals(View.VISIBLE, second.findViewById(R.id.bonus_button).getVisibility());

        // Clicking second and then first records positions 1 and then 0.
        second.performClick();
        first.performClick();
        assertEquals(Arrays.asList(1, 0), clicks);
    }
}
