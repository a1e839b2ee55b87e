/*
 * Checks the game's payment, share and invite calls on a started game. logIn hands the login
 * module a passport answer directly, so payments can run with a logged-in user without going
 * through any login screen. Purchases open TestPayActivity, which the test builds from the intent
 * the game started. Results reach the game as UnityPlayer messages, whose method name and JSON
 * text the tests read.
 */
package ht.gg.lod.en;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.share.model.ShareFeedContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.Gson;
import com.ht.htloginsdk.bean.LoginBean;
import com.ht.htloginsdk.utils.HtLoginManager;
import com.unity3d.player.UnityPlayer;

import host.Device;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HTSDKTest {
    /**
     * A readable order with a product id and a price; paysNothing uses a bare product id to get
     * the unreadable case.
     */
    private static final String ORDER = "{\"productId\":\"gem_300\",\"price\":\"4.99\"}";
    private MainActivity game;

    @Before
    public void start() throws Exception {
        game = MyActivityTest.startGame();
    }

    @After
    public void stop() {
        Device.stop();
    }

    private static String[] lastMessage() {
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    /** The passport's answer to a login, as the login module hands it on. */
    private static void logIn() {
        // Calls the login listener's onSuccess with code 0, uid "10001" and token "t1", as parsed
        // from the passport's JSON.
        HtLoginManager.getInstance().getLoginListener().onSuccess(new Gson().fromJson("{\"code\":0,\"data\":{\"uid\":\"10001\",\"token\":\"t1\"}}", LoginBean.class));
    }

    private TestPayActivity openPayScreen() {
        // Builds only up to create, which is where the pay screen decides to finish or stay open.
        return Robolectric.buildActivity(TestPayActivity.class, shadowOf(game).getNextStartedActivity()).create().get();
    }

    @Test
    public void paysTheOrderThroughTheTestPayScreen() {
        // Clearing the log makes the Recharge entry the first one under "GooglePay".
        ShadowLog.clear();
        assertEquals(1, game.Recharge("{}"));
        assertEquals("buyPurchase 1000 1.00 paid=false", ShadowLog.getLogsForTag("GooglePay").get(0).msg);
        logIn();
        assertEquals(1, game.AsyncRecharge(ORDER));
        // With a user logged in the pay screen finishes on create, and the game gets OnPayResult
        // with paid "0" for the product.
        assertTrue(openPayScreen().isFinishing());
        assertArrayEquals(new String[]{"__ManagersNotDestroy__", "OnPayResult", "{\"productId\":\"gem_300\",\"paid\":\"0\"}"}, lastMessage());
        game.consumePurchase("gem_300");
        List<ShadowLog.LogItem> billing = ShadowLog.getLogsForTag("GooglePay");
        // Consuming a product that was never bought logs "not owned" instead of consuming it.
        assertEquals("consumePurchase gem_300: not owned", billing.get(billing.size() - 1).msg);
    }

    @Test
    public void paysNothingWithoutALoginOrAReadableOrder() {
        game.OnLogout();
        assertEquals(1, game.AsyncRecharge(ORDER));
        TestPayActivity pay = openPayScreen();
        // After logout the pay screen shows this toast and stays open, and no payment result
        // follows OnLogout.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());
        assertEquals("OnLogout", lastMessage()[1]);
        logIn();
        // An order that is not JSON returns 0 and starts no pay screen, even when logged in.
        assertEquals(0, game.AsyncRecharge("gem_980"));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void sharesAndInvitesThroughFacebook() throws Exception {
        assertEquals(1, game.ShareToFacebook("https://example.org/game", "Name", "Caption", "https://example.org/p.png", "Desc"));
        ShareFeedContent shared = ShareDialog.shared.get(ShareDialog.shared.size() - 1);
        // All five arguments must reach the share content unchanged and in their own fields.
        assertEquals(Arrays.asList("https://example.org/game", "Name", "Caption", "https://example.org/p.png", "Desc"),
                Arrays.asList(shared.getLink(), shared.getLinkName(), shared.getLinkCaption(), shared.getPicture(), shared.getLinkDescription()));
        // A result of "1" in the JSON text marks the share as done; the invite is checked the same
        // way.
        assertEquals("OnShareResult 1", lastMessage()[1] + " " + new JSONObject(lastMessage()[2]).getString("result"));
        int requests = GameRequestDialog.requests.size();
        game.InviteFriendsToFB();
        assertEquals(requests + 1, GameRequestDialog.requests.size());
        assertEquals("OnInviteResult 1", lastMessage()[1] + " " + new JSONObject(lastMessage()[2]).getString("result"));
    }
}
