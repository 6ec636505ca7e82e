package com.pelnemex.airmoreplus.router.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelnemex.airmoreplus.router.model.RouterSessionResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RouterJsonTest {
    @Test
    public void loginRequestAndSessionReply() throws Exception {
        // The third argument ends up as params.password of a router_login call.
        JSONObject request = new JSONObject(RouterJson.buildLoginRequest("7", "admin", "secret"));
        assertEquals("router_login", request.getString("method"));
        assertEquals("secret", request.getJSONObject("params").getString("password"));

        // The session is read from result.r_session. A reply that isn't JSON gives null instead of
        // an exception.
        RouterSessionResult result = RouterJson.parseSessionResponse("{\"id\":\"7\",\"result\":{\"r_session\":\"abc\"}}");
        assertEquals("abc", result.sessionMgr);
        assertNull(RouterJson.parseSessionResponse("not json"));
    }
}
