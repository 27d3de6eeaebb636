package jp.ixsavel.rx.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.exception.ApiError;
import jp.ixsavel.exception.ConnectionError;
import jp.ixsavel.model.response.HttpResponseDto;
import jp.ixsavel.model.response.ResultDto;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.view.activity.SplashActivity;

/** The older API's result envelope and what the user is shown for each kind of error. */
@RunWith(RobolectricTestRunner.class)
public class ApiErrorHandlingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static HttpResponseDto response(int code, int type, String message) {
        HttpResponseDto dto = new HttpResponseDto();
        dto.result = new ResultDto();
        dto.result.code = code;
        dto.result.type = type;
        dto.result.message = message;
        return dto;
    }

    @Test
    public void envelopeCodeZeroPassesAndOtherCodesBecomeApiErrors() {
        ResponseStatusCheckFunc1<Object> check = new ResponseStatusCheckFunc1<>("");
        assertTrue(check.call(response(0, 0, null)));
        assertTrue(check.call(new HttpResponseDto()));
        try {
            check.call(response(1009, 1, "wrong password"));
            fail();
        } catch (ApiError e) {
            assertEquals(1009, e.code);
            assertEquals(1, e.type);
            assertEquals("wrong password", e.getMessage());
        }
        try {
            check.call("not an envelope");
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void serverErrorsShowToastOrAlertByType() {
        final List<Intent> alerts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                alerts.add(intent);
            }
        }, new IntentFilter("action_alert_dialog"));
        ApiErrorCheckFunction errors = new ApiErrorCheckFunction(app);

        errors.call(new ApiError(1002, 0, "no such talk"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no such talk", ShadowToast.getTextOfLatestToast());
        assertTrue(alerts.isEmpty());

        errors.call(new ApiError(1009, 1, "wrong password"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alerts.size());
        assertEquals("wrong password", alerts.get(0).getStringExtra("action_alert_dialog_message"));
        assertEquals(1009, alerts.get(0).getIntExtra("action_alert_dialog_error_code", 0));

        // a screen that asked for no alert stays quiet
        new ApiErrorCheckFunction(app, false).call(new ApiError(1009, 1, "quiet"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alerts.size());
    }

    @Test
    public void disabledAccountIsLoggedOutAndMaintenanceIsShown() {
        AppSettingUtil.saveApplicationUUID(app, "uuid");
        AppSettingUtil.saveAuthId(app, "auth");

        new ApiErrorCheckFunction(app).call(new ApiError(700, 0, "disabled"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppSettingUtil.loadAuthId(app) != null && !AppSettingUtil.loadAuthId(app).isEmpty());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());

        new ApiErrorCheckFunction(app).call(new ConnectionError(503, "{\"message\":\"メンテナンス中\"}", null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("メンテナンス中", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
