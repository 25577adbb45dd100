/*
 * Checks the stored-state classes User, App and Setting under Robolectric. For User it covers name
 * joining, ID card masking, age from a birthday and kept addresses. It also checks App's last
 * redeem date per email and that the notification setting defaults to on. Persistence is tested by
 * calling save() on one instance and reading through a new instance on the same context.
 */
package net.alvavex.try_me.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The stored user, app and setting rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SharedStateTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void userNamesAndMaskedIdCard() {
        User user = new User(context);
        user.setFirstname("Ann");
        user.setLastname("");
        // An empty last name leaves no trailing space: "Ann", not "Ann ".
        assertEquals("Ann", user.getDisplayName());
        user.setLastname("Lee");
        assertEquals("Ann Lee", user.getDisplayName());

        assertEquals("", user.getFormatIDCardNo());
        user.setIDCardNo("1234567890123");
        // The 13 digits are grouped 1-4-5-2-1 with the last four masked: 1234567890123 gives
        // 1-2345-6789X-XX-X, and no number gives "".
        assertEquals("1-2345-6789X-XX-X", user.getFormatIDCardNo());

        user.setGender("other");
        // "other" reads back as GENDER_NO_GENDER, while "female" is kept as given.
        assertEquals(User.GENDER_NO_GENDER, user.getGender());
        user.setGender("female");
        assertEquals("female", user.getGender());
    }

    @Test
    public void ageFromBirthday() {
        User user = new User(context);
        user.setBirthday("");
        assertEquals(0, user.getAge());
        // An empty birthday and the all-zero date both give age 0 rather than failing.
        user.setBirthday("0000-00-00");
        assertEquals(0, user.getAge());

        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -30);
        // Thirty years ago plus two days: this year's birthday is still two days away, so the age
        // is 29.
        c.add(Calendar.DAY_OF_YEAR, 2);
        user.setBirthday(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime()));
        assertEquals(29, user.getAge());
        // Four days back puts the birthday two days in the past, so the full 30 years count.
        c.add(Calendar.DAY_OF_YEAR, -4);
        user.setBirthday(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime()));
        assertEquals(30, user.getAge());
    }

    @Test
    public void addressesSurviveSaveAndClearUserDataPersists() {
        User user = new User(context);
        user.setIsLogin(true);
        user.setToken("t1");
        // The second entry has home_no as JSON null, so reading the addresses must accept nulls.
        user.setAddressItems("[{\"state\":\"A\",\"city\":\"B\",\"district\":\"C\",\"post_code\":\"10330\",\"road\":\"R\"},"
                + "{\"state\":\"D\",\"city\":\"E\",\"district\":\"F\",\"post_code\":\"50200\",\"home_no\":null}]");
        user.save();

        User again = new User(context);
        assertTrue(again.getIsLogin());
        assertEquals(2, again.getAddressItems().size());
        // The getters pin the key mapping: getDistrict gives the "city" value B, getRoad gives
        // "road" and getPostalCode gives "post_code".
        assertEquals("B", again.getAddressItem(0).getDistrict());
        assertEquals("R", again.getAddressItem(0).getRoad());
        assertEquals("50200", again.getAddressItem(1).getPostalCode());
        // An index past the last entry gives null rather than throwing.
        assertEquals(null, again.getAddressItem(2));

        // clearUserData must persist on its own: no save() follows, yet a new User sees the log-in
        // flag, token and addresses cleared.
        again.clearUserData();
        User cleared = new User(context);
        assertFalse(cleared.getIsLogin());
        assertEquals("", cleared.getToken());
        assertEquals(0, cleared.getAddressItems().size());
    }

    @Test
    public void recentRedeemDatePerUserSurvivesSave() {
        App app = new App(context);
        // An email never recorded gives an empty string.
        assertEquals("", app.getRecentRedeemUsed("a@example.com"));
        app.setRecentRedeemUsed("a@example.com");
        app.save();

        App again = new App(context);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // The stored value is the day of the call in yyyy-MM-dd, kept per email, so another email
        // still reads empty.
        assertEquals(today, again.getRecentRedeemUsed("a@example.com"));
        assertEquals("", again.getRecentRedeemUsed("b@example.com"));
    }

    @Test
    public void notificationOnByDefaultAndSavedValueReadBack() {
        // Notifications read as on before any value has been saved.
        assertTrue(new Setting(context).getNotification());
        Setting setting = new Setting(context);
        setting.setNotification(false);
        setting.save();
        assertFalse(new Setting(context).getNotification());
    }
}
